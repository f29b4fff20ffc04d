package com.cylalor.authcontrolmobilehl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.common.info.BuildInfo;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.NavItem;

/**
 * About Fragment
 * Shows build, version and copyright of the application
 */
@SuppressWarnings("ALL")
public class AboutFragment extends Fragment {

    private TextView versionText;
    private TextView buildText;
    private TextView copyrightText;

    /**
     * Views are bound here, before populateText can run, so the TextView fields are set by the
     * time it uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_about, container, false);
        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records ABOUT as the saved state code.
        ProvisioningManager.setSavedStateCode(NavItem.ABOUT.getResId());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.getActivity().setTitle(R.string.about_title);
        // Once per view: the texts are appended to the layout's labels.
        populateText();
    }

    /**
     * Populate some text to display about application (Build, Version, Copyright)
     */
    @SuppressWarnings("ConstantConditions")
    private void populateText() {
        try {
            buildText.setText("31");
            versionText.setText(versionText.getText() + " V5 HL - 5.2.3");
            // If the views were not bound, the NullPointerException lands in the catch below and
            // nothing is shown.
            copyrightText.setText(copyrightText.getText() + " " + BuildInfo.getCopyright());
        } catch (final Exception e) {
            // Error is swallowed; the tag and message are built but not logged
            final String tag = ":: [" + getClass().getSimpleName() + "]";
            e.getMessage();
        }
    }

    /**
     * Bind XML views with Java Objects
     *
     * @param view View from layout
     */
    private void bindViews(final View view) {
        try {
            buildText = view.findViewById(R.id.tvBuildAboutId);
            versionText = view.findViewById(R.id.tvVersionAboutId);
            copyrightText = view.findViewById(R.id.tvCopyrightId);
        } catch (final Exception e) {
            // Error is swallowed; the tag and message are built but not logged
            final String tag = ":: [" + getClass().getSimpleName() + "]";
            e.getMessage();
        } finally {
        }
    }

}
