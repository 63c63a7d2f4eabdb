/*
 * Launches LoginActivity through create, start and resume with the host set up, then drains the
 * main looper so that posted work finishes first. It draws the decor view into a bitmap and writes
 * it as a PNG into the directory named by the huayu.target property, or into target when that is
 * unset. describe walks the view tree depth-first, listing visible edit fields by hint and text
 * views by their non-empty text. The test prints that list with the activity name and the
 * screenshot path.
 */
package com.selnelia.huayumessenger;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnelia.huayumessenger.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start: launches the launcher activity under Robolectric with the host's part, writes a
 * screenshot of the first screen to target/start-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String path = System.getProperty("huayu.target", "target") + "/start-screen.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder shown = new StringBuilder();
        describe(screen, shown);
        System.out.println("The start shows " + activity.getClass().getSimpleName() + ":\n" + shown + "Screenshot: " + path);
    }

    private static void describe(View view, StringBuilder shown) {
        // A view that is not VISIBLE skips its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is also a TextView; a field reports its hint, not
        // its text.
        if (view instanceof EditText) {
            shown.append("  field: ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
