/*
 * Screen that shows the static fragment_info layout and records itself as the last visited
 * navigation item. The view is inflated without binding any child views. After creation the
 * activity title is set, and each resume stores the INFO item's resource id in ProvisioningManager
 * as the saved state code.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.NavItem;

/**
 * Info Fragment
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_info, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on first creation, so the saved code follows the screen
        // currently shown.
        ProvisioningManager.setSavedStateCode(NavItem.INFO.getResId());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity is attached by the time the view exists, so getActivity() is not null here.
        super.getActivity().setTitle(R.string.info_title);
    }

}
