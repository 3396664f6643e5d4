// Stand-in for the host server: a licence as a licence event describes it (edition and module properties).
package com.me.devicemanagement.framework.server.license;

import java.util.Map;

public class License {

    private final String productCategory;
    private final Map modulePropertiesMap;

    public License(String productCategory, Map modulePropertiesMap) {
        this.productCategory = productCategory;
        this.modulePropertiesMap = modulePropertiesMap;
    }

    public Map getModulePropertiesMap() {
        return modulePropertiesMap;
    }

    public String getProductCategoryString() {
        return productCategory;
    }
}
