/*
 * Wraps one attachment as a mime4j Entity so it can be carried with the other parts of a message.
 * Only the body, filename, MIME type, transfer encoding and disposition hold data. Header, parent
 * and charset are always absent, and the part is never multipart. The MessageEdit it is built with
 * is stored but not read in this class.
 */
package com.quadevan.met.activity;

import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Header;

public final class AttachmentPart implements Entity {
  Body body;
  String filename;
  private String mimeType;
  private String transferEncoding;
  String dispositionType;
  final MessageEdit messageEdit;

  public AttachmentPart(MessageEdit editor, String name, String type, String encoding, String disposition) {
    messageEdit = editor;
    body = null;
    filename = name;
    // A null type falls back to the generic binary type and a null encoding to base64, so
    // getMimeType and getContentTransferEncoding never return null; a null filename or disposition
    // stays null.
    mimeType = type == null ?  "application/octet-stream" : type;
    transferEncoding = encoding == null ?  "base64" : encoding;
    dispositionType = disposition;
  }
  @Override
  public final Body getBody() {
    return body;
  }
  @Override
  public final void setBody(Body newBody) {
    body = newBody;
  }
  @Override
  public final Entity getParent() {
    return null;
  }
  @Override
  public final void setParent(Entity parent) {}
  @Override
  public final void setHeader(Header header) {}

  @Override
  public final void dispose() {
    // Only the body holds resources; a part whose body was never set has nothing to release.
    if(body != null) {
      body.dispose();
    }

  }

  @Override
  public final Header getHeader() {
    return null;
  }

  @Override
  public final Body removeBody() {
    return null;
  }

  @Override
  public final String getMimeType() {
    return mimeType;
  }

  @Override
  public final String getContentTransferEncoding() {
    return transferEncoding;
  }
  @Override
  public final String getDispositionType() {
    return dispositionType;
  }
  @Override
  public final String getFilename() {
    return filename;
  }

  @Override
  public final boolean isMultipart() {
    return false;
  }

  @Override
  public final String getCharset() {
    return null;
  }

}
