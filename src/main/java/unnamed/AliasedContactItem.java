/*
 * Wraps a Contact as a list item that can be searched, selected and sorted by display name, with
 * an optional alias and extra search keywords. The matches method checks the display name, then
 * the alias, then the keywords, as case-insensitive substrings in the default locale. A static
 * helper fills «key» placeholders in a template from a contact's custom fields.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliasedContactItem implements Filterable2, Selectable, Comparable {
    private Contact contact;
    private String alias;
    /**
     * Extra search terms; addKeyword keeps them free of empty strings and duplicates.
     */
    private ArrayList<String> keywords;
    private boolean selected;

    @Override
    public int compareTo(Object another) {
        // Comparing with anything other than an AliasedContactItem throws ClassCastException.
        AliasedContactItem other = (AliasedContactItem) another;
        return this.compareName(other);
    }

    public AliasedContactItem(Contact contact) {
        this.contact = contact;
        this.keywords = new ArrayList<>();
    }

    public AliasedContactItem(Contact contact, String alias) {
        this.contact = contact;
        this.alias = alias;
        this.keywords = new ArrayList<>();
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public boolean matches(String keyword) {
        boolean matched = false;
        // A null or empty keyword never matches, so such a filter hides every item instead of
        // keeping all of them.
        if (!TextUtils.isEmpty(keyword)) {
            String name = contact.getDisplayName();
            // The keyword is lowercased once and tested as a substring, so "ann" matches "Joanna".
            String lower = keyword.toLowerCase(Locale.getDefault());
            if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(lower)) {
                matched = true;
            }
            else if (!TextUtils.isEmpty(alias) && alias.toLowerCase(Locale.getDefault()).contains(lower)) {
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int compareName(AliasedContactItem other) {
        // Case-sensitive String ordering, so "Zoe" sorts before "adam"; a null display name on
        // either side throws.
        return this.contact.getDisplayName().compareTo(other.getContact().getDisplayName());
    }

    /**
     * Returns null for an empty template, and also when the template has placeholders but none of
     * them found a value. A template without placeholders comes back unchanged. Example: "Hi
     * «name», «x»" with only name mapped to "Ann" gives "Hi Ann, ".
     */
    public static String fillTemplate(Contact contact, String template) {
        if (TextUtils.isEmpty(template))
            return null;

        // search for each «keyword» in the string and fill it with the contact's custom field value
        Pattern pattern = Pattern.compile("\u00AB.*?\u00BB");
        Matcher matcher = pattern.matcher(template);

        boolean hasKeywords = false;
        boolean hasValue = false;
        while (matcher.find()) {
            hasKeywords = true;
            String key = matcher.group(0)
                    .replace("\u00AB", "")
                    .replace("\u00BB", "");
            String value = contact.getCustomFieldsMapping().get(key);
            if (value == null)
                value = "";
            else
                hasValue = true;

            // The matcher keeps scanning the original string while template is rebuilt, and
            // replaceFirst takes the next remaining occurrence of that key, so repeated keys are
            // filled in order. Quoting keeps any $ or \ in a value literal.
            template = template.replaceFirst(Pattern.quote("\u00AB" + key + "\u00BB"), Matcher.quoteReplacement(value));
        }

        if (hasKeywords && !hasValue)
            return null;

        return template;
    }
}
