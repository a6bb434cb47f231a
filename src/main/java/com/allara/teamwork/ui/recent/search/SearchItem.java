/*
 * Base for titled search entries; subclasses supply the Filterable2 keyword matching.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Filterable2;

public abstract class SearchItem extends SearchResult implements Filterable2 {
    private String title;

    public SearchItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
