/*
 * Holds a user's profile fields and two string maps, and fills «key» placeholders in a text from
 * the variables map. Only replacePlaceholders has logic; id and name are fixed at construction.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserData {
    private int id;
    private String name;
    private String email;
    private String avatarUrl;
    private int role;
    private HashMap<String, String> placeholders;
    private HashMap<String, String> variables;
    private UserConfigure profile;
    private boolean active;

    public UserData(int id, String name, String email, String avatarUrl, int role,
                    HashMap<String, String> placeholders,
                    HashMap<String, String> variables,
                    UserConfigure profile,
                    boolean active) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.role = role;
        this.placeholders = placeholders;
        this.variables = variables;
        this.profile = profile;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public HashMap<String, String> getVariables() {
        return variables;
    }

    public void setVariables(HashMap<String, String> variables) {
        this.variables = variables;
    }

    public HashMap<String, String> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(HashMap<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    public UserConfigure getProfile() {
        return profile;
    }

    public void setProfile(UserConfigure profile) {
        this.profile = profile;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns null for null or empty text, and also when the text has placeholders but none of
     * them has a variable; any unknown placeholder becomes empty. With variables {k=v}, "a «k»
     * «z»" gives "a v " and "a «z»" gives null, while text without placeholders comes back
     * unchanged.
     */
    public String replacePlaceholders(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        boolean foundHolders = false;
        boolean replaced = false;
        // The match is non-greedy, so "«a» and «b»" yields two matches rather than one match
        // spanning both.
        Pattern pattern = Pattern.compile("«.*?»");
        Matcher matcher = pattern.matcher(text);
        // The matcher scans the original string, and reassigning text below does not move it.
        // Because replaceFirst rewrites the first remaining copy, repeated placeholders are
        // replaced in turn.
        while (matcher.find()) {
            foundHolders = true;
            String groupText = matcher.group(0).replace("«", "");
            groupText = groupText.replace("»", "");
            String replaceText = getVariables().get(groupText);
            if (replaceText == null) {
                replaceText = "";
            } else {
                replaced = true;
            }
            String replacePattern = "«" + groupText + "»";
            // Pattern.quote keeps regex characters in the key literal, and quoteReplacement keeps
            // $ or \ in the value literal.
            text = text.replaceFirst(Pattern.quote(replacePattern), Matcher.quoteReplacement(replaceText));
        }

        if (foundHolders && !replaced) {
            return null;
        }

        return text;
    }
}
