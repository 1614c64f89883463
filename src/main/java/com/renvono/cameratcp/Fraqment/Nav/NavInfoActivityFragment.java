/*
 * Shows the about screen: a version label and a button that opens an email composer addressed to
 * support. The view lookups and listener setup run inside one try block. Any exception there is
 * logged to Logcat and reported to Firebase Crashlytics, and the inflated view is still returned,
 * so the fragment displays instead of crashing.
 */
package com.renvono.cameratcp.Fraqment.Nav;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvono.cameratcp.free.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NavInfoActivityFragment extends Fragment {
    // ===========================================================
    // Constants
    // ===========================================================
    private final String logTag = NavInfoActivityFragment.class.getSimpleName();
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_nav_info, container, false);
        try {

            TextView textViewAppVersion = rootView.findViewById(R.id.textViewAppVersion);
            Button buttonOpenMail = rootView.findViewById(R.id.buttonInfoOpenMail);
            // The version text is a fixed literal, not read from the package info, so it changes
            // only by editing this line.
            String version = "3.0.7";
            textViewAppVersion.setText("App Version: " + version );

            buttonOpenMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SEND with EXTRA_EMAIL as a one-element array pre-fills the recipient,
                    // and the subject is the app name. createChooser with an empty title lets the
                    // user pick a mail app. requireContext throws IllegalStateException if the
                    // fragment is detached when the button is tapped.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, NavInfoActivityFragment.this.requireContext().getString(R.string.app_name));
                    NavInfoActivityFragment.this.startActivity(Intent.createChooser(emailIntent, ""));
                }
            });

        } catch (Exception e) {
            // getMessage can return null, so a fixed text stands in to keep Log.e from receiving
            // null.
            String error = (e.getMessage() == null) ? "MainActivityFragment insert" : e.getMessage();
            Log.e(logTag, error);
            crashlytics.log("E/NavInfoActivityFragment: NavInfoActivityFragment insert");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return rootView;

    }
}
