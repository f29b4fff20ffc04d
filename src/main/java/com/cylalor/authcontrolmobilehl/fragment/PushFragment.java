/*
 * Shows a pending push request and sends the user's yes or no through ProvisioningManager. When
 * the view is created, the request's host, secret, port and token are copied from
 * FirebaseMsgService into the PushRequest instance, the buttons are bound and the configuration is
 * initialised. onStart then shows either the request text with yes and no buttons, or a general
 * authenticated message with only Close. Answering clears the PushRequest fields and, like Close,
 * calls MainActivity.showFragment with the stored state code. The action bar and the navigation
 * drawer stay disabled while the fragment exists.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.domain.configuration.push.PushRequest;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.service.FirebaseMsgService;

public class PushFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so every instance shares it; onCreateView sets it just before initViews reads it for
     * the FirebaseMsgService lookups.
     */
    private static Context appContext = null;

    private TextView messageText;
    private Button noButton;
    private Button yesButton;
    private Button closeButton;
    /**
     * Taken from ProvisioningManager.getInstance() when the fragment is constructed, and used for
     * initialisation and for the approve and deny calls.
     */
    private ProvisioningManager configuration;

    public PushFragment() {
        this.configuration = com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        InputMethodManager inputMgr = (InputMethodManager) super.getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the root view's window token, which exists here because onCreateView has already
        // returned the view.
        inputMgr.hideSoftInputFromWindow(super.getView().getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * The drawer is locked closed while the request is on screen, onDestroy unlocks it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_push, container, false);
        ((AppCompatActivity) super.getActivity()).getSupportActionBar().hide();
        ((MainActivity) super.getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        appContext = getActivity().getApplicationContext();

        initViews(rootView);

        return rootView;
    }

    /**
     * Also shows the action bar again, undoing the hide in onCreateView.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        ((AppCompatActivity) super.getActivity()).getSupportActionBar().show();
        ((MainActivity) super.getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bCloseId:
                ((MainActivity) super.getActivity()).showFragment(ProvisioningManager.getStateCode());
                // Close leaves the PushRequest fields as they are and goes straight back to the
                // stored state screen.
                return;

            case R.id.bYesId:
                // Only the answered cases continue below to clear the request before navigating.
                configuration.approveRequest(getContext());
                break;

            case R.id.bNoId:
                configuration.denyRequest(getContext());
                break;

            default:
                // A click from any other view returns without touching the request.
                return;
        }

        // clear the answered request before leaving the screen
        PushRequest.getInstance().setToken("");
        PushRequest.getInstance().setHost("");
        PushRequest.getInstance().setPort("");
        PushRequest.getInstance().setSecret("");
        ((MainActivity) super.getActivity()).showFragment(ProvisioningManager.getStateCode());
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so the views are already bound, and the message is
        // refreshed every time the fragment starts.
        updateMessage();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Copies the request details into PushRequest first, then binds the views. A
     * ProvisioningException is shown as a toast, any other exception is dropped, and KEY_BG is
     * removed from the "_" preferences in every case.
     */
    private void initViews(View view) {

        try {
            PushRequest.getInstance()
                    .setHost(com.cylalor.authcontrolmobilehl.
                            service.FirebaseMsgService.getHost(appContext));
            PushRequest
                    .getInstance().setSecret(com.cylalor.authcontrolmobilehl.
                    service.FirebaseMsgService.getSecret(appContext));
            PushRequest
                    .getInstance().setPort(com.cylalor.authcontrolmobilehl.
                    service.FirebaseMsgService.getPort(appContext));
            PushRequest
                    .getInstance().setToken(com.cylalor.authcontrolmobilehl.
                    service.FirebaseMsgService.getPushToken(appContext));

            this.messageText = (TextView) view.findViewById(R.id.tvMessageId);

            this.noButton = (Button) view.findViewById(R.id.bNoId);
            this.noButton.setOnClickListener(this);

            this.yesButton = (Button) view.findViewById(R.id.bYesId);
            this.yesButton.setOnClickListener(this);

            this.closeButton = (Button) view.findViewById(R.id.bCloseId);
            this.closeButton.setOnClickListener(this);

            // After the views are bound, so that a configuration error still leaves Close working.
            this.configuration.initializeStrict(appContext);

        } catch (ProvisioningException e) {
            e.printStackTrace();
            Toast.makeText(super.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // other errors are ignored

        } finally {
            getActivity().getSharedPreferences("_", Context.MODE_PRIVATE).edit()
                    .remove("KEY_BG").apply();
        }
    }

    private void updateMessage() {
        try {
            // An empty secret leaves only Close, with the general authenticated text. Otherwise
            // the secret string itself is shown as the message and Close is hidden, leaving only
            // yes and no. Any exception leaves the layout as it was inflated.
            if ("".equals(PushRequest.getInstance().getSecret())) {
                this.messageText.setText(R.string.app_generalAuthenticated);
                this.yesButton.setVisibility(View.GONE);
                this.noButton.setVisibility(View.GONE);
            } else {
                this.messageText.setText(PushRequest.getInstance().getSecret());
                this.closeButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // other errors are ignored
        }
    }
}
