/*
 * Adds three images through SDTaskControllerJobTest.image, two with one OS name and one with
 * another. Each name carries that class's RUN suffix, so rows other tests put in the shared store
 * do not change the counts. The test then reads the images_by_os chart and checks its title and
 * per-OS counts, and checks that an unknown chart name gives empty entries and props.
 */
package com.me.osd.webclient.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.osd.deployment.api.v1.controller.SDTaskControllerJobTest;
import com.me.osd.test.OSDHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Dashboard charts, asked through the host (/emsapi/host/charts/{name}). */
class OSDChartDataProducerJobTest {

    /**
     * Gives the value of the first entry with this name, or 0 when no entry has it, so an absent
     * OS reads as zero.
     */
    private static long count(JSONArray entries, String name) {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("name").equals(name)) {
                return entries.getJSONObject(i).getLong("value");
            }
        }
        return 0;
    }

    @Test
    void imagesByOsCountsTheCompletedImagesOfEachSystem() throws Exception {
        String run = SDTaskControllerJobTest.RUN;
        SDTaskControllerJobTest.image("ChA" + run, "ChartOS A" + run);
        SDTaskControllerJobTest.image("ChB" + run, "ChartOS A" + run);
        SDTaskControllerJobTest.image("ChC" + run, "ChartOS B" + run);
        JSONObject chart = OSDHost.get("/emsapi/host/charts/images_by_os").json();
        assertEquals("osd.charts.IMAGES_BY_OS", chart.getJSONObject("props").getString("title"));
        // The two images named "ChartOS A" plus RUN must count 2, and the single "ChartOS B" image
        // must count 1.
        assertEquals(2, count(chart.getJSONArray("entries"), "ChartOS A" + run));
        assertEquals(1, count(chart.getJSONArray("entries"), "ChartOS B" + run));
        JSONObject unknown = OSDHost.get("/emsapi/host/charts/no_such_chart").json();
        assertEquals(0, unknown.getJSONArray("entries").length());
        assertEquals(0, unknown.getJSONObject("props").length());
    }
}
