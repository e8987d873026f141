/*
 * Stand-in for com.binaryfork.spanny.Spanny (Spanny library, not served by any registry here):
 * a SpannableStringBuilder with the constructor the app calls.
 */
package com.binaryfork.spanny;

import android.text.Spanned;
import android.text.SpannableStringBuilder;

public class Spanny extends SpannableStringBuilder {

    /** The text with span laid over all of it. */
    public Spanny(CharSequence text, Object span) {
        super(text);
        setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
