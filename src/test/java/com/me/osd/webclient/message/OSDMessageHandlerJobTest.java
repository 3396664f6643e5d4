package com.me.osd.webclient.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.deployment.api.v1.controller.SDTaskControllerJobTest;
import com.me.osd.test.OSDHost;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Console message boxes, asked through the host (/emsapi/host/messages?name=...). */
class OSDMessageHandlerJobTest {

    @Test
    void whatsNextMessagesFollowTheStoredImagesTemplatesAndMedia() throws Exception {
        // A stored template is one of the conditions of the create-media prompt checked below; RUN
        // keeps its name apart from other runs.
        SDTaskControllerJobTest.template("MsgTpl" + SDTaskControllerJobTest.RUN);
        // Each name parameter asks for one box in the same reply; every name comes back as a key,
        // which is null when that box is not shown.
        JSONObject messages = OSDHost.get("/emsapi/host/messages?name=SUCCESSFUL_IMAGE_WRITE&name=CREATE_MEDIA_READ&name=CREATE_TASK_WRITE"
                + "&name=64_BIT_MEDIA_NOT_SUPPORTED_READ&name=NO_SUCH_MESSAGE").json();
        // an image exists: the create-image prompt is hidden
        assertTrue(messages.isNull("SUCCESSFUL_IMAGE_WRITE"), messages.toString());
        // a template exists and no bootable media could be built here: the create-media prompt shows
        assertEquals("CREATE_MEDIA_READ_TITLE", messages.getJSONObject("CREATE_MEDIA_READ").getString("title"));
        assertEquals("CREATE_MEDIA_READ_CONTENT", messages.getJSONObject("CREATE_MEDIA_READ").getString("content"));
        // a task needs bootable media first
        assertTrue(messages.isNull("CREATE_TASK_WRITE"));
        assertTrue(messages.isNull("64_BIT_MEDIA_NOT_SUPPORTED_READ"));
        // An unknown name is answered with null, like a hidden box, rather than with an error.
        assertTrue(messages.isNull("NO_SUCH_MESSAGE"));
    }
}
