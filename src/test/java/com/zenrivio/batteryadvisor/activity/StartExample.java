/*
 * Starts the launcher activity through Screens and prints the class and title of the screen in
 * front, then every shown non-empty text under its decor view. It then draws that view into a PNG
 * under target/. If the flow ends with no screen in front, it prints that and stops before
 * drawing. The test runs in native graphics mode, so the bitmap holds real rendered pixels.
 */
package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start example: starts the manifest's launcher activity as the system would, lets
 * the app's own flow run, prints the screen in front and writes a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Screens screens = new Screens();
        System.out.println("launcher: " + screens.resolve(Screens.launcher()));
        Activity front = screens.start(Screens.launcher());
        if (front == null) {
            System.out.println("no screen in front");
            return;
        }
        System.out.println("front: " + front.getClass().getName() + ", title \"" + front.getTitle() + "\"");
        View root = front.getWindow().getDecorView();
        printText(root);

        // The bitmap takes the decor view's laid-out width and height, so the drawing fills it
        // edge to edge.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the PNG lands in target/ under the working directory, which
        // must already exist because FileOutputStream creates no directories.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped and only visible text is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
