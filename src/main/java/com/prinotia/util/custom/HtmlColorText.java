/*
 * Builds styled text from two colored pieces: each value is wrapped in a font tag with its color,
 * the two tags are joined, and Html.fromHtml parses the result.
 */
package com.prinotia.util.custom;

import android.text.Html;
import android.text.Spanned;

public class HtmlColorText {

    public static Spanned htmlText(String color1, String value1, String color2, String value2) {
        String text1 = getColoredSpanned(value1, color1);
        String text2 = getColoredSpanned(value2, color2);
        String text = text1 + text2;
        return Html.fromHtml(text);
    }

    private static String getColoredSpanned(String text, String color) {
        String input = "<font color=" + color + ">" + text + "</font>";
        return input;
    }
}
