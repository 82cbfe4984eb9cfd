/*
 * Runs the start screen under Robolectric and reports what it shows. After
 * StartScreenTest.startAndDetect returns the start fragment, it prints every visible text and each
 * menu title, then draws the window's decor view into a PNG file. printTexts walks the view tree
 * depth first and prints parents before their children.
 */
package com.quadetra.screenshotnew;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: launches viewStart1, waits for method detection to end, prints the
 * texts shown and the menu, and writes the screen to target/start-screen.png. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StartFragment start = StartScreenTest.startAndDetect();
        View screen = start.getActivity().getWindow().getDecorView();
        System.out.println("== start screen ==");
        printTexts(screen);
        Menu menu = shadowOf(start.getActivity()).getOptionsMenu();
        // The options menu can be null when none was created, and then nothing is printed.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        // createBitmap fails on a zero width or height, so the decor view must already have been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist for the stream to open; try-with-resources closes the
        // stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start-screen.png");
    }

    static void printTexts(View view) {
        // A view that isn't shown hides its whole subtree, so the walk stops there.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped so that only visible wording is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
