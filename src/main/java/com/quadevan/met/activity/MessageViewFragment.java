/*
 * Shows one email in a fragment. A MessageLoadTask started by openMessage reports the stored
 * header to onMessageLoaded, which fills the header views and starts an AttachmentLoadTask; the
 * parsed MIME message then arrives in onContentLoaded, which renders the body in WebViews and adds
 * attachment rows. storedMessage, mailMessage, messageUri and currentTask are the shared state:
 * clearMessage resets them, and updateEmptyState uses them to choose between the message and
 * no-message layouts. Inline cid: images are written to temporary files, and clearMessage deletes
 * those files along with any reported through onFileReady. Methods that fill the header views need
 * onCreateView to have run; only clearMessage, updateEmptyState and onTaskStarted check
 * viewCreated first.
 */
package com.quadevan.met.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.attachment.AttachmentListener;
import com.quadevan.met.activity.attachment.AttachmentLoadTask;
import com.quadevan.met.activity.attachment.AttachmentOpener;
import com.quadevan.met.activity.attachment.FileReadyListener;
import com.quadevan.met.activity.attachment.ListenerTask;
import com.quadevan.met.activity.attachment.MessageLoadListener;
import com.quadevan.met.activity.attachment.MessageLoadTask;
import com.quadevan.met.activity.attachment.SaveAttachmentTask;
import com.quadevan.met.messages.AddressFormatter;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.messages.MessageUtils;
import com.quadevan.met.notification.MailNotifier;
import com.quadevan.met.storage.MailSync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.dom.address.MailboxList;
import org.apache.james.mime4j.field.address.ParseException;
import org.apache.james.mime4j.message.MessageImpl;

/**
 * Acts as the click listener for attachment rows, save buttons, reload buttons and the header
 * containers, and receives the progress, completion and result callbacks of the load, attachment
 * and file tasks.
 */
