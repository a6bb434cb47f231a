/*
 * One mutable flag: setSearching records whether indexing is running and isLoading reports it,
 * false for a new row.
 */
package com.allara.teamwork.ui.recent.search;

/**
 * The row offered under a single conversation's results that indexes its media messages on
 * demand. It shows a spinner while indexing runs.
 */
public class SearchSessionResult extends SearchResult {
    private boolean searching;

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public boolean isLoading() {
        return searching;
    }
}
