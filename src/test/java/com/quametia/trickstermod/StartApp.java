/*
 * Launches the app as its launcher entry would, waits briefly, and prints the screen it reaches:
 * the activity class, the title and every visible text, found by walking the decor view. It then
 * tries to render the same decor view into target/screen.png. A drawing failure is printed instead
 * of failing the run.
 */
package com.quametia.trickstermod;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start runner (not part of the test run): starts the app from its launcher entry
 * on the device stand-in, prints the texts of the screen it reaches and writes it to
 * target/screen.png when native graphics can draw it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        // Lets the live device status post its first reading.
        long end = System.currentTimeMillis() + 1500;
        AppHost.await(() -> System.currentTimeMillis() > end, 5000);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // Every Throwable is caught, so the text dump above is kept even when drawing fails. For
        // example, Bitmap.createBitmap rejects a width or height of 0, which happens when the
        // decor view was never laid out.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Wrote target/screen.png");
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }

    /**
     * Walks the views depth-first. An AdapterView prints all of its adapter items, including rows
     * not laid out and even when hidden, because that branch is tested before visibility. Any
     * other view that is not VISIBLE is skipped together with its subtree. A TextView with
     * non-empty text prints that text, and any other group recurses into its children in order.
     */
    private static void print(View view) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++) {
                System.out.println("  [" + ((AdapterView<?>) view).getAdapter().getItem(i) + "]");
            }
        } else if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
