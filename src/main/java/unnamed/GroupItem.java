/*
 * Wraps a Group as a searchable, selectable list item ordered by group name. Matching tests the
 * group name first, then each added keyword, as lowercase substrings in the default locale. A null
 * or empty keyword never matches.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GroupItem implements Filterable2, Selectable, Comparable {
    private Group group;
    /**
     * Search terms from addKeyword, kept without empties or duplicates.
     */
    private ArrayList<String> keywords;

    private boolean selected;

    @Override
    public int compareTo(Object another) {
        // Comparing with anything other than a GroupItem throws ClassCastException.
        GroupItem other = (GroupItem) another;
        return this.compareName(other);
    }

    public GroupItem(Group group) {
        this.group = group;
        keywords = new ArrayList<>();
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public boolean matches(String keyword) {
        boolean matched = false;
        if (!TextUtils.isEmpty(keyword)) {
            String myGroupName = group.getName();
            String lower = keyword.toLowerCase(Locale.getDefault());
            // Example: the keyword "OPS" matches a group named "DevOps" once both are lowercased.
            if (!TextUtils.isEmpty(myGroupName) && myGroupName.toLowerCase(Locale.getDefault()).contains(lower)) {
                matched = true;
            }
            else {
                for (String s : keywords) {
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
        if (!TextUtils.isEmpty(keyword) && !keywords.contains(keyword))
            keywords.add(keyword);
    }

    @Override
    public void removeKeyword(String keyword) {
        keywords.remove(keyword);
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int compareName(GroupItem other) {
        // Case-sensitive ordering; a null group name on either side throws.
        return this.group.getName().compareTo(other.getGroup().getName());
    }
}