public class MessageViewFragment extends Fragment implements View.OnClickListener, MessageLoadListener,
		AttachmentListener, FileReadyListener {

	private static final Pattern imgSrcPattern = Pattern.compile("(?is:<img[^>]+src\\s*=\\s*['\"]?([a-z]+)\\:)");

	/**
	 * Absolute paths of temporary files made for inline images or reported by onFileReady;
	 * clearMessage deletes every entry and empties the set.
	 */
	private Set tempFilePaths = new HashSet();
	protected Context context;
	/**
	 * Starts out blocking remote images; onCreateView replaces it with the block_external_data
	 * preference, and addTextView reads it for each new WebView.
	 */
	private boolean blockExternalData = true;
	private MenuItem starMenuItem = null;
	/**
	 * The task now loading or handling an attachment; clearMessage cancels it, onTaskFinished
	 * clears it, and while it is non-null updateEmptyState will not show the no-message view.
	 */
	ListenerTask currentTask = null;
	/**
	 * True while a tap on the header container has expanded the date, cc, bcc and address fields.
	 */
	private boolean headersExpanded = false;
	/**
	 * Set when the message has a List-Id header; while true, the address field stays visible even
	 * when the headers are collapsed.
	 */
	private boolean hasListId = false;

	protected View messageView;
	protected View noMessageView;
	protected View headerBlockView;
	protected View headerSplitterView;
	protected View emptyMessageView;
	protected View openProgressView;
	protected TextView openProgressText;
	protected boolean viewCreated = false;

	/**
	 * Header row from storage. It can exist without a parsed body, in which case the empty-message
	 * view shows its size.
	 */
	protected MessageHeader storedMessage = null;
	protected Uri messageUri = null;
	/**
	 * Parsed MIME message owned by this fragment; it is disposed before being replaced or cleared.
	 */
	protected Message mailMessage = null;
	private ImageView fromPhotoView;
	private TextView fromNameView;
	private TextView fromEmailView;
	private TextView dateView;
	private TextView subjectView;
	private TextView fromView, ccView, bccView;
	protected Handler handler = new Handler();

	ViewStateListener callback = null;
	private ProgressDialog progressDialog;
	private LayoutInflater layoutInflater;
	private ViewGroup attachmentsGroup;
	private ViewGroup textPartsGroup;
	/**
	 * Part picked by the last row click or save-button click. It is kept while storage permission
	 * is checked so startAttachmentTask can use it.
	 */
	private Entity pendingAttachment = null;
	/**
	 * These two values serve both as permission request codes and as the selector in
	 * startAttachmentTask.
	 */
	private int openAttachmentRequest = 1;
	private int saveAttachmentRequest = 2;


	/**
	 * A zero timestamp clears the date instead of formatting the epoch.
	 */
	private void showDate(long date) {
		dateView.setText(date == 0 ? "" : DateUtils.formatDateTime(context,
				date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
	}

	/**
	 * Throws ParseException on a null list, so callers fall back to printing the raw To value.
	 */
	private void showRecipients(AddressList addresses)
			throws ParseException {
		if (addresses == null)
			throw new ParseException("Address list is empty");
		// flatten expands address groups into their mailboxes, so a group with one member is shown
		// as a single recipient.
		MailboxList addressList = addresses.flatten();
		// One recipient is shown the way a sender is, with a "To: " prefix, and the address stands
		// in when the mailbox has no display name.
		if (addressList.size() == 1) {
			Mailbox addr = addressList.get(0);
			String email = addr.getAddress();
			String name = addr.getName();
			showSenderWithPrefix(name == null ? email : name, email, "To: ");
		} else {
			// Several recipients are listed by address only, and the separate email line and the
			// photo are hidden; an empty list leaves just "To: ".
			String[] addrs = new String[addressList.size()];
			int i = 0;
			for (Mailbox addr : addressList)
				addrs[i++] = addr.getAddress();
			fromNameView.setText("To: " + TextUtils.join(", ", addrs));
			fromEmailView.setVisibility(View.GONE);
			fromPhotoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks multipart bodies recursively and adds a row for each leaf of type MessageImpl.
	 */
	private void addAttachmentsFrom(Entity part) {
		Body body = part.getBody();
		// Only multipart containers are descended into. Binary and text leaves are left to
		// extractInlineImages, which adds their rows.
		if (body instanceof Multipart) {
			for (Entity nestedPart : ((Multipart) body).getBodyParts())
				addAttachmentsFrom(nestedPart);
		} else if (body instanceof MessageImpl) {
			addAttachmentView(attachmentsGroup, part);
		}
	}

	/* Saves the parts referenced as "cid:" in "bodyText" to temporary files
	 * and maps their content IDs to the file paths in "inlineImages"; the
	 * other parts get attachment views.
	 */
	private void extractInlineImages(Entity part,
			Map inlineImages, String bodyText) {
		Body body = part.getBody();
		String contentId = null;
		if (body instanceof Multipart) {
			for (Entity nestedPart : ((Multipart) body).getBodyParts())
				extractInlineImages(nestedPart, inlineImages, bodyText);
		} else if (body instanceof BinaryBody) {
			String cid = part.getHeader().getField("Content-ID") != null ? part
					.getHeader().getField("Content-ID").getBody() : null;
			if (cid != null) {
				// Angle brackets are stripped, so "<logo@host>" becomes "logo@host"; a value
				// missing either bracket is kept whole.
				int start = cid.indexOf('<');
				int end = cid.lastIndexOf('>');
				if (start != -1 && end != -1) {
					contentId = cid.substring(start + 1, end);
				} else {
					contentId = cid;
				}
			}
			// A part is saved only when the body references it as cid:, or when there is no body
			// text at all. Otherwise, including when it has no Content-ID, it becomes an
			// attachment row.
			if (contentId != null && (bodyText == null || bodyText.contains("cid:" + contentId))) {
				try {
					// Files go in the app cache directory, with deleteOnExit as a backstop;
					// clearMessage deletes them directly through tempFilePaths.
					File tempFile = File.createTempFile("emt", "part",
							AppUtils.cacheDir(context));
					tempFile.deleteOnExit();
					// The stream is closed in finally even if the write fails, and the IOException
					// then turns the part into an attachment row instead.
					FileOutputStream out = new FileOutputStream(tempFile);
					try {
						((BinaryBody) body).writeTo(out);
					} finally {
						out.close();
					}
					String imgPath = tempFile.getAbsolutePath();
					inlineImages.put(contentId, imgPath);
					tempFilePaths.add(imgPath);
				} catch (IOException e) {
					e.printStackTrace();
					addAttachmentView(attachmentsGroup, part);
				}
			} else {
				addAttachmentView(attachmentsGroup, part);
			}
		} else if (body instanceof TextBody
				&& "attachment".equalsIgnoreCase(part.getDispositionType())) {
			// A text part becomes an attachment row only when its disposition is attachment; other
			// text parts get no row here.
			addAttachmentView(attachmentsGroup, part);
		}
	}

	/**
	 * For a stored sent message, the headline shows the recipients and the secondary field shows
	 * the sender. Otherwise, including when no header is stored, the headline shows the sender and
	 * the secondary field shows the To list.
	 */
	private void showAddresses(Message message) {
		if (storedMessage != null && storedMessage.sent) {
			try {
				showRecipients(message.getTo());
			} catch (ParseException e) {
				fromNameView.setText("To: " + message.getTo());
				fromEmailView.setVisibility(View.GONE);
				fromPhotoView.setVisibility(View.GONE);
			}
			fromView.setText("From: "
					+ AddressFormatter.formatAddresses(message.getFrom()));
		} else {
			showSender(AddressFormatter.extractDisplayName(AddressFormatter.formatAddresses(message.getFrom())),
					AddressFormatter.firstAddress(message.getFrom()));
			fromView.setText(AddressFormatter.formatAddresses(message.getTo()));
		}
	}

	/**
	 * Does nothing for ids that the inflated menu does not contain.
	 */
	private static void setMenuItemVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null)
			item.setVisible(visible);
	}

	/**
	 * Inflates one row per part and tags both the row and its save button with the part, which
	 * onClick reads back to decide what to open or save.
	 */
	private void addAttachmentView(final ViewGroup attachmentsGroup, final Entity part) {
		final View subViewLayout = layoutInflater.inflate(
				R.layout.message_view_attachment, null);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 3, 10, 3);
		attachmentsGroup.addView(subViewLayout, layoutParams);
		subViewLayout.setTag(part);
		subViewLayout.setOnClickListener(this);
		Button saveAttachmentButton = (Button) subViewLayout
				.findViewById(R.id.save_attachment);
		saveAttachmentButton.setTag(part);
		saveAttachmentButton.setOnClickListener(this);
		String mimeType = part.getMimeType();
		((TextView) subViewLayout.findViewById(R.id.attachment_type))
				.setText(mimeType);
		((TextView) subViewLayout.findViewById(R.id.attachment_name))
				.setText(AddressFormatter.getAttachmentName(context, part));

		// Try to load a preview
		if (mimeType.toLowerCase().startsWith("image/")) {
			// Assumes an image/ part has a binary body. Any Throwable, such as a failed cast or a
			// stream that does not decode, just leaves the default icon.
			BinaryBody imageBody = (BinaryBody) part.getBody();
			InputStream in = null;
			try {
				in = imageBody.getInputStream();
				// Scaled with filtering to 24 by 24 pixels for the row icon.
				Bitmap bitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeStream(in), 24, 24, true);
				((ImageView) subViewLayout.findViewById(R.id.attach_icon))
						.setImageBitmap(bitmap);
			} catch (Throwable e) {
				// The preview is optional
			} finally {
				// Closes the stream whether or not decoding worked; a null stream is ignored.
				IOUtils.closeQuietly(in);
			}

		}
		// The group is shown once it holds at least one row.
		attachmentsGroup.setVisibility(View.VISIBLE);
	}

	/**
	 * Each call appends a new WebView. Its reload button is shown only when remote images are
	 * blocked and the HTML has an img source whose scheme is not file.
	 */
	private void addTextView(final ViewGroup parent, String htmlText) {
		final View textViewLayout = layoutInflater.inflate(
				R.layout.message_view_text, null);
		parent.addView(textViewLayout);

		WebView webView = (WebView) textViewLayout
				.findViewById(R.id.message_view_content);
		webView.setVerticalScrollBarEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings settings = webView.getSettings();
		settings.setDatabaseEnabled(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Zoom controls follow the message_view_zoom preference, which is off by default.
		boolean zoomEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_view_zoom", false);
		settings.setBuiltInZoomControls(zoomEnabled);
		settings.setBlockNetworkImage(blockExternalData);
		View reloadButton = textViewLayout.findViewById(R.id.message_reload);
		boolean loadExternalImages = false;
		if (blockExternalData) {
			Matcher matcher = imgSrcPattern.matcher(htmlText);
			while (!loadExternalImages && matcher.find()) {
				String scheme = matcher.group(1);
				loadExternalImages = !"file".equalsIgnoreCase(scheme);
			}
		}
		reloadButton.setVisibility(loadExternalImages ? View.VISIBLE
				: View.GONE);
		Button reloadMessageViewButton = (Button) textViewLayout
				.findViewById(R.id.btn_reload_message_view);
		reloadMessageViewButton.setOnClickListener(this);
		// The settings object is kept in the button's tag, so onClick can lift the network-image
		// block for this WebView alone.
		reloadMessageViewButton.setTag(settings);
		webView.setWebViewClient(new MessageWebViewClient(this));

		// The HTML is handed over as a string with a fixed base URL; nothing is fetched to get the
		// page itself.
		webView.loadDataWithBaseURL("metemail://", htmlText,
				"text/html", "utf-8", null);

		parent.setVisibility(View.VISIBLE);
	}


	private void showSender(String senderName, String firstEmail) {
		showSenderWithPrefix(senderName, firstEmail, "");
	}

	/**
	 * When the display name is just the address, the contact book's name for that address is used.
	 * If there is no contact name, only the address is shown, on a single line.
	 */
	private void showSenderWithPrefix(String senderName, String firstEmail,
			String prefix) {
		if (senderName.equalsIgnoreCase(firstEmail)) {
			int contactId = AppUtils.lookupContactId(context,
					firstEmail);
			String name = AppUtils.contactDisplayName(
					context, contactId);
			if (name != null && name.length() > 0) {
				fromNameView.setText(prefix + name);
				fromEmailView.setText(firstEmail);
				fromEmailView.setVisibility(View.VISIBLE);
			} else {
				fromNameView.setText(prefix + firstEmail);
				fromEmailView.setVisibility(View.GONE);
			}
		} else {
			fromNameView.setText(prefix + senderName);
			fromEmailView.setText(firstEmail);
			fromEmailView.setVisibility(View.VISIBLE);
		}

		// The photo view is shown only when the contact lookup yields a photo stream; a contact id
		// of 0 is taken to mean no contact.
		boolean photoLoaded = false;
		if (firstEmail != null && firstEmail.length() != 0) {
			int contactId = AppUtils.lookupContactId(context,
					firstEmail);
			if (contactId != 0) {
				// The contact URI is the contacts content URI with the numeric id appended.
				InputStream photoStream = ContactsContract.Contacts
						.openContactPhotoInputStream(context.getContentResolver(),
								Uri.withAppendedPath(
										ContactsContract.Contacts.CONTENT_URI,
										Uri.encode(Integer.toString(contactId))));
				if (photoStream != null) {
					fromPhotoView
							.setImageBitmap(BitmapFactory
									.decodeStream(photoStream));
					photoLoaded = true;
				}
			}
		}
		fromPhotoView.setVisibility(photoLoaded ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * A mailto: link always opens this app's MessageEdit with ACTION_SENDTO and returns true. Any
	 * other URL goes through a chooser, and the method returns false only when no activity can
	 * handle it.
	 */
	public static boolean openUrl(Activity activity, String url) {
		if (url  != null && url.toLowerCase().startsWith("mailto:")) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url),
					activity, MessageEdit.class);
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
	        // Tags the intent with this package name as the browser application id.
	        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        try {
	        	activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ac_message_view_open_url)));
	        } catch (ActivityNotFoundException e) {
	            return false;
	        }
		}
		return true;
	}

	/**
	 * Fills the header from the parsed message, rewrites cid: references to the saved files and
	 * renders the HTML, then appends rows for embedded messages. Rows for binary and attachment
	 * text parts are added earlier, during extractInlineImages.
	 */
	private void showMessageContent(Message message) {
		updateCallbackState();

		showAddresses(message);
		showDate(MessageUtils.parseReceivedDate(message));
		String listId = AddressFormatter.getHeaderValue(
				message, "List-Id", true, null);
		// A List-Id header makes the address field visible; without one, its visibility is left as
		// it was.
		hasListId = listId != null && listId.length() > 0;
		if (hasListId) {
			fromView.setVisibility(View.VISIBLE);
		}
		// Cc and Bcc become empty strings when absent, and the header toggle checks for that
		// before showing them.
		ccView.setText(message.getCc() == null || message.getCc().size() <= 0 ? "" : "Cc: "
				+ AddressFormatter.formatAddresses(message.getCc()));
		bccView.setText(message.getBcc() == null || message.getBcc().size() <= 0 ? "" : "Bcc: "
				+ AddressFormatter.formatAddresses(message.getBcc()));
		subjectView.setText(message.getSubject() == null || message.getSubject().length() == 0 ? "(No subject)" : message.getSubject());

		// The body text is fetched before the parts are walked, because extractInlineImages saves
		// only the images that the text references.
		String htmlText = AddressFormatter.getBodyText(message, true, true);
		HashMap inlineImages = new HashMap();
		extractInlineImages(message, inlineImages, htmlText);
		// Without an HTML body no text view is added, though inline parts may already have been
		// saved.
		if (htmlText != null) {
			for (Object imEntry : inlineImages.entrySet()) {
				Map.Entry pair = (Map.Entry) imEntry;
				// Point the cid: references at the saved temporary files
				htmlText = htmlText.replaceAll(
						Pattern.quote("cid:" + pair.getKey().toString()),
						"file://" + pair.getValue().toString());
			}
			addTextView(textPartsGroup, htmlText);
		}

		// Runs last, so rows for embedded messages come after those added during extraction.
		addAttachmentsFrom(message);
	}

	/**
	 * Same layout as showAddresses, but built from the stored address strings, which are parsed or
	 * split here because no MIME message exists yet.
	 */
	private void showStoredMessage(MessageHeader saved) {
		if (saved.sent) {
			try {
				showRecipients(AddressFormatter.parseAddressList(saved.to));
			} catch (ParseException e) {
				fromNameView.setText("To: " + saved.to);
				fromEmailView.setVisibility(View.GONE);
				fromPhotoView.setVisibility(View.GONE);
			}
			fromView.setText("From: " + saved.from);
		} else {
			showSender(AddressFormatter.extractDisplayName(saved.from), AddressFormatter.extractAddress(saved.from));
			fromView.setText(saved.to);
		}
	}

	/**
	 * If the permission is already granted, the attachment task starts at once; otherwise only the
	 * system request is made and no task starts here.
	 */
	private void ensureStoragePermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
	        startAttachmentTask(requestCode);
        }
    }

	private void invalidateActivityMenu() {
		// Requires the hosting context to be an AppCompatActivity.
		AppCompatActivity activity = (AppCompatActivity) context;
		if (activity != null) {
			activity.getDelegate().invalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has cached the star item and a stored header exists.
	 */
	private void updateStarIcon() {
		if (starMenuItem != null && storedMessage != null)
			starMenuItem.setIcon(storedMessage.starred ? R.drawable.star_on
					: R.drawable.star_off);
	}

	/**
	 * Sent messages only report sent as true. Other messages report importance from the header's
	 * sender key, or from the thread key of the parsed message.
	 */
	private void updateCallbackState() {
		if (callback != null) {
			if (storedMessage == null || !storedMessage.sent) {
				callback.onSentChanged(false);
				int importance = ContactSyncManager.getInstance(
						context).getSignificance(
						storedMessage == null ? MessageUtils.getThreadKey(mailMessage)
								: storedMessage.getSenderKey(), false);
				callback.onCategoryChanged(importance);
			} else {
				callback.onSentChanged(true);
			}
		}
	}

	/**
	 * Uses the layoutInflater field set in onCreate, not the parameter, so onCreate must run
	 * first. blockExternalData is reread on every view creation.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View messageLayout = layoutInflater.inflate(R.layout.message_view,
				container, false);
		messageView = messageLayout.findViewById(R.id.message_view_message);
		noMessageView = messageLayout
				.findViewById(R.id.message_view_no_message);
		headerBlockView = messageLayout
				.findViewById(R.id.message_view_header_block);
		headerSplitterView = messageLayout
				.findViewById(R.id.message_view_header_splitter);
		emptyMessageView = messageLayout.findViewById(R.id.empty_message_view);
		openProgressView = messageLayout.findViewById(R.id.open_progress);
		openProgressText = (TextView) openProgressView
				.findViewById(R.id.open_progress_text);
		blockExternalData = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("block_external_data", true);

		// The load button, the header container and the sender container all route to onClick.
		messageLayout.findViewById(R.id.btn_load_message)
				.setOnClickListener(this);
		messageLayout.findViewById(R.id.message_view_headers_container)
				.setOnClickListener(this);
		messageLayout.findViewById(R.id.message_view_headers_from_container)
				.setOnClickListener(this);
		fromPhotoView = (ImageView) messageLayout.findViewById(R.id.from_photo);
		bccView = (TextView) messageLayout.findViewById(R.id.field_bcc);
		ccView = (TextView) messageLayout.findViewById(R.id.field_cc);
		dateView = (TextView) messageLayout.findViewById(R.id.field_date);
		fromEmailView = (TextView) messageLayout
				.findViewById(R.id.field_from_email);
		fromNameView = (TextView) messageLayout
				.findViewById(R.id.field_from_name);
		subjectView = (TextView) messageLayout.findViewById(R.id.field_subject);
		fromView = (TextView) messageLayout.findViewById(R.id.field_to);
		attachmentsGroup = (ViewGroup) messageLayout.findViewById(R.id.message_attachments_group);
		textPartsGroup = (ViewGroup) messageLayout.findViewById(R.id.message_textparts_group);
		// Set only after every view field is bound, so the methods that check it never touch a
		// view that is still null.
		viewCreated = true;
		updateEmptyState();
		return messageLayout;
	}

	@Override
	public final void onContentLoaded(Message message, Uri messageUri, Exception e) {
		// The previous message gets its dispose() call before it is replaced, as in clearMessage.
		if (this.mailMessage != null)
			this.mailMessage.dispose();
		this.mailMessage = message;
		this.messageUri = messageUri;
		// A load error is reported even when a message was delivered anyway; handling then goes on
		// with whatever arrived.
		if (e != null)
			Toast.makeText(
					context,
					getString(R.string.ac_message_view_message_load_error)
							+ ": "
							+ (e.getMessage() == null ? e.toString() : e
									.getMessage()), Toast.LENGTH_LONG).show();
		// With neither a parsed message nor a stored header there is nothing to show, so the
		// fragment is cleared and the host is asked to reload.
		if (this.mailMessage == null && storedMessage == null) {
			Toast.makeText(context,
					getString(R.string.ac_message_view_no_message), Toast.LENGTH_LONG)
					.show();
			this.clearMessage();
			if (callback != null)
				callback.onReload();
			return;
		} else if (this.mailMessage == null) {
			// Only the stored header exists here, so the empty view shows the stored size,
			// formatted for display.
			emptyMessageView.setVisibility(View.VISIBLE);
			TextView emptyText = (TextView) getView().findViewById(
					R.id.empty_message_text);
			emptyText.setText(String.format(
					getString(R.string.ac_message_view_empty_message),
					AppUtils.formatSize(storedMessage.size)));
			return;
		}
		emptyMessageView.setVisibility(View.GONE);
		showMessageContent(this.mailMessage);
		headerBlockView.setVisibility(View.VISIBLE);
		headerSplitterView.setVisibility(View.VISIBLE);
		// The stored row is marked read only after the body has been displayed.
		if (storedMessage != null)
			storedMessage.updateRead(true);
		invalidateActivityMenu();
		updateStarIcon();
	}

	/**
	 * Clears the previous message and cancels its task, then starts a load by row id. Because
	 * currentTask is set before updateEmptyState runs, the message layout rather than the
	 * no-message view shows during loading.
	 */
	public final void openMessage(Context context, long rowId, ViewStateListener callback) {
		clearMessage();

		this.callback = callback;
		this.currentTask = new MessageLoadTask(
				context,
				this,
				getString(R.string.ac_message_view_progress_opening),
				rowId);
		this.currentTask.execute();
		updateEmptyState();
	}

	/**
	 * Reply and forward need a stored header or a message URI. Reply-all and category change
	 * follow the stored sent flag when a header exists, and otherwise whether a parsed message
	 * exists. For example, a parsed message with no header shows reply-all, while a stored sent
	 * header hides it.
	 */
	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		setMenuItemVisible(menu, R.id.mark_readed,
				storedMessage != null && !storedMessage.isRead());
		setMenuItemVisible(menu, R.id.mark_unreaded,
				storedMessage != null && storedMessage.isRead());
		setMenuItemVisible(menu, R.id.message_star, storedMessage != null);
		setMenuItemVisible(menu, R.id.message_delete, storedMessage != null);
		setMenuItemVisible(menu, R.id.message_to_spam, storedMessage != null && !storedMessage.sent);
		setMenuItemVisible(menu, R.id.message_reply, storedMessage != null || messageUri != null);
		setMenuItemVisible(menu, R.id.message_reply_all, storedMessage != null ? !storedMessage.sent : mailMessage != null);
		setMenuItemVisible(menu, R.id.change_category, storedMessage != null ? !storedMessage.sent : mailMessage != null);
		setMenuItemVisible(menu, R.id.message_forward, storedMessage != null || messageUri != null);
		// Runs after the sent-based call above for the same item, so the inbox flag decides the
		// item's final visibility.
		setMenuItemVisible(menu, R.id.message_to_spam, storedMessage != null && storedMessage.inbox);
		setMenuItemVisible(menu, R.id.message_to_inbox, storedMessage != null && (storedMessage.spam || storedMessage.trash));
		// Contact info also depends on the sc_endered preference, which is false by default.
		setMenuItemVisible(menu, R.id.contact_info, PreferenceManager
				.getDefaultSharedPreferences(context).getBoolean("sc_endered", false) && (storedMessage != null || mailMessage != null));
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// We are only interested in displaying our options if we have
		// a message to operate upon. Otherwise return immediately.
		if (storedMessage == null && mailMessage == null)
			return;
	    inflater.inflate(R.menu.message_view_option, menu);
	    // Cached for updateStarIcon.
	    starMenuItem = menu.findItem(R.id.message_star);
		updateStarIcon();
	}

	/**
	 * Every finished task clears currentTask. Attachment loads also hide the inline progress, and
	 * save and open tasks dismiss the dialog; other task types change nothing else.
	 */
	@Override
	public final void onTaskFinished(ListenerTask task) {
		currentTask = null;
		if (task instanceof AttachmentLoadTask) {
			openProgressView.setVisibility(View.GONE);
		} else if (task instanceof SaveAttachmentTask || task instanceof AttachmentOpener) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Message and attachment loads show inline progress, and only once the view exists. Every
	 * other task gets a modal dialog, which replaces any dialog still showing.
	 */
	@Override
	public final void onTaskStarted(ListenerTask task, String caption) {
		if (task instanceof MessageLoadTask
				|| task instanceof AttachmentLoadTask) {
			if (viewCreated) {
				openProgressView.setVisibility(View.VISIBLE);
				openProgressText.setText(caption);
			}
		} else {
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = ProgressDialog.show(context, "", caption);
		}
	}

	/**
	 * A null result or a rowId of -1 is treated as a missing message. Otherwise the header fields
	 * are filled from storage, and an AttachmentLoadTask starts for the same row and hash, passing
	 * false where the load button passes true.
	 */
	@Override
	public final void onMessageLoaded(MessageHeader result) {
		storedMessage = result;
		if (storedMessage == null || storedMessage.rowId == -1) {
			Toast.makeText(context,
					R.string.ac_message_view_message_not_exists,
					Toast.LENGTH_LONG).show();
			this.clearMessage();
			return;
		} else {
			invalidateActivityMenu();
			updateStarIcon();
			updateCallbackState();
			showStoredMessage(storedMessage);
			showDate(storedMessage.date);
			hasListId = storedMessage.hasListId();
			// Unlike showMessageContent, this also hides the field when there is no List-Id.
			fromView.setVisibility(hasListId ? View.VISIBLE : View.GONE);
			ccView.setText(storedMessage.cc == null || storedMessage.cc.length() <= 0 ? "" : "Cc: "
					+ storedMessage.cc);
			bccView.setText(storedMessage.bcc == null || storedMessage.bcc.length() <= 0 ? "" : "Bcc: "
					+ storedMessage.bcc);
			subjectView.setText(storedMessage.subject == null || storedMessage.subject.length() == 0 ? "(No subject)" : storedMessage.subject);
			headerBlockView.setVisibility(View.VISIBLE);
			headerSplitterView.setVisibility(View.VISIBLE);

			currentTask = new AttachmentLoadTask(
					context,
					this,
					getString(R.string.ac_message_view_progress_opening),
					getString(R.string.ac_message_view_progress_fetching),
					getString(R.string.message_load_error_wrong_id),
					getString(R.string.toast_no_internet_connection),
					false,
					null,
					storedMessage.rowId,
					storedMessage.hash);
			currentTask.execute();
		}
	}

	@Override
	public final void onStatusText(String status) {
		// Posted through the fragment's Handler, so the text is applied on the Handler's thread
		// rather than the caller's.
		handler.post(new StatusTextRunnable(this, status));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The row id is -1 when only a parsed message is shown; reply and forward then rely on
		// messageUri.
		long id = storedMessage == null ? -1 : storedMessage.rowId;
		switch (item.getItemId()) {
        case R.id.message_star: {
        	if (storedMessage != null) {
            	// The flag is flipped locally first so the icon updates right away, and the new
            	// value is then sent for this single row.
            	storedMessage.starred = !storedMessage.starred;
            	MailSync.getInstance(storedMessage.context).setStarred(
            			new HashSet(Collections.singletonList(Long.valueOf(storedMessage.rowId))),
            			storedMessage.starred);
            	updateStarIcon();
            }
            break;
        }
        case R.id.message_reply: {
       		MessageEdit.startReplyAll(context, id, false, messageUri);
            break;
        }
        case R.id.message_reply_all: {
        	MessageEdit.startReplyAll(context, id, true, messageUri);
            break;
        }
        case R.id.message_forward_normal: {
        	MessageEdit.startForward(context, id, false, messageUri);
            break;
        }
        case R.id.message_forward_as_attachment: {
        	MessageEdit.startForward(context, id, true, messageUri);
            break;
        }
        case R.id.message_delete: {
        	// Messages already in spam or trash go through deleteForever. Any other message gets
        	// setFolder with 4.
        	if (storedMessage != null) {
	    		if (storedMessage.spam || storedMessage.trash) {
	    			MailSync.getInstance(context).deleteForever(new HashSet(Collections.singletonList(Long.valueOf(id))));
	    		} else {
	    			MailSync.getInstance(context).setFolder(
							new HashSet(Collections.singletonList(Long.valueOf(id))),
							4);
				}
	    		clearMessage();
	            if (callback != null)
	            	callback.onReload();
        	}
            break;
        }
        case R.id.message_to_spam: {
        	if (storedMessage != null) {
				// Moves the row to folder value 3, then clears the view and asks the host to
				// reload, just as delete does.
				MailSync.getInstance(context).setFolder(
						new HashSet(Collections.singletonList(Long.valueOf(id))),
						3);
				clearMessage();
	            if (callback != null)
	            	callback.onReload();
        	}
            break;
        }
        case R.id.mark_readed: {
        	// No null check here. The item is visible only when onPrepareOptionsMenu sees a stored
        	// header, and the same holds for mark_unreaded.
        	storedMessage.updateRead(true);
        	break;
        }
        case R.id.mark_unreaded: {
        	storedMessage.updateRead(false);
        	break;
        }
        case R.id.change_category: {
        	// The dialog title shows the same key that changeCategory and updateCallbackState use.
        	if (storedMessage == null && mailMessage == null)
        		break;
        	String title = storedMessage == null ? MessageUtils.getThreadKey(mailMessage)
						   : storedMessage.getSenderKey();
    		List<String> list = new ArrayList<String>();
    		list.add(getString(R.string.ac_main_tab_caption_top_long));
    		list.add(getString(R.string.ac_main_tab_caption_low_long));
    		list.add(getString(R.string.ac_main_tab_caption_no_long));
    		final CharSequence[] items = list.toArray(
    				new CharSequence[list.size()]);
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setTitle(title);
    		// The three captions are listed in a fixed order and handed to TabChoiceListener along
    		// with this fragment.
    		builder.setItems(items, new TabChoiceListener(this, items));
    		AlertDialog alert = builder.create();
    		alert.show();
          	break;
        }
        case R.id.message_to_inbox: {
        	if (storedMessage != null) {
				// Moves the row to folder value 1, then clears the view and asks the host to
				// reload.
				MailSync.getInstance(context).setFolder(
						new HashSet(Collections.singletonList(Long.valueOf(id))),
						1);
				clearMessage();
	            if (callback != null)
	            	callback.onReload();
        	}
            break;
        }
        case R.id.contact_info: {
        	// Requires the context to be an Activity; passes the same key that the category
        	// actions use.
        	ContactInfo.startContactInfo((Activity) this.context, storedMessage == null ? MessageUtils.getThreadKey(mailMessage) : storedMessage.getSenderKey());
            break;
        }
        }
        // Returns true for every item, including ids this switch does not handle.
        return true;
    }

	@Override
	public final void onActionRequested(int action) {
		// Action 1 refreshes the host's sent and category state, and 123 redraws the current
		// content; any other value is ignored.
		switch (action) {
        case 1: {
        	updateCallbackState();
            break;
        }
        case 123: {
        	reloadContent();
            break;
        }
		}
	}

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        // The context is captured first because the inflater lookup below needs it.
        context = getActivity();
        super.onCreate(savedInstanceState);
		layoutInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Needed for the fragment's onCreateOptionsMenu and onPrepareOptionsMenu to be called.
		setHasOptionsMenu(true);
	}

	@Override
	public final void onFileReady(String path) {
		// Registers files created by attachment tasks, so clearMessage deletes them along with the
		// inline images.
		tempFilePaths.add(path);
	}

	/**
	 * Does nothing when no attachment is pending or when the request code is neither open nor
	 * save; the two codes build different tasks on the same part.
	 */
	public final void startAttachmentTask(int requestCode) {
		if (pendingAttachment != null) {
			if (requestCode == openAttachmentRequest) {
				currentTask = new AttachmentOpener(
					 context,
					 this,
					 getString(R.string.ac_message_view_progress_saving),
					 pendingAttachment,
					 getString(R.string.ac_message_view_open_attachment),
					 getString(R.string.activity_not_found),
					 getString(R.string.ac_message_view_toast_file_save_to));
				currentTask.execute();
			} else if (requestCode == saveAttachmentRequest) {
				currentTask = new SaveAttachmentTask(
						 context,
						 this,
						 getString(R.string.ac_message_view_progress_saving),
						 pendingAttachment,
						 getString(R.string.ac_message_view_unable_save_attach_general),
						 getString(R.string.ac_message_view_toast_file_save_to));
				currentTask.execute();
			}
		}
	}

	/**
	 * Writes the new significance only when it differs from the current one and the change is not
	 * from 0 to 1. For example, current 2 and to 1 writes and refreshes, while current 0 and to 1,
	 * or current 1 and to 1, does nothing.
	 */
	public final void changeCategory(int to) {
    	if (storedMessage != null || mailMessage != null) {
    		String threadKey = storedMessage == null ? MessageUtils.getThreadKey(mailMessage)
						   : storedMessage.getSenderKey();
			ContactSyncManager contactSyncManager = ContactSyncManager
							.getInstance(context);
			int current = contactSyncManager.getSignificance(threadKey, false);
			if (current != to && (current != 0 || to != 1)) {
				contactSyncManager.setSignificance(threadKey, to);
				ContentResolver resolver
            			= context.getContentResolver();
    			// Both inbox list URIs are notified so observers of either one requery, and a full
    			// refresh follows.
    			resolver.notifyChange(Uri.withAppendedPath(MessageUris.headerListUri,
    					"inbox"), null, false);
    			resolver.notifyChange(Uri.withAppendedPath(MessageUris.headerListUnreadUri,
    					"inbox"), null, false);
				MailSync.getInstance(context).refreshAll();
				Toast.makeText(context, "ok", Toast.LENGTH_SHORT).show();
				// Pushes the new value to the host through the callback.
				updateCallbackState();
			}
		}
    }

	@Override
	public final void onDestroy() {
		// clearMessage runs before super, so the task is cancelled, the message disposed and the
		// temporary files deleted first.
		clearMessage();
		super.onDestroy();
	}

	public void onClick(View view) {
		switch (view.getId()) {
        case R.id.attachment: {
	   		 // The tag is the part set in addAttachmentView; opening goes through the permission
	   		 // check with the open request code.
	   		 pendingAttachment = (Entity) view.getTag();
        	 ensureStoragePermission(openAttachmentRequest);
        	break;
        }
        case R.id.save_attachment: {
        	// Saving first requires writable external storage; without it, a toast is shown and
        	// pendingAttachment is left unchanged.
        	if (!AppUtils.isExternalStorageWritable()) {
   				Toast.makeText(context,
						 context.getString(
								 R.string.ac_message_view_unable_save_attach),
						 Toast.LENGTH_LONG).show();
        		break;
        	}
   		 	pendingAttachment = (Entity) view.getTag();
        	ensureStoragePermission(saveAttachmentRequest);
        	break;
        }
        case R.id.btn_reload_message_view: {
        	// Lifts the network-image block on the WebView whose settings were tagged on this
        	// button, then hides the button's parent view.
        	WebSettings settings = (WebSettings) view.getTag();
        	settings.setBlockNetworkImage(false);
        	View parent = (View) view.getParent();
        	parent.setVisibility(View.GONE);
        	break;
        }
        case R.id.message_view_headers_from_container: {
        	try {
        		String email = null;
        		// sent comes only from a stored header, so with just a parsed message the
        		// mailMessage branch always takes the From address.
        		boolean sent = storedMessage != null && storedMessage.sent;
        		if (storedMessage != null) {
        			if (sent) {
						AddressList to
								= AddressFormatter.parseAddressList(storedMessage.to);
						// For a sent message, a contact is offered only when the To list has
						// exactly one entry.
						if (to != null && to.size() == 1)
							email = to.flatten().get(0).getAddress();
					} else {
						email = AddressFormatter.extractAddress(storedMessage.from);
					}
				} else if (mailMessage != null) {
					if (sent) {
						AddressList to = mailMessage.getTo();
						if (to != null && to.size() == 1)
							email = to.flatten().get(0).getAddress();
					} else {
						email = AddressFormatter.firstAddress(mailMessage.getFrom());
					}
				}
                // When no email was found nothing happens; any exception from parsing or from
                // starting the contacts activity is shown as a toast.
                if (email != null) {
                    Intent intent = new Intent(
                            ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                            Uri.parse(String.format("mailto:%s", email)));
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
                            email)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(intent);
        		}
        	} catch (Exception e) {
        		Toast.makeText(context,
        				e.getMessage() == null ? e.toString() : e.getMessage(),
        				Toast.LENGTH_LONG).show();
        	}
        	break;
        }
        case R.id.message_view_headers_container: {
        	View headers = getView();
        	// Collapsing hides the date, cc and bcc, and also the address field unless a List-Id
        	// keeps it. Expanding fades them in, showing cc and bcc only when they hold text.
        	if (headersExpanded) {
        		dateView.setVisibility(View.GONE);
        		if (!hasListId)
        			fromView.setVisibility(View.GONE);
        		ccView.setVisibility(View.GONE);
        		bccView.setVisibility(View.GONE);
        		headersExpanded = false;
        		ImageView i = (ImageView) headers
        				.findViewById(R.id.image_open_close);
        		i.setImageResource(R.drawable.open);
        	} else {
        		Animation anm = AnimationUtils.loadAnimation(context,
        				android.R.anim.fade_in);
        		if (!hasListId) {
            		fromView.startAnimation(anm);
            		fromView.setVisibility(View.VISIBLE);
        		}
        		dateView.startAnimation(anm);
        		dateView.setVisibility(View.VISIBLE);
        		if (AppUtils.hasText(ccView)) {
                	ccView.startAnimation(anm);
        			ccView.setVisibility(View.VISIBLE);
        		}
        		if (AppUtils.hasText(bccView)) {
                	bccView.startAnimation(anm);
        			bccView.setVisibility(View.VISIBLE);
        		}
        		headersExpanded = true;
        		ImageView i = (ImageView) headers
        				.findViewById(R.id.image_open_close);
        		i.setImageResource(R.drawable.close);
        	}
        	break;
        }
        case R.id.btn_load_message: {
           if (AppUtils.isConnected(context, true)) {
            	emptyMessageView.setVisibility(View.GONE);

        		// Built like the task in onMessageLoaded from the stored row id and hash, but with
        		// true where that one passes false; storedMessage is used here without a null
        		// check.
        		currentTask = new AttachmentLoadTask(
        				context,
        				this,
        				getString(R.string.ac_message_view_progress_opening),
        				getString(R.string.ac_message_view_progress_fetching),
        				getString(R.string.message_load_error_wrong_id),
        				getString(R.string.toast_no_internet_connection),
        				true,
        				null,
        				storedMessage.rowId,
        				storedMessage.hash);
        		currentTask.execute();
           } else {
        	   MailNotifier.showNoConnectionToast(context);
        	   emptyMessageView.setVisibility(View.VISIBLE);
           }
        	break;
        }
		}
	}

	/**
	 * Resets the views only when they exist. It then cancels the task, dismisses any dialog,
	 * disposes the parsed message and drops the stored header and URI.
	 */
	public final void clearMessage() {
		if (viewCreated) {
			attachmentsGroup.removeAllViews();
			textPartsGroup.removeAllViews();
			fromPhotoView.setVisibility(View.GONE);
			bccView.setVisibility(View.GONE);
			ccView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			fromEmailView.setText(null);
			fromNameView.setText(null);
			subjectView.setText(null);
			fromView.setVisibility(View.GONE);
			emptyMessageView.setVisibility(View.GONE);
		}
		if (currentTask != null)
			currentTask.cancel(true);
		if (progressDialog != null)
			progressDialog.dismiss();
		if (this.mailMessage != null) {
			this.mailMessage.dispose();
			this.mailMessage = null;
		}
		this.storedMessage = null;
		this.messageUri = null;

		// Clean up any created temporary files.
		for (Iterator iter = tempFilePaths.iterator(); iter.hasNext();) {
			String filePath = (String) iter.next();
			File file = new File(filePath);
			// A file that cannot be deleted now is scheduled for deletion on exit; either way its
			// path leaves the set.
			if (!file.delete())
				file.deleteOnExit();
			iter.remove();
		}
		updateEmptyState();
		// The menu is refreshed only once the view exists.
		if (viewCreated)
			invalidateActivityMenu();
	}

	/**
	 * The no-message view appears only when no task is running and neither a parsed message nor a
	 * stored header is held.
	 */
	final void updateEmptyState() {
		if (viewCreated) {
			boolean empty = currentTask == null && mailMessage == null && storedMessage == null;
			noMessageView.setVisibility(empty ? View.VISIBLE : View.GONE);
			messageView.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Prefers the parsed message and falls back to the stored header fields; with neither, nothing
	 * happens.
	 */
	public final void reloadContent() {
		if (mailMessage != null) {
			showMessageContent(mailMessage);
		} else if (storedMessage != null) {
			showStoredMessage(storedMessage);
		}
	}

	/**
	 * Returns false without a stored header, when auto_download is off, for spam, or when the
	 * limit is not a number. A limit of 0 allows any size; otherwise the size must be below the
	 * limit. With the default 102400, a 50000-byte message is allowed and a 102400-byte one is
	 * not.
	 */
	@Override
	public final boolean isOnDemandAllowed() {
		if (storedMessage == null)
			return false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("auto_download", true)
        		|| storedMessage.spam) {
            return false;
        }
        try {
            long autoDownloadLimit = Long
                    .parseLong(pref.getString("auto_download_limit",
                            "102400"));
            return autoDownloadLimit == 0
                    || storedMessage.size < autoDownloadLimit;
        } catch (NumberFormatException e) {
            return false;
        }
	}

}
