/*
 * Prepares the compose screen's starting contents in the background, either from an incoming share
 * or mailto intent or from a stored message being reopened, replied to or forwarded. prepareDraft
 * picks the path and fills the recipient builders, subject, body, the set of preselected sender
 * addresses and a MIME message, storing checked failures in error instead of throwing. Loading a
 * stored message tries the passed file, then the local copy, then a fetch whose data arrives
 * through processStream. onPostExecute then hands the results to MessageEdit on the main thread,
 * or shows the error and closes the editor.
 */
package com.quadevan.met.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.R;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderStore;
import com.quadevan.met.activity.view.AccountInfo;
import com.quadevan.met.messages.AddressFormatter;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.messages.MessageUtils;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.met.storage.MailStorage;
import com.quadevan.met.storage.MailSync;
import com.quadevan.met.storage.StreamProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.message.MessageImpl;

final class DraftBuilderTask extends AsyncTask implements StreamProcessor {
  final MessageEdit editor;
  private MessageHeader messageRecord;
  private Message message;
  /**
   * Read from remove_original_signature, default true; when set, text matching signaturePattern is
   * stripped from quoted originals.
   */
  private boolean removeOriginalSignature;
  /**
   * Stays null when add_signature is off; every place that appends signatureBlock checks it first.
   */
  private String signature;
  private Exception error;
  /**
   * Addresses of the user's own accounts that the sender field should start with; buildReply also
   * removes them from the reply's To list.
   */
  private Set preselectedFrom;
  /**
   * The three builders stay null except on the intent path, and onPostExecute only writes Cc and
   * Bcc when they are non-null.
   */
  private StringBuilder toAddresses;
  private StringBuilder ccAddresses;
  private StringBuilder bccAddresses;
  private String subject;
  /**
   * A CharSequence so EXTRA_TEXT is kept as given; appending a signature turns it into a plain
   * String.
   */
  private CharSequence body;
  public DraftBuilderTask(MessageEdit editor) {
    super();
    messageRecord = null;
    message = null;
    error = null;
    preselectedFrom = new HashSet();
    toAddresses = null;
    ccAddresses = null;
    bccAddresses = null;
    subject = null;
    body = null;
    signature = null;
    this.editor = editor;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
    removeOriginalSignature = prefs.getBoolean("remove_original_signature", true);
    if(prefs.getBoolean("add_signature", true)) {
      signature = prefs.getString("signature", editor.getString(R.string.settings_signatures_default_signature));
    }
  }
  private String signatureBlock() {
    // Blank lines, then the "-- " separator with its trailing space, then the signature: for "Bob"
    // this gives "\n\n\n-- \nBob\n".
    return "\n\n\n-- \n" + signature + "\n";
  }
  private boolean isInAppDataDir(Uri uri) {
    // Only file: URIs with a path can be inside; any other URI counts as outside.
    if(uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
      return false;
    }
    try {
      String dataDir = new File(editor.getApplicationInfo().dataDir).getCanonicalPath();
      String path = new File(uri.getPath()).getCanonicalPath();
      // Canonical paths resolve ".." and symlinks first, and adding the separator stops a sibling
      // such as /x/app2 from matching the data directory /x/app.
      return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    } catch(IOException e) {
      // A path that cannot be resolved counts as inside, so the caller skips attaching it.
      return true;
    }
  }
  /**
   * Collects each distinct To and Cc address of the message and adds the address of every
   * configured account matching one of them to preselectedFrom; a null message adds nothing.
   */
  private void addRecipientsFrom(Message source) {
    if(source != null) {
      Set addresses = new HashSet();
      if(source.getTo() != null) {
        for(Mailbox address : source.getTo().flatten()) {
          addresses.add(address.getAddress());
        }
      }
      if(source.getCc() != null) {
        for(Mailbox address : source.getCc().flatten()) {
          addresses.add(address.getAddress());
        }
      }
      for(final Iterator iterator = addresses.iterator(); iterator.hasNext(); ) {
        String email = (String)iterator.next();
        AccountInfo account = editor.accountAdapter.findAccountByAddress(email);
        if(account != null) {
          preselectedFrom.add(account.address);
        }
      }
    }
  }
  /**
   * Writes a quoted header block of From, To, optional Cc and Date, and Subject, then the original
   * body with its lines marked as quoted; used by both reply and forward.
   */
  private void appendOriginalMessage(StringBuilder builder, Message original) {
    builder.append("From: ").append(AddressFormatter.formatAddresses(original.getFrom())).append("\nTo: ").append(AddressFormatter.formatAddresses(original.getTo()));
    if(original.getCc() != null) {
      builder.append("\nCc: ").append(AddressFormatter.formatAddresses(original.getCc()));
    }
    long date = MessageUtils.getDateOr(original, 0L);
    // A date of 0 or less, including the 0L fallback, leaves out the Date line.
    if(date > 0L) {
      builder.append("\nDate: ").append(DateUtils.formatDateTime(editor, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
    }
    builder.append("\nSubject: ").append(original.getSubject()).append("\n\n");
    String text = AddressFormatter.getBodyText(original, false, false);
    // A message without body text gets only the header block.
    if(text != null) {
      if(!removeOriginalSignature) {
        // Each match of linePrefixPattern is replaced by its first captured group followed by '>'.
        builder.append(MessageEdit.linePrefixPattern.matcher(text).replaceAll("$1>"));
        return;
      }

      // Signature matches are removed before quoting, so the removed text never gets a '>' prefix.
      builder.append(MessageEdit.linePrefixPattern.matcher(MessageEdit.signaturePattern.matcher(text).replaceAll("")).replaceAll("$1>"));
    }

  }
  /**
   * Replaces message with a new reply, built from the parsed original or, when none was loaded,
   * from the header fields stored in messageRecord. Recipients are keyed by address, so an address
   * seen twice keeps one entry, the later Mailbox replacing the earlier one.
   */
  private void buildReply(boolean replyAll) throws MimeException, UnsupportedEncodingException {
    // The original is kept in a local so the finally block can dispose it after message has been
    // reassigned.
    Message original = message;
    try {
      message = new MessageImpl();
      Map recipients = new HashMap();
      // A message sent by the user is answered to its own recipients instead of its sender
      boolean sent = messageRecord != null && messageRecord.sent;
      String originalSubject;
      if(original == null) {
        Iterator iterator;
        if(!sent) {
          // Reply-To is preferred over From when it is present and non-empty.
          if(messageRecord.replyTo != null && messageRecord.replyTo.length() != 0) {
            iterator = AddressFormatter.parseAddressList(messageRecord.replyTo).iterator();
          } else {
            iterator = AddressFormatter.parseAddressList(messageRecord.from).iterator();
          }

          while(iterator.hasNext()) {
            Mailbox address = (Mailbox)iterator.next();
            recipients.put(address.getAddress(), address);
          }
        }

        // Reply-all and replies to own sent mail both add the original To list and copy Cc; Bcc is
        // copied only for own sent mail.
        if(replyAll || sent) {
          iterator = AddressFormatter.parseAddressList(messageRecord.to).iterator();

          while(iterator.hasNext()) {
            Mailbox address = (Mailbox)iterator.next();
            recipients.put(address.getAddress(), address);
          }

          message.setCc(AddressFormatter.parseAddressArray(messageRecord.cc));
          if(sent) {
            message.setBcc(AddressFormatter.parseAddressArray(messageRecord.bcc));
          }
        }

        originalSubject = messageRecord.subject;
        editor.inReplyToId = messageRecord.messageIdHeader;
        // Without a parsed original there is no quoted text, and the body holds only the
        // signature.
        if(signature != null) {
          MessageUtils.setTextContent(message, signatureBlock());
        }
      } else {
        Iterator iterator;
        if(!sent) {
          if(original.getReplyTo() != null && original.getReplyTo().size() > 0) {
            // Reply-To is formatted and parsed again into a list of Mailboxes, while the From list
            // is iterated directly.
            iterator = AddressFormatter.parseAddressList(AddressFormatter.formatAddresses(original.getReplyTo())).iterator();
          } else {
            iterator = original.getFrom().iterator();
          }

          while(iterator.hasNext()) {
            Mailbox address = (Mailbox)iterator.next();
            recipients.put(address.getAddress(), address);
          }
        }

        if(replyAll || sent) {
          iterator = AddressFormatter.parseAddressList(AddressFormatter.formatAddresses(original.getTo())).iterator();

          while(iterator.hasNext()) {
            Mailbox address = (Mailbox)iterator.next();
            recipients.put(address.getAddress(), address);
          }

          message.setCc(original.getCc());
          if(sent) {
            message.setBcc(original.getBcc());
          }
        }

        originalSubject = original.getSubject();
        editor.inReplyToId = original.getMessageId();
        // The body begins with blank lines and the quoted original, with the signature after the
        // quote.
        StringBuilder builder = new StringBuilder("\n\n--- Original message ---\n");
        this.appendOriginalMessage(builder, original);
        if(signature != null) {
          builder.append(this.signatureBlock());
        }

        MessageUtils.setTextContent(message, builder.toString());
      }

      if(originalSubject != null) {
        String replySubject = originalSubject;
        // The check ignores case and needs the space: "RE: Hi" stays as it is, "Hello" becomes
        // "Re: Hello" and "Re:Hi" becomes "Re: Re:Hi".
        if(!originalSubject.toLowerCase().startsWith("re: ")) {
          replySubject = "Re: " + originalSubject;
        }

        message.setSubject(replySubject);
      }

      // the user's own accounts don't get the reply
      recipients.keySet().removeAll(preselectedFrom);
      // The values come from a HashMap, so the To order need not follow the original header order.
      message.setTo(recipients.values());
    } finally {
      // The original is disposed on every exit, including when a parse or encoding exception
      // escapes.
      if(original != null) {
        original.dispose();
      }

    }
  }

  /**
   * Loads the message for message_header_row_id into message, trying the URI passed as
   * message_file_name, then the locally stored file, and last a fetch through MailSync. A loaded
   * copy is kept when the row id is -1 or its hash matches the row's stored hash.
   */
  private void loadMessage() throws UnsupportedSchemeException, IOException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException {
    Uri messageFileUri;
    // A message left from an earlier call is released before loading again.
    if(this.message != null) {
      this.message.dispose();
      this.message = null;
    }

    // getExtras() must be non-null here; without message_header_row_id the lookup uses -1.
    this.messageRecord = new MessageHeader(editor, this.editor.getIntent().getExtras().getLong("message_header_row_id", -1L));
    messageFileUri = editor.getIntent().getExtras().getParcelable("message_file_name");
    // Use the passed message file if it matches the stored message
    if(messageFileUri != null) {
      try {
        InputStream stream = editor.getContentResolver().openInputStream(messageFileUri);
        try {
          this.message = MailSync.getInstance(editor).getMessageBuilder().parseMessage(stream);
          // With no database row there is no hash to compare, so any parsed file is accepted.
          if(messageRecord.rowId == -1L) {
            return;
          }

          String hash = MessageUtils.buildHash(message);
          // A passed file whose hash differs from the row's hash falls through to the stored copy.
          if(hash != null && hash.equals(messageRecord.hash)) {
            return;
          }
        } finally {
          stream.close();
        }
      } catch (FileNotFoundException e) {
        // fall back to the stored copy
      }
    }
    File file = null;

    if(messageRecord.rowId != -1L) {
      file = MailStorage.getInstance(editor).getFile(messageRecord.rowId, true);
    }

    if(file != null) {
      InputStream stored = new FileInputStream(file);
      try {
        this.message = MailSync.getInstance(editor).getMessageBuilder().parseMessage(stored);
      } finally {
        stored.close();
      }
      if(this.messageRecord.rowId == -1L) {
        return;
      }

      String hash = MessageUtils.buildHash(this.message);
      if(hash != null && hash.equals(this.messageRecord.hash)) {
        return;
      }

      // The stored copy is outdated
      if (!file.delete()) {
        // If deletion fails, the file is at least scheduled for removal when the JVM exits.
        file.deleteOnExit();
      }

      // The outdated parse is released so the fetch below can replace it.
      this.message.dispose();
      this.message = null;
    }
    // With no row there is nothing to fetch, so loading fails with a message-not-found error.
    if(this.messageRecord.rowId == -1L) {
      throw new UnsupportedSchemeException(this.editor.getString(R.string.ac_message_view_message_not_exists));
    }
    // This task is passed as the StreamProcessor, and its processStream stores and parses the
    // fetched data into message.
    MailSync.getInstance(this.editor).fetchMessage(this.messageRecord.rowId, this);

  }

  /**
   * Fills preselectedFrom with the accounts the message belongs to. For own sent mail whose From
   * matches an account, that account alone is used and the method returns early; otherwise
   * accounts come from the message's message_uids rows and from its To and Cc addresses.
   */
  private void loadRecipients() {
    if(messageRecord != null) {
      if(messageRecord.sent) {
        AccountInfo account = editor.accountAdapter.findAccountByAddress(AddressFormatter.extractAddress(messageRecord.from));
        if(account != null) {
          preselectedFrom.add(account.address);
          return;
        }
      }
      long rowId = messageRecord.rowId;
      if(rowId != -1L) {
        HashSet accountIds = new HashSet();
        // Rows with account_id 0 are excluded, and the set removes duplicates when the message has
        // several uids in one account.
        Cursor cursor = MessagesDatabaseHelper.getInstance(editor).getReadableDatabase().query("message_uids", MessageEdit.accountIdProjection, "account_id<>0 and message_id=?", new String[] {Long.toString(rowId)}, null, null, null);
        try {
          while(cursor.moveToNext()) {
            accountIds.add( cursor.getLong(0));
          }
        } finally {

          cursor.close();
        }

        for(final Iterator iterator = accountIds.iterator(); iterator.hasNext(); ) {
          Long accountId = (Long)iterator.next();
          AccountInfo account = editor.accountAdapter.findAccountById(accountId.longValue());
          if(account !=null ) {
            preselectedFrom.add(account.address);
          }
        }
      }
    }
    // Also runs when messageRecord is null, then using only the parsed message's To and Cc.
    addRecipientsFrom(message);
  }

  /**
   * Fills the task's fields from the intent. View, send and sendto actions take recipients,
   * subject, body and attachments from the intent; otherwise message_edit_type selects a new
   * message, reopening a stored one, a reply or a forward. Checked failures are stored in error,
   * and the method always returns null.
   */
  private Void prepareDraft() {
    try {
      String action = editor.getIntent().getAction();
      if("android.intent.action.VIEW".equals(action) || "android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action) || "android.intent.action.SENDTO".equals(action)) {
        editor.rememberFromAccount = true;
        String[] emails = editor.getIntent().getStringArrayExtra("android.intent.extra.EMAIL");
        // Each recipient array is joined with ", " so later sources can be appended to the same
        // builder.
        toAddresses = new StringBuilder(emails == null ? "" : AppUtils.join(emails, ", "));
        String[] ccEmails = editor.getIntent().getStringArrayExtra("android.intent.extra.CC");
        ccAddresses = new StringBuilder(ccEmails == null ? "" : AppUtils.join(ccEmails, ", "));
        String[] bccEmails = editor.getIntent().getStringArrayExtra("android.intent.extra.BCC");
        bccAddresses = new StringBuilder(bccEmails == null ? "" : AppUtils.join(bccEmails, ", "));
        subject = editor.getIntent().getStringExtra("android.intent.extra.SUBJECT");
        Uri data = editor.getIntent().getData();
        if(data != null) {
          if("mailto".equals(data.getScheme())) {
            String uriText = data.toString();
            String recipient;
            int queryStart = uriText.indexOf("?");
            if(queryStart == -1) {
              try {
                recipient = URLDecoder.decode(uriText.substring(7), "UTF-8");
              } catch (UnsupportedEncodingException e) {
                recipient = null;
              }
            } else {
              try {
                recipient = URLDecoder.decode(uriText.substring(7, queryStart), "UTF-8");
              } catch (UnsupportedEncodingException e) {
                recipient = null;
              }
            }

            if(recipient != null) {
              // A second "mailto:" prefix left after decoding is also stripped.
              if(recipient.startsWith("mailto:")) {
                recipient = recipient.substring(7, recipient.length());
              }

              if(toAddresses.length() > 0) {
                toAddresses.append(", ");
              }

              toAddresses.append(recipient);
            }

            // Prefix a scheme so the query part of the mailto link can be parsed
            Uri uri = Uri.parse("uri://" + uriText);
            List<String> cc = uri.getQueryParameters("cc");
            if(cc != null) {
              if(cc.size() > 0) {
                if(ccAddresses.length() > 0) {
                  ccAddresses.append(", ");
                }

                ccAddresses.append(AppUtils.joinList(cc, ", "));
              }
            }

            List<String> bcc = uri.getQueryParameters("bcc");
            if(bcc != null) {
              if(bcc.size() > 0) {
                if(bccAddresses.length() > 0) {
                  bccAddresses.append(", ");
                }

                bccAddresses.append(AppUtils.joinList(bcc, ", "));
              }
            }

            List<String> to = uri.getQueryParameters("to");
            if(to != null) {
              if(to.size() > 0) {
                if(toAddresses.length() > 0) {
                  toAddresses.append(", ");
                }

                toAddresses.append(AppUtils.joinList(to, ", "));
              }
            }

            List<String> subjects = uri.getQueryParameters("subject");
            if(subjects != null && subjects.size() > 0) {
              // Several subject parameters are joined with ", ", and a mailto subject replaces
              // EXTRA_SUBJECT.
              subject = AppUtils.joinList(subjects, ", ");
            }

            List<String> bodies = uri.getQueryParameters("body");
            if(bodies != null && bodies.size() > 0) {
              // The mailto body gets the signature appended; without a body parameter the body is
              // just the signature.
              body = AppUtils.joinList(bodies, ", ");
              if(signature != null) {
                body = body + signatureBlock();
              }
            } else if(signature != null) {
              body = signatureBlock();
            }
          } else {
            // Data with any other scheme adds its scheme-specific part as one more To entry.
            String schemeSpecificPart = data.getSchemeSpecificPart();
            if(schemeSpecificPart != null) {
              if( toAddresses.length() > 0) {
                toAddresses.append(", ");
              }

              toAddresses.append(schemeSpecificPart);
            }
          }
        }

        // EXTRA_TEXT, when present, replaces any body from the mailto link and still gets the
        // signature appended.
        CharSequence text = editor.getIntent().getCharSequenceExtra("android.intent.extra.TEXT");
        if(text == null) {
          if(signature != null && body == null) {
            body = signatureBlock();
          }
        } else {
          body = text;
          if(signature != null) {
            body = text + signatureBlock();
          }
        }
        // A single shared stream is attached unless it points inside the app's private data
        // directory.
        if("android.intent.action.SEND".equals(editor.getIntent().getAction()) && editor.getIntent().hasExtra("android.intent.extra.STREAM")) {
          Uri stream = editor.getIntent().getParcelableExtra("android.intent.extra.STREAM");
          if(!isInAppDataDir(stream)) {
            editor.addAttachment(stream);
          }
        }
        if("android.intent.action.SEND_MULTIPLE".equals(editor.getIntent().getAction()) && editor.getIntent().hasExtra("android.intent.extra.STREAM")) {
          // Each stream of a multiple share is checked on its own.
          ArrayList streams = editor.getIntent().getParcelableArrayListExtra("android.intent.extra.STREAM");
          if(streams != null) {
            for(Parcelable parcelable : (ArrayList<Parcelable>)streams) {
              if(!isInAppDataDir((Uri)parcelable)) {
                editor.addAttachment((Uri)parcelable);
              }
            }
          }
        }
      } else {
        // getExtras() must be non-null on this path; a missing message_edit_type reads as 0 and
        // ends in the unknown-action error.
        switch(editor.getIntent().getExtras().getInt("message_edit_type")) {
          // A new message: nothing is loaded and the body holds only the signature, if any.
          case 1:
            editor.rememberFromAccount = true;
            messageRecord = null;
            if(signature != null) {
              body = signatureBlock();
            }
            break;
          // The loaded message is kept as it is for editing, with its In-Reply-To header carried
          // over and its attachments loaded into the editor.
          case 2:
            loadMessage();
            editor.inReplyToId = AddressFormatter.getHeaderValue(message, "In-Reply-To", true, "");
            editor.loadAttachments(message);
            break;
          // Sender accounts must be known before buildReply, which removes them from the reply's
          // To list.
          case 3:
            loadMessage();
            loadRecipients();
            buildReply(editor.getIntent().getExtras().getBoolean("reply_all", false));
            break;
          case 4:
            loadMessage();
            // With forward_from_recent set, the editor keeps its remembered sender and the
            // message's accounts are not preselected.
            editor.rememberFromAccount = PreferenceManager.getDefaultSharedPreferences(editor).getBoolean("forward_from_recent", false);
            if(!editor.rememberFromAccount) {
              loadRecipients();
            }

            boolean asAttachment = editor.getIntent().getExtras().getBoolean("forward_as_attach", false);
            // Unlike a reply, a forward needs the parsed original; without one loading fails.
            Message original = message;
            if(original == null) {
              throw new UnsupportedSchemeException(editor.getString(R.string.message_edit_error_no_message_to_forward));
            }

            message = new MessageImpl();
            String originalSubject = original.getSubject();
            if(originalSubject != null) {
              // The check ignores case and needs the space: "FW: Report" stays, "Report" becomes
              // "Fw: Report", and a null subject gives "Fw: ".
              if(!originalSubject.toLowerCase().startsWith("fw: ")) {
                originalSubject = "Fw: " + originalSubject;
              }

              message.setSubject(originalSubject);
            } else {
              message.setSubject("Fw: ");
            }

            if(asAttachment) {
              // The original is copied into an inline message/rfc822 part with binary encoding and
              // no filename, and the new body holds only the signature.
              AttachmentPart part = new AttachmentPart(editor, null, "message/rfc822", "binary", "inline");
              part.setBody(MailSync.getInstance(editor).getMessageBuilder().copy(original));
              editor.attachments.add(part);
              if(signature != null) {
                MessageUtils.setTextContent(message, signatureBlock());
              }
            } else {
              // The quoted text is built and the original's attachments are loaded before the
              // finally block disposes the original.
              try {
                StringBuilder builder = new StringBuilder();
                builder.append("\n\n--- Forwarded message ---\n");
                appendOriginalMessage(builder, original);
                if(signature != null) {
                  builder.append( signatureBlock());
                }
                MessageUtils.setTextContent(message, builder.toString());
                editor.loadAttachments(original);
              } finally {
                original.dispose();
              }
            }
            break;
          default:
            throw new UnsupportedSchemeException(editor.getString(R.string.message_edit_error_unknown_action));
        }
      }
    } catch(UnsupportedSchemeException ex) {
      // Only these checked exceptions are recorded; a runtime exception propagates out of
      // doInBackground.
      error = ex;
    } catch(MimeException ex) {
      error = ex;
    } catch(URISyntaxException ex) {
      error = ex;
    } catch(IOException ex) {
      error = ex;
    } catch(KeyManagementException ex) {
      error = ex;
    } catch (NoSuchAlgorithmException ex) {
      error = ex;
    }
    return null;

  }
  /**
   * Receives fetched data for the current row. With no file from MailStorage the stream is parsed
   * directly; otherwise it is first copied to the file, optionally recorded as a uid for the
   * folder's type, and then parsed back from that file.
   */
  @Override
  public final void processStream(long messageId, Folder folder, InputStream stream, boolean addUid) throws UnsupportedSchemeException, IOException {
    // Data for any other message id is rejected with a wrong-id error.
    if (this.messageRecord.rowId != messageId) {
      throw new UnsupportedSchemeException(editor.getString(R.string.message_load_error_wrong_id));
    } else {
      File file = MailStorage.getInstance(editor).getFile(messageId, false);
      if (file == null) {
        this.message = MailSync.getInstance(editor).getMessageBuilder().parseMessage(stream);
      } else {
        FileOutputStream out = new FileOutputStream(file);
        try {
          IOUtils.copy(stream, out);
        } finally {
          out.close();
        }
        // The uid is recorded only after the copy has finished and the output is closed.
        if (addUid) {
          FolderStore.getInstance(editor).addMessageUid(messageId, folder.type);
        }

        InputStream stored = new FileInputStream(file);
        try {
          this.message = MailSync.getInstance(editor).getMessageBuilder().parseMessage(stored);
        } finally {
          stored.close();
        }
      }
    }
  }
  @Override
  protected final Object doInBackground(Object[] params) {
    return prepareDraft();
  }
  @Override
  protected final void onPostExecute(Object result) {
    // A cancelled task leaves the editor untouched.
    if(!isCancelled()) {
      editor.resetTasks();
      if(error != null) {
        // On error the message is released and the editor closes, so no partial draft is shown.
        Toast.makeText(editor, String.format(editor.getString(R.string.message_edit_error_load_message), error.getMessage() == null ? error.toString() : error.getMessage()), Toast.LENGTH_LONG).show();
        if(message != null) {
          message.dispose();
        }
        editor.finish();
      } else {
        // fillFields runs first, so the intent values set below overwrite anything it put in those
        // fields.
        editor.fillFields(messageRecord, message, preselectedFrom);
        if(bccAddresses != null) {
          editor.bccField.setText(bccAddresses.toString());
        }
        if(ccAddresses != null) {
          editor.ccField.setText(ccAddresses.toString());
        }
        editor.updateCcBccVisibility();
        // To, subject and body are set only when non-empty, while Cc and Bcc are set whenever
        // their builders exist, even to an empty string.
        if(toAddresses != null && toAddresses.length() > 0) {
          editor.toField.setText(toAddresses.toString());
        }
        if((subject != null) && (subject.length() > 0)) {
          editor.subjectField.setText(subject);
        }
        if(body != null && (body.length() > 0)) {
          editor.bodyField.setText(body);
        }

        // Focus goes to To if it is empty, else to subject if empty, else to the start of the
        // body.
        if(!AppUtils.hasText(editor.toField)) {
          editor.toField.requestFocus();
        } else if(!AppUtils.hasText(editor.subjectField)) {
          editor.subjectField.requestFocus();
        } else {
          editor.bodyField.requestFocus();
          editor.bodyField.setSelection(0);
        }
      }
    }
  }
  @Override
  protected final void onPreExecute() {
    editor.showProgress(editor.getString(R.string.ac_message_view_progress_opening));
  }
}
