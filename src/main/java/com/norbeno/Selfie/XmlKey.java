/*
 * Keyboard key built from layout XML that, besides the standard attributes read by Keyboard.Key,
 * picks up an icon resource id and "flit" character and label sets. These come from dedicated
 * attributes, or, when flitCharacters is absent, from "flit"-prefixed key text and popup
 * characters, which the constructor strips off. The key also shifts the touch area of cancel keys
 * and changes how a release updates its state.
 */
package com.norbeno.Selfie;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.util.Xml;

public final class XmlKey extends Keyboard.Key {
    private static final int flitPrefixLength = "flit".length();
    /**
     * Stays -1 when the keyIcon attribute is absent; a present value that is not a resource
     * reference yields 0.
     */
    private int keyIconResId = -1;
    private boolean flitEnabled;
    private CharSequence flitCharacters;
    private CharSequence flitCharactersShifted;
    private CharSequence flitLabels;
    private CharSequence flitLabelsShifted;

    public XmlKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        super(res, parent, x, y, parser);

        AttributeSet attr = Xml.asAttributeSet(parser);
        for (int i = 0; i < attr.getAttributeCount(); i++) {
            String name = attr.getAttributeName(i);
            if (name.equals("keyIcon")) {
                keyIconResId = attr.getAttributeResourceValue(i, 0);
            } else if (name.equals("flitCharacters")) {
                flitCharacters = attr.getAttributeValue(i);
            } else if (name.equals("flitCharactersShifted")) {
                flitCharactersShifted = attr.getAttributeValue(i);
            } else if (name.equals("flitLabels")) {
                flitLabels = attr.getAttributeValue(i);
            } else if (name.equals("flitLabelsShifted")) {
                flitLabelsShifted = attr.getAttributeValue(i);
            }
        }

        // An explicit flitCharacters attribute wins; the key text is only inspected when it is
        // missing, and must be longer than the four-character prefix to count.
        if (flitCharacters != null) {
            flitEnabled = true;
        } else if (text != null && text.length() > flitPrefixLength && text.subSequence(0, flitPrefixLength).equals("flit")) {
            flitEnabled = true;

            // "flit" prefixed entries are cut off the key text and popup characters one after another
            flitCharacters = text.subSequence(flitPrefixLength, text.length());
            // Trace with text "flitABCDEFGHIJK" (15 characters): flitCharacters becomes
            // "ABCDEFGHIJK", and since 15 > 13 the text keeps only what follows index 13, "JK"; at
            // 13 characters or fewer the text becomes null.
            text = (text.length() > flitPrefixLength + 9) ? text.subSequence(flitPrefixLength + 9, text.length()) : null;
            flitCharactersShifted = null;
            // A second prefixed entry in what remains supplies the shifted characters; with "JK"
            // left over there is none and flitCharactersShifted stays null.
            if ((text != null) && (text.length() > flitPrefixLength) && (text.subSequence(0, flitPrefixLength).equals("flit"))) {
                flitCharactersShifted = text.subSequence(flitPrefixLength, text.length());
                text = (text.length() > flitPrefixLength + 9) ? text.subSequence(flitPrefixLength + 9, text.length()) : null;
            }

            flitLabels = null;
            // The popup characters are cut the same way, first for the labels and then for the
            // shifted labels, each only when that part also starts with "flit".
            if ((popupCharacters != null) && (popupCharacters.length() > flitPrefixLength) && (popupCharacters.subSequence(0, flitPrefixLength).equals("flit"))) {
                flitLabels = popupCharacters.subSequence(flitPrefixLength, popupCharacters.length());
                popupCharacters = (popupCharacters.length() > flitPrefixLength + 9) ? popupCharacters.subSequence(flitPrefixLength + 9, popupCharacters.length()) : null;
            }
            flitLabelsShifted = null;
            if ((popupCharacters != null) && (popupCharacters.length() > flitPrefixLength) && (popupCharacters.subSequence(0, flitPrefixLength).equals("flit"))) {
                flitLabelsShifted = popupCharacters.subSequence(flitPrefixLength, popupCharacters.length());
                popupCharacters = (popupCharacters.length() > flitPrefixLength + 9) ? popupCharacters.subSequence(flitPrefixLength + 9, popupCharacters.length()) : null;
            }
        } else {
            flitEnabled = false;
        }
    }

    @Override
    public final boolean isInside(int x, int y) {
        if (codes[0] == Keyboard.KEYCODE_CANCEL) {
            // Subtracting 10 from y puts a cancel key's hit area 10 pixels lower than its bounds:
            // a touch 5 pixels below the key is tested as 5 pixels inside it.
            y -= 10;
        }
        return super.isInside(x, y);
    }

    @Override
    public final void onReleased(boolean inside) {
        // Only the pressed flag flips; the sticky on state that the base implementation toggles is
        // left unchanged.
        pressed = !pressed;
    }
}
