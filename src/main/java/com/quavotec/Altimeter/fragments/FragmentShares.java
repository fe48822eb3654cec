/*
 * Builds the share page: onCreateView inflates its layout and wires the share button to one
 * listener. That listener sends a plain-text message holding the store link through the system
 * chooser, so the user picks which app receives it.
 */
package com.quavotec.Altimeter.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.utils.Texts;
import com.quavotec.Altimeter.utils.Utils;

/**
 * Page that shares the application's store link through the system chooser.
 */
public class FragmentShares extends Fragment {

    private final View.OnClickListener mBtnShareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(Texts.MIME_TEXT_PLAIN);
            // The link comes from Utils.getGooglePlayAppUrl and is formatted into msg_share_app;
            // MainActivityTest expects the text to contain the Play Store details URL of the
            // package.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_app, Utils.getGooglePlayAppUrl(getActivity())));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shares, null);
        view.findViewById(R.id.button_share).setOnClickListener(mBtnShareOnClickListener);
        return view;
    }
}
