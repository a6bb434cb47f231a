/*
 * Holds one contact record read through Gson: tbId, username, display name, avatar URL and two
 * string maps. Its key comes from the static keyOf, so callers can form the same key from a bare
 * id. compareTo orders contacts by display name, and fillTemplate expands «name» markers from the
 * custom fields map.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.google.gson.annotations.SerializedName;

public class Contact extends ChatEntity implements Comparable {
  @SerializedName("username")
  private String username;

  @SerializedName("displayName")
  private String displayName;

  @SerializedName("avatarUrl")
  private String avatarUrl;

  @SerializedName("propertiesMapping")
  private HashMap<String, String> propertiesMapping;

  @SerializedName("customFieldsMapping")
  private HashMap<String, String> customFieldsMapping;

  public Contact(int tbId, String username, String displayName, String avatarUrl, HashMap<String, String> propertiesMapping, HashMap<String, String> customFieldsMapping) {
    super(tbId);
    this.username = username;
    this.displayName = displayName;
    this.avatarUrl = avatarUrl;
    this.propertiesMapping = propertiesMapping;
    this.customFieldsMapping = customFieldsMapping;
  }

  @Override
  public String getKey() {
    return keyOf(tbId);
  }

  /**
   * Id 42 gives "C_42". The G_ and N_ prefixes used by Group and Network keep keys distinct when
   * ids are equal.
   */
  public static String keyOf(int userID) {
    return "C_" + userID;

  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public HashMap<String, String> getPropertiesMapping() {
    return propertiesMapping;
  }

  public HashMap<String, String> getCustomFieldsMapping() {
    return customFieldsMapping;
  }

  @Override
  public int compareTo(Object anotherValue) {
    return compareByDisplayName((Contact) anotherValue);
  }

  /**
   * Sort for contacts by "DisplayName".
   *
   * @param contact another contact instance for compared.
   */
  public int compareByDisplayName(Contact contact) {
    // Case-sensitive by character code, so "Zoe" sorts before "adam". A null display name on
    // either side throws NullPointerException.
    return displayName.compareTo(contact.displayName);
  }

  /**
   * Replaces each «field» with the matching custom field value; returns null
   * when the template has fields but none of them is known.
   */
  public String fillTemplate(String templateValue) {
    if (TextUtils.isEmpty(templateValue)) {
      return null;
    } else {
      String result = templateValue;
      // The reluctant .*? ends each match at the first closing mark, so "«a» and «b»" yields two
      // markers instead of one spanning both.
      Pattern pattern = Pattern.compile("«.*?»");
      Matcher matcher = pattern.matcher(templateValue);
      boolean hasValue = false;
      boolean isPattern = false;
      String value;
      while (matcher.find()) {
        isPattern = isPattern || true;
        String filedMark = matcher.group(0);
        String filedName = filedMark.replace("«", "")
                .replace("»", "");
        value = customFieldsMapping.get(filedName);
        if (value == null) {
          value = "";
        } else {
          hasValue = hasValue || true;
        }
        // The marker and the value are both quoted, so both are taken literally. Replacing only
        // the first remaining copy keeps repeated markers in step with the matches found on the
        // unchanged template.
        result = result.replaceFirst(Pattern.quote("«" + filedName + "»"), Matcher.quoteReplacement(value));
      }
      // With custom fields {first=Ann}, "Hi «first» «last»" gives "Hi Ann ". "Hi «x»" gives null,
      // and "Hi" with no markers comes back unchanged.
      if (isPattern && !hasValue) {
        return null;
      } else {
        return result;
      }
    }
  }
}
