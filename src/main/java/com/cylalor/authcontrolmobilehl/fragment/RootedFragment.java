/*
 * Shows the screen used when the device is rooted. onCreateView inflates the layout and keeps its
 * version label. onViewCreated then sets the activity title and appends a fixed version suffix to
 * that label. onResume records the rooted menu item as the saved state code in
 * ProvisioningManager. An exception while binding or updating the label is caught, and the label
 * keeps whatever text it had.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.NavItem;

/**
 * Fragment that is show when the device is rooted.
 *
 */

public class RootedFragment extends Fragment {

    /**
     * Set by bindVersionView in onCreateView and read by showVersion in onViewCreated, so it is
     * bound before it is used.
     */
    private TextView versionTextView;

/*
 ************************************************************************************************************
 ** Overridden Methods
 ************************************************************************************************************
 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rooted, container, false);
        bindVersionView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title
        super.getActivity().setTitle(R.string.rooted_title);
        // Once per view, since the version is appended to the layout's label.
        showVersion();
    }

    @Override
    public void onResume() {
        // On every resume, the rooted item's menu resource id is read and then stored as the saved
        // state code after the superclass call.
        int menuResourceId = NavItem.ROOTED.getResId();
        super.onResume();
        ProvisioningManager.setSavedStateCode(menuResourceId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void bindVersionView(View view) {
        try {
            versionTextView = (TextView) view.findViewById(R.id.tvVersionAboutId);
        } catch(Exception e){
            String tag = ":: ["+ this.getClass().getSimpleName()+"]";
            String error = e.getMessage();
        }  finally {

        }
    }

    private void showVersion() {
        try {
            // The suffix is appended to the label's current text, so calling this again on the
            // same view would add it a second time.
            String onBoardText = versionTextView.getText() + " V5 HL - 5.2.3";
            versionTextView.setText(onBoardText);
        } catch(Exception e){
            String tag = ":: ["+ this.getClass().getSimpleName()+"]";
            String error = e.getMessage();
        }  finally {
            //Do nothing here
        }
    }
}
