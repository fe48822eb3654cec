/*
 * Shows a centred loading indicator: an indeterminate spinner above an italic message, stacked in
 * a wrap-content vertical column that is centred in the RelativeLayout. Both child views are
 * created in the constructor and kept in final fields. The public methods only change the message
 * text and the spinner's visibility, and resetViews restores the initial loading text with a
 * visible spinner.
 */
package com.quavotec.Altimeter.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.utils.Utils;

public class LoadingView extends RelativeLayout {

    /**
     * Margin around the message, in dip; it is converted to pixels once, during construction.
     */
    private static final int DIP_MARGIN = 5;

    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public LoadingView(final Context context) {
        this(context, null);
    }

    public LoadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The spinner and text sit in one inner column, so centring that column keeps them
        // together in the middle of the view.
        final LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);

        final LayoutParams contentViewParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentViewParams.addRule(CENTER_IN_PARENT);
        addView(contentView, contentViewParams);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        contentView.addView(mProgressBar, layoutParams);

        final LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // 5 dip at density 2.0 gives 10 px; the int cast drops any fraction.
        final int margin = (int) Utils.Measurement.dipToPixels(context, DIP_MARGIN);
        textLayoutParams.setMargins(margin, margin, margin, margin);

        mTextView = new TextView(context);
        mTextView.setText(R.string.loading);
        // Keeps the current typeface family and only adds the italic style.
        mTextView.setTypeface(mTextView.getTypeface(), Typeface.ITALIC);
        contentView.addView(mTextView, textLayoutParams);
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(VISIBLE);
    }

    public void hideProgressBar() {
        // GONE rather than INVISIBLE, so the message moves up into the spinner's space.
        mProgressBar.setVisibility(GONE);
    }

    public void setMessage(final int resourceId) {
        mTextView.setText(resourceId);
    }

    public void setMessage(final String message) {
        mTextView.setText(message);
    }

    public void setMessage(final int resourceId, final boolean showProgressBar) {
        // Resolves the string first so that both overloads update the text and spinner the same
        // way.
        setMessage(getContext().getString(resourceId), showProgressBar);
    }

    public void setMessage(final String message, final boolean showProgressBar) {
        mTextView.setText(message);
        if (showProgressBar) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    /**
     * Returns the view to its constructed state so it can be shown again.
     */
    public void resetViews() {
        mTextView.setText(R.string.loading);
        showProgressBar();
    }
}
