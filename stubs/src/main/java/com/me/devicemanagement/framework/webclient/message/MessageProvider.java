// Stand-in for the host server: console messages; texts are I18N keys (no message texts) and no message is ever hidden, so unhiding only logs.
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageProvider {

    private static final Logger LOGGER = Logger.getLogger(MessageProvider.class.getName());

    private static final MessageProvider INSTANCE = new MessageProvider();

    private MessageProvider() {
    }

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    /** title, content and messageAttributes of a message row, the texts as I18N lookups of the row's keys. */
    public Map getI18NMessageMap(Row msgContentRow) {
        Map messageMap = new HashMap();
        Object title = msgContentRow.get("MSG_TITLE");
        Object content = msgContentRow.get("MSG_CONTENT");
        messageMap.put("title", title == null ? null : I18N.getMsg(title.toString()));
        messageMap.put("content", content == null ? null : I18N.getMsg(content.toString()));
        messageMap.put("messageAttributes", new LinkedHashMap());
        return messageMap;
    }

    /**
     * Adds one attribute under TYPE_n, n being the attribute count before it (the #{LINK_n} marker
     * of a link), and returns the same map.
     */
    public Map getMessageAttributeMap(Map messageAttributes, String text, String type, String url, String target) {
        Map attribute = new LinkedHashMap();
        attribute.put("text", text);
        attribute.put("type", type);
        attribute.put("url", url);
        attribute.put("target", target);
        messageAttributes.put(type.toUpperCase() + "_" + messageAttributes.size(), attribute);
        return messageAttributes;
    }

    public void unhideMessage(String msgName) {
        LOGGER.log(Level.INFO, "Message {0} shown", msgName);
    }
}
