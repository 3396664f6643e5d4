/*
 * Exercises the deployment users REST resource through OSDHost.api: users are created by POST,
 * read back from the full GET list and deleted by ID, and refused requests are checked by their
 * error codes. The add helper builds each request body, listed scans the whole list for one exact
 * name, and error pulls the errorCode out of a reply. The last test creates a template through
 * DeploymentTemplateControllerJobTest that refers to a user, so that user can only be deleted
 * after the template is removed.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeploymentUsersControllerJobTest {

    private static final String USER = "application/deploymentUserDetails.v1+json";

    /**
     * The password is sent as Base64 of its UTF-16LE bytes, so "pw" becomes the bytes 70 00 77 00
     * and is sent as "cAB3AA==".
     */
    private static Reply add(String name, String group, String password) throws Exception {
        return OSDHost.api("POST", "deploymentusers", USER, new JSONObject().put("userName", name).put("groupName", group)
                .put("password", Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_16LE))));
    }

    /**
     * Compares names with exact equals, so callers must pass the stored spelling. A null result
     * means no user of that name is listed, which the tests use to confirm a deletion.
     */
    private static JSONObject listed(String name) throws Exception {
        for (Object user : OSDHost.api("GET", "deploymentusers", null, null).array()) {
            if (((JSONObject) user).getString("userName").equals(name)) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    /**
     * Falls back to the raw body when the reply has no errorCode, so a failed assertion shows what
     * came back instead.
     */
    private static String error(Reply reply) {
        return reply.json().optString("errorCode", reply.body);
    }

    @Test
    void usersAreAddedListedByNameAndDeleted() throws Exception {
        Reply kiosk = add("zKioskE", "users", "Kiosk1!");
        // Sends a space-padded name and a lower-case group; the assertions below expect both to be
        // stored trimmed and as "Administrators".
        Reply service = OSDHost.api("POST", "deploymentusers", USER, new JSONObject().put("userName", " aServiceE ").put("groupName", "administrators")
                .put("password", "UABhAHMAcwA=").put("isPasswordComplexityEnabled", true));
        assertEquals(200, kiosk.status, kiosk.body);
        assertEquals(200, service.status, service.body);
        assertEquals("Users", listed("zKioskE").getString("groupName"));
        JSONObject serviceUser = listed("aServiceE");
        assertEquals("Administrators", serviceUser.getString("groupName"));
        assertTrue(serviceUser.getBoolean("isPasswordComplexityEnabled"));
        // The listing must not echo the password back.
        assertFalse(serviceUser.has("password"));
        List<String> names = new ArrayList<>();
        for (Object user : OSDHost.api("GET", "deploymentusers", null, null).array()) {
            names.add(((JSONObject) user).getString("userName"));
        }
        // Expects the list sorted by name; both names were found above, so neither index is -1.
        assertTrue(names.indexOf("aServiceE") < names.indexOf("zKioskE"), names.toString());
        assertEquals(4, OSDHost.api("GET", "deploymentusers/allowedGroups", null, null).array().length());

        assertEquals(200, OSDHost.api("DELETE", "deploymentusers/" + kiosk.json().getLong("userID"), null, null).status);
        assertNull(listed("zKioskE"));
        // Deleting the same ID a second time must report OSDUSERS0001.
        assertEquals("OSDUSERS0001", error(OSDHost.api("DELETE", "deploymentusers/" + kiosk.json().getLong("userID"), null, null)));
    }

    @Test
    void invalidUsersAreRefused() throws Exception {
        assertEquals(200, add("dupUserE", "Users", "pw").status);
        // "USERS" is refused as a duplicate of "Users", yet the same name is accepted in "Power
        // Users", so uniqueness is judged by name and group together, ignoring group case.
        assertEquals("OSDUSERS0002", error(add("dupUserE", "USERS", "pw")));
        assertEquals(200, add("dupUserE", "Power Users", "pw").status);
        assertEquals("GENERIC0003", error(add("  ", "Users", "pw")));
        assertEquals("IAM0005", error(add("bad/name", "Users", "pw")));
        // This name is 23 characters long.
        assertEquals("IAM0005", error(add("averyveryverylongname21", "Users", "pw")));
        assertEquals("IAM0005", error(add("guestE", "Guests", "pw")));
        assertEquals("GENERIC0003", error(add("nopassE", "Users", "")));
        // Leaves out the password field entirely, unlike the empty password just above.
        assertEquals("GENERIC0003", error(OSDHost.api("POST", "deploymentusers", USER, new JSONObject().put("userName", "x").put("groupName", "Users"))));
    }

    @Test
    void userOfAnActiveTemplateIsKeptUntilTheTemplateGoes() throws Exception {
        long userID = add("mappedUserE", "Users", "pw").json().getLong("userID");
        long templateID = DeploymentTemplateControllerJobTest.template("JobE Users", new JSONObject()
                .put("partitions", DeploymentTemplateControllerJobTest.partitions(0)).put("postDeploymentActions", new JSONObject()
                        .put("userAccounts", new JSONObject().put("localUsers", new JSONObject().put("userIDs", new JSONArray().put(userID))))));
        // The user is listed in the template's localUsers, so deletion is refused with
        // OSDUSERS0003 until the template is deleted.
        assertEquals("OSDUSERS0003", error(OSDHost.api("DELETE", "deploymentusers/" + userID, null, null)));
        assertEquals(200, OSDHost.api("DELETE", "templates/" + templateID, null, null).status);
        assertEquals(200, OSDHost.api("DELETE", "deploymentusers/" + userID, null, null).status);
        assertNull(listed("mappedUserE"));
    }
}
