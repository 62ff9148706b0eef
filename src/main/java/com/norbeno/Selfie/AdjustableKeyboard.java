/*
 * Keyboard layout that reports its height plus a settable number of extra pixels. It also keeps
 * the Enter key (first code 10) and the cancel key as the parent constructor builds each key from
 * XML. Every key is built as an XmlKey, and when several keys share one of those codes the last
 * one parsed is kept. resetKeyLabels works on the kept Enter key, so it does nothing until a
 * layout with such a key has been parsed.
 */
package com.norbeno.Selfie;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

public final class AdjustableKeyboard extends Keyboard {
  private int extra = 0;
  private Key cancelKey;
  private Key enterKey;
  
  public AdjustableKeyboard(Context context, int xmlLayoutResId) {
    super(context, xmlLayoutResId);
  }
  
  @Override
  protected final Key createKeyFromXml(
		  Resources res, Row parent, int x, int y, XmlResourceParser parser
		  ) {
      Key key = new XmlKey(res, parent, x, y, parser);
	  // Only the first code of each key is checked.
	  if (key.codes[0] == 10) {
		  enterKey = key;
	  } else if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {
		  cancelKey = key;
	  }
      return key;
  }
  
  // clears the Enter key's text, label and popup
  final void resetKeyLabels() {
	  if (enterKey != null) {
		  enterKey.text = null;
		  enterKey.label = null;
		  enterKey.popupCharacters = null;
		  enterKey.popupResId = 0;
		  
		  if (enterKey.iconPreview != null) {
			  enterKey.iconPreview.setBounds(0, 0, 
					  enterKey.iconPreview.getIntrinsicWidth(),
					  enterKey.iconPreview.getIntrinsicHeight());
		  }
	  }
  }
  
  // in pixels, 0 by default
  public final void setExtraHeight(int height) {
      extra = height;
  }
  
  @Override
  public final int getHeight() {
    // For example, a layout height of 300 with extra 40 reports 340, and a negative value reports
    // less than the layout.
    return super.getHeight() + extra;
  }
}
