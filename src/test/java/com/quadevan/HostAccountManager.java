package com.quadevan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Android keeps an account's null user data as absent; Robolectric's AccountManager throws on it.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {
    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle kept = new Bundle();
        for (String key : userdata == null ? new java.util.HashSet<String>() : userdata.keySet()) {
            if (userdata.get(key) != null) kept.putString(key, userdata.get(key).toString());
        }
        return super.addAccountExplicitly(account, password, kept);
    }
}
