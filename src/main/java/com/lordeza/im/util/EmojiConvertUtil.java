package com.lordeza.im.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji (characters outside the Basic Multilingual Plane, 4 bytes in UTF-8) cannot be stored in a
 * 3-byte utf8 column. emojiConvert writes each such character as "[[" + its URL-encoded UTF-8
 * bytes + "]]", e.g. U+1F600 becomes "[[%F0%9F%98%80]]"; emojiRecovery turns that form back.
 */
public class EmojiConvertUtil {

    private static final String CHARSET = "UTF-8";

    /** "[[" + exactly one URL-encoded 4-byte UTF-8 sequence + "]]" */
    private static final Pattern ENCODED_EMOJI = Pattern.compile("\\[\\[(%F[0-4](?:%[89AB][0-9A-F]){3})\\]\\]");

    private EmojiConvertUtil() {
    }

    /**
     * 将表情字符转换为可存储的字符串
     */
    public static String emojiConvert(String str) throws UnsupportedEncodingException {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            int codePoint = str.codePointAt(i);
            int len = Character.charCount(codePoint);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                sb.append("[[").append(URLEncoder.encode(str.substring(i, i + len), CHARSET)).append("]]");
            } else {
                sb.append(str, i, i + len);
            }
            i += len;
        }
        return sb.toString();
    }

    /**
     * 将转换后的字符串还原为表情字符
     */
    public static String emojiRecovery(String str) throws UnsupportedEncodingException {
        if (str == null) {
            return null;
        }
        Matcher matcher = ENCODED_EMOJI.matcher(str);
        StringBuilder sb = new StringBuilder(str.length());
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(URLDecoder.decode(matcher.group(1), CHARSET)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
