/*
 * Checks the host's lite-filter endpoint end to end. The test stores an image with a unique
 * operating system name and a template, then fetches the operatingSystem, template and
 * remoteOffice filters and expects each to offer the stored value with its display name. An
 * unknown filter name must give an empty values array. filter fetches one filter's JSON, and
 * offers scans its values.
 */
package com.me.osd.common.api.v1.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.deployment.api.v1.controller.SDTaskControllerJobTest;
import com.me.osd.test.OSDHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The console's lite filters, asked through the host (/emsapi/host/liteFilters/{name}). */
class OSDLiteFilterFetchValueJobTest {

    private static JSONObject filter(String name) throws Exception {
        return OSDHost.get("/emsapi/host/liteFilters/" + name).json();
    }

    /**
     * Keys are compared as strings, so a template ID passed as a long matches an integer key in
     * the JSON: both 42L and 42 give "42". Both the key and the displayName must match, and a
     * filter with no match returns false.
     */
    private static boolean offers(JSONObject filter, Object key, String displayName) {
        JSONArray values = filter.getJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            if (value.get("key").toString().equals(key.toString()) && value.getString("displayName").equals(displayName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void filtersOfferTheStoredOperatingSystemsAndTemplates() throws Exception {
        String os = "FilterOS " + SDTaskControllerJobTest.RUN;
        SDTaskControllerJobTest.image("FltImg" + SDTaskControllerJobTest.RUN, os);
        long template = SDTaskControllerJobTest.template("FltTpl" + SDTaskControllerJobTest.RUN);
        JSONObject systems = filter("operatingSystem");
        assertEquals("osd.common.OPERATING_SYSTEM", systems.getString("displayName"));
        assertTrue(offers(systems, os, os), systems.toString());
        assertTrue(offers(filter("template"), template, "FltTpl" + SDTaskControllerJobTest.RUN));
        assertTrue(offers(filter("remoteOffice"), 1, "Local Office"));
        assertEquals(0, filter("noSuchFilter").getJSONArray("values").length());
    }
}
