package com.quadevan.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadevan.TestSupport;
import com.quadevan.contacts.ContactInfo;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.QuadeVanApi;
import com.quadevan.contacts.R;
import com.quadevan.stubs.SignInServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    private Application app;
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.signInServer();
        app = RuntimeEnvironment.getApplication();
        ShadowAlertDialog.reset();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() throws InterruptedException {
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QuadeVanAccountEdit form(int action) {
        return Robolectric.buildActivity(QuadeVanAccountEdit.class, new Intent(app, QuadeVanAccountEdit.class).putExtra("action", action))
                .setup().get();
    }

    @Test
    public void skipOrCreateFromTheAccountScreen() throws Exception {
        QuadeVanAccount skip = Robolectric.buildActivity(QuadeVanAccount.class).setup().get();
        assertEquals(View.GONE, skip.findViewById(R.id.etaccount_registered).getVisibility());
        click(skip, R.id.btn_skipetaccount);
        assertEquals(Activity.RESULT_OK, shadowOf(skip).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("quadevan_registration_showed", false));

        QuadeVanAccount account = Robolectric.buildActivity(QuadeVanAccount.class).setup().get();
        click(account, R.id.btn_createaccount);
        QuadeVanAccountEdit create = (QuadeVanAccountEdit) TestSupport.startNext(account);
        type(create, R.id.etaccount_edit_account, "new@example.org");
        type(create, R.id.etaccount_edit_first_name, "New");
        type(create, R.id.etaccount_edit_last_name, "User");
        type(create, R.id.etaccount_edit_new_password, "pw1");
        type(create, R.id.etaccount_edit_confirm_password, "pw2");
        assertFalse(create.findViewById(R.id.btn_ok).isEnabled());
        type(create, R.id.etaccount_edit_confirm_password, "pw1");
        type(create, R.id.etaccount_edit_account, "new@");
        assertFalse(create.findViewById(R.id.btn_ok).isEnabled());
        type(create, R.id.etaccount_edit_account, "New@Example.org");
        click(create, R.id.btn_ok);
        AlertDialog created = dialog();
        assertEquals("The account new@example.org was created.", shadowOf(created).getMessage().toString());
        ok(created);
        TestSupport.returnResult(account, create);
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("new@example.org", ContactSyncManager.getInstance(app).getLogin());

        QuadeVanAccount signedIn = Robolectric.buildActivity(QuadeVanAccount.class).setup().get();
        assertEquals("new@example.org", ((TextView) signedIn.findViewById(R.id.etaccount_account)).getText().toString());
    }

    @Test
    public void signInChangeAndResetPassword() throws Exception {
        QuadeVanApi.addUser("sam@example.org", "old", "Sam", "Ray");
        QuadeVanAccountEdit signIn = form(2);
        type(signIn, R.id.etaccount_edit_account, "sam@example.org");
        type(signIn, R.id.etaccount_edit_password, "bad");
        click(signIn, R.id.btn_ok);
        AlertDialog error = dialog();
        assertEquals("Wrong login or password (1)", shadowOf(error).getMessage().toString());
        ok(error);
        assertFalse(signIn.isFinishing());
        type(signIn, R.id.etaccount_edit_password, "old");
        click(signIn, R.id.btn_ok);
        TestSupport.waitFinished(signIn);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // signed in, Settings opens the account screen with the login and its password buttons
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        TestSupport.clickPreference(settings, "sign_in_account");
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(QuadeVanAccount.class.getName(), opened.getComponent().getClassName());
        QuadeVanAccount account = Robolectric.buildActivity(QuadeVanAccount.class, opened).setup().get();
        assertEquals("sam@example.org", ((TextView) account.findViewById(R.id.etaccount_account)).getText().toString());
        click(account, R.id.btn_changepassword);
        QuadeVanAccountEdit change = (QuadeVanAccountEdit) TestSupport.startNext(account);
        type(change, R.id.etaccount_edit_password, "old");
        type(change, R.id.etaccount_edit_new_password, "new");
        type(change, R.id.etaccount_edit_confirm_password, "new");
        click(change, R.id.btn_ok);
        TestSupport.waitFinished(change);

        click(account, R.id.btn_edit_password);
        QuadeVanAccountEdit again = (QuadeVanAccountEdit) TestSupport.startNext(account);
        assertEquals("sam@example.org", ((EditText) again.findViewById(R.id.etaccount_edit_account)).getText().toString());
        type(again, R.id.etaccount_edit_password, "old");
        click(again, R.id.btn_ok);
        ok(dialog());
        type(again, R.id.etaccount_edit_password, "new");
        click(again, R.id.btn_ok);
        TestSupport.waitFinished(again);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        QuadeVanAccountEdit forgot = form(2);
        type(forgot, R.id.etaccount_edit_account, "sam@example.org");
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.forgot_password).getVisibility());
        click(forgot, R.id.forgot_password);
        AlertDialog sent = dialog();
        assertEquals("A message on how to reset the password was sent to you.", shadowOf(sent).getMessage().toString());
        assertTrue(server.resetRequests.contains("sam@example.org"));
    }

    @Test
    public void contactInfoUpdatedFromTheServer() throws Exception {
        QuadeVanApi.addUser("kim@example.org", "pw", "Kim", "Lo");
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        ContactInfo boss = new ContactInfo("boss@example.org");
        contacts.add(boss);
        java.lang.reflect.Field significance = ContactInfo.class.getDeclaredField("significance");
        significance.setAccessible(true);
        significance.setInt(boss, 6);
        QuadeVanApi.sendContacts("kim@example.org", "pw", contacts);
        ContactSyncManager.getInstance(app).login("kim@example.org", "pw");

        com.quadevan.met.activity.ContactInfo screen = Robolectric.buildActivity(com.quadevan.met.activity.ContactInfo.class,
                new Intent(app, com.quadevan.met.activity.ContactInfo.class).putExtra("contact_email", "boss@example.org")).setup().get();
        assertEquals("<unknown>", ((TextView) screen.findViewById(R.id.contact_info_significance)).getText().toString());
        click(screen, R.id.contact_info_update_from_server);
        AlertDialog result = dialog();
        assertTrue(shadowOf(result).getMessage().toString().endsWith("Contact saved"));
        assertEquals("Top", ((TextView) screen.findViewById(R.id.contact_info_significance)).getText().toString());
        assertEquals("Top", ((TextView) screen.findViewById(R.id.contact_info_category)).getText().toString());
    }
}
