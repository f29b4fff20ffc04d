/*
 * Form for editing the server connection by hand: host, application path, port and an SSL switch.
 * Submit first validates the fields and asks ProvisioningManager.verifyServerAccess whether the
 * server can be reached, and only then calls saveManualConfiguration. A successful save shows a
 * toast and moves the activity to the fragment for the current state code. Both Clear and view
 * creation reload the fields from ProvisioningManager's stored values when the device is
 * provisioned, or blank them otherwise.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.KeyboardUtil;
import com.cylalor.authcontrolmobilehl.network.NavItem;

/**
 * Manual Server Settings Fragment
 * It only exposes some elements for configure Mobile App
 */
@SuppressWarnings("ALL")
public class ManualSettingsFragment extends Fragment {

    private EditText serverField;
    private EditText applicationField;
    private EditText portField;
    private Switch sslSwitch;
    /**
     * Singleton taken when the fragment is constructed; access checks and saving go through it,
     * while stored values are read through static getters.
     */
    private ProvisioningManager configuration = ProvisioningManager.getInstance();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_manual_settings, container, false);

        // Setup views
        serverField = view.findViewById(R.id.editServer);
        applicationField = view.findViewById(R.id.editApplication);
        portField = view.findViewById(R.id.editPort);
        sslSwitch = view.findViewById(R.id.switchControlSSL);

        // Submit, Clear
        final Button submitButton = view.findViewById(R.id.buttonConfigSubmit);
        final Button clearButton = view.findViewById(R.id.buttonConfigClear);

        // Listeners
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String hostText = serverField.getText().toString();
                final String pathText = applicationField.getText().toString();
                final String portText = portField.getText().toString();
                // SSL is passed as text: checked sends "0" and unchecked sends "-1". fillFields
                // reads it back by testing getUseSsl() == 0.
                final String sslText = sslSwitch.isChecked() ? "0" : "-1";
                Toast toast;

                // saveSettings only validates the fields and checks server access; storing happens
                // in the next call, so nothing is saved when the server cannot be reached.
                if (saveSettings(hostText, pathText, portText, sslText)) {
                    if (configuration.saveManualConfiguration(MainActivity.getAppContext(), hostText, pathText, portText, sslText)) {
                        toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.settings_confsave), Toast.LENGTH_SHORT);
                        // The toast is shown before navigating away, so it stays on screen after
                        // the fragment is replaced.
                        toast.show();
                        ((MainActivity) getActivity()).showFragment(ProvisioningManager.getStateCode());
                    } else {
                        toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.settings_conferror), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // Same message for bad input and for an unreachable server, since saveSettings
                    // returns false in both cases.
                    toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.settings_confbadinfo), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clear restores the stored values rather than emptying the form; on an
                // unprovisioned device that results in blank fields.
                fillFields();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the saved state code points at this screen while it is visible.
        ProvisioningManager.setSavedStateCode(NavItem.SETTINGS.getResId());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardUtil.setupHideKeyboard(view, this);

        getActivity().setTitle(R.string.menu_serversettings);
        // Runs on each view creation, so the form always starts from the stored configuration.
        fillFields();
    }

    /**
     * Validate form filled by user and verify access to the server
     *
     * @param hostText   Value of host field
     * @param pathText   Value of application field
     * @param portText   Value of port field
     * @param switchText Value of ssl enable field
     * @return Boolean  Form validation result
     */
    private Boolean saveSettings(final String hostText, final String pathText, final String portText, final String switchText) {
        Boolean settingsOk = false;

        // The access check is skipped unless host and path are non-empty and the port parses; for
        // example, an empty host returns false without calling verifyServerAccess.
        if (!hostText.isEmpty() && !pathText.isEmpty() && isPortValid(portText)) {
            settingsOk = configuration.verifyServerAccess(MainActivity.getAppContext(), hostText, pathText, portText, switchText);
        }

        return settingsOk;
    }

    /**
     * Validate port field
     *
     * @param port Port field value to be validate
     * @return Boolean Port field validation result
     */
    private Boolean isPortValid(final String port) {
        Boolean isValid = false;
        if (!port.isEmpty()) {
            try {
                // Any int passes, including 0 and negatives; for example 8443 and -1 pass, while
                // 80a and values beyond the int range fail.
                Integer.parseInt(port);
                isValid = true;
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return isValid;
    }

    /**
     * Fill all form inputs using stored configuration
     */
    private void fillFields() {
        // Stored values are shown only after provisioning; otherwise every field resets to empty
        // and SSL off.
        if (ProvisioningManager.getProvisioned()) {
            serverField.setText(ProvisioningManager.getHost());
            applicationField.setText(ProvisioningManager.getAppPath());
            // getPort() returns an object, so it is converted with toString() for the text field.
            portField.setText(ProvisioningManager.getPort().toString());
            // Inverse of the submit encoding: a stored 0 turns the switch on, and any other value
            // leaves it off.
            sslSwitch.setChecked(ProvisioningManager.getUseSsl() == 0);
        } else {
            serverField.setText("");
            applicationField.setText("");
            portField.setText("");
            sslSwitch.setChecked(false);
        }
    }

}
