/*
 * Turns a dialog list click into an account selection: the clicked index picks an entry of
 * choices, so the array must list the dialog items in the same order.
 */
package com.quadevan.met.activity;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
  final MessageEdit editor;
  final CharSequence[] choices;
  ChoiceClickListener(MessageEdit editor, CharSequence[] choices) {
    this.editor = editor;
    this.choices = choices;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    editor.selectAccountByName(choices[which].toString());
  }
}
