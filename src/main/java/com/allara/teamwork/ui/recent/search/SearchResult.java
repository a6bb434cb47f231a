package com.allara.teamwork.ui.recent.search;

/**
 * Base of every row in the search results list. SearchResultsAdapter picks the row's layout from
 * the runtime class.
 */
public abstract class SearchResult {
}
