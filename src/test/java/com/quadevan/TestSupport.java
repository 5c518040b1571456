package com.quadevan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.quadevan.stubs.SignInServer;
import com.quadevan.transport.store.MailAccount;

import java.lang.reflect.Field;
import java.net.URL;

/**
 * Shared by the tests: forgets the app's singletons between tests (each test gets a new
 * application) and starts the sign-in server's stand-in once, where quadevan.api.url points.
 */
public final class TestSupport {
    private static SignInServer signIn;

    public static void resetSingletons() throws Exception {
        for (String name : new String[] { "com.quadevan.contacts.ContactSyncManager",
                "com.quadevan.met.providers.MessagesDatabaseHelper", "com.quadevan.met.providers.AccountsDatabaseHelper",
                "com.quadevan.met.storage.MailStorage", "com.quadevan.transport.store.FolderStore",
                "com.quadevan.met.storage.MailSync", "com.quadevan.met.notification.MailNotifier" }) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                if (field.get(null) instanceof android.database.sqlite.SQLiteOpenHelper) {
                    ((android.database.sqlite.SQLiteOpenHelper) field.get(null)).close();
                }
                field.set(null, null);
            } catch (ClassNotFoundException notYet) {
                // a class that a later step brings
            }
        }
    }

    /**
     * A mail account as the app makes one: its row in accounts, and an AccountManager account
     * carrying MailAccount's bundle (what MailAccountAuthenticator.addAccount does).
     */
    public static Account addAccount(Context context, String email, String incomingUri, String outgoingUri) {
        MailAccount account = new MailAccount(context, email);
        account.incomingUri = incomingUri;
        account.outgoingUri = outgoingUri;
        account.loadSince = System.currentTimeMillis() - 86400000L;
        account.save(context);
        Bundle data = new Bundle();
        account.toBundle(data);
        // Robolectric's AccountManager can't hold null user data, which Android keeps as absent
        for (String key : new java.util.ArrayList<String>(data.keySet())) {
            if (data.get(key) == null) data.remove(key);
        }
        Account androidAccount = new Account(email, "com.quadevan.met.mailaccount");
        AccountManager.get(context).addAccountExplicitly(androidAccount, null, data);
        return androidAccount;
    }

    public static synchronized SignInServer signInServer() throws Exception {
        if (signIn == null) {
            signIn = new SignInServer();
            signIn.start(new URL(System.getProperty("quadevan.api.url")).getPort());
        }
        return signIn;
    }
}
