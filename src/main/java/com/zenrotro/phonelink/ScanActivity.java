/*
 * Shows a full-screen camera preview and tries to decode a QR code from preview frames; the first
 * text that `PairingClient.accepts` is returned as the "code" extra with RESULT_OK. The camera is
 * opened when the surface is created and released on pause or when the surface is destroyed. If
 * the camera cannot be opened, a toast is shown and the activity finishes without a result.
 */
package com.zenrotro.phonelink;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends Activity implements SurfaceHolder.Callback,Camera.PreviewCallback {
 /**
  * `done` stops decoding after a success, `last` throttles decode attempts, and `held` keeps the
  * surface so `onResume` can reopen the camera.
  */
 SurfaceView surface; Camera camera; boolean done=false; long last=0; SurfaceHolder held;
 @Override public void onCreate(Bundle b) { super.onCreate(b); surface=new SurfaceView(this); setContentView(surface); surface.getHolder().addCallback(this); Toast.makeText(this,"将电脑配对二维码放入镜头",Toast.LENGTH_LONG).show(); }
 @Override public void surfaceCreated(SurfaceHolder h) { held=h;
  // The display is rotated 90 degrees for portrait viewing; the preview bytes passed to
  // `onPreviewFrame` are not rotated.
  try { camera=Camera.open(); camera.setDisplayOrientation(90); camera.setPreviewDisplay(h); Camera.Parameters p=camera.getParameters();
   List<Camera.Size> sizes=p.getSupportedPreviewSizes(); Camera.Size best=sizes.get(0);
   // This takes the first supported size with a width from 640 to 1280, or the list's first size
   // when none fits.
   for(Camera.Size s:sizes) if(s.width<=1280&&s.width>=640){best=s;break;}
   p.setPreviewSize(best.width,best.height); if(p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
   camera.setParameters(p); camera.setPreviewCallback(this); camera.startPreview();
  } catch(Exception e){ Toast.makeText(this,"无法打开相机，请输入8位数字配对码",Toast.LENGTH_LONG).show(); finish(); }
 }
 /**
  * The callback is cleared before stopping, so no frame reaches `onPreviewFrame` while the camera
  * is being released.
  */
 void release() { if(camera!=null){camera.setPreviewCallback(null);camera.stopPreview();camera.release();camera=null;} }
 @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){} @Override public void surfaceDestroyed(SurfaceHolder h){held=null;release();}
 /**
  * Frames arriving within 180 ms of the last attempt are skipped, which limits decoding to about
  * five or six tries a second.
  */
 @Override public void onPreviewFrame(byte[] data,Camera c) { if(done||System.currentTimeMillis()-last<180)return; last=System.currentTimeMillis();
  Camera.Size s=c.getParameters().getPreviewSize();
  // The luminance source reads the Y plane of the full frame with no crop and no mirroring.
  try { PlanarYUVLuminanceSource src=new PlanarYUVLuminanceSource(data,s.width,s.height,0,0,s.width,s.height,false);
   Map<DecodeHintType,Object> hints=new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.TRY_HARDER,Boolean.TRUE); hints.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE));
   // When no QR code is found, decode throws; the empty catch drops it so the next frame is tried.
   String text=new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src)),hints).getText();
   // Text that `PairingClient` does not accept is ignored and scanning goes on.
   if(PairingClient.accepts(text)){done=true;setResult(RESULT_OK,new Intent().putExtra("code",text));finish();}
  }catch(Exception ignored){}
 }
 @Override protected void onPause() { release(); super.onPause(); }
 // A pause that leaves the surface in place brings no new surfaceCreated, so the camera released
 // in onPause is opened again here.
 @Override protected void onResume() { super.onResume(); if(camera==null&&held!=null) surfaceCreated(held); }
}
