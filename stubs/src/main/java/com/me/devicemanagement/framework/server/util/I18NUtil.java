// Stand-in for the host server: no message texts; remarks are handed on as they are.
package com.me.devicemanagement.framework.server.util;

import java.util.Locale;

public class I18NUtil {

    private static final String ARGUMENT_SEPARATOR = "@@@";

    /** There are no translations, so the remarks already are the English text. */
    public static String transformRemarksInEnglish(String remarks, Locale locale) {
        return remarks;
    }

    /** Splits stored remarks "key@@@arguments" into the key and (when present) the arguments. */
    public static String[] parseI18NString(String remarks) {
        if (remarks == null) {
            return new String[]{null};
        }
        int separator = remarks.indexOf(ARGUMENT_SEPARATOR);
        if (separator < 0) {
            return new String[]{remarks};
        }
        return new String[]{remarks.substring(0, separator), remarks.substring(separator + ARGUMENT_SEPARATOR.length())};
    }
}
