/*
 * Shows one-time codes from the list kept in ProvisioningManager's static state, and lets the user
 * step forward through them and, when allowed, back. onResume either sends the user to
 * SecurityCodeFragment or refreshes the cloud icon and the code view. The next button advances the
 * index and, once the last code is reached, reloads codes through loadLocalConfiguration or
 * updateCodes, depending on getUseLocal(). The previous button only steps back. Connect and
 * timeout failures from the forward step or from refreshDisplay open a retry dialog, which counts
 * attempts in a stored preference. onPause clears the stored PIN, so a later resume checks for the
 * PIN again when getPromptForPin() is 0.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AlertDialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.util.PreferenceStore;
import com.cylalor.authcontrolmobilehl.masking.ValueMasker;
import com.cylalor.authcontrolmobilehl.domain.configuration.FirstRunChecker;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.network.NetworkHelper;
import com.cylalor.authcontrolmobilehl.network.NavItem;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Acts as its own listener: onClick handles both navigation buttons and onLongClick handles the
 * code text, so all user input arrives through those two methods.
 */
public class OtcFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Hidden together with spaceView whenever getAllowBrowseStrings() is not 0, so the two always
     * share one visibility.
     */
    private Button previousButton;
    /**
     * Besides user taps, the retry dialog calls performClick on this button to run the forward
     * step again.
     */
    private Button nextButton;
    private TextView otcText;
    /**
     * The spacer next to the previous button; updateOtcView shows and hides it together with that
     * button.
     */
    private View spaceView;

    /**
     * Only inflates the layout and binds views and listeners; nothing is drawn here, since the
     * content is filled in from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_otc, container, false);
        previousButton = (Button) rootView.findViewById(R.id.previousOTC);
        previousButton.setOnClickListener(this);
        nextButton = (Button) rootView.findViewById(R.id.nextOTC);
        nextButton.setOnClickListener(this);
        otcText = (TextView) rootView.findViewById(R.id.textViewOTC);
        otcText.setOnLongClickListener(this);
        spaceView = (View) rootView.findViewById(R.id.vSpaceButtonId);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the PIN makes the check in onResume fail while getPromptForPin() is 0, so
        // coming back to this screen asks for the code again. Any failure here is only logged, so
        // the pause goes on.
        try {
            ProvisioningManager.setPinCode("");
            ProvisioningManager.isDatabaseReady(MainActivity.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Codes are shown when no PIN prompt is needed (a non-zero value) or a PIN has been
        // entered since the last pause; otherwise the frame is replaced the same way
        // showSetupFragment does. updateInternetIcon runs here and again inside refreshDisplay,
        // but the first call stores the online state, so the second call does not trigger another
        // updateCodes.
        if ((ProvisioningManager.getPromptForPin() != 0) || (ProvisioningManager.getPinCode().length() > 0)) {
            updateInternetIcon();
            refreshDisplay();
            ProvisioningManager.setSavedStateCode(NavItem.OTC.getResId());
        } else {
            FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, new SecurityCodeFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the forward step is wrapped, because previousOtc declares no connect or timeout
        // errors; both error types open the same retry dialog.
        switch (v.getId()) {
            case R.id.nextOTC:
                try {
                    nextOtc();
                } catch (java.net.ConnectException e) {
                    e.printStackTrace();
                    showConnectionDialog();

                } catch (java.net.SocketTimeoutException e1) {
                    e1.printStackTrace();
                    showConnectionDialog();
                }
                break;
            case R.id.previousOTC:
                previousOtc();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The code is shown with its index after the last space. The index is not copied, and the
        // other spaces are removed, so "1 2 3 4 5 07" is copied as "12345".
        String code = otcText.getText().toString().replaceFirst(" \\S+$", "");
        clipboard.setPrimaryClip(ClipData.newPlainText("OTC", code.replace(" ", "")));
        Toast.makeText(getContext(), "OTC Code copied to the clipboard memory", Toast.LENGTH_LONG).show();
        // Returning false leaves the long click unconsumed, so the view's own long-click handling
        // can still run after the copy.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.otc_title);
    }

    /**
     * On first run the stored configuration is reset before anything is drawn. The token index is
     * fetched only when the sync index flag is 0 and the network is up.
     */
    private void refreshDisplay() {
        // Same first-run reset as in nextOtc. The flags are set and the stored configuration is
        // cleared before the count and the code are read, so those reads see the state that
        // resetConfiguration leaves.
        boolean isFirstRun = new FirstRunChecker(getActivity().getApplicationContext()).isFirstRun();
        if (isFirstRun) {
            ProvisioningManager.setDeviceRooted(true);
            ProvisioningManager.setProvisioned(false);

            // try to delete current state of data
            ProvisioningManager configuration = ProvisioningManager.getInstance();
            configuration.resetConfiguration(getActivity().getApplicationContext());
        }

        // The count is written here and again by updateOtcView. A failure in updateOtcView arrives
        // as a ProvisioningException and ends in a short error toast, while connect or timeout
        // failures from this block open the retry dialog.
        try {
            ((TextView) super.getActivity().findViewById(R.id.textViewIndexRemains)).setText(ProvisioningManager.getRemainingTokens().toString());

            Integer syncIndex = ProvisioningManager.getSyncIndex();
            if ((syncIndex == 0) && NetworkHelper.isOnline(MainActivity.getAppContext())) {
                ProvisioningManager.fetchTokenIndex(MainActivity.getAppContext());
            }

            updateInternetIcon();
            updateOtcView();
        } catch (java.net.ConnectException e) {
            e.printStackTrace();

            showConnectionDialog();
        } catch (java.net.SocketTimeoutException e1) {
            e1.printStackTrace();

            showConnectionDialog();
        } catch (ProvisioningException e) {
            e.printStackTrace();

            Toast.makeText(getContext(), getString(R.string.error_configuration_5000), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Connect and timeout failures are rethrown so the caller can show the connection dialog. A
     * ProvisioningException is shown as a toast and not rethrown.
     */
    private void updateCodes() throws java.net.ConnectException, java.net.SocketTimeoutException {

        Toast t;
        ProvisioningManager config = ProvisioningManager.getInstance();
        try {
            // verifyIdentity decides the outcome. On true, the configuration is marked active and
            // the menu is rebuilt before the success toast. On false, only the error toast is
            // shown and this method changes nothing else.
            if (config.verifyIdentity(MainActivity.getAppContext())) {
                ProvisioningManager.setActive(true);
                ProvisioningManager.refreshMenu();

                t = Toast.makeText(MainActivity.getAppContext(), getString(R.string.app_successupdatecodes), Toast.LENGTH_SHORT);

            } else {
                t = Toast.makeText(MainActivity.getAppContext(), getString(R.string.app_errorupdatecodes), Toast.LENGTH_SHORT);
            }
            t.show();

        } catch (java.net.ConnectException e) {
            e.printStackTrace();
            throw e;

        } catch (java.net.SocketTimeoutException e1) {
            e1.printStackTrace();
            throw e1;

        } catch (ProvisioningException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens a retry dialog for connection failures that the user cannot dismiss by tapping outside
     * it. The attempt counter is kept in PreferenceStore under KEY_NUMBER_OF_TRYING, with 3 as the
     * default. Each OK lowers the counter and retries; an OK at 0 resets it to 3, resets the
     * configuration and finishes the activity. Cancel only asks for confirmation to close.
     */
    private void showConnectionDialog() {
        LayoutInflater li = LayoutInflater.from(super.getContext());
        final View promptsView = li.inflate(R.layout.layout_dialog_connection, null);

        // shows the remaining number of attempts on the main thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable numberAttempts = new Runnable() {
            private TextView label001;
            private TextView attemptText;
            private TextView label003;

            {
                this.label001 = (TextView) promptsView.findViewById(R.id.tvNumberAttempt001Id);

                this.attemptText = (TextView) promptsView.findViewById(R.id.tvNumberAttempt002Id);

                this.label003 = (TextView) promptsView.findViewById(R.id.tvNumberAttempt003Id);
            }

            @Override
            public void run() {
                int numberOfTrying = PreferenceStore.getInt(getContext(),
                        "KEY_NUMBER_OF_TRYING", 3);

                // Shows what is left out of 3 as two digits: a counter of 1 gives "01", and any
                // counter above 3 gives "00".
                if (numberOfTrying <= 3) {
                    this.attemptText.setText("0" + String.valueOf(numberOfTrying));
                } else {
                    this.attemptText.setText("00");
                }
            }
        };
        // Every caller shown runs on the main thread, so the posted task runs only after this
        // method returns, when the dialog is already showing; the label then updates in place.
        mainHandler.post(numberAttempts);

        AlertDialog.Builder builder = new AlertDialog.Builder(super.getContext());
        builder.setView(promptsView);
        builder.setCancelable(false); // NO cancel by click
        // Final so that the OK listener can dismiss it after starting the retry.
        final AlertDialog retryDialog = builder.create();

        Button bCancel = (Button) promptsView.findViewById(R.id.bCancelId);
        // Cancel does not close the retry dialog itself. It stacks a confirmation on top, where
        // Close finishes the activity and OK only dismisses the confirmation, leaving the retry
        // dialog open.
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OtcFragment.this.getContext());
                builder.setTitle(getString(R.string.title_confirm_dialog));
                builder.setCancelable(false);

                // Yes case
                builder.setPositiveButton(getString(R.string.close_title_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
                // No case
                builder.setNeutralButton(getString(R.string.ok_title_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.create().show();
            }
        });

        Button bOk = (Button) promptsView.findViewById(R.id.bOkId);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is read again on each press rather than taken from the label, so it
                // reflects every earlier retry.
                int numberOfTrying = PreferenceStore.getInt(getContext(),
                        "KEY_NUMBER_OF_TRYING", 3);

                // Worked from the default: presses at 3, 2 and 1 show "Try number 3", "2" and "1"
                // and store 2, 1 and 0. The fourth press sees 0, stores 3 for next time, resets
                // the configuration and finishes the activity.
                if (numberOfTrying <= 0) {
                    PreferenceStore.putIntIgnoringLast(getContext(),
                            "KEY_NUMBER_OF_TRYING", 3, 0);

                    ((MainActivity) getActivity()).resetConfiguration();

                    getActivity().finish(); // exit the application
                } else {
                    Toast.makeText(getContext(), "Try number " + numberOfTrying, Toast.LENGTH_LONG).show();
                    PreferenceStore.putIntIgnoringLast(getContext(),
                            "KEY_NUMBER_OF_TRYING", numberOfTrying - 1, 0);

                    // performClick runs onClick for the next button at once. If that step fails
                    // again, it opens a new retry dialog before this one is dismissed, so only one
                    // stays on screen.
                    nextButton.performClick();
                    retryDialog.dismiss();
                }
            }
        });

        retryDialog.show();
    }

    /**
     * Moves to the next code, or reloads codes once the last one is reached. Connect and timeout
     * failures are logged and rethrown for onClick to handle, and a ProvisioningException becomes
     * a toast. The view is redrawn afterwards unless showSetupFragment has already replaced the
     * screen.
     */
    private void nextOtc() throws java.net.ConnectException, java.net.SocketTimeoutException {

        // Same first-run reset as in refreshDisplay, done before the index checks so that they
        // read the reset state.
        boolean isFirstRun = new FirstRunChecker(getActivity().getApplicationContext()).isFirstRun();
        if (isFirstRun) {
            ProvisioningManager.setDeviceRooted(true);
            ProvisioningManager.setProvisioned(false);

            // try to delete current state of data
            ProvisioningManager configuration = ProvisioningManager.getInstance();
            configuration.resetConfiguration(getActivity().getApplicationContext());
        }

        // The first branch needs a code after the current one. With 50 codes, index 48 can advance
        // to 49, but at index 49 the test 49 < 49 fails and the reload branch runs instead. The
        // same happens for an empty list, whose bound of -1 no index of -1 or more can pass.
        try {
            // Validate we have a set of tokens, if not we need to fetch some
            if (ProvisioningManager.getCurrentIndex() <
                    ProvisioningManager.getTokens().size() - 1) {

                Integer syncIndex = ProvisioningManager.getSyncIndex();

                // With syncIndex at 0 and a network, the index comes from the server instead
                // of being advanced locally. No codes afterwards means setup is needed.
                if ((syncIndex == 0) && NetworkHelper.isOnline(MainActivity.getAppContext())) {
                    ProvisioningManager.fetchTokenIndex(MainActivity.getAppContext());

                    // After a fetch, a getPromptForPin() of 0 sends the user to
                    // SecurityCodeFragment and returns without redrawing; otherwise the
                    // otc_usethisotc toast is shown and the view is redrawn below.
                    if (ProvisioningManager.getPromptForPin() == 0) {
                        showSetupFragment();
                        return;
                    } else {
                        Toast toast = Toast.makeText(MainActivity.getAppContext(),
                                getString(R.string.otc_usethisotc), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // forward to next token value
                    ProvisioningManager.setCurrentIndex(ProvisioningManager.getCurrentIndex() + 1);
                    // if we are going into territory we haven't been yet
                    if (ProvisioningManager.getCurrentIndex() > ProvisioningManager.getSequenceNumber()) {
                        // Set the new value
                        ProvisioningManager.setSequenceNumber(ProvisioningManager.getCurrentIndex());
                        // Basically we set the max number of tokens as the remaining as we
                        // go forward
                        ProvisioningManager.setRemainingTokens(ProvisioningManager.getRemainingTokens() - 1);
                    }
                    // The count left drops only when the index passes the sequence number, so going
                    // back and forward again costs nothing. For example, with index 4 and sequence
                    // 5, the next step gives 5 with no change, and the step after gives 6, sets
                    // sequence to 6 and lowers the count left by 1.
                    if (ProvisioningManager.getRemainingTokens() > 0
                            && ProvisioningManager.getPromptForPin() == 0) {
                        // The new index, sequence number and remaining count are already stored
                        // when this switch happens, so returning later shows the advanced code.
                        showSetupFragment();
                        return;
                    }
                }
            } else {
                // Reached when no code follows the current one. Whatever index and list the reload
                // leaves behind are drawn by updateOtcView below.
                ProvisioningManager config = ProvisioningManager.getInstance();
                // if offline
                if ((ProvisioningManager.getUseLocal() == 0)) {
                    // On success, the configuration is marked active and the menu rebuilt, the
                    // same as the success path of updateCodes.
                    if (config.loadLocalConfiguration(MainActivity.getAppContext())) {
                        ProvisioningManager.setActive(true);
                        ProvisioningManager.refreshMenu();
                        Toast.makeText(MainActivity.getAppContext(), getString(R.string.app_successupdatecodes),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.getAppContext(), getString(R.string.app_errorupdatecodes),
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Connect and timeout failures from updateCodes pass through the catch blocks
                    // below and on to onClick.
                    updateCodes();
                }
            }

            // Both redraws run only when no branch above has returned early to the setup screen.
            updateInternetIcon();
            updateOtcView();
        } catch (java.net.ConnectException e) {
            e.printStackTrace();
            throw e;

        } catch (java.net.SocketTimeoutException e1) {
            e1.printStackTrace();
            throw e1;

        } catch (ProvisioningException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Steps back one code, never below index 0, and declares no network errors. A
     * ProvisioningException from the redraw is only logged.
     */
    private void previousOtc() {
        try {
            if (ProvisioningManager.getCurrentIndex() > 0) {
                ProvisioningManager.setCurrentIndex(ProvisioningManager.getCurrentIndex() - 1);
                // With getPromptForPin() at 0, the lower index is kept but the screen switches to
                // SecurityCodeFragment instead of redrawing.
                if (ProvisioningManager.getPromptForPin() == 0) {
                    showSetupFragment();
                    return;
                }
            } else {
                Toast.makeText(MainActivity.getAppContext(), getString(R.string.otc_no_previous_otc),
                        Toast.LENGTH_SHORT).show();
            }
            // Also runs after the no-previous toast, so the view is redrawn even when the index
            // did not change.
            updateOtcView();
        } catch (ProvisioningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole content frame, which removes this fragment; every caller returns right
     * after calling it.
     */
    private void showSetupFragment() {
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, new SecurityCodeFragment());
        fragmentTransaction.commit();
    }

    /**
     * Green means online with getUseLocal() not 0. getCameraSupported() serves as the last known
     * online state: a stored false followed by an online check runs updateCodes once, while null
     * (no earlier check) does not. Failures there are only logged, and the flag is set to true or
     * false on every call.
     */
    private void updateInternetIcon() {
        ImageView internetIcon = (ImageView) super.getActivity().findViewById(R.id.imageViewInternet);
        if ((NetworkHelper.isOnline(MainActivity.getAppContext())) &&
                ProvisioningManager.getUseLocal() != 0) {
            internetIcon.setImageResource(R.drawable.ic_cloud_green_24dp);
            if ((ProvisioningManager.getCameraSupported() != null) && (!ProvisioningManager.getCameraSupported())) {
                try {
                    updateCodes();
                } catch (java.net.ConnectException e) {
                    e.printStackTrace();
                } catch (java.net.SocketTimeoutException e1) {
                    e1.printStackTrace();
                }
            }
            ProvisioningManager.setCameraSupported(true);
        } else {
            ProvisioningManager.setCameraSupported(false);
            internetIcon.setImageResource(R.drawable.ic_cloud_red_24dp);
        }
    }

    /**
     * Redraws the remaining count, the code and the guide text; any failure is rethrown as
     * ProvisioningException.
     */
    private void updateOtcView() throws ProvisioningException {
        TextView tvIndexRemains = (TextView) getActivity().findViewById(R.id.textViewIndexRemains);
        tvIndexRemains.setText(ProvisioningManager.getRemainingTokens().toString());
        int color_number;
        // Three bands by number of codes left: 31 or more is green, 15 to 30 is orange and under
        // 15 is red. For example, 20 shows orange and 14 shows red.
        if (ProvisioningManager.getRemainingTokens() < 31) {
            // Orange is for normal case
            color_number = 0xffff8800;
            if (ProvisioningManager.getRemainingTokens() < 15) {
                // Red is for critical case
                color_number = 0xffcc0000;
            }
        } else {
            // Green is the default case
            color_number = 0xff669900;
        }

        tvIndexRemains.setTextColor(color_number);

        TextView tvGuide = (TextView) getActivity().findViewById(R.id.textViewGuide);
        TextView tvOTC = (TextView) getActivity().findViewById(R.id.textViewOTC);

        if ((ProvisioningManager.getPromptForPin() == 0) &&
                (ProvisioningManager.getPinCode().length() > 0)) {

            tvGuide.setText("");
            tvGuide.setVisibility(View.GONE);

            // While a PIN is required and one has been entered, the view shows the PIN run through
            // ValueMasker instead of a code, and the guide is hidden.
            tvOTC.setText(ValueMasker.maskValue(
                    ProvisioningManager.getPinCode(), 2));
        } else {
            try {
                // Indexes below 10 get a leading zero, so 7 shows as "07"; 10 and above are shown
                // unchanged.
                String paddedIndex = ProvisioningManager.getCurrentIndex() < 10 ?
                        ("0" + ProvisioningManager.getCurrentIndex().toString()) :
                        ProvisioningManager.getCurrentIndex().toString();
                Integer valueIndex = ProvisioningManager.getCurrentIndex();
                // An index of -1 is raised as a ProvisioningException inside this try, so it is
                // caught below and rethrown with its message.
                if (valueIndex == -1) {
                    throw ProvisioningException.create("teste");
                }
                final String reformattedStr = ProvisioningManager.getTokens().get(
                        ProvisioningManager.getCurrentIndex()).getValue();
                // The index is appended after the spaced code, separated by one more space, which
                // is the layout onLongClick relies on when it strips the index.
                String spacedotctwo = spaceOutDigits(reformattedStr);
                // the two-digit index is shown after the code in a highlight colour
                SpannableString spanString = new SpannableString(spacedotctwo + " " + paddedIndex);
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(
                        0x2, 0x9b, 0xff));
                // The colour covers the last two characters, which hold the whole index while it
                // is below 100.
                spanString.setSpan(fcs, spanString.length() - 2, spanString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvOTC.setText(spanString);

                // The guide depends on the length of the code at position 1 of the list, not the
                // current code: 10 or more characters show it. With fewer than two codes, get(1)
                // throws, and the catches below rethrow that as a ProvisioningException.
                if (ProvisioningManager.getTokens().get(1).getValue().length() < 10) {
                    tvGuide.setText("");
                    tvGuide.setVisibility(View.GONE);
                } else {
                    tvGuide.setText(R.string.otc_guide);
                    tvGuide.setVisibility(View.VISIBLE);
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                throw ProvisioningException.create(e.getMessage());
            } catch (Exception e) {
                // This toast comes before the rethrow, so a caller that shows its own toast for
                // the exception produces a second message.
                Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
                throw ProvisioningException.create(e.getMessage());
            }
        }

        // The previous button and its spacer are shown only while browsing strings is allowed (0).
        if (ProvisioningManager.getAllowBrowseStrings() == 0) {
            previousButton.setVisibility(View.VISIBLE);
            spaceView.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.GONE);
            spaceView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a space after every character except the tenth. "12345" becomes "1 2 3 4 5 " with a
     * trailing space, while a ten-character code ends with its last character. onLongClick removes
     * all of these spaces when it copies.
     */
    private String spaceOutDigits(String input) {
        String outputString = "";
        for (int i = 0; i < input.length(); i++) {
            if (i == 9) {
                // no space after the tenth character
                outputString += input.charAt(i);
            } else {
                outputString += input.charAt(i) + " ";
            }
        }

        return outputString;
    }

}
