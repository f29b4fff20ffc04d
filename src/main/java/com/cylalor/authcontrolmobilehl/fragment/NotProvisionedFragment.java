/*
 * Lets an unprovisioned device be set up, either through a manual-entry screen or by scanning a QR
 * code. The QR button starts the barcode capture activity for a result, and onActivityResult turns
 * the scanned value into provisioning parameters. It does this by Base64-decoding the value,
 * splitting it on "/" and checking it with isValidProvisioningQr before passing the last three
 * segments to ProvisioningManager.provisionFromServer. On success it refreshes the host
 * MainActivity's menu and shows the fragment for the new state code. Connection failures open a
 * dialog, and every other outcome ends in one toast.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.barcode.BarcodeCaptureActivity;
import com.cylalor.authcontrolmobilehl.endpoints.SmcUrl;
import com.cylalor.authcontrolmobilehl.common.info.BuildInfo;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.NavItem;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class NotProvisionedFragment extends Fragment {
    /**
     * Request code that ties the result in onActivityResult to the launch from the QR button;
     * other request codes are passed on to the superclass.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    private Button qrCodeButton;
    private Button manualButton;
    private TextView copyrightText;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_not_provisioned, container, false);

        copyrightText = view.findViewById(R.id.tvCopyrightId);
        copyrightText.setText(copyrightText.getText() + " " + BuildInfo.getCopyright());

        manualButton = view.findViewById(R.id.buttonManual);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the manual provisioning screen into the activity's content_frame in place
                // of this fragment.
                FragmentTransaction fr = getParentFragmentManager().beginTransaction();
                fr.replace(R.id.content_frame, new ManualProvisioningFragment());
                fr.commit();
            }
        });

        qrCodeButton = view.findViewById(R.id.buttonQRCode);
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start new Intent to show Activity with camera to read QR code.
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("AutoCapture", true);
                intent.putExtra("UseFlash", false);
                // The capture activity is started only when a camera is present; otherwise the
                // user just gets a short toast.
                if (ProvisioningManager.hasCamera()) {
                    startActivityForResult(intent, RC_BARCODE_CAPTURE);
                } else {
                    Toast.makeText(MainActivity.getAppContext(), getString(R.string.barcode_nocamera), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.getActivity().setTitle(R.string.not_provisionedtitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        ProvisioningManager.setSavedStateCode(NavItem.NOT_PROVISIONED.getResId());
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) super.getActivity()).resetConfiguration();
    }

    /**
     * Accepts only a decoded string that splits into exactly 8 parts and whose first 41 characters
     * are a URL that SmcUrl recognises. A string shorter than 41 characters makes substring throw,
     * which the caller's RuntimeException handler reports as a bad QR code.
     */
    private Boolean isValidProvisioningQr(String[] parts, String content) {
        String url = content.substring(0, 41);
        if ( parts.length == 8 && SmcUrl.isKnownUrl(url) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ProvisioningManager manager = ProvisioningManager.getInstance();
        boolean isQrCodeResult = requestCode == RC_BARCODE_CAPTURE;

        if (!isQrCodeResult) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Each path that reaches toast.show below assigns a toast first; paths that must show
            // nothing return early instead.
            Toast toast = null;
            if (resultCode != CommonStatusCodes.SUCCESS) {
                toast = Toast.makeText(MainActivity.getAppContext(), String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)), Toast.LENGTH_SHORT);
            } else if (data == null) {
                toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.barcode_noqrcode), Toast.LENGTH_SHORT);
            } else {
                Barcode result = data.getParcelableExtra("Barcode");
                // An empty scanned value ends the method without any message.
                if ( result.displayValue.length() <= 0) return;

                try {
                    // Invalid Base64 makes decode throw IllegalArgumentException, which the outer
                    // RuntimeException handler reports as a bad QR code.
                    byte[] decodedString = Base64.decode(result.displayValue, Base64.DEFAULT);
                    String params = new String(decodedString);
                    String[] paramsList = params.split("/");

                    if (isValidProvisioningQr(paramsList, params)) {
                        try {
                            if (manager.provisionFromServer(MainActivity.getAppContext(), paramsList[5], paramsList[6].replace("%20", " "),
                                    paramsList[7])) {
                                Toast.makeText(MainActivity.getAppContext(), getString(R.string.provisioning_success), Toast.LENGTH_LONG).show();
                                ProvisioningManager.refreshMenu();
                                ((MainActivity) getActivity()).
                                        updateNavigationMenu();
                                ((MainActivity) getActivity()).showFragment(ProvisioningManager.getStateCode());
                                // Returns so the shared toast.show at the end is skipped; success
                                // already showed its own long toast.
                                return;
                            } else {
                                toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.provisioning_error), Toast.LENGTH_LONG);
                            }
                        } catch (SocketTimeoutException | ConnectException ex) {
                            // A timeout or refused connection shows a non-cancelable dialog
                            // instead of a toast, then returns.
                            LayoutInflater li = LayoutInflater.from(super.getContext());
                            View promptsView = li.inflate(R.layout.layout_dialog_connection, null);

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(super.getContext());
                            alertDialog.setView(promptsView);
                            alertDialog.setCancelable(false);
                            alertDialog.setPositiveButton("New try", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alertDialog2 = alertDialog.create();
                            alertDialog2.setTitle("New try");
                            alertDialog2.show();

                            return;
                        } catch  (ProvisioningException ex) {
                            ex.printStackTrace();
                            toast = Toast.makeText(MainActivity.getAppContext(), ex.getMessage(), Toast.LENGTH_LONG);
                        }
                    } else {
                        // Thrown only to reach the catch below, so the toast shows the bad-QR text
                        // followed by ": " and the same text again.
                        throw new RuntimeException(getString(R.string.not_provisionedbadqrcode));
                    }
                } catch (RuntimeException ex) {
                    toast = Toast.makeText(MainActivity.getAppContext(), getString(R.string.not_provisionedbadqrcode) + ": " + ex.getMessage(), Toast.LENGTH_SHORT);
                }

            } // end else

            toast.show();
        }
    }
}
