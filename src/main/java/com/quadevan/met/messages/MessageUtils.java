package com.quadevan.met.messages;

import a.a.b.a.a_2;
import a.a.b.a.b.b_2;
import a.a.b.a.b.f;
import a.a.b.a.b.g;
import a.a.b.a.b.c.k;
import a.a.b.a.c.aj;
import a.a.b.a.e.o;
import a.a.b.a.h.j;

import com.quadevan.contacts.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MessageUtils
{
  /**
   * Loops over all Received fields, so the last one that parses wins. The date is the text after
   * the last ';'. Parse errors are skipped, and the result is 0 if none parse.
   */
  public static long parseReceivedDate(g message)
  {
    long parsedDate = 0;

    f headerFields = message.c();
    if (headerFields != null)
    {
      List rawReceivedFields = headerFields.b("received");
      Iterator fieldIterator = rawReceivedFields.iterator();
      
      while (fieldIterator.hasNext())
      {
        j header = (j)fieldIterator.next();

        String[] datePart = header.h().split(";");
        if (datePart.length > 0)
        {
          String rawDate = datePart[datePart.length - 1].trim();

          try
          {
            Date date = ((k)aj.a("Date: " + rawDate)).a();
            if (date != null)
            {
              parsedDate = date.getTime();
            }
          }
          catch (a_2 e){}
        }
      }
    }

    return parsedDate;
  }

  private static long getDate(g message)
  {
    long millis;
    // A missing Date header gives 0, which triggers the Received fallback.
    millis = message.k() == null ? 0 : message.k().getTime();
    if (millis == 0)
    {
      millis = parseReceivedDate(message);
    }
    return millis;
  }

  public static long getDateOr(g message, long defaultIfEmpty)
  {
    long result = getDate(message);
    // 0 is treated as having no date.
    return result != 0 ? result : defaultIfEmpty;
  }

  public static void setTextContent(g message, String bodyText)
      throws a_2, UnsupportedEncodingException
  {
    // The previous content goes to b() in finally, even when bodyText is null and nothing is
    // replaced.
    b_2 previousContent = message.d();

    try
    {
      if (bodyText != null)
      {
        setHeader(message, "Content-Type", "text/plain; charset=utf-8");
        setHeader(message, "Content-Transfer-Encoding", "8bit");

        message.a(new a.a.b.a.e.f().a(bodyText, "utf-8"));
      }
    }
    finally
    {
      if (previousContent != null)
      {
        previousContent.b();
      }
    }
  }

  public static void setHeader(g message, String name, String content)
      throws a_2
  {
    f headerFields = message.c();
    
    if (headerFields == null)
    {
      headerFields = new o();
      message.a(headerFields);
    }

    // null and "" content are handled alike.
    if ((content == null) || (content.equals("")))
    {
      headerFields.c(name);
    }
    else
    {
      headerFields.b(aj.a(name + ": " + content));
    }
  }
  
  public static String buildHash(g message)
  {
    // Changing these headers or their order changes every hash, and stored rows no longer match in
    // findIdByHash.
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

      source = AppUtils.computeHash(source);

      return source;
  }
  
  public static String getThreadKey(g message)
  {
      String listId = AddressFormatter.getHeaderValue(message, "List-Id", true, null);

      // An empty List-Id falls back to the first From address.
      if ((listId != null) && (listId.length() > 0))
      {
          return listId;
      }

      return AddressFormatter.firstAddress(message.l());
  }

}
