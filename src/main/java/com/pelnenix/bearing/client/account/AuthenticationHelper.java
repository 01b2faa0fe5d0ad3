package com.pelnenix.bearing.client.account;

import android.accounts.AccountManager;
import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The user is signed in when the device holds an account of the app's account type, its package
 * name.
 */
public final class AuthenticationHelper {

    private AuthenticationHelper() {
    }

    public static boolean isAuthenticated() {
        final Context context = ApplicationDelegate.getContext();
        return AccountManager.get(context).getAccountsByType(context.getPackageName()).length > 0;
    }
}
