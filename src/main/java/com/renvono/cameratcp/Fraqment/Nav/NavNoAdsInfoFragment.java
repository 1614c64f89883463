/*
 * Offers a button that opens the store page of the paid app. The view intent is built once in
 * onCreateView, and its target URL and package are filled in on each tap.
 */
package com.renvono.cameratcp.Fraqment.Nav;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.renvono.cameratcp.free.R;

public class NavNoAdsInfoFragment extends Fragment {
    ImageView googlePlayButton;
    Intent playStoreIntent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nav_no_ads_info, container, false);

        googlePlayButton = rootView.findViewById(R.id.buttonGooglePlay);
        playStoreIntent = new Intent(Intent.ACTION_VIEW);

        googlePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.renvono.cameratcp.paid"));
                // Pinning the package limits the intent to the Play Store app. startActivity
                // throws ActivityNotFoundException if no activity in that package can handle it.
                playStoreIntent.setPackage("com.android.vending");
                startActivity(playStoreIntent);
            }
        });

        return rootView;
    }
}
