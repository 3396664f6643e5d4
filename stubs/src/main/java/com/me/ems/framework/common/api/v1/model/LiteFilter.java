// Stand-in for the host server: a console lite filter with its choices, held as plain fields for JSON.
package com.me.ems.framework.common.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class LiteFilter {

    private final String filterID;
    private final String filterName;
    private final String displayName;
    private final List<LiteFilterValue> values;

    /** A filter with no choices. */
    public LiteFilter(String filterName) {
        this(filterName, filterName, null, new ArrayList<LiteFilterValue>());
    }

    public LiteFilter(String filterID, String filterName, String displayName, List<LiteFilterValue> values) {
        this.filterID = filterID;
        this.filterName = filterName;
        this.displayName = displayName;
        this.values = values;
    }

    public String getFilterID() {
        return filterID;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<LiteFilterValue> getValues() {
        return values;
    }
}
