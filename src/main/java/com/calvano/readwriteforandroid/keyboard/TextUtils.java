/*
 * Static text helpers for keyboard input: they classify single characters as word or sentence
 * separators, pull the last few words of the current sentence, join words with spaces, trim
 * leading spaces, test for word characters and rewrite bookmark tags for SSML.
 * getTripletArrayFromText uses isSentenceSeparator and trimStart to isolate the last sentence
 * before splitting it into words.
 */
package com.calvano.readwriteforandroid.keyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    public static boolean isWordSeparator(char c) {
        // Any character outside letters, digits, apostrophe, @, # and hyphen counts as a
        // separator, so space, comma and period all return true.
        return !Pattern.matches("[A-Za-z0-9'@#\\-]", "" + c);
    }
    public static boolean isSentenceSeparator(char c) {return Pattern.matches("[\\.\\?!\\n]", "" + c); }
    public static boolean isWordOrSentenceSeparator(char c) {
        return (isWordSeparator(c) || isSentenceSeparator(c));
    }

    public static String joinArrayAsSentence(String[] values) {
        if (values == null) return "";

        StringBuilder outputStringBuilder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // A space goes only between items, so {"a","b"} gives "a b" with no trailing space,
            // and an empty array gives "".
            String trailingSpace = ((i < values.length - 1) ? " " : "");
            outputStringBuilder.append(String.format("%s%s", values[i], trailingSpace));
        }

        return outputStringBuilder.toString();
    }

    public static String[] getTripletArrayFromText(String text, int maxWords) {
        if (text == null || text.length() == 0) return new String[0];

        // Text ending in a sentence separator yields no words
        if (isSentenceSeparator(text.charAt(text.length() - 1)))
            return new String[0];

        // Only use the last sentence
        String[] sentences = text.split("[.?!\n]");
        if (sentences.length == 0) return new String[0];
        // For "Hi. how are you" the split gives ["Hi", " how are you"], and trimming leaves "how
        // are you".
        String prevSentence = trimStart(sentences[sentences.length - 1]);

        // If still no text after trimming empty space
        if (prevSentence == null || prevSentence.length() == 0) return new String[0];

        String[] words = prevSentence.split(" ");
        List<String> tripletList = new ArrayList<String>();
        String item;

        int count = 0;
        for (int i = words.length - 1; i >= 0; i--) {
            // Strip anything other than word characters, spaces, apostrophes and hyphens
            Pattern pattern = Pattern.compile("(?![\\w '-]).");
            Matcher matcher = pattern.matcher(words[i]);
            item = matcher.replaceAll("");

            if (!item.equals("")) {
                // Words are visited from last to first, so each later find is put at the front to
                // keep sentence order; "how are you" with maxWords 2 gives ["are", "you"].
                if (count > 0)
                    tripletList.add(0, item);
                else
                    tripletList.add(item);
                count++;
            }

            if (count >= maxWords) break;
        }

        return tripletList.toArray(new String[count]);
    }

    public static boolean doesPhraseContainWord(String phrase)
    {
        Pattern pattern = Pattern.compile("\\w+");
        Matcher matcher = pattern.matcher(phrase);
        return matcher.find();
    }

    public static String trimStart(String source) {
        if (source == null) { return null; }
        int length = source.length();
        if (length == 0) { return source; }
        int skip = 0;
        for (int i = 0; i < length; i++) {
            if (source.charAt(i) != ' ')
                break;
            // Only the space character is skipped; tabs and other whitespace stay at the start.
            skip++;
        }
        return source.substring(skip, length);
    }

    public static String formatBookmarkStringForSsml(String originalText) {
        if (originalText == null) return null;

        // Every matching mark tag, whatever its prefix or number, becomes the same mark named 0.
        return originalText.replaceAll("<(.*?)mark=\\\"([0-9]+)\\\" ?/>", "<mark name=\"0\" />");
    }
}
