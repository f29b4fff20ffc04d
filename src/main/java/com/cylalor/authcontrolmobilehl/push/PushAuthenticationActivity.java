/*
 * Shows the secret of the pending push request and lets the user approve or deny it through
 * ProvisioningManager. onCreate loads the encrypted database library, records the application
 * context in a static field and initializes the manager before the layout is built. Both buttons
 * send the reply, clear the PushRequest singleton and then go back, and going back always opens
 * MainActivity.
 */
package com.cylalor.authcontrolmobilehl.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.domain.configuration.push.PushRequest;

import net.sqlcipher.database.SQLiteDatabase;

public class PushAuthenticationActivity extends AppCompatActivity {

    private ProvisioningManager configuration = ProvisioningManager.getInstance();

    /**
     * Set only in onCreate, so getAppContext returns null until an instance has been created once.
     */
    private static Context appContext;

    public static Context getAppContext() {

        return PushAuthenticationActivity.appContext;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes this activity by default, and MainActivity is then started
        // explicitly, so leaving this screen always lands there.
        super.startActivity(new Intent(getAppContext(), MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads SQLCipher's native libraries before initializeStrict runs in this method.
        SQLiteDatabase.loadLibs(this);
        super.getSupportActionBar().hide();
        PushAuthenticationActivity.appContext = getApplicationContext();

        // Permit network and disk access on the main thread
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // A ProvisioningException only produces a toast; the layout is still shown and the buttons
        // stay active afterwards.
        try {
            configuration.initializeStrict(getAppContext());
        } catch (ProvisioningException exception) {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.activity_push_authentication);


        TextView textViewMessage = (TextView) findViewById(R.id.textViewAuthMessage);

        Button buttonNo = (Button) findViewById(R.id.buttonAuthNo);
        Button buttonYes = (Button) findViewById(R.id.buttonAuthYes);

        // Only an exact empty string takes this branch; a null secret is not equal to "" and falls
        // through to the else branch.
        if ("".equals(PushRequest.getInstance().getSecret())) {

            // With no pending secret there is nothing to answer, so both buttons are hidden and
            // the screen only shows a message.
            textViewMessage.setText(R.string.app_generalAuthenticated);

            buttonYes.setVisibility(View.GONE);
            buttonNo.setVisibility(View.GONE);

        }else {

            textViewMessage.setText(PushRequest.getInstance().getSecret());

            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The reply is sent before the request fields are cleared. Clearing the secret
                    // makes a later launch take the empty-secret branch.
                    configuration.denyRequest(getAppContext());

                    PushRequest.getInstance().setToken("");
                    PushRequest.getInstance().setHost("");
                    PushRequest.getInstance().setPort("");
                    PushRequest.getInstance().setSecret("");
                    onBackPressed();
                }
            });

            // Mirrors the deny handler but calls approveRequest, then clears the same four fields
            // in the same order.
            buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    configuration.approveRequest(getAppContext());

                    PushRequest.getInstance().setToken("");
                    PushRequest.getInstance().setHost("");
                    PushRequest.getInstance().setPort("");
                    PushRequest.getInstance().setSecret("");
                    // Runs the overridden onBackPressed, which closes this screen and opens
                    // MainActivity.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Only delegates to the superclass; the static appContext is left set after the activity
        // is destroyed.
        super.onDestroy();
    }
}
