/*
 * Is a Robolectric test that can also be run as a plain program, for looking at the app rather
 * than asserting on it. main runs the single test through JUnitCore and turns the outcome into
 * exit code 0 or 1 for a shell caller. start() drains the main looper after setup so posted work
 * has drawn, prints the visible texts and saves the decor view. It then opens the drawer through
 * TestSupport, lists the pager's page titles with the current one marked, and saves the same decor
 * view again. The target directory must already exist, or FileOutputStream throws and the run
 * fails.
 */
package com.quavotec.Altimeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app on the Robolectric host as Android does (MainActivity created, started, resumed
 * and shown), prints the texts on screen and saves target/screen.png and, with the drawer open,
 * target/drawer.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Main screen:");
        printTexts(activity.findViewById(R.id.root));
        save(screen, "target/screen.png");

        DrawerLayout drawer = TestSupport.openDrawer(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The page list is printed from the adapter, so pages not yet created by the pager still
        // appear by title.
        System.out.println("Drawer open: " + drawer.isDrawerOpen(Gravity.START) + ", pages:");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("  " + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? " (shown)" : ""));
        }
        printTexts(pager);
        save(screen, "target/drawer.png");
    }

    /**
     * Walks the tree depth first and skips every subtree that is not VISIBLE, whether INVISIBLE or
     * GONE. Line breaks inside a text become " | " so each TextView prints as one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(View view, String path) throws Exception {
        // The bitmap takes the view's laid-out size. createBitmap throws if either side is 0, so
        // the view must have been measured and laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
