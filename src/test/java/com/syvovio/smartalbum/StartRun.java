/*
 * Polls the main looper until the splash activity starts another one, builds that activity from
 * the same intent, and lets it settle. It then walks the view tree for texts and renders the decor
 * view into a bitmap.
 */
package com.syvovio.smartalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ReplacementServer;

/**
 * The start command (see README): starts the app at its launcher, AppStartActivity inside MyApp,
 * with the server replacement up, goes on to the screen the app opens next, prints that screen's
 * activity name and visible texts, and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        Activity splash = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        Intent next = null;
        // Up to 300 rounds of 50 ms, about 15 seconds, for the splash screen to start another
        // screen.
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(50);
        }
        if (next == null) {
            throw new AssertionError("the splash screen opened nothing");
        }
        // Building from the started intent means the screen sees the same extras the splash put
        // into it.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
        // Two more seconds of looper idling let the screen's own posted work finish before it is
        // read.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts:" + texts);
        // Measuring and laying out at exactly 480x800 fixes the picture size regardless of the
        // test display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there or opening the
        // stream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and each text that is kept goes on its own indented line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
