/*
 * Stand-in for JDE's library (not available here): the metadata of one table column, as the JDE
 * stand-in (jde.standin.JDEStandIn) reads it from its database.
 */
package com.jdedwards.system.connector.dynamic.spec.source;

public class TableViewColumnInfo {

    private final String name;
    private final String type;

    public TableViewColumnInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
