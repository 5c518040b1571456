/*
 * Runs the Android screen for composing a new message, a reply, a reply-all or a forward. The
 * static start helpers put the edit type, source row id and flags into the intent. onCreate wires
 * the recipient fields, the account list navigation and the contacts permission, then starts
 * DraftBuilderTask, and fillFields fills the fields and picks the sending account. sendMessage
 * validates the form, finds the system account whose name is the selected address, and runs
 * MessageSaveTask, which can use buildMessage to assemble a MIME message with the attachments as a
 * mixed multipart. The attachments list, currentTask and progressDialog are shared with the
 * background tasks through the listener callbacks and are released in onDestroy.
 */
package com.quadevan.met.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.contacts.R;
import com.quadevan.transport.store.MailAccount;
import com.quadevan.met.activity.attachment.AttachmentOpener;
import com.quadevan.met.activity.attachment.FileReadyListener;
import com.quadevan.met.activity.attachment.ListenerTask;
import com.quadevan.met.activity.setup.AccountEditOutgoing;
import com.quadevan.met.activity.view.AccountAdapter;
import com.quadevan.met.activity.view.AccountInfo;
import com.quadevan.met.activity.view.ContactSuggestionAdapter;
import com.quadevan.met.activity.view.EmailAddressView;
import com.quadevan.met.messages.AddressFormatter;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.messages.MessageUtils;
import com.quadevan.met.storage.MailSync;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.field.DefaultFieldParser;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.message.MultipartImpl;
import org.apache.james.mime4j.storage.StorageBodyFactory;

