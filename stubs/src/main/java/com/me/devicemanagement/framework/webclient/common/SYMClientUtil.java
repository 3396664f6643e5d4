// Stand-in for the host server: web client helpers, the request body as a reader in the request's character set and byte counts as GB or MB.
package com.me.devicemanagement.framework.webclient.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {

    private static final double MB = 1024d * 1024d;
    private static final double GB = MB * 1024d;

    /** The request body read in the request's character set, UTF-8 when it names none; the given reader is not used. */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        String encoding = request.getCharacterEncoding();
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new InputStreamReader(request.getInputStream(), charset);
    }

    /** A byte count as "n.nn GB" from one gigabyte up, otherwise as "n.nn MB". */
    public static String convertBytesToGBorMB(long bytes) {
        if (bytes >= GB) {
            return String.format(Locale.ROOT, "%.2f GB", bytes / GB);
        }
        return String.format(Locale.ROOT, "%.2f MB", bytes / MB);
    }
}
