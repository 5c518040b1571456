package com.quadevan.met.activity;

import a.a.b.a.b.b_2;
import a.a.b.a.b.d;
import a.a.b.a.b.f;

public final class AttachmentPart implements d {
  b_2 body;
  String filename;
  private String mimeType;
  private String transferEncoding;
  String dispositionType;
  final MessageEdit messageEdit;

  public AttachmentPart(MessageEdit editor, String name, String type, String encoding, String disposition) {
    messageEdit = editor;
    body = null;
    filename = name;
    mimeType = type == null ?  "application/octet-stream" : type;
    transferEncoding = encoding == null ?  "base64" : encoding;
    dispositionType = disposition;
  }
  @Override
  public final b_2 a() {
    return body;
  }
  @Override
  public final void a(b_2 newBody) {
    body = newBody;
  }
  @Override
  public final void a(d parent) {}
  @Override
  public final void a(f header) {}

  @Override
  public final void b() {
    if(body != null) {
      body.b();
    }

  }

  @Override
  public final f c() {
    return null;
  }

  @Override
  public final b_2 d() {
    return null;
  }

  @Override
  public final String e() {
    return mimeType;
  }

  @Override
  public final String f() {
    return transferEncoding;
  }
  @Override
  public final String g() {
    return dispositionType;
  }
  @Override
  public final String h() {
    return filename;
  }

}
