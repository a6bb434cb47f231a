/*
 * Plain value holder: all four fields are set once by the constructor and exposed only through
 * getters, with no null checks, so a null time, action, id or meta passes straight through.
 */
package com.allara.teamwork.ui.recent.fab;

import org.json.JSONObject;

import java.util.Date;

/**
 * One row of the event store: when it happened, its action ("conversation" or "call"), the key of
 * the contact or group it concerns, and its JSON details (tbId, isGroup, field).
 */
public class TeamworkEvent {

    private Date time;
    private String action;
    private String id;
    private JSONObject meta;

    public TeamworkEvent(Date time, String action, String id, JSONObject meta) {
        this.time = time;
        this.action = action;
        this.id = id;
        this.meta = meta;
    }

    public Date getTime() {
        return time;
    }

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public JSONObject getMeta() {
        return meta;
    }
}
