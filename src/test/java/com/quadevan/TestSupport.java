package com.quadevan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.quadevan.met.imap.CertificateTrust;
import com.quadevan.met.imap.TrustRegistry;

import com.quadevan.stubs.SignInServer;
import com.quadevan.transport.store.MailAccount;

import java.lang.reflect.Field;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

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
        Field accepted = CertificateTrust.class.getDeclaredField("accepted");
        accepted.setAccessible(true);
        ((java.util.Map) accepted.get(TrustRegistry.certificateTrust)).clear();
        Field directory = CertificateTrust.class.getDeclaredField("directory");
        directory.setAccessible(true);
        directory.set(TrustRegistry.certificateTrust, null);
    }

    /**
     * The system's part for an activity started for a result: starts the one the parent asked
     * for last.
     */
    public static Activity startNext(Activity parent) throws Exception {
        ShadowActivity.IntentForResult next = Shadows.shadowOf(parent).getNextStartedActivityForResult();
        Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Runs the main thread's tasks until the condition holds (10 s at most). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFinished(Activity activity) throws InterruptedException {
        waitUntil(activity::isFinishing);
    }

    /** Hands the finished child's result back to the parent, as the system does. */
    public static void returnResult(Activity parent, Activity child) {
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next child, waits for it and returns its result to the parent. */
    public static Activity runNext(Activity parent) throws Exception {
        Activity child = startNext(parent);
        waitFinished(child);
        returnResult(parent, child);
        return child;
    }

    /**
     * GreenMail on 127.0.0.1 with the user ann@example.org (login ann, password secret), and the
     * external storage the message files go to.
     */
    public static com.icegreen.greenmail.util.GreenMail startMail(com.icegreen.greenmail.util.ServerSetup[] setups) {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(setups);
        mail.start();
        mail.setUser("ann@example.org", "ann", "secret");
        return mail;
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
        Account androidAccount = new Account(email, "com.quadevan.met.mailaccount");
        AccountManager.get(context).addAccountExplicitly(androidAccount, null, data);
        return androidAccount;
    }

    /** Taps the preference with that key in a settings screen's list, as a user does. */
    public static void clickPreference(android.preference.PreferenceActivity settings, String key) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = settings.getListView();
        android.preference.Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static synchronized SignInServer signInServer() throws Exception {
        if (signIn == null) {
            signIn = new SignInServer();
            signIn.start(new URL(System.getProperty("quadevan.api.url")).getPort());
        }
        return signIn;
    }
}
