package com.quadevan.met.storage;

import android.content.Context;

import com.quadevan.contacts.AppUtils;

import java.io.File;

/**
 * Class used to manage external storage for cached emails
 */
public final class MailStorage {
  /**
   * The context passed to the first getInstance call is kept for the life of the process.
   */
  Context context;
  private static MailStorage instance;
  
  private MailStorage(Context context)
  {
    this.context = context;
  }

  /**
   * Creates singleton instance
   */
  public synchronized static MailStorage getInstance(Context context)
  {
    // Later calls return the existing instance and ignore the context they pass.
    if (instance == null)
    {
      instance = new MailStorage(context);
    }
    
    return instance;
  }
  
  /**
   * Computes a file name from an id
   */
  private static String fileName(long id)
  {
    String name;
    
    String idString = Long.toString(id);
    
    // if id is 4 digits or more, a sub directory is inserted for
    // every digit but the 3 least significant
    
    if (idString.length() > 3)
    {
      // Example: id 12345 gives digitCount 2, so the name is "1/2/345.msg". Id 42 stays flat as
      // "42.msg".
      int digitCount = idString.length() - 3;
      StringBuilder stringBuilder = new StringBuilder();
      
      for (int charIndex = 0 ; charIndex < digitCount ; charIndex++)
      {
        stringBuilder.append(idString.charAt(charIndex)).append(File.separator);
      }
      
      stringBuilder.append(idString.substring(digitCount, digitCount + 3));
      
      name = stringBuilder.toString();
    }
    else
    {
      name = idString;
    }
    
    // append extension
    
    name = name + ".msg";
    
    return name;
  }
  
  /**
   * Computes the file object for an id
   */
  public final File getFile(long id, boolean requireExists)
  {
    // Returns null if storage is unavailable or a needed directory is missing, or if a read finds
    // no file.
    File result;
    
    // read or write access?
    
    boolean access = requireExists ? 
        AppUtils.isExternalStorageReadable() : AppUtils.isExternalStorageWritable();
    
    File baseDirectory = null;
    
    if (access)
    {
      // getExternalFilesDir returns null when external storage cannot be used.
      baseDirectory = context.getExternalFilesDir("mailstorage");
    }
        
    if (baseDirectory != null)
    {
      result = new File(baseDirectory.getAbsolutePath() + File.separator + fileName(id));
      
      // A read never creates directories. A write creates the parent directories but not the file
      // itself.
      File resultParent = result.getParentFile();
      
      // can only access external storage if the parent already exists or we can create it
      
      if ((resultParent == null) || 
          (resultParent.exists()) ||
          (!requireExists && resultParent.mkdirs()))
      {
        // either create a new file or fail if read requires an existing file and none exists
        
        if (!requireExists || result.exists())
        {
          return result;
        }
      }
    }
    
    // failed
    
    return null;
  }

  
}
