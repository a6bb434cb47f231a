/*
 * Immutable value for a header row in the search results, holding the title and result count given
 * at construction.
 */
package com.allara.teamwork.ui.recent.search;

/**
 * A section header row: its title and the number of results under it.
 */
public class SectionItem extends SearchResult {
    private String title;
    private int count;

    public SectionItem(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
