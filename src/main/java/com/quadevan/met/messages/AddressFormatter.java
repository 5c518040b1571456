/*
 * Static helpers over mime4j's message model: header lookup, address formatting and lenient
 * parsing, Message-ID creation, body text and attachment names. The address-text helpers all go
 * through parseAddressList and firstMailbox, so text that yields no mailbox falls back to the text
 * itself instead of failing. getBodyText walks the entity tree through appendText, which recurses
 * into multiparts and converts each text part between plain text and HTML as asked.
 */
package com.quadevan.met.messages;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.quadevan.contacts.R;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.address.Address;
import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.dom.address.MailboxList;
import org.apache.james.mime4j.dom.field.ContentTypeField;
import org.apache.james.mime4j.field.address.LenientAddressBuilder;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.util.MimeUtil;

/**
 * Reads addresses, header values, text and attachment names out of mime4j messages, and parses
 * the address texts stored in message_headers back into addresses.
 */
public final class AddressFormatter
{
	/**
	 * The first field of that name (case-insensitive), unfolded and with encoded words decoded
	 * when decoded is set; defaultValue when there is none.
	 */
	public static String getHeaderValue(Message message, String name, boolean decoded, String defaultValue)
	{
		// A message without a header gets defaultValue, the same as one without the field.
		Field field = message.getHeader() == null ? null : message.getHeader().getField(name);
		if (field == null || field.getBody() == null)
			return defaultValue;
		// Unfolding first removes the line breaks of a folded value, so the decoded result is a
		// single line.
		return decoded ? DecoderUtil.decodeEncodedWords(MimeUtil.unfold(field.getBody()), DecodeMonitor.SILENT) : field.getBody();
	}

	/**
	 * "Name <user@host>, other@host" for a MailboxList or an AddressList; null for null.
	 */
	public static String formatAddresses(List<? extends Address> addresses)
	{
		if (addresses == null)
			return null;
		StringBuilder text = new StringBuilder();
		for (Address address : addresses)
		{
			// The separator goes only between entries, so an empty list gives "".
			if (text.length() > 0)
				text.append(", ");
			// mime4j's formatter is named in full because this class has the same simple name.
			org.apache.james.mime4j.field.address.AddressFormatter.DEFAULT.format(text, address, false);
		}
		return text.toString();
	}

	private static Mailbox firstMailbox(String addresses)
	{
		AddressList list = parseAddressList(addresses);
		MailboxList mailboxes = list == null ? null : list.flatten();
		return mailboxes == null || mailboxes.size() == 0 ? null : mailboxes.get(0);
	}

	/**
	 * The address of the first mailbox in the text, or the text itself when none parses.
	 */
	public static String extractAddress(String addresses)
	{
		Mailbox mailbox = firstMailbox(addresses);
		return mailbox == null ? addresses : mailbox.getAddress();
	}

	/**
	 * The display name of the first mailbox in the text, or its address when it has no name.
	 */
	public static String extractDisplayName(String addresses)
	{
		Mailbox mailbox = firstMailbox(addresses);
		if (mailbox == null)
			return addresses;
		return mailbox.getName() == null || mailbox.getName().length() == 0 ? mailbox.getAddress() : mailbox.getName();
	}

	public static String firstAddress(MailboxList mailboxes)
	{
		return mailboxes == null || mailboxes.size() == 0 ? null : mailboxes.get(0).getAddress();
	}

	public static Mailbox parseMailbox(String address)
	{
		// Unlike parseAddressList, this has no null check of its own.
		return LenientAddressBuilder.DEFAULT.parseMailbox(address);
	}

	public static AddressList parseAddressList(String addresses)
	{
		// Null in gives null out, which the helpers above pass back to their callers.
		return addresses == null ? null : LenientAddressBuilder.DEFAULT.parseAddressList(addresses);
	}

	public static Address[] parseAddressArray(String addresses)
	{
		AddressList list = parseAddressList(addresses);
		return list == null ? null : list.toArray(new Address[list.size()]);
	}

	/**
	 * A new unique Message-ID on the domain of the sender's address.
	 */
	public static String generateMessageId(String from)
	{
		String address = from == null ? null : extractAddress(from);
		int at = address == null ? -1 : address.indexOf('@');
		return MimeUtil.createUniqueMessageId(at < 0 ? "localhost" : address.substring(at + 1));
	}

	/**
	 * The message text: with html, a text/html part as it is or a text/plain one escaped into
	 * HTML; without, a text/plain part or the text of a text/html one. Of alternatives the one
	 * asked for wins; with all, every inline text part is joined, else only the first counts.
	 * Null when the message has no text.
	 */
	public static String getBodyText(Message message, boolean html, boolean all)
	{
		StringBuilder text = new StringBuilder();
		try
		{
			// A text part with no content still counts as found, so it gives "" rather than null.
			return appendText(message, html, all, text) ? text.toString() : null;
		}
		catch (IOException e)
		{
			// Text gathered before a read failure is still returned.
			return text.length() > 0 ? text.toString() : null;
		}
	}

	private static boolean appendText(Entity entity, boolean html, boolean all, StringBuilder text) throws IOException
	{
		Body body = entity.getBody();
		if (body instanceof Multipart)
		{
			List<Entity> parts = ((Multipart) body).getBodyParts();
			if ("multipart/alternative".equalsIgnoreCase(entity.getMimeType()))
			{
				// The first part is the fallback when no part has the wanted type. Otherwise the
				// last matching part wins: plain then HTML with html set picks the HTML part.
				Entity chosen = parts.isEmpty() ? null : parts.get(0);
				for (Entity part : parts)
					if (part.getMimeType().equalsIgnoreCase(html ? "text/html" : "text/plain"))
						chosen = part;
				// Recursing lets the chosen alternative itself be a multipart.
				return chosen != null && appendText(chosen, html, all, text);
			}
			boolean found = false;
			// Without all, the flag check short-circuits further calls after the first part that
			// gave text. With all, every part's text is appended with no separator between them.
			for (Entity part : parts)
				if ((all || !found) && appendText(part, html, all, text))
					found = true;
			return found;
		}
		// Non-text bodies and parts marked as attachments contribute no text, even when they are
		// text/plain.
		if (!(body instanceof TextBody) || "attachment".equalsIgnoreCase(entity.getDispositionType()))
			return false;
		boolean partHtml = "text/html".equalsIgnoreCase(entity.getMimeType());
		if (!partHtml && !"text/plain".equalsIgnoreCase(entity.getMimeType()))
			return false;
		String partText = IOUtils.toString(((TextBody) body).getReader());
		if (html && !partHtml)
			partText = TextUtils.htmlEncode(partText).replace("\n", "<br>");
		else if (!html && partHtml)
			partText = Html.fromHtml(partText).toString();
		text.append(partText);
		return true;
	}

	/**
	 * The part's file name (its Content-Disposition filename or Content-Type name, encoded words
	 * decoded), or a generic name.
	 */
	public static String getAttachmentName(Context context, Entity part)
	{
		String name = part.getFilename();
		// The Content-Type name parameter is read only when there is no disposition filename.
		Field type = name == null && part.getHeader() != null ? part.getHeader().getField("Content-Type") : null;
		if (type instanceof ContentTypeField)
			name = ((ContentTypeField) type).getParameter("name");
		// The generic name comes from resources when neither name exists.
		return name == null ? context.getString(R.string.attachment_no_name) : DecoderUtil.decodeEncodedWords(name, DecodeMonitor.SILENT);
	}
}
