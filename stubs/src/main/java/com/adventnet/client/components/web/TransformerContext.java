// Stand-in for the host server: the state of one column of one row (or the header) while a view is rendered, in plain fields and maps.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;

public class TransformerContext {

    private final ViewContext viewContext;
    private final String propertyName;
    private final String displayName;
    private final Map<String, Object> associatedValues;
    private final HashMap renderedAttributes = new HashMap();

    /**
     * @param propertyName     the column rendered, "Table.COLUMN" or a column alias
     * @param displayName      the column's header name
     * @param associatedValues the row's values by "Table.COLUMN" (empty for the header)
     */
    public TransformerContext(ViewContext viewContext, String propertyName, String displayName, Map<String, Object> associatedValues) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.displayName = displayName;
        this.associatedValues = associatedValues == null ? new HashMap<String, Object>() : associatedValues;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The row's value of a column, null when the row has none. */
    public Object getAssociatedPropertyValue(String name) {
        return associatedValues.get(name);
    }

    /** What is shown for the cell or header: VALUE, and PAYLOAD where a transformer sets one. */
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }
}
