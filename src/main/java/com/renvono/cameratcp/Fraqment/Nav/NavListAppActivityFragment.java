/*
 * Displays a static layout with no behaviour of its own: onCreateView only inflates
 * fragment_nav_list_app.
 */
package com.renvono.cameratcp.Fraqment.Nav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvono.cameratcp.free.R;

public class NavListAppActivityFragment extends Fragment {
    // ===========================================================
    // Constants
    // ===========================================================
    private final String logTag = NavListAppActivityFragment.class.getSimpleName();

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here as well would give the view a parent before that
        // add.
        View rootView = inflater.inflate(R.layout.fragment_nav_list_app, container, false);
        return rootView;
    }
}
