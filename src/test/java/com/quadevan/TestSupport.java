package com.quadevan;

import com.quadevan.stubs.SignInServer;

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

    public static synchronized SignInServer signInServer() throws Exception {
        if (signIn == null) {
            signIn = new SignInServer();
            signIn.start(new URL(System.getProperty("quadevan.api.url")).getPort());
        }
        return signIn;
    }
}
