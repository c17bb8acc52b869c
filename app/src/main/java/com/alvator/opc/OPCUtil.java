package com.alvator.opc;

import com.alvator.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stream and template helpers for package parts.
 */
public class OPCUtil {

    /**
     * Reads the rest of the stream (a zip entry, say) without closing it.
     */
    public static byte[] loadBytes(InputStream is) throws IOException {
        return FileUtil.loadBytes(is);
    }

    public static void copyStream(Reader in, Writer out, boolean close) throws IOException {
        FileUtil.copyStream(in, out, close);
    }

    /**
     * Replaces each ${name} whose name the map holds by its value; other text is left as it is.
     */
    public static String substitute(String text, Map<String, String> map) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = map.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");
}
