/*
 * Binds rows of a backgrounds cursor to list_item_background views, filling in the name, a price
 * or loading label, a thumbnail, and a select button that only the custom background uses. It
 * starts with no cursor, so the owner supplies one through changeCursor, and subclasses implement
 * the abstract hook that the custom background's select button calls.
 */
package com.quavotec.Altimeter.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.utils.Texts;

public abstract class BackgroundsAdapter extends ResourceCursorAdapter {

    public BackgroundsAdapter(Context context) {
        super(context, R.layout.list_item_background, null, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView textPrice = (TextView) view.findViewById(R.id.text_price);
        TextView textName = (TextView) view.findViewById(R.id.text_name);
        View btnSelect = view.findViewById(R.id.button_select);

        textName.setText(cursor.getString(cursor.getColumnIndex("virtual_name")));

        int purchased = cursor.getInt(cursor.getColumnIndex("purchased"));
        double price = cursor.getDouble(cursor.getColumnIndex("virtual_price"));
        // The price shows only for an unpurchased, non-zero-price row; for example purchased=0
        // with price 0.99 shows the formatted price, while purchased=1 or price 0 goes on to the
        // generation check.
        if (purchased != 1 && price != 0) {
            textPrice.setText(Texts.formatPriceInDollars(price));
            textPrice.setVisibility(View.VISIBLE);
        } else {
            int isBeingGenerated = cursor.getInt(cursor.getColumnIndex("virtual_being_generated"));
            // While a free or owned background is being generated, the label shows loading text
            // and the select button is disabled.
            if (isBeingGenerated == 1) {
                textPrice.setText(R.string.loading);
                textPrice.setVisibility(View.VISIBLE);
                btnSelect.setEnabled(false);
            } else {
                textPrice.setVisibility(View.GONE);
                btnSelect.setEnabled(true);
            }
        }

        // Hidden for every row first and shown again only for a custom background with an original
        // image, so a recycled view never keeps a stale button.
        btnSelect.setVisibility(View.GONE);
        long backgroundId = cursor.getLong(cursor.getColumnIndex("background_id"));
        int drawableResId = cursor.getInt(cursor.getColumnIndex("virtual_thumbnail_res_id"));

        // -2 is the user's custom background
        if (backgroundId == BackgroundsContract.ID_CUSTOM_BACKGROUND) {

            String customThumbnail = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
            // Falls back to the bundled drawable until a custom thumbnail URI is stored.
            if(TextUtils.isEmpty(customThumbnail)) {
                image.setImageResource(drawableResId);
            } else {
                image.setImageURI(Uri.parse(customThumbnail));
            }

            String customBackground = cursor.getString(cursor.getColumnIndex("original_uri"));
            if(!TextUtils.isEmpty(customBackground)) {
                btnSelect.setVisibility(View.VISIBLE);
            }

            // Set on every bind and delegated to the subclass hook.
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonSelectCustomBackgroundClick();
                }
            });
        } else {

            image.setImageResource(drawableResId);
        }
    }

    public abstract void onButtonSelectCustomBackgroundClick();

}
