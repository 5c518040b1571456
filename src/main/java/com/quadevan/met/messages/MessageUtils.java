/*
 * Static helpers over mime4j messages: date extraction from the Date and Received headers, header
 * and plain-text body replacement, a content hash used to spot an already stored message, and a
 * thread key. parseReceivedDate feeds getDate, which buildHash and getDateOr build on.
 */
package com.quadevan.met.messages;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Header;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.field.DateTimeField;
import org.apache.james.mime4j.field.DefaultFieldParser;
import org.apache.james.mime4j.message.BasicBodyFactory;
import org.apache.james.mime4j.message.HeaderImpl;
import org.apache.james.mime4j.stream.Field;

import com.quadevan.contacts.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MessageUtils
{
  /**
   * Returns 0 when the message has no header or no Received field yields a date.
   */
  public static long parseReceivedDate(Message message)
  {
    long parsedDate = 0;

    Header headerFields = message.getHeader();
    if (headerFields != null)
    {
      List rawReceivedFields = headerFields.getFields("received");
      Iterator fieldIterator = rawReceivedFields.iterator();
      
      // Every Received field is tried, and a later parsable one overwrites an earlier result, so
      // the last one in header order wins.
      while (fieldIterator.hasNext())
      {
        Field field = (Field)fieldIterator.next();

        String[] datePart = field.getBody().split(";");
        if (datePart.length > 0)
        {
          // The date is taken after the last semicolon, so a body of the form "from x by y;
          // <date>" yields "<date>" trimmed; a body without a semicolon is parsed whole.
          String rawDate = datePart[datePart.length - 1].trim();

          try
          {
            // Prefixing "Date: " lets the library's Date field parser read the text; a
            // MimeException just skips this field.
            Date date = ((DateTimeField)DefaultFieldParser.parse("Date: " + rawDate)).getDate();
            if (date != null)
            {
              parsedDate = date.getTime();
            }
          }
          catch (MimeException e){}
        }
      }
    }

    return parsedDate;
  }

  private static long getDate(Message message)
  {
    long millis;
    // The Date header wins; Received headers are read only when it is absent or gives 0.
    millis = message.getDate() == null ? 0 : message.getDate().getTime();
    if (millis == 0)
    {
      millis = parseReceivedDate(message);
    }
    return millis;
  }

  public static long getDateOr(Message message, long defaultIfEmpty)
  {
    long result = getDate(message);
    return result != 0 ? result : defaultIfEmpty;
  }

  public static void setTextContent(Message message, String bodyText)
      throws MimeException, UnsupportedEncodingException
  {
    // The previous content is disposed in finally, even when bodyText is null and nothing is
    // replaced.
    Body previousContent = message.getBody();

    // Headers are changed only for non-null text, and the new body is UTF-8 with 8bit transfer
    // encoding to match them.
    try
    {
      if (bodyText != null)
      {
        setHeader(message, "Content-Type", "text/plain; charset=utf-8");
        setHeader(message, "Content-Transfer-Encoding", "8bit");

        message.setBody(new BasicBodyFactory().textBody(bodyText, "utf-8"));
      }
    }
    finally
    {
      if (previousContent != null)
      {
        previousContent.dispose();
      }
    }
  }

  public static void setHeader(Message message, String name, String content)
      throws MimeException
  {
    Header headerFields = message.getHeader();
    
    if (headerFields == null)
    {
      headerFields = new HeaderImpl();
      message.setHeader(headerFields);
    }

    // A null or empty value deletes every field of that name instead of writing an empty header;
    // otherwise setField replaces the field.
    if ((content == null) || (content.equals("")))
    {
      headerFields.removeFields(name);
    }
    else
    {
      headerFields.setField(DefaultFieldParser.parse(name + ": " + content));
    }
  }
  
  /**
   * The date enters as its millisecond value from getDate; after whitespace removal, copies that
   * differ only in folding or spacing hash alike.
   */
  public static String buildHash(Message message)
  {
    String source = AddressFormatter.getHeaderValue(message, "From",         false, "")
         + AddressFormatter.getHeaderValue(message, "Sender",               false,  "")
         + getDate(message)
         + AddressFormatter.getHeaderValue(message, "To",           false,  "")
         + AddressFormatter.getHeaderValue(message, "Cc",            false,  "")
         + AddressFormatter.getHeaderValue(message, "Message-ID",    false,  "")
         + AddressFormatter.getHeaderValue(message, "MIME-Version",  false,  "")
         + AddressFormatter.getHeaderValue(message, "Content-Type",  false,  "")
         + AddressFormatter.getHeaderValue(message, "received",  false,  "");

      // remove all whitespace
      source = source.replaceAll("[\\n\\r\\t\\s]", "");

      return AppUtils.computeHash(source);
  }
  
  public static String getThreadKey(Message message)
  {
      // A non-empty List-Id takes precedence; otherwise the first From address is used.
      String listId = AddressFormatter.getHeaderValue(message, "List-Id", true, null);

      if ((listId != null) && (listId.length() > 0))
      {
          return listId;
      }

      return AddressFormatter.firstAddress(message.getFrom());
  }

}
