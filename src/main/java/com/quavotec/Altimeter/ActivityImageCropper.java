/*
 * Lets the user place a crop frame on an image twice, first with portrait proportions and then
 * with landscape proportions, and returns each frame's top-left corner as a fraction of the image
 * view's width and height. onCreate sets up a cancelled result with zeroed extras, arranges the
 * layout and starts ImageLoader, which decodes the image named by the URI extra off the UI thread.
 * Once the image view has a size, updateImageViewCropSize fits and centres a frame with the
 * screen's aspect ratio. onTouch drags the frame inside the image bounds, and updateResults
 * records its position into the shared result intent. The first OK press stores the portrait
 * position and switches the frame to landscape; the second returns RESULT_OK.
 */
package com.quavotec.Altimeter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavotec.Altimeter.utils.BitmapUtils;
import com.quavotec.Altimeter.utils.Dlg;
import com.quavotec.Altimeter.utils.LoadingDialog;
import com.quavotec.Altimeter.utils.Utils;
import com.quavotec.Altimeter.widgets.ImageViewEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ActivityImageCropper extends FragmentActivity implements View.OnTouchListener
{
  private final static String CLASSNAME = ActivityImageCropper.class.getName();

  /**
   * Result extras hold doubles: the frame's left divided by the image view width and its top
   * divided by the image view height, one pair per orientation.
   */
  public final static String EXTRA_IMAGE_URI = CLASSNAME + ".image_uri";
  public final static String EXTRA_PORTRAIT_X = CLASSNAME + ".portrait_x";
  public final static String EXTRA_PORTRAIT_Y = CLASSNAME + ".portrait_y";
  public final static String EXTRA_LANDSCAPE_X = CLASSNAME + ".landscape_x";
  public final static String EXTRA_LANDSCAPE_Y = CLASSNAME + ".landscape_y";

  /**
   * A single intent is reused so the portrait values written before the switch stay in it
   * alongside the landscape values.
   */
  private final Intent mIntentResult = new Intent();

  private Bitmap mBitmap;

  /**
   * The frame's target aspect ratio. In portrait mode the width is the smaller display dimension
   * and the height the larger; the OK handler swaps them for landscape.
   */
  private int mScreenWidth;
  private int mScreenHeight;

  /**
   * Stays true until the first OK press and decides which pair of extras updateResults writes.
   */
  private boolean mPortraitMode = true;

  /**
   * Offset from the touch point to the frame's top-left, taken on ACTION_DOWN so the frame keeps
   * its grip point instead of jumping under the finger.
   */
  private int mDeltaX;
  private int mDeltaY;

  private View mViewBody;
  private LinearLayout mViewFooter;
  private ImageViewEx mImageView;
  private View mImageViewCrop;
  private RelativeLayout.LayoutParams mImageViewCropLayoutParams;

  private TextView mTextOrientation;
  private Button mBtnCancel;
  private Button mBtnOk;

  private DisplayMetrics mDisplayMetrics;
  private Utils.UI.ScreenSize mScreenSize;
  /**
   * Last orientation handled, so configuration changes that do not rotate skip the relayout.
   */
  private int mOrientation;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme must be chosen before super.onCreate; large and extra-large screens get the dialog
    // theme.
    mScreenSize = Utils.UI.ScreenSize.getCurrent(this);
    switch (mScreenSize)
    {
      case LARGE:
      case XLARGE:
        setTheme(R.style.AppTheme_Dialog_Dark);
        break;
      default:
        setTheme(R.style.AppTheme);
        break;
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_cropper);

    // Zeroed extras with RESULT_CANCELED mean that leaving through back or a failed load still
    // returns defined values.
    mIntentResult.putExtra(EXTRA_LANDSCAPE_X, 0.0);
    mIntentResult.putExtra(EXTRA_LANDSCAPE_Y, 0.0);
    mIntentResult.putExtra(EXTRA_PORTRAIT_X, 0.0);
    mIntentResult.putExtra(EXTRA_PORTRAIT_Y, 0.0);
    setResult(RESULT_CANCELED, mIntentResult);

    mDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

    mScreenWidth = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
    mScreenHeight = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

    mViewBody = findViewById(R.id.body);
    mViewFooter = (LinearLayout)findViewById(R.id.footer);
    mTextOrientation = (TextView)findViewById(R.id.text_orientation);
    mImageView = (ImageViewEx)findViewById(R.id.image);
    mImageViewCrop = findViewById(R.id.image_crop);
    mImageViewCropLayoutParams = (RelativeLayout.LayoutParams)mImageViewCrop.getLayoutParams();

    mBtnCancel = (Button)findViewById(R.id.button_cancel);
    mBtnOk = (Button)findViewById(R.id.button_ok);

    mOrientation = getResources().getConfiguration().orientation;
    updateLayouts();

    mImageViewCrop.setOnTouchListener(this);
    mBtnCancel.setOnClickListener(mBtnCancelOnClickListener);
    mBtnOk.setOnClickListener(mBtnOkOnClickListener);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      mTextOrientation.setText(mTextOrientation.getText().toString().toUpperCase());
    }

    // The size listener is installed before loading starts, so the first real size of the image
    // view sizes the frame.
    initImageView();
    new ImageLoader(ActivityImageCropper.this).execute();

    Dlg.toast(this, R.string.msg_crop_background, Toast.LENGTH_SHORT);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Only a real rotation moves the footer between the bottom and the left and resizes the
    // dialog.
    if (newConfig.orientation != mOrientation)
    {
      mOrientation = newConfig.orientation;
      Utils.UI.adjustDialogSizeForLargeScreens(getWindow());
      updateLayouts();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Utils.UI.adjustDialogSizeForLargeScreens(getWindow());
  }

  @Override
  protected void onDestroy()
  {
    if (mBitmap != null)
    {
      // The bitmap is detached from the view before recycling so the view cannot draw a recycled
      // bitmap.
      mImageView.setImageBitmap(null);
      mBitmap.recycle();
      System.gc();
    }

    super.onDestroy();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Raw screen coordinates are used because the frame view itself moves; view-relative
    // coordinates would shift with every offset and break the delta.
    int x = (int)event.getRawX();
    int y = (int)event.getRawY();

    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_DOWN:
        mDeltaX = x - mImageViewCrop.getLeft();
        mDeltaY = y - mImageViewCrop.getTop();
        break;

      case MotionEvent.ACTION_MOVE:
        int finalLeft = x - mDeltaX;
        int finalTop = y - mDeltaY;

        boolean invalidated = false;

        // Each axis is checked on its own, so a move blocked at one edge still slides along the
        // other. Example: image left 0, width 300 and frame width 200 accept finalLeft only in
        // 0..100.
        if (finalLeft >= mImageView.getLeft() && finalLeft + mImageViewCropLayoutParams.width <= mImageView.getLeft() +
                                                                                                 mImageView.getWidth())
        {
          mImageViewCrop.offsetLeftAndRight(finalLeft - mImageViewCrop.getLeft());
          invalidated = true;
        }

        if (finalTop >= mImageView.getTop() && finalTop + mImageViewCropLayoutParams.height <= mImageView.getTop() +
                                                                                               mImageView.getHeight())
        {
          mImageViewCrop.offsetTopAndBottom(finalTop - mImageViewCrop.getTop());
          invalidated = true;
        }

        if (invalidated)
        {
          ((View)mImageViewCrop.getParent()).invalidate();
        }
        break;
    }

    // Runs for every event, including down and up, so the result always matches the frame on
    // screen.
    updateResults();
    return true;
  }

  private final View.OnClickListener mBtnCancelOnClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // No intent is passed here, so the zeroed extras are not attached to the cancelled result.
      setResult(RESULT_CANCELED);
      finish();
    }
  };

  private final View.OnClickListener mBtnOkOnClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (mPortraitMode)
      {
        // Saves the portrait position before mPortraitMode changes; later updates write the
        // landscape keys.
        updateResults();

        mPortraitMode = false;
        mScreenWidth = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        mScreenHeight = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

        // Resizing re-centres the frame and posts updateResults, which now fills the landscape
        // extras.
        updateImageViewCropSize(mImageView.getWidth(), mImageView.getHeight());
        mTextOrientation.setText(R.string.landscape);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
          mTextOrientation.setText(mTextOrientation.getText().toString().toUpperCase());
        }

        mBtnOk.setText(R.string.finish);
      }
      else
      {
        updateResults();
        setResult(RESULT_OK, mIntentResult);
        finish();
      }
    }
  };

  private void initImageView()
  {
    mImageView.setOnSizeChangeListener(new ImageViewEx.OnSizeChangeListener()
    {
      @Override
      public void onSizeChanged(final int w, final int h, int oldw, int oldh)
      {
        // Zero sizes are ignored; they would make the ratios in updateImageViewCropSize infinite.
        if (w == 0 || h == 0)
        {
          return;
        }

        updateImageViewCropSize(w, h);
      }
    });
  }

  private void updateLayouts()
  {
    RelativeLayout.LayoutParams lpBody = (RelativeLayout.LayoutParams)mViewBody.getLayoutParams();
    RelativeLayout.LayoutParams lpFooter = (RelativeLayout.LayoutParams)mViewFooter.getLayoutParams();

    switch (mOrientation)
    {
      case Configuration.ORIENTATION_PORTRAIT:
        // Passing 0 as the anchor clears the rule set for the other orientation. Portrait puts the
        // body above a centred horizontal footer; landscape puts it to the right of a vertical
        // footer on the left.
        lpBody.addRule(RelativeLayout.RIGHT_OF, 0);
        lpBody.addRule(RelativeLayout.ABOVE, R.id.footer);
        lpFooter.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        lpFooter.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mViewFooter.setOrientation(LinearLayout.HORIZONTAL);
        break;

      case Configuration.ORIENTATION_LANDSCAPE:
        lpBody.addRule(RelativeLayout.ABOVE, 0);
        lpBody.addRule(RelativeLayout.RIGHT_OF, R.id.footer);
        lpFooter.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        lpFooter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mViewFooter.setOrientation(LinearLayout.VERTICAL);
        break;
    }

    // Layout is requested in posted runnables so it runs after the rule changes, outside the
    // current call.
    mViewBody.post(new Runnable()
    {
      @Override
      public void run()
      {
        mViewBody.requestLayout();
      }
    });

    mViewFooter.post(new Runnable()
    {
      @Override
      public void run()
      {
        mViewFooter.requestLayout();
      }
    });
  }

  private void updateImageViewCropSize(final int imageViewWidth, final int imageViewHeight)
  {
    // The larger ratio marks the limiting side. Example: screen 720x1280 and image view 600x400
    // give r1 = 1.2 and r2 = 3.2. The frame takes the full height of 400 and a width of
    // 720*400/1280 = 225.
    float r1 = (float)mScreenWidth / imageViewWidth;
    float r2 = (float)mScreenHeight / imageViewHeight;

    if (r1 >= r2)
    {
      mImageViewCropLayoutParams.width = imageViewWidth;
      mImageViewCropLayoutParams.height = (int)((float)mScreenHeight * imageViewWidth / mScreenWidth);
    }
    else
    {
      mImageViewCropLayoutParams.height = imageViewHeight;
      mImageViewCropLayoutParams.width = (int)((float)mScreenWidth * imageViewHeight / mScreenHeight);
    }

    // Two nested posts: the first applies the new size, and the inner one runs after that layout
    // so the centring offsets act on the laid-out frame.
    mImageViewCrop.post(new Runnable()
    {
      @Override
      public void run()
      {
        mImageViewCrop.requestLayout();

        mImageViewCrop.post(new Runnable()
        {
          @Override
          public void run()
          {
            // Centring offsets, clamped at 0. In the 225x400 example, deltaX = (600-225)/2 = 187
            // and deltaY = 0; each offset is given relative to the current left and top.
            int deltaY = (imageViewHeight - mImageViewCropLayoutParams.height) / 2;
            int deltaX = (imageViewWidth - mImageViewCropLayoutParams.width) / 2;

            mImageViewCrop.offsetTopAndBottom(Math.max(0, deltaY) - mImageViewCrop.getTop());
            mImageViewCrop.offsetLeftAndRight(Math.max(0, deltaX) - mImageViewCrop.getLeft());
            ((View)mImageViewCrop.getParent()).invalidate();

            // Stores the centred position, so the result is valid even if the user never drags.
            updateResults();
          }
        });
      }
    });
  }

  private void updateResults()
  {
    if (mPortraitMode)
    {
      // Fractions of the image view size, not bitmap pixels. Example: left 187 over width 600
      // gives about 0.312.
      mIntentResult.putExtra(EXTRA_PORTRAIT_X, mImageViewCrop.getLeft() * 1.0 / mImageView.getWidth());
      mIntentResult.putExtra(EXTRA_PORTRAIT_Y, mImageViewCrop.getTop() * 1.0 / mImageView.getHeight());
    }
    else
    {
      mIntentResult.putExtra(EXTRA_LANDSCAPE_X, mImageViewCrop.getLeft() * 1.0 / mImageView.getWidth());
      mIntentResult.putExtra(EXTRA_LANDSCAPE_Y, mImageViewCrop.getTop() * 1.0 / mImageView.getHeight());
    }
  }

  /**
   * Decodes the image in the background, then either shows it or closes the activity.
   */
  private class ImageLoader extends LoadingDialog<Void, Void, Bitmap>
  {
    private int mBmpWidth;
    private int mBmpHeight;

    public ImageLoader(Context context)
    {
      super(context, false);

      setDelayTime(0);
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
      Bitmap bitmap = null;

      // Find out the best compression ratio
      Utils.UI.ScreenSize screenSize = Utils.UI.ScreenSize.getCurrent(ActivityImageCropper.this);
      // Decode target: the current screen dimensions scaled by factors from the screen-size class.
      int w = (int)(mScreenWidth * screenSize.fixedWidthMinor);
      int h = (int)(mScreenHeight * screenSize.fixedHeightMajor);
      Uri uri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);

      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      // The first pass reads only the image dimensions, without allocating pixels. The stream is
      // opened again for the real decode because this pass consumes it.
      bitmapOptions.inJustDecodeBounds = true;

      InputStream is;
      try
      {
        is = getContentResolver().openInputStream(uri);
        try
        {
          BitmapFactory.decodeStream(is, null, bitmapOptions);
        }
        finally
        {
          try
          {
            is.close();
          }
          catch (IOException ex)
          {
            Log.e(CLASSNAME, "", ex);
            // A failed close yields null, so onPostExecute shows the error and finishes.
            return null;
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        Log.e(CLASSNAME, "", ex);
        return null;
      }

      mBmpWidth = bitmapOptions.outWidth;
      mBmpHeight = bitmapOptions.outHeight;

      // A sample size is computed from the bounds, adjusted for the device, then truncated to int
      // for inSampleSize.
      double scale = BitmapUtils.calculateInSampleSize(mBmpWidth, mBmpHeight, w, h);

      // Adjust the sample size for this device
      scale = BitmapUtils.optimizeInSampleSize(ActivityImageCropper.this, (int)scale, mBmpWidth, mBmpHeight);

      // Load the image for real
      bitmapOptions.inJustDecodeBounds = false;
      bitmapOptions.inSampleSize = (int)scale;
      try
      {
        is = getContentResolver().openInputStream(uri);
        try
        {
          bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
        }
        finally
        {
          try
          {
            is.close();
          }
          catch (IOException ex)
          {
            Log.e(CLASSNAME, "", ex);
            return null;
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        // A missing file or running out of memory leaves bitmap null, which takes the error path.
        Log.e(CLASSNAME, "", ex);
      }
      catch (OutOfMemoryError ex)
      {
        Log.e(CLASSNAME, "", ex);
      }

      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
      super.onPostExecute(result);

      // On failure the activity finishes with the cancelled result set in onCreate.
      if (result == null)
      {
        Dlg.toast(ActivityImageCropper.this, R.string.msg_error_try_again, Toast.LENGTH_SHORT);
        finish();
      }
      else
      {
        // The reference is kept so onDestroy can recycle the bitmap.
        mBitmap = result;
        mImageView.setImageBitmap(mBitmap);
      }
    }
  }
}
