package com.cylalor.authcontrolmobilehl.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.util.FragmentUtils;
import com.cylalor.authcontrolmobilehl.common.info.BuildInfo;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;

public class SplashFragment extends Fragment {

    private TextView copyrightTextView;
    // Runs the delayed navigation; onStop removes it and onStart posts it again.
    private final Handler splashHandler = new Handler();

/*
 ************************************************************************************************************
 ** Overridden Methods
 ************************************************************************************************************
 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any open soft keyboard. getView is already set here because onCreateView runs
        // before this callback.
        InputMethodManager imm = (InputMethodManager) super.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(super.getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        bindCopyright(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Show back the toolbar
        AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
        // Reverses the hide and lock done in navigateAfterSplash, so the screens that follow get
        // the toolbar and drawer back.
        mainActivity.getSupportActionBar().show();
        ((MainActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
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
        prepareSplash();
    }

    @Override
    public void onStart() {
        super.onStart();
        navigateAfterSplash();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null removes every pending task and message on this handler, so navigation
        // cannot fire while the fragment is stopped.
        splashHandler.removeCallbacksAndMessages(null);
    }

/*
 ************************************************************************************************************
 ** Private Methods
 ************************************************************************************************************
 */

    private void bindCopyright(View view) {
        try {
            copyrightTextView = (TextView) view.findViewById(R.id.tvCopyrightId);
            String cprightTxt = copyrightTextView.getText() + " " + BuildInfo.getCopyright();

            copyrightTextView.setText(cprightTxt);

        } catch(Exception e){
            String tag = ":: ["+ this.getClass().getSimpleName()+"]";
            String error = e.getMessage();
        }  finally {

        }
    }

    private void prepareSplash() {
        // Do nothing here
    }



    private void navigateAfterSplash() {
        try {
            // The host must be both an AppCompatActivity and a MainActivity for these casts and
            // the drawer call to succeed.
            AppCompatActivity mainActivity = (AppCompatActivity) super.getActivity();

            // Hide the toolbar
            mainActivity.getSupportActionBar().hide();
            ((MainActivity) super.getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Return status push
            boolean status = false;
            // The push extra is cast to boolean. A value of another type throws, and the catch
            // below then leaves the splash showing with no navigation posted.
            if(super.getActivity().getIntent() != null && super.getActivity().getIntent().getExtras() != null
                    && super.getActivity().getIntent().getExtras().get("push") != null){
                Bundle bundle = getActivity().getIntent().getExtras();
                status = (boolean)bundle.get("push");
            }

            // Without a push the splash stays visible for 3 seconds
            int timeout = status ? 0 : 3000;
            splashHandler.postDelayed(new Runnable() {
                public void run() {

                    // The extras are read again when the delay ends, with the same rule. Only a
                    // push value of true opens PushFragment; missing extras or a missing push key
                    // show the state-code fragment.
                    if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null ) {
                        Bundle bundle = getActivity().getIntent().getExtras();
                        boolean status = false;
                        if (bundle.get("push") != null) {
                            status = (boolean) bundle.get("push");
                        }

                        if (status){
                            FragmentUtils.replaceFragment(getActivity(), new PushFragment(), false);
                        } else {
                            ((MainActivity)getActivity()).showFragment(ProvisioningManager.getStateCode());
                        }
                    } else {
                        ((MainActivity)getActivity()).showFragment(ProvisioningManager.getStateCode());
                    }
                }// run
            }, timeout);





        } catch (Exception e) {
            String tag = ":: [" + this.getClass().getSimpleName() + "]";
            String error = e.getMessage();
        } finally {

        }
    }
}
