/*
 * Starts the launcher activity that the manifest resolves for the app's package, as Android would,
 * and checks its visible labels and the favorites a first run stores. It prints the labels found,
 * lays the window out at 720 by 1280, draws it into a bitmap and saves that as a PNG under target,
 * printing the path. Native graphics mode lets the draw produce real pixels.
 */
package com.mibenor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.mibenor.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, from the manifest's launcher intent; prints what the main
 * screen shows and writes it to target/main-screen.png (the README's start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsMainScreenAndFirstRunStoresFavorites() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the launcher query to this app. The resolved activity name then gives
        // both the intent's component and the class to build.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity main = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        // Labels are gathered depth first from the decor view, leaving out hidden parts of the
        // screen.
        List<String> shown = new ArrayList<>();
        collectText(main.getWindow().getDecorView(), shown);
        System.out.println("Main screen: " + String.join(" | ", shown));
        for (String label : new String[]{"AMP Setup", "EQ", "Output", "Time delay", "Crossover",
                "Load", "Save to Phone", "Save to AMP", "Connect"}) {
            assertTrue(label + " shown", shown.contains(label));
        }

        // A first run fills the favorite preferences with Favorite 1 to 5 and the password 8888.
        SharedPreferences favorites = context.getSharedPreferences("favorite", Context.MODE_PRIVATE);
        for (int i = 1; i <= 5; i++) {
            assertEquals("Favorite " + i, favorites.getString("fav" + i, null));
        }
        assertEquals("8888", favorites.getString("password", null));

        View screen = main.getWindow().getDecorView();
        // The window is measured and laid out at exactly 720 by 1280 so the drawing matches the
        // bitmap's size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        File png = new File("target/main-screen.png");
        // try-with-resources closes the file even if compress fails. The quality of 100 is ignored
        // for lossless PNG.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectText(View view, List<String> out) {
        // Returning here skips the whole subtree of any view that is not VISIBLE, whether
        // INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with empty text, such as blank fields, are not added.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
