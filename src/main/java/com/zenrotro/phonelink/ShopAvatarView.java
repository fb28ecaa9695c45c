/*
 * Draws a round shop avatar: a pale disc, then either the bitmap scaled to cover and clipped to
 * the circle, or the shop name's first character centred in green. `profile` sets both the bitmap
 * and the initial, updates the accessibility description, and requests a redraw.
 */
package com.zenrotro.phonelink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class ShopAvatarView extends View {
 final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
 Bitmap bitmap; String initial="鱼";
 ShopAvatarView(Context context){ super(context); setContentDescription("店铺头像尚未读取"); }
 void profile(String name,Bitmap image){ initial=ShopProfilePolicy.initial(name); bitmap=image;
  setContentDescription(image==null?"店铺头像尚未读取":name+"的店铺头像"); invalidate(); }
 @Override protected void onDraw(Canvas canvas){
  // The diameter is the view's shorter side, centred in the view.
  super.onDraw(canvas); float diameter=Math.min(getWidth(),getHeight()),x=getWidth()/2f,y=getHeight()/2f;
  paint.setColor(Color.rgb(234,240,235)); canvas.drawCircle(x,y,diameter/2f,paint);
  // A recycled bitmap falls back to the initial, just like a null one.
  if(bitmap==null||bitmap.isRecycled()){ paint.setColor(Color.rgb(49,91,75));
   paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); paint.setTextSize(diameter*.38f);
   paint.setTextAlign(Paint.Align.CENTER); Paint.FontMetrics metrics=paint.getFontMetrics();
   // Ascent is negative, so this puts the glyph's middle on y; for example, ascent -30 and descent
   // 8 give a baseline at y + 11.
   canvas.drawText(initial,x,y-(metrics.ascent+metrics.descent)/2f,paint); return; }
  int save=canvas.save(); Path clip=new Path(); clip.addCircle(x,y,diameter/2f,Path.Direction.CW); canvas.clipPath(clip);
  // The shorter bitmap side is scaled to the diameter: a 200×100 bitmap at diameter 50 gets scale
  // 0.5 and is drawn 100×50, and the clip trims the overflow.
  float scale=diameter/Math.min(bitmap.getWidth(),bitmap.getHeight()),drawWidth=bitmap.getWidth()*scale,drawHeight=bitmap.getHeight()*scale;
  canvas.drawBitmap(bitmap,null,new RectF(x-drawWidth/2f,y-drawHeight/2f,x+drawWidth/2f,y+drawHeight/2f),paint);
  canvas.restoreToCount(save); }
}
