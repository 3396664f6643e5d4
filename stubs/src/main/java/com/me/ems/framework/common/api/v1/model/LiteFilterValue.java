// Stand-in for the host server: one choice of a console lite filter, a key and its display name.
package com.me.ems.framework.common.api.v1.model;

public class LiteFilterValue<K, D> {

    private K key;
    private D displayName;

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public D getDisplayName() {
        return displayName;
    }

    public void setDisplayName(D displayName) {
        this.displayName = displayName;
    }
}
