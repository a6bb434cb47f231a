/*
 * Wraps a CategoryItem as a titled search entry. The adapter shows the name of the Network
 * returned by getHeader as a header row with the title highlighted, and keyword calls go to the
 * category.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.CategoryItem;
import unnamed.Network;

public class HeaderItem extends SearchItem {
    private CategoryItem category;

    public HeaderItem(String title, CategoryItem category) {
        super(title);

        this.category = category;
    }

    public Network getHeader() {
        return category.getCategory();
    }

    public CategoryItem getItem() {
        return category;
    }

    @Override
    public boolean matches(String keyword) {
        return category.matches(keyword);
    }

    @Override
    public void addKeyword(String keyword) {
        category.addKeyword(keyword);
    }

    @Override
    public void removeKeyword(String keyword) {
        category.removeKeyword(keyword);
    }
}
