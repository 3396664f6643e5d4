/*
 * Tests the domain endpoints under domains/: the listing, credentials, directory lookups and their
 * request errors. Each test makes its own domains with unique names through OSDHost.domain and
 * OSDHost.domainCredential. It then reads them back through the API and checks IDs against
 * SoMADUtil. Listings hold every domain added during the run, so tests find their own by name
 * rather than by position or count.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Domains and their credentials are the host's: they are added here the way the host adds them.
 * No directory server can be reached, so directory lookups find nothing.
 */
class OSDDomainControllerJobTest {

    /**
     * Shared counter appended to names, so two domains made within the same nanoTime window still
     * get distinct names.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();
    private static final String COMPUTERS_TYPE = "application/domainComputers.v1+json";

    /** A managed domain of the one customer; returns its name. */
    private static String domain(String prefix, boolean isAD) throws Exception {
        // For example, prefix CORP with a nanoTime remainder of 12345 and a counter of 3 gives
        // CORP123453.
        String name = prefix + (System.nanoTime() % 100000) + NEXT.incrementAndGet();
        OSDHost.domain(name, isAD);
        return name;
    }

    private static Long domainID(String name) throws Exception {
        // The ID the API is expected to report as domainID, looked up with 1L as the second
        // argument.
        return SoMADUtil.getInstance().getResourceIDForDomain(name, 1L);
    }

    /** A credential the host stores for the domain. */
    private static Long credential(String domainName, String credentialName, boolean isRoot) throws Exception {
        // Element 0 is the credential ID that the tests compare with credentialID. The user name
        // is the credential name plus -user, which the credentials test checks.
        return OSDHost.domainCredential(domainName, true, credentialName, credentialName + "-user", isRoot)[0];
    }

    private static Reply get(String path) throws Exception {
        return OSDHost.api("GET", "domains/" + path, null, null);
    }

    private static Reply check(String domainName, JSONObject computers) throws Exception {
        return OSDHost.api("POST", "domains/" + domainName + "/computers/check", COMPUTERS_TYPE, computers);
    }

