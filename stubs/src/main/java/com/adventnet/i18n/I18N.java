// Stand-in for the host server: message lookup without message texts, a key comes back as itself with its arguments appended.
package com.adventnet.i18n;

import java.util.Arrays;

public class I18N {

    private I18N() {
    }

    /** The key, followed by " [arg1, arg2, ...]" when arguments are given. */
    public static String getMsg(String key, Object... args) {
        if (args == null || args.length == 0) {
            return key;
        }
        return key + " " + Arrays.toString(args);
    }
}
