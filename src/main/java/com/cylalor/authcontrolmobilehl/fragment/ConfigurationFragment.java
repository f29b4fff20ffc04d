package com.cylalor.authcontrolmobilehl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;

/**
 * Configuration Fragment
 */
public class ConfigurationFragment extends Fragment implements View.OnClickListener {

    private TextView noteText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The note view is bound here so that updateNote has a target when it runs from o0.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_configuration, container, false);
        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateNote();
    }

    @Override
    public void onClick(final View view) {
    }

    /**
     * Update a note message indicating that device should be provisioned
     */
    @SuppressWarnings("ConstantConditions")
    private void updateNote() {
        try {
            // The note text is written only when the device is not provisioned. Otherwise the
            // layout's own text is left in place.
            if (!ProvisioningManager.getProvisioned()) {
                noteText.setText("To visualize this area, it's necessary to provision the device");
            }
        } catch (final Exception e) {
            // Error is swallowed; the tag and message are built but not logged
            final String tag = ":: [" + getClass().getSimpleName() + "]";
            e.getMessage();
        }
    }

    /**
     * Bind XML views with Java objects
     *
     * @param view View from layout
     */
    private void bindViews(final View view) {
        try {
            noteText = view.findViewById(R.id.tvNoteConfigurationId);
        } catch (final Exception e) {
            // Error is swallowed; the tag and message are built but not logged
            final String tag = ":: [" + getClass().getSimpleName() + "]";
            e.getMessage();
        } finally {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
