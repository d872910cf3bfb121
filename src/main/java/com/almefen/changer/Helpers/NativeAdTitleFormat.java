/*
 * Cuts titles longer than 20 characters to their first 20 plus an ellipsis; null, empty and short
 * titles come back unchanged.
 */
package com.almefen.changer.Helpers;

public class NativeAdTitleFormat {
    public static String formatTitleText(String titleText) {
        if (titleText == null || titleText.equalsIgnoreCase("") || titleText.length() <= 20) {
            return titleText;
        }

        CharSequence newTitleText = titleText.subSequence(0,20);

        return newTitleText + "\u2026";
    }
}
