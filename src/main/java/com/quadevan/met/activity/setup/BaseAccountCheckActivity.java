/*
 * Base for setup screens that run a check on a worker thread. Workers change the UI only through
 * posts to the shared handler: status text and error dialogs. The destroyed and stopped flags let
 * late posts and workers skip a torn-down activity.
 */
package com.quadevan.met.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadevan.contacts.R;

public abstract class BaseAccountCheckActivity extends AppCompatActivity {

    /**
     * Created with the activity, so it runs posted work on the thread that created the activity.
     */
    protected Handler handler = new Handler();
    
    /**
     * Read by workers and posted runnables to drop work once the activity is gone.
     */
    protected boolean destroyed;
    protected boolean stopped;
    
    protected TextView statusText;
    protected ProgressBar progressBar;
    
    protected static AlertDialog.Builder buildErrorDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
    }
    
    protected final void showErrorDialog(Context context, String title, String message,
            boolean isFinal) {
        handler.post(new ErrorDialogRunnable(this, context, title, message, isFinal));
    }
    
    /**
     * Calls super.onCreate itself, so a subclass's onCreate calls this instead of super.onCreate,
     * and calls it before using statusText or progressBar.
     */
    protected final void initViews(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_account_check_transport);
        statusText = (TextView)findViewById(R.id.message);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        progressBar.setIndeterminate(true);
    }
    
    protected final void setStatusText(int resId) {
        handler.post(new StatusTextRunnable(this, resId));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both flags are set, so a check of either one sees teardown.
        destroyed = stopped = true;
    }
}
