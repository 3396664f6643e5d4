// Stand-in for the host server: the bean registry of the host; this one on-premise server has no beans, so a lookup fails.
package com.adventnet.mfw.bean;

public class BeanUtil {

    private BeanUtil() {
    }

    public static Object lookup(String beanName) throws Exception {
        throw new Exception("No bean " + beanName + " on this on-premise host");
    }
}
