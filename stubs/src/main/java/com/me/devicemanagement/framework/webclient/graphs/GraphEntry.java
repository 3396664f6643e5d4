// Stand-in for the host server: one bar or slice of a console chart, kept in plain fields.
package com.me.devicemanagement.framework.webclient.graphs;

public class GraphEntry {

    private String name;
    private String label;
    private Long value;
    private String color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
