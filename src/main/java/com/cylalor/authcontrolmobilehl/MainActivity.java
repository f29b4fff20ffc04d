/*
 * Hosts the app's single screen: a navigation drawer whose menu and header follow the provisioning
 * state kept in the ProvisioningManager singleton, and a content frame whose fragment showFragment
 * swaps. onCreate loads native database libraries, stores the application context in a static
 * field, initializes the configuration and shows a splash fragment. When the app is opened by a
 * view intent carrying a provisioning link, it asks the user before provisioning from it. Drawer
 * choices run actions such as refreshing codes, calling or emailing support and deleting the
 * configuration, then call showFragment. Server calls that cannot connect or that time out open a
 * retry dialog, and the count of retries left is kept in preferences.
 */
package com.cylalor.authcontrolmobilehl;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.cylalor.authcontrolmobilehl.util.PreferenceStore;
import com.cylalor.authcontrolmobilehl.util.FragmentUtils;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.fragment.AboutFragment;
import com.cylalor.authcontrolmobilehl.fragment.ConfigurationFragment;
import com.cylalor.authcontrolmobilehl.fragment.InfoFragment;
import com.cylalor.authcontrolmobilehl.fragment.ManualProvisioningFragment;
import com.cylalor.authcontrolmobilehl.fragment.ManualSettingsFragment;
import com.cylalor.authcontrolmobilehl.fragment.NotProvisionedFragment;
import com.cylalor.authcontrolmobilehl.fragment.OathFragment;
import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;
import com.cylalor.authcontrolmobilehl.fragment.RootedFragment;
import com.cylalor.authcontrolmobilehl.fragment.SecurityCodeFragment;
import com.cylalor.authcontrolmobilehl.fragment.SplashFragment;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import net.sqlcipher.database.SQLiteDatabase;
import org.apache.commons.lang3.StringUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set once in the constructor. Instance work (initialize, provisionFromServer, verifyIdentity,
     * resetConfiguration) goes through this object, while state queries use ProvisioningManager's
     * static methods.
     */
    private ProvisioningManager appConfiguration;

    /**
     * Static so getAppContext can hand it out without an activity reference. It is assigned in
     * onCreate, so it is null until the first activity has been created.
     */
    private static Context appContext;
    /**
     * Assigned in onCreate and exposed through getDrawerLayout; showFragment and onBackPressed
     * look the drawer up again by id instead of using this field.
     */
    private DrawerLayout drawerLayout;

    public MainActivity() {
        super();
        appConfiguration = ProvisioningManager.getInstance();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Opens a non-cancelable dialog after a connection failure. Accept uses up one retry and calls
     * updateCodes again, which can open another dialog if it fails again. When no retries are
     * left, the counter goes back to 3, the configuration is wiped and the activity finishes.
     */
    private void showConnectionDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View viewDialog = factory.inflate(R.layout.layout_dialog_connection, null);
        // The counter text is set by a runnable posted to the main looper, so it runs after this
        // method returns and after dialog.show() below. The instance initializer looks up the
        // three views once, when the runnable is built.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            final TextView tv001;
            final TextView tv002;
            final TextView tv003;

            {
                tv001 = (TextView) viewDialog.findViewById(R.id.tvNumberAttempt001Id);
                tv002 = (TextView) viewDialog.findViewById(R.id.tvNumberAttempt002Id);
                tv003 = (TextView) viewDialog.findViewById(R.id.tvNumberAttempt003Id);
            }

            @Override
            public void run() {
                // The counter holds the retries left; none stored means all 3 are left.
                int noAttempts = PreferenceStore.getInt(getApplicationContext(), "KEY_NUMBER_OF_TRYING", 3);

                // For example, a stored 3 shows "03" and a stored 2 shows "02". Any value above 3
                // shows "00".
                if (noAttempts <= 3) {
                    tv002.setText("0" + String.valueOf(noAttempts));
                } else {
                    tv002.setText("00");
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewDialog);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        // Cancel does not dismiss the connection dialog. It stacks a confirmation on top: the
        // positive button finishes the activity, and the neutral button only closes the
        // confirmation, which leaves the connection dialog in place.
        final Button cancelButton = (Button) viewDialog.findViewById(R.id.bCancelId);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.title_confirm_dialog));

                builder.setCancelable(false);

                builder.setPositiveButton(getString(R.string.close_title_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });

                builder.setNeutralButton(getString(R.string.ok_title_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Button acceptButton = (Button) viewDialog.findViewById(R.id.bOkId);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trace: a stored 3 becomes 2, then codes are fetched again and the dialog closes.
                // A stored 0 is reset to 3, then the configuration is wiped and the activity ends.
                int nroOfTryout = PreferenceStore.getInt(getApplicationContext(), "KEY_NUMBER_OF_TRYING", 3);

                if (nroOfTryout <= 0) {
                    PreferenceStore.putIntIgnoringLast(getApplicationContext(), "KEY_NUMBER_OF_TRYING", 3, 0);
                    resetConfiguration();
                    finish();

                } else {
                    // The pre-decrement makes the stored value one less than the value just read.
                    PreferenceStore.putIntIgnoringLast(getApplicationContext(), "KEY_NUMBER_OF_TRYING", --nroOfTryout, 0);
                    updateCodes();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * An existing provisioning is wiped before the server is contacted, so a false result or a
     * connection failure leaves the device unprovisioned. On success the menu visibility is
     * recomputed and the fragment for the new state code is shown. A ProvisioningException reaches
     * the caller.
     */
    private void provisionFromLink(String customerID, String userName, String key) throws ProvisioningException {
        if (ProvisioningManager.getProvisioned()) {
            appConfiguration.resetConfiguration(getAppContext());
        }

        try {
            boolean bOk = appConfiguration.provisionFromServer(getAppContext(), customerID, userName, key);
            if (bOk) {
                Toast.makeText(getAppContext(), getString(R.string.provisioning_success), Toast.LENGTH_LONG).show();
                ProvisioningManager.refreshMenu();
                updateNavigationMenu();
                showFragment(ProvisioningManager.getStateCode());
            } else {
                Toast.makeText(getAppContext(), getString(R.string.provisioning_error), Toast.LENGTH_LONG).show();
            }
        } catch (ConnectException | SocketTimeoutException e) {
            e.printStackTrace();
            showConnectionDialog();
        }
    }

    /**
     * The warning is added only when a provisioning already exists, since provisionFromLink
     * deletes it first. Yes runs the provisioning and turns a ProvisioningException into a toast.
     * No does nothing.
     */
    private void confirmProvisionFromLink(final String customerID, final String userName, final String key) {
        String message = "Provision this device for user \"" + userName + "\"?";
        if (ProvisioningManager.getProvisioned()) {
            message = "Alert!\nAll current settings will be deleted.\n" + message;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.authrequest_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    provisionFromLink(customerID, userName, key);
                } catch (ProvisioningException pE) {
                    pE.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_provision_5040), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.authrequest_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. A
     * successful start returns early. A blank number and a missing dialer both fall through to the
     * single toast at the end.
     */
    public void callSupport() {
        String phone = ProvisioningManager.getSupportPhoneNumber();
        String errorCaller = null;

        if (StringUtils.isNotBlank(phone)) {
            Uri number = Uri.parse("tel:" + phone);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            try {
                startActivity(callIntent);
                return;
            } catch (ActivityNotFoundException ex) {
                errorCaller = "No phone caller installed.";
            }
        } else {
            errorCaller = getString(R.string.app_nocallnumber);
        }

        Toast.makeText(getApplicationContext(), errorCaller, Toast.LENGTH_SHORT).show();
    }

    /**
     * The retry dialog calls this when no retries are left. It clears the configuration,
     * recomputes which menu items show, marks the state active and redraws the drawer.
     */
    public void resetConfiguration() {
        appConfiguration.resetConfiguration(getAppContext());
        ProvisioningManager.refreshMenu();
        ProvisioningManager.setActive(Boolean.TRUE);
        updateNavigationMenu();
    }

    /**
     * Acts only on a provisioned device; otherwise it shows an error toast. After confirmation it
     * clears the app's user data where the platform allows, resets the configuration and shows the
     * fragment for the resulting state.
     */
    public void confirmDeleteConfiguration() {
        if (ProvisioningManager.getProvisioned()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Alert!\nAll settings will be deleted and a new provisioning must be made. The application should restart.\nAre you sure?");
            builder.setPositiveButton(getString(R.string.authrequest_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // ActivityManager.clearApplicationUserData exists from API 19 (KitKat), so
                    // older devices skip straight to the configuration reset.
                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                        try {
                            ((ActivityManager) appContext.getSystemService(
                                    Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                        } catch (Exception e) {
                            Toast.makeText(getAppContext(), "Something went wrong. Please contact your administrator.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    appConfiguration.resetConfiguration(getAppContext());
                    ProvisioningManager.refreshMenu();
                    ProvisioningManager.setActive(Boolean.TRUE);
                    showFragment(ProvisioningManager.getStateCode());
                    Toast.makeText(getAppContext(), "Configuration deleted ...", Toast.LENGTH_SHORT).show();
                }
            });

            builder.setNegativeButton(getString(R.string.authrequest_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getAppContext(), "Configuration keeped ...", Toast.LENGTH_SHORT).show();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_provision_5042), Toast.LENGTH_SHORT).show();
        }

        // The dialog does not block, so this runs as soon as the dialog is shown, before the user
        // answers. The state fragment is drawn behind the dialog.
        showFragment(ProvisioningManager.getStateCode());

    }

    /**
     * Maps a drawer item id to a new fragment. A rooted device always gets RootedFragment,
     * whatever the id. Ids with no case here, such as update, call, mail and delete, leave the
     * current fragment in place. The drawer still closes, and the menu is refreshed while the
     * state is active.
     */
    public void showFragment(int id) {
        Fragment fragment = null;
        if (ProvisioningManager.getDeviceRooted()) {
            fragment = new RootedFragment();
        } else {
            switch (id) {
                case R.id.nav_manual_provisioning:
                    fragment = new ManualProvisioningFragment();
                    break;
                case R.id.nav_otc:
                    fragment = new OtcFragment();
                    break;
                case R.id.nav_oath:
                    fragment = new OathFragment();
                    break;
                case R.id.nav_security:
                    fragment = new SecurityCodeFragment();
                    break;
                case R.id.nav_manual_configuration:
                    fragment = new ManualSettingsFragment();
                    break;
                case R.id.nav_configuration:
                    fragment = new ConfigurationFragment();
                    break;
                case R.id.nav_info:
                    fragment = new InfoFragment();
                    break;
                case R.id.nav_about:
                    fragment = new AboutFragment();
                    break;
                case R.id.nav_not_provisioned:
                    fragment = new NotProvisionedFragment();
                    break;
                case R.id.nav_rooted:
                    fragment = new RootedFragment();
                    break;
                default:
                    break;
            }
        }

        if (fragment != null) {
            // replace removes whatever fragment content_frame holds. commit schedules the change
            // rather than applying it at once.
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        if (ProvisioningManager.getActive()) {
            updateNavigationMenu();
        }
    }

    public void updateNavigationMenu() {
        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        // The visibility map is raw, so each key is cast to an Integer menu item id and each value
        // to a Boolean visibility flag. Items not in the map keep their current visibility.
        for (Object itemId : ProvisioningManager.getMenuVisibility().keySet()) {
            nv.getMenu().findItem(((Integer) itemId)).setVisible((Boolean) ProvisioningManager.getMenuVisibility().get(itemId));
        }

        // The header greets the user only when provisioned. Otherwise it keeps whatever text it
        // had before.
        if (ProvisioningManager.getProvisioned()) {
            View header = nv.getHeaderView(0);
            final TextView headerName = (TextView) header.findViewById(R.id.textViewUserName);
            final TextView headerMensage = (TextView) header.findViewById(R.id.textViewUserMensage);

            headerName.setText("Hello " + ProvisioningManager.getUserId());
            headerMensage.setText(R.string.navigation_usermessage);
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * errorEmail holds a string resource id, picked by whichever path fails, and a successful
     * start returns before the toast. The chooser gets a text/plain send intent with the support
     * address and subject filled in.
     */
    public void sendSupportEmail() {
        int errorEmail = 0;

        if (StringUtils.isNotBlank(ProvisioningManager.getSupportEmailAddress())) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ProvisioningManager.getSupportEmailAddress()});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_emailsupportsubject));
            try {
                startActivity(emailIntent);
                return;
            } catch (ActivityNotFoundException ex) {
                errorEmail = R.string.app_noemailinstalled;
            }
        } else {
            errorEmail = R.string.app_noemailaddress;
        }

        Toast.makeText(getApplicationContext(), this.getString(errorEmail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Works only on a provisioned device. The result of verifyIdentity picks the success or error
     * toast, and only success marks the state active and refreshes the menu. A connection failure
     * opens the retry dialog, whose accept button calls this method again. Every path ends by
     * showing the fragment for the current state code.
     */
    public void updateCodes() {
        Toast toast = null;
        if (ProvisioningManager.getProvisioned()) {
            try {

                if (appConfiguration.verifyIdentity(getAppContext())) {
                    ProvisioningManager.setActive(Boolean.TRUE);
                    ProvisioningManager.refreshMenu();
                    updateNavigationMenu();

                    toast = Toast.makeText(getApplicationContext(), getString(R.string.app_successupdatecodes), Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.app_errorupdatecodes), Toast.LENGTH_LONG);
                }
                toast.show();
            } catch (ConnectException | SocketTimeoutException e) {
                e.printStackTrace();
                showConnectionDialog();
            } catch (ProvisioningException pE) {
                pE.printStackTrace();
                toast = Toast.makeText(getApplicationContext(), pE.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.navigation_nousermessage), Toast.LENGTH_SHORT);
            toast.show();
        }

        showFragment(ProvisioningManager.getStateCode());

    }

    /**
     * The four action ids run their handler first, and each of those handlers already calls
     * showFragment. The final showFragment with the same id has no case for them, so it only
     * closes the drawer. Content ids go straight to their fragment.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_update: {
                updateCodes();
                break;
            }
            case R.id.nav_call: {
                callSupport();
                break;
            }
            case R.id.nav_mail: {
                sendSupportEmail();
                break;
            }
            case R.id.nav_delete_conf: {
                confirmDeleteConfiguration();
                break;
            }
        }

        showFragment(item.getItemId());
        return true;
    }

    /**
     * Back closes an open drawer first. With the drawer closed, it finishes the activity when the
     * state is synced, and otherwise returns to the fragment for the current state.
     */
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (ProvisioningManager.isStateSynced()) {
                finish();
            } else {
                showFragment(ProvisioningManager.getStateCode());
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native libraries must be loaded before any encrypted database is opened, so this
        // runs before initialize touches stored configuration.
        SQLiteDatabase.loadLibs(this);

        // Assigned before initialize and the other calls below, because they read it through
        // getAppContext.
        MainActivity.appContext = getApplicationContext();

        // permitAll lifts the thread policy checks. Without it, the blocking server calls that
        // this class makes from click handlers on the main thread would be rejected.
        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        super.setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) super.findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_draweropen,
                R.string.navigation_drawerclose);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // NOSENSOR decides the orientation without the rotation sensor, so turning the device does
        // not rotate the screen.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // A failed initialization only shows its message. Startup continues, and the menu and
        // fragments reflect whatever state the manager holds.
        try {
            appConfiguration.initialize(MainActivity.getAppContext());
        } catch (ProvisioningException pE) {
            pE.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), pE.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }

        updateNavigationMenu();

        // The splash fragment receives the intent extras only when a true "push" extra is present.
        // onRestart sets that extra when it relaunches the activity.
        Fragment fragment = new SplashFragment();
        if (super.getIntent() != null && super.getIntent().getExtras() != null) {
            Bundle bundle = super.getIntent().getExtras();
            if ((Boolean) bundle.get("push") != null) {
                final boolean push = bundle.get("push") == null ? false : (boolean) bundle.get("push");

                if (push) fragment.setArguments(getIntent().getExtras());
            }
        }

        FragmentUtils.addFragment(this, fragment);


        // Provisioning link: swivel://complete/{customerID}/{userName}/{key}
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // A rooted device ignores provisioning links. It has already been given the splash
            // fragment.
            if (ProvisioningManager.getDeviceRooted()) {
                return;
            }

            Uri uri = getIntent().getData();
            // A matching link must have exactly three path segments, or it is dropped without a
            // message. For example, complete/c1/jane/k9 gives customer "c1", user "jane" and key
            // "k9". Any other scheme or host falls through to the error toast.
            if (uri != null && uri.getScheme().equals("swivel")
                    && uri.getHost().equals("complete")) {

                if (uri.getPathSegments().size() != 3) {
                    return;
                }

                confirmProvisionFromLink(uri.getPathSegments().get(0),
                        uri.getPathSegments().get(1).replace("%20", " "),
                        uri.getPathSegments().get(2));
                return;
            }
            Toast.makeText(getApplicationContext(), getString(R.string.error_provision_5040), Toast.LENGTH_SHORT).show();

        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The about item goes through showFragment, so a rooted device still shows RootedFragment
     * instead.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            showFragment(R.id.nav_about);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every lifecycle flag lives in the private preference file "_". onResume sets KEY_FG to true,
     * while onPause and onStop remove it.
     */
    protected void onPause() {
        super.onPause();

        getSharedPreferences("_", MODE_PRIVATE).edit().remove("KEY_FG").apply();
    }

    /**
     * The branch runs only when KEY_BG is true, and onStop writes it as false each time the
     * activity stops.
     */
    protected void onRestart() {
        super.onRestart();

        if (getSharedPreferences("_", MODE_PRIVATE).getBoolean("KEY_BG", false)) {
            // Posting delays the relaunch until onRestart has returned. The "push" extra makes the
            // new instance pass its extras to the splash fragment.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    Intent i = getIntent();
                    i.putExtra("push", true);
                    finish();
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Each time the screen comes to the front, all of the app's notifications are cleared and the
     * foreground flag is set.
     */
    public void onResume() {
        super.onResume();

        ((NotificationManager) super.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        getSharedPreferences("_", MODE_PRIVATE).edit().putBoolean("KEY_FG", true).apply();

    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Stopping clears both flags: KEY_BG is written as false and KEY_FG is removed, so a later
     * onRestart does not relaunch unless KEY_BG is set true again.
     */
    protected void onStop() {
        super.onStop();
        getSharedPreferences("_", MODE_PRIVATE).edit().putBoolean("KEY_BG", false).apply();
        getSharedPreferences("_", MODE_PRIVATE).edit().remove("KEY_FG").apply();
    }

}
