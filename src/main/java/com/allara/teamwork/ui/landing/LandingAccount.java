/*
 * Holds one organisation entry in fields set once by the constructor. getId and getName both
 * return the same code, and getFields returns the stored name map itself.
 */
package com.allara.teamwork.ui.landing;

import java.util.HashMap;

/**
 * One organisation of the login picker (organization/api/school/list): its code, which login sends
 * as comID, its names by language key, and the two numbers the list carries ("type", "join").
 * Travels as Gson JSON between the picker and the login screen and in the list cache.
 */
public class LandingAccount {
    private String id;
    private HashMap<String, String> fields;
    private double size;
    private double lAId;

    /**
     * The map is kept as passed in, not copied, so later changes made by the caller show through
     * getFields.
     */
    public LandingAccount(String id, HashMap<String, String> fields, double size, double lAId) {
        this.id = id;
        this.fields = fields;
        this.size = size;
        this.lAId = lAId;
    }

    public String getId() {
        return id;
    }

    /**
     * The code, which the search also matches.
     */
    public String getName() {
        return id;
    }

    public HashMap<String, String> getFields() {
        return fields;
    }
}
