package com.cylalor.authcontrolmobilehl.domain.configuration;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.database.ConfigurationDao;
import com.cylalor.authcontrolmobilehl.security.oath.OathClient;
import com.cylalor.authcontrolmobilehl.security.storage.ConfigLoader;
import com.cylalor.authcontrolmobilehl.exception.ProvisioningException;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.AuthSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.DeviceSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ExtendedSettings;
import com.cylalor.authcontrolmobilehl.domain.configuration.settings.ProfileSettings;
import com.cylalor.authcontrolmobilehl.model.Configuration;
import com.cylalor.authcontrolmobilehl.network.DatabaseOpenHelper;
import com.cylalor.authcontrolmobilehl.network.NavItem;
import com.cylalor.authcontrolmobilehl.network.NetworkHelper;
import com.cylalor.authcontrolmobilehl.service.FirebaseMsgService;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * Singleton holding the provisioning details for this device and application.
 */
public class ProvisioningManager {

    private static ProvisioningManager instance = null;
    /**
     * Both state codes start as NOT_PROVISIONED, so the state is in sync until a menu builder or
     * reset changes them.
     */
    private static Integer stateCode = NavItem.NOT_PROVISIONED.getResId();
    private static Integer savedStateCode = NavItem.NOT_PROVISIONED.getResId();
    private static Map menuVisibility = new HashMap();
    private static String clientId = null;
    private static String pinCode = null;
    private static Boolean deviceRooted = false;
    private static Boolean cameraSupported = null;
    private static Boolean provisioned = false;
    private static volatile Boolean ready = true;
    private static Boolean active = true;

    private static String timestamp;
    private static String lastUpdated;
    private final SasMessages xmlParser = new SasMessages();
    private final NetworkHelper httpClient = new NetworkHelper();
    private static String host = null;
    private static String appPath = null;
    private static Integer port = null;
    private static Integer useSsl = null;
    private static String userId = null;
    private static String provisionCode = null;
    private static String registrationId = null;
    private static volatile String pushToken = null;
    private static Integer provisionMode = null;
    private static String domainLabel = null;
    private static Integer useLocal = null;
    private static Integer useOath = null;
    private static Integer usePin = null;
    private static Integer tokenType = null;
    private static String accountLabel = null;
    private static String contactEmail = null;
    private static String verifyStatus = null;
    private static String deviceInfo = null;
    private static String provisionId = null;

    private static String supportEmailAddress = null;
    private static String supportPhoneNumber = null;
    private static Integer currentIndex = 0;
    private static Integer tokenIdx = 0;
    private static Integer sequenceNumber = 0;
    private static Integer remainingTokens = 0;
    private static String securityStringsJson = null;
    private static List<SecurityString> tokens = null;

    private static Integer promptForPin = null;
    private static Integer allowBrowseStrings = null;
    private static Integer showSettings = null;
    private static Integer syncIndex = null;

    /**
     * Get a copy of the singleton instance.
     * @return The object instance.
     */
    public synchronized static ProvisioningManager getInstance() {
        // Created lazily under the class lock. All state apart from the parser and HTTP helper is
        // static, so every instance shares it.
        if(instance == null) {
            instance = new ProvisioningManager();
        }
        return instance;
    }

    /**
     * Retrieve the current state of this instance.
     * @return true if the object appears to be in a provisioned state
     */
    public static Boolean getProvisioned() {
        return provisioned;
    }

    public static void setProvisioned(Boolean provisioned) {
        ProvisioningManager.provisioned = provisioned;
    }

