/*
 * Builds the server's versioned URL from a base string read from the default shared preferences
 * under SERVER_URL_KEY.
 */
package com.ixnoria.context.api.model.internal;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Where the SDK's server is: the app's setting "IxnoriaServerURL".
 */
public class AcxDomain {
    public static final String SERVER_URL_KEY = "IxnoriaServerURL";

    private final String baseUrl;

    public AcxDomain(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static AcxDomain fromSettings(Context context) {
        return new AcxDomain(PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_KEY, ""));
    }

    public String getV1Url() {
        // Plain concatenation with no trimming: a base "B" gives "B/v1".
        return baseUrl + "/v1";
    }
}