/**Message editing*/
public class MessageEdit extends AppCompatActivity implements DialogInterface.OnClickListener,
		ActionBar.OnNavigationListener, View.OnClickListener, AutoCompleteTextView.Validator, FileReadyListener {
	
	// ignore all (-- ) to the end, even across LFs
	protected static final Pattern signaturePattern=Pattern.compile("(?s)(\r\n|\n|\r)-- (\r\n|\n|\r).*");  //$NON-NLS-1$
	// start of the string or any line break
	protected static final Pattern linePrefixPattern=Pattern.compile("(^|\r\n|\n|\r)"); //$NON-NLS-1$
	
	/**Projection for the account id of a message. */
	protected static final String[] accountIdProjection={ "account_id" };
	
	/**
	 * Column list for the query in addAttachment that reads a picked file's display name.
	 */
	private static final String[] displayNameProjection={ OpenableColumns.DISPLAY_NAME };
	
	/**
	 * Controls both saving the selected 'from' address under the preference key
	 * message_edit_account_from and reusing it when fillFields cannot pick an account from the
	 * message.
	 */
	protected boolean rememberFromAccount=false;
	/**
	 * buildMessage writes this as the In-Reply-To header.
	 */
	protected String inReplyToId=null;

	/**
	 * The recipient fields get an RFC 822 tokenizer, contact suggestions and this activity as
	 * validator in onCreate; cc and bcc are always shown or hidden together.
	 */
	protected MultiAutoCompleteTextView toField;
	protected MultiAutoCompleteTextView ccField;
	protected MultiAutoCompleteTextView bccField;
	protected EditText subjectField;
	protected EditText bodyField;
	
										   /** Currently running task */
	protected AsyncTask currentTask;
	/**
	 * Kept apart from currentTask, so that picking a file does not overwrite the reference to a
	 * running draft or save task; onDestroy cancels both.
	 */
	private AsyncTask attachTask;
												/** Progress dialog of the running task */
	private ProgressDialog progressDialog;
	
												/** The message being edited currently*/
	protected MessageHeader draftMessage;
	
	/**
	 * Paths reported through onFileReady; onDestroy deletes each one.
	 */
	private Set tempFiles=new HashSet();
	/**
	 * Created in onCreate; the action bar navigation index is a position in this adapter.
	 */
	protected AccountAdapter accountAdapter=null;
	/**
	 * AttachmentPart entries in display order. loadAttachments replaces the whole list,
	 * addAttachment appends, and the delete button removes single entries.
	 */
	protected List attachments=new ArrayList();
	
	/**
	 * Holds one inflated row per attachment, rebuilt by refreshAttachmentViews.
	 */
	private LinearLayout attachmentsLayout;
	
	/**Recursively collects the attachments of this entity and of its multipart children
	 * @param part Can be null
	 * @param attachments Receives the found attachments
	 * @throws IOException
	 */
	private void collectAttachments(Entity part, List attachments) throws IOException{
		// A null part adds nothing, so callers may pass a message that could be absent.
		if(part==null) return;
		Body top=part.getBody();
		// text parts only count when their disposition is attachment
		if(top instanceof Multipart){
			// Recursion is depth-first, so nested multiparts are flattened into one list in
			// document order.
			for(Iterator iterator=((Multipart)top).getBodyParts().iterator(); iterator.hasNext(); ){
				collectAttachments((Entity)iterator.next(), attachments);
			}
		}else if (top instanceof BinaryBody
				|| top instanceof MessageImpl
				|| top instanceof TextBody
				&& "attachment".equalsIgnoreCase(part.getDispositionType())
				){
			// Binary bodies and embedded messages count as attachments whatever their disposition.
			AttachmentPart attachment=createAttachment(part);
			attachments.add(attachment);
		}
	}
	
	/**
	 * Copies name, MIME type, transfer encoding and disposition from the entity, then gives the
	 * new part a body built through MailSync's builder or body factory from the source's content.
	 */
	private AttachmentPart createAttachment(Entity part) throws IOException{
		String name=AddressFormatter.getAttachmentName(this, part);
		AttachmentPart result=new AttachmentPart(this, name, part.getMimeType(), part.getContentTransferEncoding(), part.getDispositionType());
		Body body=part.getBody();
		if(body instanceof MessageImpl){
			// Embedded messages are copied as whole message objects instead of being read as a
			// stream.
			result.body=MailSync.getInstance(this).getMessageBuilder()
			.copy((MessageImpl)body);
		}else{
			// Any body that reaches this branch is a binary or text single body, because
			// collectAttachments only passes those or messages.
			InputStream in=((SingleBody)body).getInputStream();
			try{
				SingleBody bodyNew;
				StorageBodyFactory bodyFactory=MailSync.getInstance(this).getBodyFactory();
				if(body instanceof TextBody){
					// A text body without a stream is rejected; the finally block still runs but
					// skips the close because in is null.
					if(in==null) throw new IllegalArgumentException();
	                bodyNew = bodyFactory.textBody(in);
				}else{
					bodyNew=bodyFactory.binaryBody(in);
				}
				result.body=bodyNew;
			}finally{
				// The source stream is closed whether the factory call succeeds or throws.
				if(in!=null) in.close();
			}
		}
		return result;
	}

    /**
     * Edit type 1 is a new message; the reply, reply-all and forward helpers use 2, 3 and 4 and
     * also pass the source header's row id.
     */
    public static void startNewMessage(Context src){
        src.startActivity(new Intent(src, MessageEdit.class)
                .putExtra("message_edit_type", 1));
    }

    public static void startReply(Context src, long msgRowId){
        src.startActivity(new Intent(src, MessageEdit.class)
                .putExtra("message_edit_type", 2)
                .putExtra("message_header_row_id", msgRowId)
        );
    }

    /**
     * Besides the row id, passes the reply_all flag and an optional message file URI under
     * message_file_name.
     */
    public static void startReplyAll(Context src, long msgRowId, boolean all, Uri attach){
        src.startActivity(new Intent(src, MessageEdit.class)
                .putExtra("message_edit_type", 3)
                .putExtra("message_header_row_id", msgRowId)
                .putExtra("reply_all", all)
                .putExtra("message_file_name", attach)
        );
    }

	/**
	 * Positive button of the rationale dialog shown in onCreate; it asks for READ_CONTACTS again
	 * with request code 0.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which){
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
	}

    /**Shows account selection dialogue
     * @param accountNames
     */
    private void showAccountChooser(CharSequence[] accountNames){
    	// The dialog lists the given names in the order given, and ChoiceClickListener receives
    	// the same array.
    	new AlertDialog.Builder(this)
    			.setTitle(R.string.message_edit_select_account_dialog_title)
    			.setItems(accountNames, new ChoiceClickListener(this, accountNames))
    			.create().show();
    }
    
    /**
     * Setting the navigation item also fires onNavigationItemSelected, which refreshes the menu.
     */
    private void selectAccount(int i){
		getSupportActionBar().setSelectedNavigationItem(i);
    }


	/**
	 * Passes the forward_as_attach flag and an optional message file URI together with edit type 4
	 * and the source row id.
	 */
	public static void startForward(Context src, long msgRowId, boolean asAttachment, Uri attach){
		src.startActivity(new Intent(src, MessageEdit.class)
				.putExtra("message_edit_type", 4)
				.putExtra("message_header_row_id", msgRowId)
				.putExtra("forward_as_attach", asAttachment)
				.putExtra("message_file_name", attach)
		);
	}
	
	private void deleteAttachmentFiles(){
		// Calls dispose() on each attachment, the same step used when one is removed or replaced.
		for(Iterator iterator=attachments.iterator(); iterator.hasNext(); ){
			((AttachmentPart)iterator.next()).dispose();
		}
	}
    
    /**Verifies and attempts to send a message*/
	private void sendMessage(){
		// Checks run in a fixed order and only the first failure is reported: an invalid address
		// in a visible field, then an empty To field, then no selected account, then no matching
		// system account.
		boolean error=false;
		for(TextView field:new TextView[]{toField, ccField, bccField}){
			// Hidden cc and bcc fields are skipped, matching buildMessage, which drops them.
			if(field.getVisibility()!=View.VISIBLE) continue;
			CharSequence text=field.getText(); 
			if(text==null || text.length()<=0) continue;
			((EmailAddressView)field).performValidation();
			if(!isValid(field.getText())){
				error=true;
				field.requestFocus();
				break;
			}
		}
		if(error){
			Toast.makeText(this,
					getString(R.string.ac_message_edit_invalid_email),
					Toast.LENGTH_SHORT).show();
		}else if(toField.getText().toString().length()==0){
			Toast.makeText(this,
					getString(R.string.ac_message_edit_no_recepients),
					Toast.LENGTH_SHORT).show();
			toField.requestFocus();
		}else if(getSupportActionBar().getSelectedNavigationIndex()==-1){
			Toast.makeText(this,
					getString(R.string.ac_message_edit_account_not_selected),
					Toast.LENGTH_SHORT).show();
		}else{
			String fromAddress=null;
			AccountInfo account=(AccountInfo)accountAdapter.getItem(getSupportActionBar().getSelectedNavigationIndex());
			if(account!=null) fromAddress=account.address;
			MailAccount acc=null;
			if(fromAddress!=null){
				AccountManager accountManager=AccountManager.get(this);
				// The first system account of this type whose name equals the selected address
				// exactly is used.
				Account[] acs=accountManager.getAccountsByType("com.quadevan.met.mailaccount");
				for(int i=0,n=acs.length; i<n; i++){
					Account candidate=acs[i];
					if(candidate.name.equals(fromAddress)){
						acc=new MailAccount(this, candidate);
						break;
					}
				}
			}
			if(acc!=null){
				String outgoingUri=acc.outgoingUri;
				// A missing or empty outgoing URI opens the outgoing server setup with request
				// code 2; onActivityResult saves the edited account and calls sendMessage again.
				if(outgoingUri!=null && outgoingUri.length()>0){
					if(!AppUtils.isConnected(this, true)){
						// The outbox flag becomes errorOnly. A message already in the outbox gets
						// only an OK button; any other message, including one with no draft
						// header, is offered save to outbox.
						boolean outbox = draftMessage!=null?draftMessage.outbox :false;
						showSendError(new UnsupportedSchemeException(getString(R.string.toast_no_internet_connection)), outbox);
					}else{
						// Sending passes true and both server URIs to the save task, while the
						// save menu item passes false and nulls.
						currentTask = new MessageSaveTask(this, true, false, outgoingUri, acc.incomingUri);
						currentTask.execute(new Void[0]);
					}
				}else{
					AccountEditOutgoing.start(this, acc, 2, true);
				}
			}else{
				Toast.makeText(this,
						getString(R.string.ac_message_edit_account_not_exists),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**Replaces the attachments with the ones found in the message.
	 * @param source Can be null
	 * @throws IOException */
	protected final void loadAttachments(Message source) throws IOException{
		// The new list is assigned before collecting. The old entries get dispose() only after
		// collection succeeds; if it throws, attachments keeps whatever was collected so far.
		List oldAttachments = attachments;
		attachments = new ArrayList();
		collectAttachments(source, attachments);
		// deleting old temp files
		if (oldAttachments != null) {
			for (Iterator iterator = oldAttachments.iterator(); iterator.hasNext();) {
				((AttachmentPart) iterator.next()).dispose();
			}
			oldAttachments.clear();
		}
	}

    /**Adds an attachment from URL in the argument.
     * @param url Can be null
     * @throws IOException
     */
    protected final void addAttachment(Uri url) throws IOException {
        if (url != null) {
            ContentResolver contentResolver = getContentResolver();
            String fileName = null;
            // If the cursor is null or has no rows, the name falls back to the URI's last path
            // segment, which can also be null.
            Cursor cursor = contentResolver.query(url, displayNameProjection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        fileName = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (fileName == null) {
                fileName = url.getLastPathSegment();
            }
            String contentType = AppUtils.getMimeType(this, url);
            // Picked files are always marked base64 with attachment disposition, while loaded
            // attachments keep the encoding and disposition of their source part.
            AttachmentPart attachment = new AttachmentPart(this, fileName, contentType, "base64", "attachment");

            InputStream in = contentResolver.openInputStream(url);
            try {
                // The content is read into a new binary body before the finally block closes the
                // stream.
                attachment.body = MailSync.getInstance(this).getBodyFactory().binaryBody(in);
            } finally {
                in.close();
            }
            // Recreates the list if it was null, so the add still succeeds.
            if (attachments == null) {
                attachments = new ArrayList();
            }
            attachments.add(attachment);
        }
    }
    
	@Override 
	public CharSequence fixText(CharSequence invalidText){
		return invalidText;
	}
		
	@Override
	public boolean isValid(CharSequence text){
		boolean invalid=false;
		if(text!=null && text.length()>0){
			Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
			for(Rfc822Token t:tokens){
				String addr=t.getAddress();
				if(!AppUtils.isValidEmail(addr)){
					invalid=true;
					break;
				}
			}
		}
		return !invalid;
	}
	
	protected final void refreshAttachmentViews(){
		// Clears and rebuilds every row, so it must run after bulk changes to attachments; single
		// deletes in onClick remove their row directly instead.
		attachmentsLayout.removeAllViews();
		if(attachments==null) return;
		for(Iterator iterator=attachments.iterator(); iterator.hasNext(); ){
			AttachmentPart item=(AttachmentPart)iterator.next();
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.message_edit_attachment, null);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each row fills the width and wraps its height, with margins of 10 at the sides and 3
			// above and below.
			params.setMargins(10, 3, 10, 3);
			attachmentsLayout.addView(view, params);
			((TextView)view.findViewById(R.id.attachment_name)).setText(AddressFormatter.getAttachmentName(this, item));
			((TextView)view.findViewById(R.id.attachment_type)).setText(item.getMimeType());
			View deleteButton = view.findViewById(R.id.delete_attachment);
			deleteButton.setOnClickListener(this);
			// The delete button and the row both carry the same AttachmentPart as their tag;
			// onClick tells them apart by view id.
			deleteButton.setTag(item);
			view.setOnClickListener(this);
			view.setTag(item);
		}
	}
	
	protected final void updateCcBccVisibility(){
    	// Both fields are shown if either one has text. For example, an empty cc with bcc text
    	// still shows both.
    	boolean hideCc=!AppUtils.hasText(ccField) && !AppUtils.hasText(bccField);
    	ccField.setVisibility(hideCc?View.GONE:View.VISIBLE);
    	bccField.setVisibility(ccField.getVisibility());
    }
    
    protected final void saveFromAccount(){
    	if(rememberFromAccount && accountAdapter!=null && getSupportActionBar().getSelectedNavigationIndex()!=-1){
    		// Runs only when remembering is enabled, an adapter exists and an account is selected.
    		if(getSupportActionBar().getSelectedNavigationIndex()<=accountAdapter.getCount()){
    			AccountInfo account=(AccountInfo)accountAdapter.getItem(getSupportActionBar().getSelectedNavigationIndex());
    			if(account!=null){
    				// commit writes the preference synchronously before returning.
    				PreferenceManager.getDefaultSharedPreferences(this).edit()
    					.putString("message_edit_account_from", account.address)
    					.commit();
    			}
    		}
    	}
    }

	/**Displays send error as a dialog
	 * @param e
	 * @param errorOnly Whether only ok button is visible. False: save to outbox
	 */
	protected final void showSendError(Exception e, boolean errorOnly){
		// Falls back to the exception's toString when it has no message.
		AlertDialog.Builder builder=new AlertDialog.Builder(this)
			.setTitle(R.string.ac_message_edit_send_error)
			.setMessage(e.getMessage()!=null?e.getMessage():e.toString());
		if(errorOnly){
			builder.setPositiveButton(R.string.btn_ok, new ErrorOkListener(this));
		}else{
			builder.setPositiveButton(R.string.ac_message_edit_save_outbox, new SaveOutboxListener(this));
		}
		builder.create().show();
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId){
		// Rebuilding the menu lets onPrepareOptionsMenu re-enable Send once an account is chosen.
		invalidateOptionsMenu();
		return true;
	}

	/**Creates a message to be sent
	 * @return Message/rfc822, ready to be transferred
	 * @throws MimeException
	 * @throws UnsupportedEncodingException 
	 */
	protected final Message buildMessage() throws MimeException, UnsupportedEncodingException{
        // Headers are set first, then the body, then MIME-Version, In-Reply-To, X-Mailer and the
        // signature header.
        Message message=new MessageImpl();
        boolean isMultipart=false;
        // From is only set when an account is selected; the Message-ID below is generated from the
        // formatted From addresses.
        if(getSupportActionBar().getSelectedNavigationIndex()>=0){
            message.setFrom(
            		AddressFormatter.parseMailbox(
            				accountAdapter.getAccountLabel(getSupportActionBar().getSelectedNavigationIndex())));
        }
        if(AppUtils.hasText(subjectField)){
            message.setSubject(subjectField.getText().toString());
        }else{
            // An empty subject field clears the subject.
            message.setSubject(null);
        }
		if(AppUtils.hasText(toField)){
            message.setTo(AddressFormatter.parseAddressList(toField.getText().toString()));
        }else{
            // The no-argument calls clear the recipient headers when a field is empty.
            message.setTo();
        }
        // Hidden cc and bcc fields are left out even if they still contain text.
        if(ccField.getVisibility()==View.VISIBLE && AppUtils.hasText(ccField)){
            message.setCc(AddressFormatter.parseAddressList(ccField.getText().toString()));
        }else{
            message.setCc();
        }
        if(bccField.getVisibility()==View.VISIBLE && AppUtils.hasText(bccField)){
            message.setBcc(AddressFormatter.parseAddressList(bccField.getText().toString()));
        }else{
            message.setBcc();
        }
        message.setDate(new Date());
        MessageUtils.setHeader(message, "Message-ID", AddressFormatter.generateMessageId(AddressFormatter.formatAddresses(message.getFrom())));
        // With attachments the message becomes multipart/mixed: the typed text is the first part,
        // then each attachment in list order.
        if(attachments!=null && !attachments.isEmpty()){
        	Multipart multipart = new MultipartImpl("mixed");
            isMultipart=true;
            multipart.setPreamble("This is a multi-part message in MIME format."); //$NON-NLS-1$
            TextBody textBody=MailSync.getInstance(this).getBodyFactory().textBody(bodyField.getText().toString(), "UTF-8");
            BodyPart textPart = new BodyPart();
            String mimeType="text/plain";
            String charset=textBody.getMimeCharset();
            Map<String,String> contentTypeParams=null;
            // A charset parameter is added only when the body reports a charset other than
            // us-ascii.
            if(charset!=null && !charset.equalsIgnoreCase("us-ascii")){
            	contentTypeParams=Collections.singletonMap("charset", charset);
            }
            textPart.setBody(textBody, mimeType, contentTypeParams);
            // The text part is declared 8bit.
            textPart.setContentTransferEncoding("8bit");
            multipart.addBodyPart(textPart);
            for(Iterator iterator=attachments.iterator(); iterator.hasNext(); ){
            	AttachmentPart item=(AttachmentPart)iterator.next();
            	BodyPart attachmentPart=new BodyPart();
            	String optionalName=null;
            	Map attachmentParams=null;
            	
            	if(item.filename!=null){
            		// The encoded filename is used both as the content-type name parameter and in
            		// setFilename, so both carry the same value.
            		optionalName=EncoderUtil.encodeEncodedWord(item.filename, EncoderUtil.Usage.TEXT_TOKEN, 0);
            		attachmentParams=new HashMap();
            		attachmentParams.put("name", optionalName);
            	}
            	// A null disposition leaves the part without a Content-Disposition header.
            	if(item.dispositionType!=null){attachmentPart.setContentDisposition(item.dispositionType);} 
            	attachmentPart.setBody(item.body, item.getMimeType(), attachmentParams);
            	if(optionalName!=null) attachmentPart.setFilename(optionalName);
            	// The transfer encoding comes from the attachment: base64 for picked files, the
            	// source's own encoding for loaded ones.
            	attachmentPart.setContentTransferEncoding(item.getContentTransferEncoding());
            	multipart.addBodyPart(attachmentPart);
            }
            // Any body the message held before is disposed once the multipart is set, even if
            // setting it throws.
            Body oldBody=message.getBody();
            try{
            	((MessageImpl)message).setMultipart(multipart);
            }finally{
            	if(oldBody!=null) oldBody.dispose();
            }
        }
        // Without attachments the typed text becomes the whole message body.
        if(!isMultipart){
            MessageUtils.setTextContent(message, bodyField.getText().toString());
        }
        message.getHeader().setField(DefaultFieldParser.parse("MIME-Version: 1.0")); //$NON-NLS-1$
        
        MessageUtils.setHeader(message, "In-Reply-To", inReplyToId); //$NON-NLS-1$
        
        String version=AppUtils.getVersionName(this);
        // X-Mailer includes the version name when one is available; a failure to set it is
        // ignored.
        try{
        	MessageUtils.setHeader(message, "X-Mailer", version==null?"QuadeVan Android":"QuadeVan Android "+version); //$NON-NLS-1$ //$NON-NLS-2$
        }catch(MimeException e){ // ignore - non-essential
        }
        try{
        	MessageUtils.setHeader(message, "X-QuadeVan-Signature", "1"); //$NON-NLS-1$
        }catch(MimeException e){ // ignore - non-essential
        }
        return message;
    }

	/**
	 * Dismisses the dialog and drops both task references without cancelling the tasks; onDestroy
	 * cancels them before calling this.
	 */
	public final void resetTasks(){
		if(progressDialog!=null){
			progressDialog.dismiss(); 
			progressDialog=null;
		}
		currentTask=null;
		attachTask=null;
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
	        // Request 1 comes from the add attachment chooser; the picked URI is loaded by
	        // AttachmentTask.
	        case 0x1: 	
				if(resultCode == RESULT_OK && data!=null){
					attachTask=new AttachmentTask(this);
					attachTask.execute(new Uri[]{data.getData()});
				}
	            break;
	        // Request 2 comes from the outgoing server setup started in sendMessage.
	        case 0x2:
		        if(resultCode == RESULT_OK){
		            // the account keeps the outgoing server it was given, so the retry finds it
		            MailAccount edited=data.getParcelableExtra("com.quadevan.met.AccountAdd.account");
		            edited.save(this);
		            // The new outgoing URI is also stored as user data on the system account named
		            // by the edited email, before the retry.
		            AccountManager.get(this).setUserData(new Account(edited.email, "com.quadevan.met.mailaccount"), "outgoing_uri", edited.outgoingUri);
		            // The retry repeats all validation and the account lookup.
		            sendMessage();
		        }
	            break;
		}
	}

	@Override
	public void onClick(View view){
		switch(view.getId()){
			case R.id.delete_attachment:
				// The delete button's tag is the row's AttachmentPart; the matching entry is
				// disposed, removed from the list, and the button's parent row is removed from the
				// layout.
				Object target=view.getTag();
				for(Iterator ii=attachments.iterator(); ii.hasNext(); ){
					AttachmentPart item=(AttachmentPart)ii.next();
					if(target.equals(item)){
						item.dispose();
						break;
					}
				}
				attachments.remove(view.getTag());
				attachmentsLayout.removeView((RelativeLayout)view.getParent());
				break;
			// Tapping a row opens its attachment through AttachmentOpener, which reports progress
			// and saved files back to this activity.
			case R.id.attachment:
				// The tag set in refreshAttachmentViews is an AttachmentPart, and this cast
				// requires it to be an Entity.
				currentTask = new AttachmentOpener(this, this, 
						getString(R.string.ac_message_view_progress_saving), (Entity)view.getTag(),
						getString(R.string.ac_message_view_open_attachment), 
						getString(R.string.activity_not_found), getString(R.string.ac_message_view_toast_file_save_to)); 
				currentTask.execute(new Void[0]); 
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_edit);

		accountAdapter = new AccountAdapter(this);
		ActionBar actionBar = getSupportActionBar();
		// List navigation shows the accounts from accountAdapter, and this activity receives the
		// selection callbacks.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setListNavigationCallbacks(accountAdapter, this);

		toField = (MultiAutoCompleteTextView) findViewById(R.id.message_edit_to);
		ccField = (MultiAutoCompleteTextView) findViewById(R.id.message_edit_cc);
		bccField = (MultiAutoCompleteTextView)findViewById(R.id.message_edit_bcc);
		// Each recipient field splits RFC 822 addresses, suggests contacts and validates through
		// this activity.
		for(MultiAutoCompleteTextView field:new MultiAutoCompleteTextView[]{toField, ccField, bccField}){
			field.setTokenizer(new Rfc822Tokenizer());
			field.setAdapter(ContactSuggestionAdapter.getInstance(this));
			field.setValidator(this);
		}
	    attachmentsLayout=(LinearLayout)findViewById(R.id.attachments_group);
	    subjectField = (EditText)findViewById(R.id.message_edit_subject);
	    bodyField = (EditText) findViewById(R.id.message_edit_text);

		// contacts permission is requested at runtime, with an explanation first if needed
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)){
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_permissions_required)
					.setMessage(R.string.dialog_permissions_edit)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_ok, this)
					.show();
			}else{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_CONTACTS}, 0);
			}
		}
		
		// The draft task starts last, after the adapter and all fields exist, because fillFields
		// uses them.
		currentTask=new DraftBuilderTask(this);
		currentTask.execute(new Void[0]);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){ 
		getMenuInflater().inflate(R.menu.message_edit_option, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy(){
		// Both tasks are cancelled before resetTasks forgets them.
		if(currentTask!=null) currentTask.cancel(true);
		if(attachTask!=null) attachTask.cancel(true);
		resetTasks();
		for(Iterator iterator=tempFiles.iterator(); iterator.hasNext(); ){
			String name=(String)iterator.next();
			File f=new File(name);
			// A temp file that cannot be deleted now is scheduled for deletion when the VM exits.
			if(!f.delete()) f.deleteOnExit();
			// Removing through the iterator avoids a concurrent modification error during the
			// loop.
			iterator.remove();
		}
		if(attachments!=null){
			deleteAttachmentFiles();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result=false;
		switch(item.getItemId()){
			case R.id.btn_send:
				sendMessage();
				result=true;
				break;
			case R.id.btn_save:
				// Saves without sending, passing false and no server URIs.
				currentTask = new MessageSaveTask(this, false, false, null, null);
				currentTask.execute(new Void[0]);
				result=true;
				break;
			case R.id.add_cc:
				ccField.setVisibility(View.VISIBLE);
				bccField.setVisibility(View.VISIBLE);
				result=true;
				break;
			case R.id.del_cc:
				ccField.setVisibility(View.GONE);
				bccField.setVisibility(View.GONE);
				result=true;
				break;
			case R.id.add_attach:
				Intent fileChooser=new Intent(Intent.ACTION_GET_CONTENT);
				fileChooser.addCategory(Intent.CATEGORY_OPENABLE);
				// Accepts any MIME type but only openable content.
				fileChooser.setType("*/*").addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    startActivityForResult(
			    		Intent.createChooser(fileChooser, getString(R.string.message_edit_add_attachment_dialog_title)),
			    		0x1);
				result=true;
				break;
			default:
				result=super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		// Only one of the add and remove cc items is visible at a time, following the cc field.
		menu.findItem(R.id.del_cc).setVisible(ccField.getVisibility()==View.VISIBLE);
		menu.findItem(R.id.add_cc).setVisible(ccField.getVisibility()!=View.VISIBLE);
		// Send stays disabled until an account is selected.
		menu.findItem(R.id.btn_send).setEnabled(getSupportActionBar().getSelectedNavigationIndex()>=0);
		if(draftMessage!=null){
			// The save item's title depends on whether the draft is in the outbox.
			menu.findItem(R.id.btn_save).setTitle(draftMessage.outbox 
					?R.string.ac_message_edit_save_outbox 
					:R.string.ac_message_edit_save_draft);
		}
		return true;
	}
	
	@Override
	public final void onTaskFinished(ListenerTask task){
		// Clears currentTask only; attachTask is left to resetTasks or onDestroy.
		currentTask=null;
		if(progressDialog!=null){
			progressDialog.dismiss(); progressDialog=null;
		}
	}
	
	@Override
	public final void onTaskStarted(ListenerTask task, String description){
		// Any dialog already shown is replaced, so at most one progress dialog is open.
		if(progressDialog!=null) { progressDialog.dismiss(); }
		progressDialog=ProgressDialog.show(this, "", description); //$NON-NLS-1$
	}
	
	/**Rebuilds UI from parsed sources. If <code>m</code> is null, 
	 * <code>messageHeader</code> is used.
	 * Various combinations of arguments may be supplied
	 * @param messageHeader Message to take basic fields from
	 * @param m Message to take fields and text from
	 * @param preselectedFrom Candidate 'from' addresses.
	 */
	protected final void fillFields(
			MessageHeader messageHeader, 
			Message m,
			Set preselectedFrom
	){
		// m takes precedence: with m, all fields and the body come from the parsed message; with
		// only a header, the body is the signature instead.
		boolean selectedAddressGuessed=false;
		draftMessage=messageHeader;
		if(m!=null){
			selectedAddressGuessed=selectAccountByName(AddressFormatter.firstAddress(m.getFrom()));
			toField.setText(AddressFormatter.formatAddresses(m.getTo()));
			ccField.setText(AddressFormatter.formatAddresses(m.getCc()));
			bccField.setText(AddressFormatter.formatAddresses(m.getBcc()));
	        subjectField.setText(m.getSubject());
	        bodyField.setText(AddressFormatter.getBodyText(m, false, false));
	        updateCcBccVisibility();
		}else if(draftMessage!=null){
			selectedAddressGuessed=selectAccountByName(
					AddressFormatter.extractAddress(draftMessage.from));
			toField.setText(draftMessage.to);
			ccField.setText(draftMessage.cc);
			bccField.setText(draftMessage.bcc);
			subjectField.setText(draftMessage.subject);
			String signatureText=null;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// The signature is added unless turned off, and the resource default is used when no
			// signature text is stored.
			if(settings.getBoolean("add_signature", true)){
				signatureText=settings.getString( //$NON-NLS-1$
						"signature", //$NON-NLS-1$
                        getString(R.string.settings_signatures_default_signature));
			}
			bodyField.setText(signatureText);
	        updateCcBccVisibility();
		}
		// If no account came from the message: with no candidates, the remembered account is
		// tried, then a chooser if several accounts exist, or the only account if there is one;
		// with one candidate it is selected; with several a chooser lists them.
		if(!selectedAddressGuessed){
			if(preselectedFrom.size()==0){
				// guessing 'from' from last used account
				String lastAccount=!rememberFromAccount ?null
						:PreferenceManager.getDefaultSharedPreferences(this).getString("message_edit_account_from", null); 
				if(lastAccount!=null && lastAccount.length()>0 && selectAccountByName(lastAccount)){
					// nop
				}else{
					int count=accountAdapter.getCount();
					if(count>1){
						// The chooser shows the account addresses in adapter order.
						int size=accountAdapter.accounts.size();
						String[] names=new String[size];
						for(int i=0; i<size; i++){
							names[i]=((AccountInfo)accountAdapter.accounts.get(i)).address;
						}
						showAccountChooser(names);
					}else if(count>0){
						selectAccount(0);
					}
				}
			}else if(preselectedFrom.size()==1){
				// The single candidate must be a String for this array copy to succeed.
				selectAccountByName(((String[])preselectedFrom.toArray(new String[1]))[0]);
			}else{
				showAccountChooser((CharSequence[])preselectedFrom.toArray(new CharSequence[preselectedFrom.size()]));
			}
		}
		// Attachment rows and the menu are refreshed on every path, including when no source was
		// given.
		refreshAttachmentViews();
		invalidateOptionsMenu();
	}

	/**Finds the {@link AccountInfo} with this address and selects
	 * the corresponding navigation item
	 * @param name 
	 * @return false if failed */
	protected final boolean selectAccountByName(String name){
		// A null or empty name returns false. Matching is exact and case-sensitive, and the first
		// match wins.
		boolean result=false;
		if(name!=null){
			int index=-1;
			if(name!=null && name.length()!=0){
				// look for an exact match of the address
				for(AccountInfo item:(List<AccountInfo>)accountAdapter.accounts){
					if(name.equals(item.address)){
						index=accountAdapter.accounts.indexOf(item);
						break;
					}
				}			
			}
			if(index!=-1){
				selectAccount(index);
				result=true;
			}
		}
		return result;
	}

    @Override
    public final void onFileReady(String file){
        // The path is kept for deletion in onDestroy; the set ignores duplicates.
        tempFiles.add(file);
    }

	/**
	 * Replaces any open progress dialog with one showing the given message, just as onTaskStarted
	 * does.
	 */
	public final void showProgress(String message){
		if(progressDialog!=null){ progressDialog.dismiss(); }
		progressDialog=ProgressDialog.show(this, "", message); //$NON-NLS-1$
	}

}
