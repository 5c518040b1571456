/*
 * Activity that shows a MessageViewFragment for one message row; openMessage starts it with the
 * row id as an extra. It acts as the fragment's ViewStateListener: it ignores sent and category
 * changes and closes itself on reload. It also passes granted permission results on to the
 * fragment.
 */
package com.quadevan.met.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The message viewer on its own screen, for layouts without the message pane.
 */
public class MessageView extends AppCompatActivity implements ViewStateListener
{
	private MessageViewFragment fragment;

	public static void openMessage(Context context, long rowId)
	{
		context.startActivity(new Intent(context, MessageView.class).putExtra("message_header_row_id", rowId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fragment = new MessageViewFragment();
		// commitNow attaches the fragment at once, so openMessage can be called on it on the next
		// line.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// The row id is -1 when the extra is missing.
		fragment.openMessage(this, getIntent().getLongExtra("message_header_row_id", -1), this);
	}

	/**
	 * An attachment waits for the storage permission; it is opened or saved once granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked; the request code is passed on to choose which
		// attachment task starts.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			fragment.startAttachmentTask(requestCode);
	}

	@Override
	public void onSentChanged(boolean sent)
	{
	}

	@Override
	public void onCategoryChanged(int category)
	{
	}

	@Override
	public void onReload()
	{
		finish();
	}
}
