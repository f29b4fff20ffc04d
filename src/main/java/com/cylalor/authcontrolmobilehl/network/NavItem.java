/*
 * Pairs each navigation destination with the resource id of its menu item, with UNKNOWN as a
 * fallback entry.
 */
package com.cylalor.authcontrolmobilehl.network;

import com.cylalor.authcontrolmobilehl.R;

public enum NavItem {
    NOT_PROVISIONED(R.id.nav_not_provisioned),
    SECURITY_CODE(R.id.nav_security),
    OTC(R.id.nav_otc),
    OATH(R.id.nav_oath),
    INFO(R.id.nav_info),
    ABOUT(R.id.nav_about),
    SETTINGS(R.id.nav_manual_configuration),
    PROVISION(R.id.nav_manual_provisioning),
    AUTHREQUEST(R.id.nav_authrequest),
    RESPREQUEST(R.id.nav_resprequest),
    ROOTED(R.id.nav_rooted),
    AUTOPROVISIONING(R.id.nav_auto_provisioning),
    /**
     * Uses 0, which matches no generated resource id, so UNKNOWN never corresponds to a real menu
     * item.
     */
    UNKNOWN(0);

    public final Integer resId;

    NavItem(Integer resId) {
        this.resId = resId;
    }

    public Integer getResId() {
        return resId;
    }
}
