package com.mobile.androidapprecharge;

import android.content.Context;

import com.shareercbharnanathneco.app.R;

public class ApiConfig {
    /** The recharge server's base URL, from the base_url setting (a string resource). */
    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }
}