    private static void assertError(Reply reply, int status, String errorCode) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(errorCode, reply.json().getString("errorCode"));
    }

    /**
     * Linear search by domainName; if the name is absent, it fails with the whole array in the
     * message.
     */
    private static JSONObject listed(JSONArray domains, String name) {
        for (int i = 0; i < domains.length(); i++) {
            if (name.equals(domains.getJSONObject(i).getString("domainName"))) {
                return domains.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not listed in " + domains);
    }

    @Test
    void domainsAreListedWithTheirKindAndWhetherTheyHaveACredential() throws Exception {
        String ad = domain("CORP", true);
        String workgroup = domain("WG", false);
        credential(ad, "corpAdmin" + NEXT.incrementAndGet(), true);

        Reply reply = OSDHost.api("GET", "domains", null, null);
        assertEquals(200, reply.status, reply.body);
        JSONObject adDomain = listed(reply.array(), ad);
        assertEquals(domainID(ad).longValue(), adDomain.getLong("domainID"));
        assertTrue(adDomain.getBoolean("isADDomain"));
        // Expects the GUID stored when the domain was added, which is guid- followed by its name.
        assertEquals("guid-" + ad, adDomain.getString("guid"));
        assertTrue(adDomain.getBoolean("hasCredential"));
        JSONObject wgDomain = listed(reply.array(), workgroup);
        assertFalse(wgDomain.getBoolean("isADDomain"));
        // No credential was added for the workgroup.
        assertFalse(wgDomain.getBoolean("hasCredential"));
    }

    @Test
    void credentialsOfADomainByNameOrIdWithTheRootOneMarked() throws Exception {
        String ad = domain("CRED", true);
        String root = "root" + NEXT.incrementAndGet();
        String helpdesk = "helpdesk" + NEXT.incrementAndGet();
        Long rootID = credential(ad, root, true);
        credential(ad, helpdesk, false);

        // Lookup by the lower-cased name and by ID both return a single key, the name as created,
        // so the name lookup ignores case.
        for (String query : new String[]{"domainName=" + ad.toLowerCase(), "domainID=" + domainID(ad)}) {
            JSONObject reply = get("credentials?" + query).json();
            assertEquals(1, reply.length(), reply.toString());
            JSONArray credentials = reply.getJSONArray(ad);
            assertEquals(2, credentials.length());
            for (int i = 0; i < 2; i++) {
                JSONObject credential = credentials.getJSONObject(i);
                boolean isRoot = credential.getString("credentialName").equals(root);
                assertEquals(isRoot, credential.getBoolean("isRootCredential"), credential.toString());
                assertEquals(credential.getString("credentialName") + "-user", credential.getString("credentialUserName"));
                // The stored ID matches only the root credential.
                assertEquals(isRoot, rootID.equals(credential.getLong("credentialID")));
            }
        }
        // Without a filter, every domain is returned, including this one.
        assertTrue(get("credentials").json().has(ad));
        assertError(get("credentials?domainName=NoSuch" + ad), 404, "OSDCOMMON0002");
        assertError(get("credentials?domainID=987654321"), 404, "OSDCOMMON0002");
    }

    @Test
    void directoryLookupsOfAnADDomainFindNothingWithoutADirectoryServer() throws Exception {
        String ad = domain("DIR", true);
        assertEquals(0, get(ad + "/users?filterChar=a&adObjects=name,mail&sortBy=mail").array().length());
        // isADDomain omitted: read from the stored domain.
        assertEquals(0, get(ad + "/computers?operatingSystem=win").array().length());
        JSONObject tree = get(ad + "/ou-tree?distinguishedName=DC%3Ddir%2CDC%3Dexample&searchLevel=0").json();
        assertEquals(0, tree.getJSONArray("data").length());
        // The GUID is asked of the directory server, which cannot be reached.
        assertError(get(ad + "/guid"), 500, "GENERIC0005");
        // A name the directory does not hold is reported as such.
        assertError(get(ad + "/computers/PC-001/check"), 400, "OSDCOMMON0001");
        // The bulk check puts both names in the invalid list and none in the valid one.
        JSONObject bulk = check(ad, new JSONObject().put("computers", new JSONArray().put("PC-001").put("PC-002"))).json();
        assertEquals(0, bulk.getJSONArray("validDomainComputers").length());
        assertEquals(2, bulk.getJSONArray("inValidDomainComputers").length());
    }

    @Test
    void workgroupsAnswerOnlyTheComputerListAndRefuseDirectoryChecks() throws Exception {
        String workgroup = domain("WGRP", false);
        // A workgroup still answers its computer list with 200 and an empty array, while GUID and
        // directory checks are refused with OSDCOMMON0003.
        Reply computers = get(workgroup + "/computers");
        assertEquals(200, computers.status, computers.body);
        assertEquals(0, computers.array().length());
        assertError(get(workgroup + "/guid"), 400, "OSDCOMMON0003");
        assertError(get(workgroup + "/computers/PC-001/check"), 400, "OSDCOMMON0003");
        assertError(check(workgroup, new JSONObject().put("computers", new JSONArray().put("PC-001"))), 400, "OSDCOMMON0003");
    }

    @Test
    void requestErrorsOfTheDomainLookups() throws Exception {
        String ad = domain("ERR", true);
        // An unknown domain name gives 404 OSDCOMMON0002 on both the users and the check
        // endpoints.
        assertError(get("Unknown" + ad + "/users"), 404, "OSDCOMMON0002");
        assertError(get("Unknown" + ad + "/computers/PC-001/check"), 404, "OSDCOMMON0002");
        Reply noNode = get(ad + "/ou-tree");
        // ou-tree requires distinguishedName and names it as the first argument of the error.
        assertError(noNode, 400, "GENERIC0003");
        assertEquals("distinguishedName", noNode.json().getJSONArray("arguments").getString(0));
        // An empty computers array is refused with GENERIC0002.
        assertError(check(ad, new JSONObject().put("computers", new JSONArray())), 400, "GENERIC0002");
    }
}
