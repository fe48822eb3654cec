/*
 * Robolectric tests of ActivityImageCropper opened on a bundled background image. The user places
 * a frame with the screen's shape over the image, first for portrait and then for landscape, and
 * the activity returns the frame positions as fractions of the image size. setUp waits until the
 * image is decoded and the frame laid out, because the frame's size depends on both.
 */
package com.quavotec.Altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.Altimeter.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropperTest {
    private ActivityImageCropper mActivity;
    private View mImage;
    private View mFrame;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ActivityImageCropper.class).putExtra(ActivityImageCropper.EXTRA_IMAGE_URI,
                Utils.Resources.getUriForResource(app, R.drawable.background_1));
        mActivity = Robolectric.buildActivity(ActivityImageCropper.class, intent).setup().get();
        mImage = mActivity.findViewById(R.id.image);
        mFrame = mActivity.findViewById(R.id.image_crop);
        TestSupport.waitFor(() -> ((ImageView) mImage).getDrawable() != null && mFrame.getWidth() > 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends a down and then a move event starting 5 pixels inside the frame's top-left corner, so
     * the frame is asked to move by dx and dy; each call begins a new gesture with its own down
     * event.
     */
    private void drag(int dx, int dy) {
        float x = mFrame.getLeft() + 5, y = mFrame.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        mFrame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mFrame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    /** The frame has the screen's shape (320x470 here) and fills the image on one side. */
    private void assertFrameFits(float screenRatio) {
        // The 0.01 tolerance allows for the rounding of the frame's pixel sides.
        assertEquals(screenRatio, (float) mFrame.getWidth() / mFrame.getHeight(), 0.01f);
        assertTrue(mFrame.getWidth() == mImage.getWidth() || mFrame.getHeight() == mImage.getHeight());
        assertTrue(mFrame.getWidth() <= mImage.getWidth() && mFrame.getHeight() <= mImage.getHeight());
    }

    @Test
    public void framePortraitThenLandscapeReturnsFractions() {
        // The hint toast appears as soon as the cropper opens.
        assertEquals("Move the frame over the part you want", ShadowToast.getTextOfLatestToast());
        assertFrameFits(320f / 470f);
        // The image body must end above the footer that holds the buttons, so the buttons never
        // cover the frame.
        assertTrue(mActivity.findViewById(R.id.body).getBottom() <= mActivity.findViewById(R.id.footer).getTop());

        TextView orientation = (TextView) mActivity.findViewById(R.id.text_orientation);
        Button ok = (Button) mActivity.findViewById(R.id.button_ok);
        // The first OK moves to the landscape step without finishing: the label and the button
        // text change, and the frame takes the landscape ratio.
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Landscape", orientation.getText().toString());
        assertEquals("Finish", ok.getText().toString());
        assertFrameFits(470f / 320f);

        // Dragged within the image: a move past an edge is dropped on that axis only.
        int left = mFrame.getLeft(), top = mFrame.getTop();
        // Traced: a move up by top puts the frame at 0, and a move down by 40 puts it at 40. The
        // 1-pixel move right leaves left unchanged, so the landscape frame already reaches the
        // image's right edge. A move by the whole image height is dropped, so top stays 40.
        drag(0, -top);
        assertEquals(0, mFrame.getTop());
        drag(1, 40);
        assertEquals(left, mFrame.getLeft());
        assertEquals(40, mFrame.getTop());
        drag(0, mImage.getHeight());
        assertEquals(40, mFrame.getTop());

        // The second OK finishes with the landscape offsets as fractions, e.g. top 40 over the
        // image height, plus the portrait Y kept from the first step.
        ok.performClick();
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(40.0 / mImage.getHeight(), result.getDoubleExtra(ActivityImageCropper.EXTRA_LANDSCAPE_Y, -1), 1e-9);
        assertEquals((double) left / mImage.getWidth(), result.getDoubleExtra(ActivityImageCropper.EXTRA_LANDSCAPE_X, -1), 1e-9);
        assertTrue(result.getDoubleExtra(ActivityImageCropper.EXTRA_PORTRAIT_Y, -1) >= 0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cancelReturnsCancelled() {
        // Cancel finishes at once with RESULT_CANCELED and no result data is checked.
        mActivity.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
        assertTrue(mActivity.isFinishing());
    }
}
