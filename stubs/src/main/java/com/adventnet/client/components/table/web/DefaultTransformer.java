// Stand-in for the host server: the default column rendering, the cell shows its column's value and the header its display name.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    public void renderCell(TransformerContext tableContext) {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getAssociatedPropertyValue(tableContext.getPropertyName()));
    }

    public void renderHeader(TransformerContext tableContext) {
        tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
    }

    /** Whether the column is shown at all; every column is by default. */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        return true;
    }
}
