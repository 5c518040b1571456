/*
 * Uploads a tracked-account list on a background thread, using the manager's credentials as they
 * are when the task runs.
 */
package com.quadevan.contacts;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

final class SetTrackedAccountsTask extends AsyncTask<String[], Void, Void> {
    final ContactSyncManager manager;

    public SetTrackedAccountsTask(ContactSyncManager contactSyncManager) {
        this.manager = contactSyncManager;
    }

    @Override
    protected Void doInBackground(String[]... accountParams) {
        // Each array is one complete list sent in its own set_hash request; trackAccount passes
        // exactly one.
        for (String[] accounts : accountParams) {
            try {
                QuadeVanApi.setTrackedAccounts(manager.login, manager.password, accounts);
            } catch (JSONException e) {
            } catch (IOException e) {
            } catch (UnsupportedSchemeException e) {
            }
        }
        return null;
    }
}
