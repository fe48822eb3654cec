/*
 * Holds static helpers shared by the Robolectric tests. newProcess must run in each @Before,
 * before anything reaches Settings, so state left by one test cannot leak into the next.
 * settleDrawer and openDrawer step the drawer's animation by hand. page finds a created fragment
 * by type, texts flattens the visible texts of a view tree, and waitFor polls for work done on
 * other threads while draining the main looper.
 */
package com.quavotec.Altimeter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.google_play_billing.IabHelper;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the tests: a fresh process state, the drawer's animation, pages and loaders.
 */
public final class TestSupport {
    private TestSupport() {}

    /** Each test is a new process: the Settings singleton and the store's owned items start empty. */
    public static void newProcess() throws Exception {
        // Settings keeps its singleton in the private static field mInstance. Setting it to null
        // through reflection makes the next getInstance build a fresh one.
        Field instance = Settings.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IabHelper.OWNED.clear();
    }

    /** Lets the drawer's animation run, which only moves when drawn. */
    public static void settleDrawer(DrawerLayout drawer) {
        // Sixty 16 ms steps advance about 960 ms of looper time, and computeScroll is called after
        // each step to move the drawer one frame.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    public static DrawerLayout openDrawer(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer is opened through the view the user taps, not by calling DrawerLayout
        // directly, so the app's own click handling is part of the path.
        activity.findViewById(R.id.image_expanding_from_left).performClick();
        settleDrawer(drawer);
        return drawer;
    }

    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        // Only fragments the manager already holds are searched, so a pager page that has not been
        // created yet ends in the AssertionError.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The texts a view shows, in layout order, one per line. */
    public static String texts(View view) {
        // An invisible view contributes "". A visible TextView returns its text even when that is
        // empty, and the empty result is then skipped by its parent.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // The separator is added only once something has already been appended. For
                // children showing "A", "" and "B" the result is "A\nB".
                if (!text.isEmpty()) result.append(result.length() > 0 ? "\n" : "").append(text);
            }
        }
        return result.toString();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 250 times with 20 ms sleeps, about 5 s, draining the main looper after each
        // sleep. The final check after the loop decides between returning and "timed out".
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.call()) throw new AssertionError("timed out");
    }
}
