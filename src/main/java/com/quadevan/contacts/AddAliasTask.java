/*
 * Registers mail addresses as aliases of the signed-in user on a background thread, reading the
 * credentials from the given ContactSyncManager at the moment each request runs.
 */
package com.quadevan.contacts;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

final class AddAliasTask extends AsyncTask<String, Void, Void> {
    final ContactSyncManager manager;

    public AddAliasTask(ContactSyncManager contactSyncManager) {
        this.manager = contactSyncManager;
    }

    @Override
    protected Void doInBackground(String... aliases) {
        // Each alias goes out in its own request, so one failing alias does not stop the ones
        // after it.
        for (String alias : aliases) {
            try {
                QuadeVanApi.addUserAlias(manager.login, manager.password, alias);
            } catch (JSONException ignore) {
            } catch (IOException ignore) {
            } catch (UnsupportedSchemeException ignore) {
            }
        }
        return null;
    }
}
