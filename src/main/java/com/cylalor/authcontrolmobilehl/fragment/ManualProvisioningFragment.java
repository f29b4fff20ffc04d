/*
 * Form for provisioning the app by hand: the user enters a site id, a user name and a provisioning
 * code, and Submit sends them to ProvisioningManager.provisionFromServer. Input is checked locally
 * first, so the server is only contacted when the site id is ten digits, the user name is
 * non-empty and the code has exactly ten characters. On success the navigation menu is refreshed
 * and the activity switches to the fragment for the current state code; a connection or timeout
 * failure opens an access-recovery dialog, and other outcomes show a toast. Clear empties the
 * three fields.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.network.KeyboardUtil;
import com.cylalor.authcontrolmobilehl.network.NavItem;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Manual Provisioning Fragment
 * It only exposes Provisioning elements for configure Mobile App
 */
@SuppressWarnings("ALL")
public class ManualProvisioningFragment extends Fragment {

    private EditText siteIdField;
    private EditText usernameField;
    private EditText codeField;
    /**
     * Singleton taken when the fragment is constructed; the provisioning call goes through this
     * instance, while the menu and state-code helpers are static.
     */
    private ProvisioningManager configuration = ProvisioningManager.getInstance();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_manual_provisoning, container, false);

        // Setup views
        siteIdField = view.findViewById(R.id.editSiteId);
        usernameField = view.findViewById(R.id.editUsername);
        codeField = view.findViewById(R.id.editProvisionCode);

        // Submit, Clear
        final Button submitButton = view.findViewById(R.id.buttonConfigSubmit);
        final Button clearButton = view.findViewById(R.id.buttonConfigClear);

        // Listeners
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stays null on the dialog path, because an exception from the provisioning call
                // skips every toast assignment in the try block.
                Toast toast = null;

                // Validation runs before any network call; an invalid form goes straight to the
                // bad-info toast in the else branch.
                if (isFormValid()) {
                    try {
                        // Try to provision
                        if (configuration.provisionFromServer(MainActivity.getAppContext(), siteIdField.getText().toString(),
                                usernameField.getText().toString(), codeField.getText().toString())) {
                            // Menu state is refreshed first, then the activity redraws its
                            // navigation menu and moves to the screen for ProvisioningManager's
                            // current state code.
                            ProvisioningManager.refreshMenu();
                            ((MainActivity) getActivity()).updateNavigationMenu();
                            ((MainActivity) getActivity()).showFragment(ProvisioningManager.getStateCode());
                            toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.provisioning_success), Toast.LENGTH_SHORT);
                        } else {
                            // A false result without an exception gets the generic provisioning
                            // error toast.
                            toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.provisioning_error), Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                    // If the server can't be reached or the socket timed out, show an access recovery dialog
                    catch (ConnectException | SocketTimeoutException exception) {
                        // Uses the fragment's context rather than the application context, because
                        // an AlertDialog needs an activity theme to display.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        // Not cancelable, so Back or a tap outside cannot dismiss it and the user
                        // has to pick a button.
                        builder.setCancelable(false);
                        // The listener body is empty; AlertDialog dismisses itself after any
                        // button click, so pressing this only closes the dialog.
                        builder.setPositiveButton("Recuperar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setNeutralButton("Sair", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.setTitle("Recuperação de acesso");

                        dialog.show();
                    } catch (final ProvisioningException exception) {
                        // The exception's message becomes the toast text as-is.
                        exception.printStackTrace();
                        toast = Toast.makeText(MainActivity.getAppContext(), exception.getMessage(), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // One generic message for every validation failure; it does not say which of
                    // the three fields was rejected.
                    toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.settings_confbadinfo), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clearFields();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the saved state code points at this screen while it is visible.
        ProvisioningManager.setSavedStateCode(NavItem.PROVISION.getResId());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardUtil.setupHideKeyboard(view, this);

        super.getActivity().setTitle(R.string.menu_manualprovisioning);
    }

    /**
     * Validate form filled by user
     *
     * @return Boolean  Form validation result
     */
    private Boolean isFormValid() {
        // Short-circuits left to right, so a bad site id skips the other checks. Example: site id
        // 0123456789, user name ops and code ABCDEFGHIJ pass; a nine-digit site id fails at once.
        return isSiteIdValid(siteIdField.getText().toString()) && !usernameField.getText().toString().isEmpty()
                && isCodeValid(codeField.getText().toString());
    }

    /**
     * Validate code field
     *
     * @param code Value to be validate for code field
     * @return Boolean Code field validation result
     */
    private Boolean isCodeValid(final String code) {
        Boolean isValid = false;
        // Only the length is checked: any ten characters pass, letters and symbols included.
        if (!code.isEmpty() && code.length() == 10) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Validate SiteId field
     *
     * @param siteId Value to be validate for SiteId field
     * @return Boolean SiteId field validation result
     */
    private Boolean isSiteIdValid(final String siteId) {
        Boolean isValid = false;
        // Ten characters that must also parse as a long. Example: 0012345678 passes; 12345abcde
        // has ten characters but throws NumberFormatException and stays invalid; -123456789
        // passes, since parseLong accepts a leading minus.
        if (!siteId.isEmpty() && siteId.length() == 10) {
            try {
                // The result is discarded because the parse serves only as a format check, and any
                // ten-digit value fits in a long (at most 9999999999).
                Long.parseLong(siteId);
                isValid = true;
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return isValid;
    }

    /**
     * Clear all form input
     */
    private void clearFields() {
        // Only the on-screen text is cleared; nothing stored by ProvisioningManager is touched.
        siteIdField.setText("");
        usernameField.setText("");
        codeField.setText("");
    }

}