    /**
     * Request the Firebase instance ID and store its token as push token.
     */
    public void requestFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure, pushToken is left unchanged and the caller's wait continues.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get the new Firebase Instance ID token.
                        String token = task.getResult().getToken();
                        // Written from the completion listener. This is the value ensurePushToken
                        // polls for.
                        pushToken = token;
                    }
                });
    }

    public static String getSupportPhoneNumber() {
        return ProvisioningManager.supportPhoneNumber;
    }

    public static void setSupportPhoneNumber(String supportPhoneNumber) {
        ProvisioningManager.supportPhoneNumber = supportPhoneNumber;
    }

    public static Boolean getReady() {
        return ready;
    }

    public static void setReady(Boolean ready) {
        ProvisioningManager.ready = ready;
    }

    public static String getSupportEmailAddress() {
        return ProvisioningManager.supportEmailAddress;
    }

    public static void setSupportEmailAddress(String supportEmailAddress) {
        ProvisioningManager.supportEmailAddress = supportEmailAddress;
    }

    /**
     * Get the index of the security string shown now.
     */
    public static Integer getCurrentIndex() {
        return ProvisioningManager.currentIndex;
    }

    public static void setCurrentIndex(Integer index) {
        ProvisioningManager.currentIndex = index;
    }

    public static Integer getTokenIdx() {
        return ProvisioningManager.tokenIdx;
    }

    public static void setTokens(List<SecurityString> tokens) {
        ProvisioningManager.tokens = tokens;
    }

    /**
     * Returns the held list itself. Changes made by the caller are seen by the save methods.
     */
    public static List<SecurityString> getTokens() {
        return ProvisioningManager.tokens;
    }

    /**
     * Set the number of remaining security strings available on this device.
     * @param tokenCount the number of remaining security strings available on
     * this device
     */
    public static void setRemainingTokens(Integer tokenCount) {
        ProvisioningManager.remainingTokens = tokenCount;
    }

    /**
     * Get the number of remaining security strings available on this device.
     * @return the number of remaining security strings available on this device
     */
    public static Integer getRemainingTokens() {
        return ProvisioningManager.remainingTokens;
    }

    /**
     * Set the hostname of the server that this instance connects to.
     * @param host the hostname of the server that this instance connects to
     */
    public static void setHost(String host) {
        ProvisioningManager.host = host;
    }

    /**
     * Get the hostname of the server that this instance connects to.
     * @return the hostname of the server that this instance connects to
     */
    public static String getHost() {
        return ProvisioningManager.host;
    }

    public static Integer getUseSsl() {
        return ProvisioningManager.useSsl;
    }

    public static void setUseSsl(Integer useSsl) {
        ProvisioningManager.useSsl = useSsl;
    }

    /**
     * Get the port number used to connect to the server which this instance
     * connects to.
     * @return the port number used to connect to the server which this instance
     * connects to
     */
    public static Integer getPort() {
        return ProvisioningManager.port;
    }

    /**
     * Set the port number used to connect to the server which this instance
     * connects to.
     * @param port the port number used to connect to the server which this
     * instance connects to
     */
    public static void setPort(Integer port) {
        ProvisioningManager.port = port;
    }

    public static String getPinCode() {
        return ProvisioningManager.pinCode;
    }

    public static void setPinCode(String pinCode) {
        ProvisioningManager.pinCode = pinCode;
    }

    /**
     * Get the username used when talking to the server.
     * @return the username used when talking to the server
     */
    public static String getUserId() {
        return ProvisioningManager.userId;
    }

    public static Integer getStateCode() {
        return ProvisioningManager.stateCode;
    }

    public static void setStateCode(Integer stateCode) {
        ProvisioningManager.stateCode = stateCode;
    }

    public static Integer getSavedStateCode() {
        return ProvisioningManager.savedStateCode;
    }

    public static void setSavedStateCode(Integer savedStateCode) {
        ProvisioningManager.savedStateCode = savedStateCode;
    }

    /**
     * Get the map containing the current state of navigation menu items to be
     * used on the MainActivity.
     * @return the map containing the current state of navigation menu items to
     * be used on the MainActivity
     */
    public static Map getMenuVisibility() {
        return ProvisioningManager.menuVisibility;
    }

    /**
     * Set the map containing the current state of navigation menu items to be
     * used on the MainActivity.
     * @param menuVisibility the map containing the current state of navigation
     * menu items to be used on the MainActivity
     */
    public static void setMenuVisibility(Map menuVisibility) {
        ProvisioningManager.menuVisibility = menuVisibility;
    }

    public static String getClientId() {
        return ProvisioningManager.clientId;
    }

    public static void setClientId(String clientId) {
        ProvisioningManager.clientId = clientId;
    }

    /**
     * Check whether the device has root access.
     * @return true if the device appears to be rooted
     */
    public static Boolean getDeviceRooted() {
        return ProvisioningManager.deviceRooted;
    }

    /**
     * Set the state of the device rooted status.
     * @param rooted the state of the device rooted status
     */
    public static void setDeviceRooted(Boolean rooted) {
        ProvisioningManager.deviceRooted = rooted;
    }

    public static Boolean getCameraSupported() {
        return ProvisioningManager.cameraSupported;
    }

    public static void setCameraSupported(Boolean enabled) {
        ProvisioningManager.cameraSupported = enabled;
    }

    /**
     * Get the status string to represent the current status of OATH on this
     * device.
     * @return the status string to represent the current status of OATH on this
     * device
     */
    public static String getOathStatus() {
        String result;
        // provisioned is tested first. Because of the short-circuit, useOath is only unboxed
        // when provisioned is true, and it may still be null when provisioned is false.
        if(getProvisioned()!=false&&useOath==0){
            OathClient client = new OathClient();
            result = client.getStatus();
        }else{
            Context context = MainActivity.getAppContext();
            result = context.getResources().getString(R.string.oath_nooathconfigured);
        }
        return result;
    }

    /**
     * Set the path fragment used when this instance communicates with the
     * server.
     * @param appPath the path fragment used when this instance communicates
     * with the server
     */
    public static void setAppPath(String appPath) {
        ProvisioningManager.appPath = appPath;
    }

    /**
     * Get the path fragment used when this instance communicates with the
     * server.
     * @return the path fragment used when this instance communicates with the
     * server
     */
    public static String getAppPath() {
        return ProvisioningManager.appPath;
    }

    public static String getVerifyStatus() {
        return ProvisioningManager.verifyStatus;
    }

    public static void setVerifyStatus(String verifyStatus) {
        ProvisioningManager.verifyStatus = verifyStatus;
    }

    public static void setContactEmail(String contactEmail) {
        ProvisioningManager.contactEmail = contactEmail;
    }

    public static String getProvisionId() {
        return ProvisioningManager.provisionId;
    }

    public static void setProvisionId(String provisionId) {
        ProvisioningManager.provisionId = provisionId;
    }

    public static String getPushToken() {
        return ProvisioningManager.pushToken;
    }

    public static void setPushToken(String pushToken) {
        ProvisioningManager.pushToken = pushToken;
    }

    public static void setProvisionMode(Integer provisionMode) {
        ProvisioningManager.provisionMode = provisionMode;
    }

    public static Integer getUseLocal() {
        return ProvisioningManager.useLocal;
    }

    public static void setUseLocal(Integer useLocal) {
        ProvisioningManager.useLocal = useLocal;
    }

    public static void setUseOath(Integer useOath) {
        ProvisioningManager.useOath = useOath;
    }

    public static void setDomainLabel(String domainLabel) {
        ProvisioningManager.domainLabel = domainLabel;
    }

    public static void setDeviceInfo(String deviceInfo) {
        ProvisioningManager.deviceInfo = deviceInfo;
    }

    public static Integer getSequenceNumber() {
        return ProvisioningManager.sequenceNumber;
    }

    public static void setSequenceNumber(Integer sequenceNumber) {
        ProvisioningManager.sequenceNumber = sequenceNumber;
    }

    public static Boolean getActive() {
        return ProvisioningManager.active;
    }

    public static void setActive(Boolean active) {
        ProvisioningManager.active = active;
    }

    public static Integer getPromptForPin() {
        return ProvisioningManager.promptForPin;
    }

    public static void setPromptForPin(Integer promptForPin) {
        ProvisioningManager.promptForPin = promptForPin;
    }

    public static void setAccountLabel(String accountLabel) {
        ProvisioningManager.accountLabel = accountLabel;
    }

    public static String getProvisionCode(){
        return ProvisioningManager.provisionCode;
    }

    public static void setTokenType(Integer tokenType){
        ProvisioningManager.tokenType = tokenType;
    }

    public static Integer getUsePin(){
        return ProvisioningManager.usePin;
    }

    public static void setUsePin(Integer usePin){
        ProvisioningManager.usePin = usePin;
    }

    /**
     * Set whether the application should display the manual settings.
     * @param val 0 to display the manual settings
     */
    public static void setShowSettings(Integer val){
        ProvisioningManager.showSettings = val;
    }

    public static void setAllowBrowseStrings(Integer val){
        ProvisioningManager.allowBrowseStrings=val;
    }

    public static Integer getAllowBrowseStrings() {
        return ProvisioningManager.allowBrowseStrings;
    }

    public static void setSyncIndex(Integer syncIndex){
        ProvisioningManager.syncIndex = syncIndex;
    }

    public static Integer getSyncIndex(){
        return ProvisioningManager.syncIndex;
    }

    public static String getSecurityStringsJson(){
        return ProvisioningManager.securityStringsJson;
    }
    public static void setSecurityStringsJson(String json){
        ProvisioningManager.securityStringsJson = json;
    }

    public static boolean hasCamera() {

        return MainActivity.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Verify if a database has been created.
     *
     * @param context
     *            context for testing database.
     * @param database
     *            database name.
     * @return true if database is created.
     */
    private static boolean databaseExists(Context context, String database) {
        File dbFile = context.getDatabasePath(database);
        return dbFile.exists();
    }

    /**
     * Verify whether the database is ready to be used.
     *
     * @param context
     *            The caller activity.
     * @return True if database is up to date.
     */
    public static Boolean isDatabaseReady(Context context) {

        ConfigurationDao dao = new ConfigurationDao(context);
        Long resultUpdate = dao.updateSecurityStrings();
        // Ready only when updateSecurityStrings reports exactly 1.
        if (resultUpdate == 1) {
            return true;
        } else {

            return false;
        }
    }

    private static Map buildMenuForServerStrings() {
        Map<Integer, Boolean> navItems = new HashMap<Integer, Boolean>();

        // promptForPin must be non-null. A value of 0 puts the app on the security-code screen; any
        // other value puts it on the OTC screen. Both state codes are set together so they start
        // in step.
        if (promptForPin==0){
            navItems.put(R.id.nav_security, true);
            navItems.put(R.id.nav_otc, false);
            setStateCode(NavItem.SECURITY_CODE.getResId());
            setSavedStateCode(NavItem.SECURITY_CODE.getResId());
        }else{
            navItems.put(R.id.nav_security, false);
            navItems.put(R.id.nav_otc, true);
            setStateCode(NavItem.OTC.getResId());
            setSavedStateCode(NavItem.OTC.getResId());
        }
        navItems.put(R.id.nav_oath, false);
        navItems.put(R.id.nav_not_provisioned, false);
        navItems.put(R.id.nav_info, true);
        navItems.put(R.id.nav_about, true);
        navItems.put(R.id.nav_authrequest, false);
        navItems.put(R.id.nav_resprequest, false);

        // A showSettings value of 0 shows the manual configuration item, matching setShowSettings.
        // It must be non-null here.
        if (showSettings==0){
            navItems.put(R.id.nav_manual_configuration, true);
        }else{
            navItems.put(R.id.nav_manual_configuration, false);
        }
        navItems.put(R.id.nav_manual_provisioning, false);
        navItems.put(R.id.nav_rooted, false);
        navItems.put(R.id.nav_auto_provisioning, false);
        navItems.put(R.id.nav_delete_conf, false);
        navItems.put(R.id.nav_update, true);
        navItems.put(R.id.nav_mail, true);
        navItems.put(R.id.nav_call, true);

        return navItems;
    }

    /**
     * Same layout as buildMenuForServerStrings, except that usePin picks the screen and the
     * update, mail and call items are hidden.
     */
    private static Map buildMenuForLocalStrings() {

        Map<Integer, Boolean> navItems = new HashMap<Integer, Boolean>();

        if (usePin==0){
            navItems.put(R.id.nav_security, true);
            navItems.put(R.id.nav_otc, false);
            setStateCode(NavItem.SECURITY_CODE.getResId());
            setSavedStateCode(NavItem.SECURITY_CODE.getResId());
        }else{
            navItems.put(R.id.nav_security, false);
            navItems.put(R.id.nav_otc, true);
            setStateCode(NavItem.OTC.getResId());
            setSavedStateCode(NavItem.OTC.getResId());
        }
        navItems.put(R.id.nav_oath, false);
        navItems.put(R.id.nav_not_provisioned, false);
        navItems.put(R.id.nav_info, true);
        navItems.put(R.id.nav_about, true);
        navItems.put(R.id.nav_authrequest, false);
        navItems.put(R.id.nav_resprequest, false);

        if (showSettings==0){
            navItems.put(R.id.nav_manual_configuration, true);
        }else{
            navItems.put(R.id.nav_manual_configuration, false);
        }
        navItems.put(R.id.nav_manual_provisioning, false);
        navItems.put(R.id.nav_rooted, false);
        navItems.put(R.id.nav_auto_provisioning, false);
        navItems.put(R.id.nav_delete_conf, false);
        navItems.put(R.id.nav_update, false);
        navItems.put(R.id.nav_mail, false);
        navItems.put(R.id.nav_call, false);

        return navItems;
    }

    public static Boolean isStateSynced() {
        return java.util.Objects.equals(stateCode, savedStateCode);
    }

    private static Map buildMenuForNotProvisioned() {

        Map<Integer, Boolean> navItems = new HashMap<Integer, Boolean>();

        navItems.put(R.id.nav_security, false);
        navItems.put(R.id.nav_otc, false);
        navItems.put(R.id.nav_oath, false);
        navItems.put(R.id.nav_not_provisioned, true);
        navItems.put(R.id.nav_info, true);
        navItems.put(R.id.nav_about, true);
        navItems.put(R.id.nav_authrequest, false);
        navItems.put(R.id.nav_resprequest, false);
        navItems.put(R.id.nav_manual_configuration, false);
        navItems.put(R.id.nav_manual_provisioning, true);
        navItems.put(R.id.nav_rooted, false);
        navItems.put(R.id.nav_auto_provisioning, false);
        navItems.put(R.id.nav_delete_conf, false);
        navItems.put(R.id.nav_update, false);
        navItems.put(R.id.nav_mail, false);
        navItems.put(R.id.nav_call, false);

        setStateCode(NavItem.NOT_PROVISIONED.getResId());
        setSavedStateCode(NavItem.NOT_PROVISIONED.getResId());

        return navItems;
    }

    private static Map buildMenuForOath() {

        Map<Integer, Boolean> navItems = new HashMap<Integer, Boolean>();

        navItems.put(R.id.nav_security, false);
        navItems.put(R.id.nav_otc, false);
        navItems.put(R.id.nav_oath, true);
        navItems.put(R.id.nav_not_provisioned, false);
        navItems.put(R.id.nav_info, true);
        navItems.put(R.id.nav_about, true);
        navItems.put(R.id.nav_authrequest, false);
        navItems.put(R.id.nav_resprequest, false);
        navItems.put(R.id.nav_manual_configuration, false);
        navItems.put(R.id.nav_manual_provisioning, false);
        navItems.put(R.id.nav_rooted, false);
        navItems.put(R.id.nav_auto_provisioning, false);
        navItems.put(R.id.nav_delete_conf, false);
        navItems.put(R.id.nav_update, false);
        navItems.put(R.id.nav_mail, true);
        navItems.put(R.id.nav_call, true);

        setStateCode(NavItem.OATH.getResId());
        setSavedStateCode(NavItem.OATH.getResId());

        return navItems;
    }

    private static Map buildMenuForRooted() {

        Map<Integer, Boolean> navItems = new HashMap<Integer, Boolean>();

        navItems.put(R.id.nav_security, false);
        navItems.put(R.id.nav_otc, false);
        navItems.put(R.id.nav_oath, false);
        navItems.put(R.id.nav_not_provisioned, false);
        navItems.put(R.id.nav_info, true);
        navItems.put(R.id.nav_about, true);
        navItems.put(R.id.nav_authrequest, false);
        navItems.put(R.id.nav_resprequest, false);
        navItems.put(R.id.nav_manual_configuration, false);
        navItems.put(R.id.nav_manual_provisioning, false);
        navItems.put(R.id.nav_rooted, true);
        navItems.put(R.id.nav_auto_provisioning, false);
        navItems.put(R.id.nav_delete_conf, false);
        navItems.put(R.id.nav_update, false);
        navItems.put(R.id.nav_mail, true);
        navItems.put(R.id.nav_call, true);

        setStateCode(NavItem.ROOTED.getResId());
        setSavedStateCode(NavItem.ROOTED.getResId());

        return navItems;
    }

    /**
     * Initialize a configuration on application start.
     *
     * @param context
     *            the MainActivity instance.
     * @throws ProvisioningException
     *             if an error occurs with the configuration.
     */
    public void initialize(Context context) throws ProvisioningException {

        FirstRunChecker firstRunChecker = new FirstRunChecker(context);
        if (firstRunChecker.isRootedOnLaunch()) {
            deviceRooted = true;
            provisioned = false;
            resetConfiguration(context);
        } else {
            ConfigLoader loader = new ConfigLoader();
            try {
                // If storage cannot be prepared or no configuration is fetched, no exception is
                // raised. provisioned keeps its value and the menu below is still rebuilt.
                if (loader.prepare(context, false)) {
                    // A push token is requested only when none is held. initializeStrict always
                    // requests one.
                    if (getPushToken() == null) {
                        ensurePushToken();
                    }
                    if (loader.fetchConfig(context)) {
                        if (loadConfiguration(context)) {
                            provisioned = true;
                        } else {
                            String msg = context.getResources().getString(R.string.error_configuration_5001);
                            throw ProvisioningException.create(msg);
                        }
                    }
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                resetConfiguration(context);
                refreshMenu();
                String msg = context.getResources().getString(R.string.error_configuration_5001);
                throw ProvisioningException.create(msg);
            } catch (IOException e) {
                e.printStackTrace();
                resetConfiguration(context);
                refreshMenu();
                String msg = context.getResources().getString(R.string.error_configuration_5001);
                throw ProvisioningException.create(msg);
            }
        }
        refreshMenu();
    }

    /**
     * Initialize a configuration, failing if no stored configuration can be
     * loaded.
     *
     * @param context
     *            the MainActivity instance.
     * @throws ProvisioningException
     *             if an error occurs with the configuration.
     */
    public void initializeStrict(Context context) throws ProvisioningException{

        FirstRunChecker firstRunChecker = new FirstRunChecker(context);
        if (firstRunChecker.isRootedStrict()) {
            deviceRooted = true;
            provisioned = false;
            resetConfiguration(context);
        } else {
            try {
                ConfigLoader loader = new ConfigLoader();

                // Unlike initialize, every step that does not succeed here ends in
                // ProvisioningException, and the menu is not rebuilt.
                if (loader.prepare(context, false)) {
                    ensurePushToken();
                    if (loader.fetchConfig(context)) {
                        if (loadConfiguration(context)) {
                            provisioned = true;
                        } else {
                            String msg = context.getResources().getString(R.string.error_configuration_5001);
                            throw ProvisioningException.create(msg);
                        }
                    } else {
                        String msg = context.getResources().getString(R.string.error_configuration_5001);
                        throw ProvisioningException.create(msg);
                    }
                } else {
                    String msg = context.getResources().getString(R.string.error_configuration_5001);
                    throw ProvisioningException.create(msg);
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                resetConfiguration(context);
                String msg = context.getResources().getString(R.string.error_configuration_5001);
                throw ProvisioningException.create(msg);
            } catch (IOException e) {
                e.printStackTrace();
                resetConfiguration(context);
                String msg = context.getResources().getString(R.string.error_configuration_5001);
                throw ProvisioningException.create(msg);
            }
        }
    }

    /**
     * Stores a manually entered server configuration.
     *
     * @param host
     *            the server host
     * @param app
     *            the application path on the server
     * @param port
     *            the server port
     * @param useSsl
     *            the SSL flag
     * @return true if the configuration was successfully stored.
     */
    public Boolean saveManualConfiguration(Context context, String host, String app, String port, String useSsl){
        FirstRunChecker firstRunChecker = new FirstRunChecker(context);
        // When blocked, the device is marked rooted, everything is reset, and false is returned.
        if (firstRunChecker.isManualBlocked()) {
            deviceRooted = true;
            provisioned = false;
            resetConfiguration(context);
        } else {
        ConfigurationDao dao = new ConfigurationDao(context);
        Configuration config = new Configuration();
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());

        lastUpdated = currentTime;

        // Row 1 is updated rather than inserted, so a configuration must already exist. The
        // creation timestamp is kept and only the modification date changes.
        config.setRowId(1);
        config.setConfigurationDate(timestamp);
        config.setModificationDate(lastUpdated);
        config.setServer(host);
        config.setApplication(app);
        // port and useSsl must be numeric strings. Integer.parseInt throws NumberFormatException
        // otherwise, and it is not caught here.
        config.setPort(Integer.parseInt(port));
        config.setSsl(Integer.parseInt(useSsl));
        config.setUsername(userId);
        config.setProvisionCode(provisionCode);
        config.setSiteId(registrationId);
        config.setPushId(pushToken);
        config.setResponseCode(provisionMode);
        config.setErrorDescription(domainLabel);
        config.setLocal(useLocal);
        config.setOath(useOath);
        config.setPin(usePin);
        config.setPush(tokenType);
        config.setVersion(accountLabel);
        config.setProvisionRequestId(contactEmail);
        config.setProvisionResult(verifyStatus);
        config.setProvisionError(deviceInfo);
        config.setProvisionId(provisionId);

        // The three counters go to columns whose names do not match them. loadConfiguration reads
        // tokenIdx and remainingTokens back with the same pairing, and recomputes currentIndex.
        config.setSecurityStringIndexFromCore(currentIndex);
        config.setSecurityStringRemains(tokenIdx);
        config.setPromptForPinOtcExtraction(remainingTokens);

        // The policy values also go to columns named for other values, and loadConfiguration
        // reads them back with the same pairing.
        config.setAllowUserToBrowseStrings(promptForPin);
        config.setSupportPhoneFlag(allowBrowseStrings);
        config.setRawSecurityStrings(supportEmailAddress);
        config.setSupportEmailAddress(supportPhoneNumber);

        config.setShowSettings(showSettings);
        config.setSyncIndexFlag(syncIndex);
        config.setExtraData(xmlParser.toJson(tokens));

        long rowId = dao.updateConfiguration(config);
        // The in-memory server settings change only after the update reports 1. A failed update
        // leaves them untouched.
        if (rowId == 1) {
            ProvisioningManager.setHost(config.getServer());
            ProvisioningManager.setAppPath(config.getApplication());
            ProvisioningManager.setPort(config.getPort());
            ProvisioningManager.setUseSsl(config.getSsl());
            return true;
        } else {
            return false;
        }
        }
        return false;
    }

    /**
     * Regenerates the security strings from the last stored one and saves
     * the configuration.
     * @return true if the configuration was successfully saved
     */
    public Boolean loadLocalConfiguration(Context context){
        // remainingTokens is set to 99 and the counters to 0 before the strings are regenerated. The -1
        // values below are stored as they are.
        currentIndex = 0;
        sequenceNumber = 0;
        tokenIdx =0;
        remainingTokens=99;
        securityStringsJson=null;

        // The new provision code is the value of the last stored security string, so tokens must be
        // non-null and non-empty. loadTokens then regenerates the list from that key, which makes
        // this assignment order matter.
        provisionCode = (ProvisioningManager.getTokens().get(tokens.size()-1)).getValue();
        loadTokens();

        promptForPin = usePin;
        allowBrowseStrings = -1;
        showSettings= -1;
        syncIndex=-1;

        provisionId="1234567890";

        return persistConfiguration(context);
    }

    /**
     * Persists the configuration to the database.
     * @return true if the record was successfully saved
     */
    private Boolean persistConfiguration(Context context) {

        ConfigurationDao dao = new ConfigurationDao(context);
        Configuration config = new Configuration();
        // persistConfiguration updates row 1 and keeps the original creation timestamp.
        // saveConfiguration inserts and sets both dates to now.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        lastUpdated = currentTime;
        config.setRowId(1);
        config.setConfigurationDate(timestamp);
        config.setModificationDate(lastUpdated);
        config.setServer(host);
        config.setApplication(appPath);
        config.setPort(port);
        config.setSsl(useSsl);
        config.setUsername(userId);
        config.setProvisionCode(provisionCode);
        config.setSiteId(registrationId);
        config.setPushId(pushToken);
        config.setResponseCode(provisionMode);
        config.setErrorDescription(domainLabel);
        config.setLocal(useLocal);
        config.setOath(useOath);
        config.setPin(usePin);
        config.setPush(tokenType);
        config.setVersion(accountLabel);
        config.setProvisionRequestId(contactEmail);
        config.setProvisionResult(verifyStatus);
        config.setProvisionError(deviceInfo);
        config.setProvisionId(provisionId);

        config.setSecurityStringIndexFromCore(currentIndex);
        config.setSecurityStringRemains(tokenIdx);
        config.setPromptForPinOtcExtraction(remainingTokens);

        config.setAllowUserToBrowseStrings(promptForPin);
        config.setSupportPhoneFlag(allowBrowseStrings);
        config.setRawSecurityStrings(supportEmailAddress);
        config.setSupportEmailAddress(supportPhoneNumber);

        config.setShowSettings(showSettings);
        config.setSyncIndexFlag(syncIndex);
        config.setExtraData(xmlParser.toJson(tokens));

        if (dao.updateConfiguration(config) == 1){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads configuration from the database.
     * @return true if the configuration was successfully loaded
     */
    private Boolean loadConfiguration(Context context) throws ProvisioningException {
        ConfigurationDao dao = new ConfigurationDao(context);
        Configuration config = dao.getConfiguration();
        // A stored configuration is accepted only when its push id equals the current push token,
        // so pushToken must be set before this runs; both initialize paths obtain a token first. A
        // mismatch returns false, which the callers turn into error 5001.
        boolean result = config != null && pushToken.equals(config.getPushId());
        if (result) {
            timestamp = config.getConfigurationDate();
            lastUpdated = config.getModificationDate();
            host = config.getServer();
            appPath= config.getApplication();
            port = config.getPort();
            useSsl = config.getSsl();
            userId = config.getUsername();
            provisionCode = config.getProvisionCode();
            registrationId = config.getSiteId();
            provisionMode = config.getResponseCode();
            domainLabel = config.getErrorDescription();
            useLocal = config.getLocal();
            useOath = config.getOath();
            usePin = config.getPin();
            tokenType = config.getPush();
            accountLabel = config.getVersion();
            contactEmail = config.getProvisionRequestId();
            verifyStatus = config.getProvisionResult();
            deviceInfo = config.getProvisionError();
            provisionId = config.getProvisionId();

            promptForPin = config.getAllowUserToBrowseStrings();
            allowBrowseStrings = config.getSupportPhoneFlag();
            supportEmailAddress = config.getRawSecurityStrings();
            supportPhoneNumber = config.getSupportEmailAddress();

            showSettings = config.getShowSettings();
            syncIndex = config.getSyncIndexFlag();

            securityStringsJson=config.getExtraData();
            tokens= xmlParser.parseSecurityStringsJson(securityStringsJson);
            // The index column is read into tokenIdx, and remainingTokens is read back before the
            // remaining count is derived from it.
            tokenIdx= config.getSecurityStringRemains();
            remainingTokens= config.getPromptForPinOtcExtraction();
            if(tokens!=null){
                // Remaining strings are counted from the parsed list, not read from the stored
                // record. For example, 100 strings and remainingTokens 99 leave 1 remaining. When the
                // stored JSON yields no list, currentIndex keeps its earlier value.
                currentIndex = tokens.size() - remainingTokens;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the navigation menu for the current state: rooted, provisioned
     * (OATH or security strings) or not provisioned.
     */
    public static void refreshMenu() {

        Map<Integer, Boolean> navItems = new HashMap<Integer, Boolean>();

        // Destroy the old map and create a new instance
        ProvisioningManager.setMenuVisibility(null);

        // Rebuilding reads only the static flags, so callers must set provisioned and deviceRooted
        // first.
        Boolean provisioned = ProvisioningManager.getProvisioned();
        Boolean rooted = ProvisioningManager.getDeviceRooted();

        // The rooted check comes first, so a rooted device always gets the rooted menu, whatever
        // the provisioned flag says.
        if (rooted) {

            // A rooted device cannot be provisioned
            navItems = buildMenuForRooted();

        } else if (provisioned) {


            // useOath and useLocal are unboxed here, so both must be loaded whenever provisioned
            // is true.
            if (useOath == 0) {

                // Oath only
                navItems = buildMenuForOath();

            } else if (useLocal == 0) {

                navItems = buildMenuForLocalStrings();

            } else {

                navItems = buildMenuForServerStrings();
            }

        } else {

            // Not provisioned
            navItems = buildMenuForNotProvisioned();
        }

        ProvisioningManager.setMenuVisibility(navItems);
        // Every rebuild leaves the manager marked inactive.
        ProvisioningManager.setActive(false);
    }

    /**
     * Provisions the device locally from the stored security strings.
     * @return true if the configuration was saved
     */
    private Boolean provisionLocal(Context context) {
        // result stays false unless the save succeeds, and only then is provisioned set.
        Boolean result = false;
        currentIndex = 0;
        sequenceNumber = 0;
        tokenIdx = 0;
        remainingTokens = 99;
        securityStringsJson = null;
        ConfigLoader loader = new ConfigLoader();
        loadTokens();
        // promptForPin is copied from usePin, so the local-strings menu follows the pin
        // level.
        promptForPin = usePin;
        allowBrowseStrings = -1;
        showSettings = -1;
        syncIndex = -1;
        provisionId = "1234567890";
        try {
            // A storage initialisation failure is only logged, and the save is still attempted.
            loader.initializeStorage(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (saveConfiguration(context)) {
            result = true;
            provisioned = result;
        }
        // The menu is rebuilt whether or not the save succeeded.
        refreshMenu();
        return result;
    }

    /**
     * Provisions an OATH configuration, asking the server for it unless the
     * configuration is local.
     * @return true if the configuration was saved
     */
    private Boolean provisionOath(Context context) throws ProvisioningException, ConnectException,
            SocketTimeoutException {
        // Network exceptions are rethrown so the caller can retry. Other IO errors become
        // ProvisioningException.
        Boolean result = false;
        currentIndex = 0;
        // OATH keeps no security strings, so the list and all counters are cleared. showSettings
        // is set to 0.
        remainingTokens = 0;
        tokenIdx = 0;
        securityStringsJson = null;
        // The token list is dropped so that the saved extra data holds no strings.
        tokens = null;
        showSettings = 0;
        ConfigLoader loader = new ConfigLoader();
        // A useLocal value of 0 provisions OATH locally with no server round trip.
        if (useLocal == 0) {
            provisionId = "1234567890";
            try {
                loader.initializeStorage(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saveConfiguration(context)) {
                result = true;
                provisioned = result;
            }
        } else {
            try {
                // A useSsl value of 0 selects HTTPS; any other value selects plain HTTP. useSsl
                // must be set, since a null Integer cannot be unboxed for the comparison.
                boolean useHttps = useSsl == 0;
                // The URL carries no scheme; the scheme comes from the useHttps flag passed to the
                // helper. With port 8443 and appPath "app" the tail is ":8443/app/AgentXML".
                String url = host + ":" + port + "/" + appPath + "/AgentXML";
                String xml = this.httpClient.post(context, useHttps, url, xmlParser.buildProvisionRequest());
                if (xml != null) {
                    ProfileSettings details = xmlParser.parseProvisionResponse(xml);
                    if (details != null) {
                        this.xmlParser.applyProvisionResponse(details);
                        // Storage is initialised and saved only when the server answered PASS. Any
                        // other status leaves result false with no exception.
                        if (getVerifyStatus().equals("PASS")) {
                            loader.initializeStorage(context);
                            if (saveConfiguration(context)) {
                                result = provisioned = true;
                            }
                        }
                    }
                }
            } catch (ConnectException | SocketTimeoutException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw ProvisioningException.create(e.getMessage());
            }
        }
        refreshMenu();
        return result;
    }

    /**
     * Requests the security strings provisioning from the server, verifies
     * the identity and saves the configuration.
     * @return true if the configuration was saved
     */
    private Boolean provisionSecurityStrings(Context context) throws ProvisioningException, SocketTimeoutException {
        // The result is true only when identity verification and the insert both succeed.
        Boolean result = false;
        try {
            boolean useHttps = getUseSsl() == 0;
            String url = host + ":" + port + "/" + appPath + "/AgentXML";
            String xml = this.httpClient.post(context, useHttps, url, xmlParser.buildProvisionRequest());
            if (xml != null) {
                ProfileSettings details = xmlParser.parseProvisionResponse(xml);
                if (details != null) {
                    this.xmlParser.applyProvisionResponse(details);
                    // Any status other than PASS aborts with an exception before the counters are
                    // touched.
                    if (!getVerifyStatus().equals("PASS")) {
                        throw ProvisioningException.create("Provisioning error: Retry requesting a new provisioning or contact system administration");
                    }
                    // The counters are reset before verifyIdentity, which may replace them with
                    // the server index.
                    currentIndex = 0;
                    securityStringsJson = null;
                    tokens = null;
                    remainingTokens = 99;
                    if (verifyIdentity(context)) {
                        new ConfigLoader().initializeStorage(context);
                        if (saveConfiguration(context)) {
                            result = provisioned = true;
                        }
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw e;
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            throw ProvisioningException.create("Provision Error: SSL Connection " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw ProvisioningException.create("Provision Error: " + e.getMessage());
        }
        refreshMenu();
        return result;
    }

    /**
     * Verifies this device against the server and refreshes the token index.
     * @return true if the verify succeeded
     * @throws ProvisioningException if an error occurs in the verify processing
     */
    public Boolean verifyIdentity(Context context) throws ProvisioningException, ConnectException, SocketTimeoutException {
        FirstRunChecker firstRunChecker = new FirstRunChecker(context);
        // A reprovision check marks the device rooted, clears the configuration and returns false.
        if (firstRunChecker.isReprovisionNeeded()) {
            deviceRooted = true;
            provisioned = false;
            resetConfiguration(context);
            return false;
        }
        try {
            String request = xmlParser.buildSecurityStringsRequest();
            boolean useHttps = getUseSsl() == 0;
            String url = host + ":" + port + "/" + appPath + "/AgentXML";
            String xml = this.httpClient.post(context, useHttps, url, request);
            if (xml != null) {
                DeviceSettings details = xmlParser.parseSecurityStringsResponse(xml);
                if (details != null) {
                    this.xmlParser.applySecurityStringsResponse(details);
                    // verifyStatus is set by applySecurityStringsResponse, and it must be non-null
                    // for this comparison.
                    if(getVerifyStatus().equals("PASS")){

                        // The index is fetched only when the sync index flag is 0 and the device is
                        // online. Otherwise the counters fall back to 0, with remainingTokens 99.
                        if(getSyncIndex()==0 && NetworkHelper.isOnline(MainActivity.getAppContext())){

                            fetchTokenIndex(context);
                        }else{
                            currentIndex = 0;
                            sequenceNumber = 0;
                            tokenIdx =0;
                            remainingTokens=99;
                        }
                        // Row 1 is updated only for an already provisioned device. During first
                        // provisioning the caller inserts the record instead.
                        if (provisioned) {
                            persistConfiguration(context);
                        }
                        return true;
                    }else{
                        String msg = "Error at verify your identity.\nA new provisioning should fix this.";
                        throw ProvisioningException.create(msg);
                    }

                } else {
                    // A response that cannot be parsed returns false, with no exception.
                    return false;
                }
            } else {
                return false;
            }
        } catch (ConnectException | SocketTimeoutException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw ProvisioningException.create(e.getMessage());
        }
    }

    public Boolean verifyServerAccess(Context context, String host, String app, String port, String useSsl) {
        try{
            String request = xmlParser.buildPingRequest();
            boolean useHttps = "0".equals(useSsl);
            String url = host + ":" + port + "/" + app + "/AgentXML";
            String xml = this.httpClient.post(context, useHttps, url, request);
            if (xml != null) {
                AuthSettings authSet = xmlParser.parseBasicResponse(xml);
                if (authSet != null) {
                    String authSetStat = authSet.getAddress();
                    // The PASS status of a ping response is read through getAddress().
                    if(authSetStat.equals("PASS")){
                        return true;
                    }else{
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void approveRequest(Context context) {
        try {
            String request = xmlParser.buildApproveParams();
            boolean useHttps = getUseSsl() == 0;
            // The approval goes to the inboundclient endpoint rather than AgentXML. Any failure,
            // including a null response, is only logged.
            String url = host + ":" + port + "/" + appPath + "/inboundclient";

            String xml = this.httpClient.post(context, useHttps, url, request);
            if (xml.equals("0")) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * useSsl, host, port, appPath and userId must be set. The response is expected to be a bare
     * integer index.
     */
    public static void fetchTokenIndex(Context context) throws ProvisioningException, ConnectException, SocketTimeoutException {

        int value;
        try {
            boolean useHttps = useSsl == 0;
            String url = host + ":" + port + "/" + appPath + "/TokenIndex?username=" + SasMessages.formValue(userId);

            String response = new NetworkHelper().get(context, useHttps, url);
            value = Integer.parseInt(response);

            // One index value feeds all three counters.
            currentIndex = value;
            sequenceNumber = value;
            tokenIdx = value;
            // remainingTokens is derived from the server index. For example, 100 stored strings and an
            // index of 40 give 60. tokens must already be loaded here.
            remainingTokens = tokens.size()-currentIndex;

        } catch (ConnectException | SocketTimeoutException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            value= -1;
            tokenIdx = value;
            throw ProvisioningException.create(e.getMessage());
        }
    }

    public void resetConfiguration(Context context) {
        // The fields are static but are guarded here by the instance lock. This only serialises
        // calls made through the singleton.
        synchronized (this) {
            ConfigLoader loader = new ConfigLoader();
            // Storage is prepared in reset mode before the in-memory values are cleared.
            loader.prepare(context, true);
            provisioned = false;
            ready = true;
            timestamp = null;
            lastUpdated = null;
            host = null;
            appPath = null;
            port = null;
            useSsl = null;
            userId = null;
            provisionCode = null;
            registrationId = null;
            pushToken = null;
            provisionMode = null;
            domainLabel = null;
            useLocal = null;
            useOath = null;
            usePin = null;
            tokenType = null;
            accountLabel = null;
            contactEmail = null;
            verifyStatus = null;
            deviceInfo = null;
            provisionId = null;

            promptForPin = null;
            allowBrowseStrings = null;

            supportEmailAddress = null;
            supportPhoneNumber = null;

            showSettings = null;
            syncIndex = null;

            tokens= null;
            // The counters go back to 0 rather than null, matching their initial values.
            currentIndex = 0;
            tokenIdx =0;
            remainingTokens=0;
            securityStringsJson=null;
            clientId = null;

            // The database file is deleted only if it exists, so a reset on a fresh install is
            // harmless.
            if (databaseExists(context, DatabaseOpenHelper.DATABASE_NAME)) {
                context.deleteDatabase(DatabaseOpenHelper.DATABASE_NAME);
            }
            // deviceRooted is not cleared above, so a rooted device stays on the rooted state
            // after a reset.
            if (deviceRooted) {
                stateCode = NavItem.ROOTED.getResId();
                savedStateCode = NavItem.ROOTED.getResId();
            } else {
                stateCode = NavItem.NOT_PROVISIONED.getResId();
                savedStateCode = NavItem.NOT_PROVISIONED.getResId();
            }
        }
    }

    public void denyRequest(Context context) {
        try {
            // Same as approveRequest, but with the deny parameters.
            String request = xmlParser.buildDenyParams();
            boolean useHttps = getUseSsl() == 0;
            String url = host + ":" + port + "/" + appPath + "/inboundclient";
            String xml = this.httpClient.post(context, useHttps, url, request);
            if (xml.equals("0")) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTokens(){
        OathClient client = new OathClient();
        String code = client.getCode(getProvisionCode());
        // securityStringsJson is filled first because the next parse reads it back through
        // getSecurityStringsJson().
        securityStringsJson= xmlParser.splitToJson(code);
        tokens = null;
        tokens = xmlParser.parseSecurityStringsJson(getSecurityStringsJson());
    }

    /**
     * Demand a push token.
     * @throws ProvisioningException if an error occurs
     */
    private void ensurePushToken() throws ProvisioningException {
        String lastToken = FirebaseMsgService.getPushToken(MainActivity.getAppContext());
        pushToken = lastToken;
        // The stored token from FirebaseMsgService is used when present. Otherwise a token is
        // requested once a second, up to five times, until the completion listener stores one.
        if (pushToken == null) {
            try {
                for (int attempt = 0; attempt < 5; attempt++) {
                    if (pushToken != null)
                        break;
                    requestFirebaseToken();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw ProvisioningException.create(e.getMessage());
            }
            if (pushToken == null) {
                throw ProvisioningException.create("No push token: retry the provisioning later");
            }
        }
    }

    /**
     * Fetches the server details for the given registration ID and provisions
     * this device according to the received configuration.
     *
     * @param registrationId the registration ID to look up
     * @param userId the username; an encoded backslash is decoded
     * @param provisionCode the provisioning code
     * @return true if the provisioning succeeded
     * @throws ProvisioningException if an error occurs in the provision request
     */
    public Boolean provisionFromServer(Context context, String registrationId, String userId, String provisionCode)
            throws ProvisioningException, ConnectException, SocketTimeoutException {
        FirstRunChecker firstRunChecker = new FirstRunChecker(context);
        if (firstRunChecker.isProvisionBlocked()) {
            deviceRooted = true;
            provisioned = false;
            resetConfiguration(context);
        } else {

            ProvisioningManager.registrationId = registrationId;
            if (userId.contains("%5C")) {
                ProvisioningManager.userId = userId.replace("%5C", "\\");
            } else {
                ProvisioningManager.userId = userId;
            }
            ProvisioningManager.provisionCode = provisionCode;
            try {
                // Server details are always fetched with HTTPS.
                String url = "ssd.example/ssdserver/getServerDetails?id=" + ProvisioningManager.registrationId;
                String xml = this.httpClient.get(context, true, url);
                if (xml != null) {
                    ExtendedSettings serverDetails = xmlParser.parseServerDetails(xml);
                    if (serverDetails != null) {
                        this.xmlParser.applyServerDetails(serverDetails);
                        // Only a provisionMode of 0 proceeds to provisioning. Any other value
                        // falls through to the reset below.
                        if (provisionMode == 0) {
                            // The push token is obtained before any branch saves, because
                            // saveConfiguration stores it and loadConfiguration later requires a
                            // match.
                            ensurePushToken();
                            // useOath and useLocal select exactly one of the three branches:
                            // OATH when useOath is 0, local strings when useLocal is 0, and
                            // server-issued strings otherwise.
                            if (useOath == 0 && provisionOath(context)) {
                                return true;
                            }
                            if (useOath != 0 && useLocal == 0 && provisionLocal(context)) {
                                return true;
                            }
                            if (useOath != 0 && useLocal != 0 && provisionSecurityStrings(context)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (ConnectException | SocketTimeoutException e) {
                e.printStackTrace();
                throw e;
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Any path that reaches here without returning true discards the partial state.
            // Security and IO errors return false earlier, without this reset.
            resetConfiguration(context);
            refreshMenu();
        }
        return false;
    }

    /**
     * Inserts the current configuration into the database.
     * @return true if the record was inserted
     */
    private Boolean saveConfiguration(Context context) {
        // When saving is blocked, the whole configuration is reset and nothing is written.
        FirstRunChecker firstRunChecker = new FirstRunChecker(context);
        if (firstRunChecker.isSaveBlocked()) {
            deviceRooted = true;
            provisioned = false;
            resetConfiguration(context);
            return false;
        }
        // A fresh parser serialises the current token list into the extra data.
        SasMessages parser = new SasMessages();
        Configuration config = new Configuration();
        ConfigurationDao dao = new ConfigurationDao(context);
        // Both dates are set to the same instant because this writes a new record.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        timestamp = currentTime;
        config.setRowId(1);
        config.setConfigurationDate(timestamp);
        config.setModificationDate(timestamp);
        config.setServer(host);
        config.setApplication(appPath);
        config.setPort(port);
        config.setSsl(useSsl);
        config.setUsername(userId);
        config.setProvisionCode(provisionCode);
        config.setSiteId(registrationId);
        config.setPushId(pushToken);
        config.setResponseCode(provisionMode);
        config.setErrorDescription(domainLabel);
        config.setLocal(useLocal);
        config.setOath(useOath);
        config.setPin(usePin);
        config.setPush(tokenType);
        config.setVersion(accountLabel);
        config.setProvisionRequestId(contactEmail);
        config.setProvisionResult(verifyStatus);
        config.setProvisionError(deviceInfo);
        config.setProvisionId(provisionId);

        config.setSecurityStringIndexFromCore(currentIndex);
        config.setSecurityStringRemains(tokenIdx);
        config.setPromptForPinOtcExtraction(remainingTokens);

        config.setAllowUserToBrowseStrings(promptForPin);
        config.setSupportPhoneFlag(allowBrowseStrings);
        config.setRawSecurityStrings(supportEmailAddress);
        config.setSupportEmailAddress(supportPhoneNumber);

        config.setShowSettings(showSettings);
        config.setSyncIndexFlag(syncIndex);
        config.setExtraData(parser.toJson(tokens));

        // Success is any positive result from the insert.
        if (dao.insertConfiguration(config) > 0) {
            return true;
        } else {
            return false;
        }
    }

}
