/*
 * Collects a numeric PIN on a keypad, keeps it masked on screen and turns it into a code for the
 * next screen. Digit and clear buttons go through onClick to handleKeyPress, which grows
 * realTextPin and its star mask together. The submit listener may first fetch the token index. It
 * then maps the PIN through parseRealPin against the current security string, appends the
 * zero-padded index, stores the result with ProvisioningManager.setPinCode and swaps in
 * OtcFragment. Connection errors open showConnectionDialog, whose retry count lives in
 * PreferenceStore under KEY_NUMBER_OF_TRYING; any other error resets the configuration and shows
 * NotProvisionedFragment.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.util.FragmentUtils;
import com.cylalor.authcontrolmobilehl.util.PreferenceStore;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.domain.configuration.SecurityString;
import com.cylalor.authcontrolmobilehl.network.NavItem;
import com.cylalor.authcontrolmobilehl.network.NetworkHelper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

public class SecurityCodeFragment extends Fragment implements View.OnClickListener {


    /**
     * Only ever set to an empty string or to the star mask, so the real digits are not shown.
     */
    private TextView textViewPin;
    private Button buttonClear;
    /**
     * Kept as a field so the OK button in showConnectionDialog can re-run submit through
     * performClick.
     */
    private Button buttonSubmitPin;


    /**
     * Both PIN strings grow by one character per accepted digit and are emptied together on clear,
     * so their lengths stay equal: realTextPin holds the digits and visibleForUserTextPin holds
     * one star per digit.
     */
    private String visibleForUserTextPin = "";
    private String realTextPin = "";


    // Maps each PIN digit to the character at that position of the current security string;
    // the digit 0 stands for position 10.
    private String parseRealPin(String pin) {
        // Example: PIN "30" with a security string value of "ABCDEFGHIJ" maps 3 to index 2, "C",
        // and 0 to index 9, "J", giving "CJ". Digit 0 needs a value of at least ten characters; a
        // shorter one throws, and the submit listener's general catch turns that into a reset.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < pin.length(); i++) {
            // Only "0" to "9" are ever appended to realTextPin, so each character parses as a
            // single digit.
            Integer digit = Integer.parseInt(Character.toString((char) pin.charAt(i)));
            if (digit == 0) {
                digit = 10;
            }

            // Write the digit into StringBuilder
            SecurityString sCode = ProvisioningManager.getTokens().get(ProvisioningManager.getCurrentIndex());
            stringBuilder.append(sCode.getValue().charAt(digit - 1));
        }
        return stringBuilder.toString();
    }


    /**
     * Any text other than a digit or "Clear" changes neither string but still refreshes the label.
     */
    private void handleKeyPress(String buttonTxt) {

        switch (buttonTxt) {
            case "1":
                realTextPin += "1";
                visibleForUserTextPin += "*";
                break;
            case "2":
                realTextPin += "2";
                visibleForUserTextPin += "*";
                break;
            case "3":
                realTextPin += "3";
                visibleForUserTextPin += "*";
                break;
            case "4":
                realTextPin += "4";
                visibleForUserTextPin += "*";
                break;
            case "5":
                realTextPin += "5";
                visibleForUserTextPin += "*";
                break;
            case "6":
                realTextPin += "6";
                visibleForUserTextPin += "*";
                break;
            case "7":
                realTextPin += "7";
                visibleForUserTextPin += "*";
                break;
            case "8":
                realTextPin += "8";
                visibleForUserTextPin += "*";
                break;
            case "9":
                realTextPin += "9";
                visibleForUserTextPin += "*";
                break;
            case "0":
                realTextPin += "0";
                visibleForUserTextPin += "*";
                break;
            case "Clear":
                visibleForUserTextPin = "";
                realTextPin = "";
                break;
            default:
                break;
        }
        textViewPin.setText(visibleForUserTextPin);
    }


    /**
     * Builds and shows the connection-failure dialog. It has a remaining-attempts label, a cancel
     * button that asks whether to close the activity, and an OK button that retries submit while
     * the stored count allows.
     */
    private void showConnectionDialog() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View viewdialog = inflater.inflate(R.layout.layout_dialog_connection, null);


        final View vDialog = viewdialog;
        final TextView tvNumberAttempt001 = (TextView) vDialog.findViewById(R.id.tvNumberAttempt001Id);
        final TextView tvNumberAttempt002 = (TextView) vDialog.findViewById(R.id.tvNumberAttempt002Id);
        final TextView tvNumberAttempt003 = (TextView) vDialog.findViewById(R.id.tvNumberAttempt003Id);
        // Shows the number of remaining attempts
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Shows the stored count of retries left, zero-padded, e.g. stored 1 shows "01";
                // none stored shows "03". A count above 3 shows "00".
                int numberOfTrying = PreferenceStore.getInt(getContext(), "KEY_NUMBER_OF_TRYING", 3);

                if (numberOfTrying <= 3) {
                    tvNumberAttempt002.setText("0" + String.valueOf(numberOfTrying));
                } else {
                    tvNumberAttempt002.setText("00");
                }

            }
        });


        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        builderSingle.setView(viewdialog);
        builderSingle.setCancelable(true);

        final AlertDialog alertDialog = builderSingle.create();


        final Button buttonCancel = (Button) viewdialog.findViewById(R.id.bCancelId);
        // Cancel opens a second, non-cancelable confirmation on top of the first. Its close button
        // finishes the activity; its OK button only dismisses the confirmation and leaves the
        // connection dialog open.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
                builderSingle.setTitle(getString(R.string.title_confirm_dialog));


                builderSingle.setCancelable(false);

                builderSingle.setPositiveButton(
                        getString(R.string.close_title_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });


                builderSingle.setNegativeButton(
                        getString(R.string.ok_title_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                builderSingle.create().show();

            }
        });

        final Button buttonOk = (Button) viewdialog.findViewById(R.id.bOkId);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace from no stored value: OK presses read 3, 2 and 1, and each one shows "Try
                // number" and stores one less. The fourth press reads 0 and resets, so three
                // retries are allowed before the reset.
                int numberOfTrying = PreferenceStore.getInt(getContext(), "KEY_NUMBER_OF_TRYING", 3);
                // A stored count of 0 resets the counter to 3, resets the configuration and
                // finishes the activity. Otherwise, and when none is stored, the count is lowered
                // by one and submit is retried.
                if (numberOfTrying <= 0) {


                    PreferenceStore.putIntIgnoringLast(getContext(), "KEY_NUMBER_OF_TRYING", 3, 0);
                    ((MainActivity) getActivity()).resetConfiguration();
                    getActivity().finish();
                } else {
                    Toast.makeText(getContext(), "Try number " + numberOfTrying, Toast.LENGTH_LONG).show();
                    PreferenceStore.putIntIgnoringLast(getContext(), "KEY_NUMBER_OF_TRYING", numberOfTrying - 1, 0);

                    // performClick runs the submit listener at once, so a repeated connection
                    // failure opens a new dialog before this one is dismissed.
                    buttonSubmitPin.performClick();
                    alertDialog.dismiss();
                } // End if
            }
        });

        alertDialog.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_security_code, container, false);

        // Bind the text view
        textViewPin = (TextView) view.findViewById(R.id.textViewOTC);
        textViewPin.setText("");

        // Each new view starts with an empty stored pin code, so a code from an earlier entry is
        // not carried over.
        ProvisioningManager.setPinCode("");

        // Bind the buttons and add the OnClickListeners
        Button buttonOne = (Button) view.findViewById(R.id.buttonOne);
        Button buttonTwo = (Button) view.findViewById(R.id.buttonTwo);
        Button buttonThree = (Button) view.findViewById(R.id.buttonThree);
        Button buttonFour = (Button) view.findViewById(R.id.buttonFour);
        Button buttonFive = (Button) view.findViewById(R.id.buttonFive);
        Button buttonSix = (Button) view.findViewById(R.id.buttonSix);
        Button buttonSeven = (Button) view.findViewById(R.id.buttonSeven);
        Button buttonEight = (Button) view.findViewById(R.id.buttonEight);
        Button buttonNine = (Button) view.findViewById(R.id.buttonNine);
        Button buttonZero = (Button) view.findViewById(R.id.buttonZero);
        buttonClear = (Button) view.findViewById(R.id.buttonClear);
        buttonSubmitPin = (Button) view.findViewById(R.id.buttonSubmitPin);


        // OnClickListeners
        buttonOne.setOnClickListener(this);
        buttonTwo.setOnClickListener(this);
        buttonThree.setOnClickListener(this);
        buttonFour.setOnClickListener(this);
        buttonFive.setOnClickListener(this);
        buttonSix.setOnClickListener(this);
        buttonSeven.setOnClickListener(this);
        buttonEight.setOnClickListener(this);
        buttonNine.setOnClickListener(this);
        buttonZero.setOnClickListener(this);
        buttonClear.setOnClickListener(this);

        buttonSubmitPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {

                    // The token index is fetched only while the sync index flag is 0 and the device is
                    // online. Offline, the code is built from the current tokens. Connection
                    // errors from the fetch reach the first catch.
                    if (ProvisioningManager.getSyncIndex() == 0) {
                        if (NetworkHelper.isOnline(MainActivity.getAppContext())) {
                            ProvisioningManager.fetchTokenIndex(MainActivity.getAppContext());
                        }
                    }

                    String finalCode = "";
                    // A PIN of one to nine digits is accepted. Because onClick already stops entry
                    // at nine, the upper bound only guards the length.
                    if (!realTextPin.isEmpty() && realTextPin.length() < 10) {

                        String paddedIndex;
                        // The index is zero-padded to two digits: 7 gives "07", 12 gives "12". An
                        // index of 100 or more gives three digits.
                        if (ProvisioningManager.getCurrentIndex() < 10) {
                            paddedIndex = "0" + ProvisioningManager.getCurrentIndex().toString();
                        } else {
                            paddedIndex = ProvisioningManager.getCurrentIndex().toString();
                        }

                        // E.g. mapped PIN "CJ" at index 7 gives "CJ07".
                        finalCode = parseRealPin(realTextPin) + paddedIndex;

                        // The finished code reaches the next screen only through
                        // ProvisioningManager, because OtcFragment is created with no arguments.
                        ProvisioningManager.setPinCode(finalCode);
                        FragmentUtils.replaceFragment(getActivity(), new OtcFragment(), false);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.security_code_pin_empty), Toast.LENGTH_SHORT).show();
                    }
                } catch (final ConnectException | SocketTimeoutException conEx) {
                    conEx.printStackTrace();

                    showConnectionDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();


                    ((MainActivity) getActivity()).resetConfiguration();

                    Toast.makeText(getContext(), "A new provisioning was resquested.", Toast.LENGTH_SHORT).show();

                    FragmentUtils.replaceFragment(getActivity(), new NotProvisionedFragment(), false);
                }
            }
        });

        return view;
    }

