package com.zenrotro.phonelink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Hosts;

/**
 * The app's start on this host: the stand-ins up, a cellular network, MainActivity launched; prints
 * the screen's texts and writes target/start-screen.png. Run with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Hosts.start(); Phone.cellular();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.until(() -> !activity.updater.busy, 10_000);
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        screen.layout(0, 0, 1080, screen.getMeasuredHeight());
        Bitmap image = Bitmap.createBitmap(1080, screen.getMeasuredHeight(), Bitmap.Config.ARGB_8888); screen.draw(new Canvas(image));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(Phone.screen(activity));
    }
}
