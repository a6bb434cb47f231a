/*
 * Wraps a Network as a searchable, selectable list item ordered by its name. Matching checks the
 * name first, then any added labels, as case-insensitive substrings in the default locale. A null
 * or empty keyword never matches.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryItem implements Filterable2, Selectable, Comparable {
    private Network category;
    /**
     * Extra search terms added through addKeyword, kept without empties or duplicates.
     */
    private ArrayList<String> labels;

    private boolean selected;

    @Override
    public int compareTo(Object another) {
        CategoryItem other = (CategoryItem) another;
        // Comparing with any other item type throws ClassCastException.
        return this.compareName(other);
    }

    public CategoryItem(Network category) {
        this.category = category;
        labels = new ArrayList<>();
    }

    public Network getCategory() {
        return category;
    }

    @Override
    public boolean matches(String keyword) {
        boolean matched = false;
        if (!TextUtils.isEmpty(keyword)) {
            String cat = category.getName();
            String lower = keyword.toLowerCase(Locale.getDefault());
            if (!TextUtils.isEmpty(cat) && cat.toLowerCase(Locale.getDefault()).contains(lower)) {
                matched = true;
            }
            else {
                for (String s : labels) {
                    if (s.toLowerCase(Locale.getDefault()).contains(lower)) {
                        matched = true;
                        break;
                    }
                }
            }
        }
        return matched;
    }

    @Override
    public void addKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword) && !labels.contains(keyword))
            labels.add(keyword);
    }

    @Override
    public void removeKeyword(String keyword) {
        // Removes the matching label; an absent label leaves the list unchanged.
        labels.remove(keyword);
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int compareName(CategoryItem other) {
        // Case-sensitive ordering by name; a null name on either side throws.
        return this.category.getName().compareTo(other.getCategory().getName());
    }
}
