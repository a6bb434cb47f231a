/*
 * Describes one custom field as Gson reads it: id, name, type code, protected flag and an optional
 * value. The three constructors differ only in how many of these they set; the rest is plain
 * getters and setters.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class CustomField {
  /**
   * Known codes for the type field. Gson skips static fields by default, so these constants and
   * their annotations are never written into an instance's JSON.
   */
  @SerializedName("FIELD_TEXT")
  public static final String TYPE_TEXT = "FIELD_TEXT";
  @SerializedName("FIELD_LONGTEXT")
  public static final String TYPE_LONGTEXT = "FIELD_LONGTEXT";
  @SerializedName("FIELD_URL")
  public static final String TYPE_URL = "FIELD_URL";
  @SerializedName("FIELD_PHONE")
  public static final String TYPE_PHONE = "FIELD_PHONE";
  @SerializedName("FIELD_EMAIL")
  public static final String TYPE_EMAIL = "FIELD_EMAIL";
  @SerializedName("FIELD_ADDRESS")
  public static final String TYPE_ADDRESS = "FIELD_ADDRESS";
  @SerializedName("FIELD_ANNIVERSARY")
  public static final String TYPE_ANNIVERSARY = "FIELD_ANNIVERSARY";
  @SerializedName("FIELD_DATE")
  public static final String TYPE_DATE = "FIELD_DATE";

  /**
   * JSON keys differ from the field names: id, name, type and value map onto fieldId, fieldName,
   * fieldType and fieldValue.
   */
  @SerializedName("id")
  private String fieldId;

  @SerializedName("name")
  private String fieldName;

  @SerializedName("type")
  private String fieldType;

  @SerializedName("isProtected")
  private boolean isProtected;

  @SerializedName("value")
  private String fieldValue;

  /**
   * The value stays null with this constructor and the next one; only the five-argument form sets
   * it.
   */
  public CustomField(String id, String name, String type) {
    this.fieldId = id;
    this.fieldName = name;
    this.fieldType = type;
    this.isProtected = false;
  }

  public CustomField(String id, String name, String type, boolean isProtected) {
    this.fieldId = id;
    this.fieldName = name;
    this.fieldType = type;
    this.isProtected = isProtected;
  }

  public CustomField(String id, String name, String type, boolean isProtected, String value) {
    this.fieldId = id;
    this.fieldName = name;
    this.fieldType = type;
    this.isProtected = isProtected;
    this.fieldValue = value;
  }

  public String getId() {
    return fieldId;
  }

  public void setId(String fieldId) {
    this.fieldId = fieldId;
  }

  public String getName() {
    return fieldName;
  }

  public void setName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getType() {
    return fieldType;
  }

  public void setType(String fieldType) {
    this.fieldType = fieldType;
  }

  public boolean isProtected() {
    return isProtected;
  }

  public void setProtected(boolean aProtected) {
    isProtected = aProtected;
  }

  public String getValue() {
    return fieldValue;
  }

  public void setValue(String fieldValue) {
    this.fieldValue = fieldValue;
  }
}