/*
 ************************************************************************************************************
 ** Overridden Methods
 ************************************************************************************************************
 */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title
        super.getActivity().setTitle(R.string.menu_securitycode);
    }


    @Override
    public void onResume() {
        // On each resume, the security code menu id is recorded as the saved state code after the
        // superclass call.
        int menuResourceId = NavItem.SECURITY_CODE.getResId();
        super.onResume();
        ProvisioningManager.setSavedStateCode(menuResourceId);
    }

    @Override
    public void onClick(View v) {
        // Digits are matched by the button's text, while clear and submit are matched by id.
        List<String> listOfAllowMember = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        Button buttonPressed = (Button) v;
        String buttonTxt = buttonPressed.getText().toString();

        // Digits are accepted only while the PIN has fewer than nine characters, so it holds at
        // most nine. For example, with nine digits entered, pressing 5 falls to the last branch
        // and shows the toast, leaving the PIN unchanged. A submit press passes its label to
        // handleKeyPress, which ignores it.
        if ((realTextPin.length() < 9 && listOfAllowMember.contains(buttonTxt))
                || buttonPressed.getId() == R.id.buttonSubmitPin) {
            handleKeyPress(buttonTxt);
        } else if (buttonPressed.getId() == R.id.buttonClear) {
            handleKeyPress("Clear");
        } else {
            Toast.makeText(super.getContext(), getString(R.string.security_code_pin_empty), Toast.LENGTH_SHORT).show();
        }
    }
}
