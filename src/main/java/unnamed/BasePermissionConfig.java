/*
 * Base for the group, network and user permission settings. It maps user type numbers to names,
 * permission names to the user types granted them, and custom field keys to CustomField entries,
 * and it keeps a list of property names. Subclasses supply the names as constants and may add
 * entries to properties at construction. hasPermission answers checks against the permission
 * table.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import com.google.gson.annotations.SerializedName;

/**
 * Permission Configuration Based class
 * response for handle the permission configuration
 */
public abstract class BasePermissionConfig {

    /**
     * key: userType, value: user type name
     */
    @SerializedName("userTypeMapping")
    protected HashMap<Integer, String> userTypeMapping;

    /**
     * key: user permission, value: user types
     */
    @SerializedName("userTypePermissionMapping")
    protected HashMap<String, ArrayList<Integer>> userTypePermissionMapping;


    @SerializedName("customFieldsMapping")
    protected HashMap<String,CustomField>customFieldsMapping;

    @SerializedName("properties")
    protected ArrayList<String> properties;

    /**
     * Every table starts empty, so hasPermission returns false for all input until the tables are
     * filled.
     */
    protected BasePermissionConfig(){
        this.userTypeMapping=new HashMap<>();
        this.userTypePermissionMapping=new HashMap<>();
        this.customFieldsMapping=new HashMap<>();
        this.properties=new ArrayList<>();
    }

    protected BasePermissionConfig(HashMap<Integer, String> userTypeMapping, HashMap<String,ArrayList<Integer>> userTypePermissionMapping,HashMap<String,CustomField>customFieldsMapping,ArrayList<String>properties){
        this.userTypeMapping = userTypeMapping;
        this.userTypePermissionMapping = userTypePermissionMapping;
        this.customFieldsMapping=customFieldsMapping;
        this.properties=properties;
    }

    /**
     * Looks up the user types listed for the permission and tests whether the type is among them.
     * For example, with MANAGE_UPDATE mapped to [1, 3], type 3 gives true and type 2 gives false;
     * a permission absent from the table gives false.
     */
    public boolean hasPermission(int type,String permission){
        boolean hasPermission=false;
        if(userTypePermissionMapping.containsKey(permission)==true){
            hasPermission=userTypePermissionMapping.get(permission).contains(type);
        }
        return hasPermission;
    }

    public synchronized void putCustomField(String key,CustomField customField){
        this.customFieldsMapping.put(key,customField);
    }

    public synchronized void removeCustomField(String key){
        this.customFieldsMapping.remove(key);
    }

    public CustomField getCustomField(String key){
        return customFieldsMapping.get(key);
    }

    /**
     * get all user fields
     */
    public ArrayList<CustomField> getCustomFields() {
        // Returns a new list on each call, so changing it does not alter the table; the order
        // follows HashMap iteration and is not fixed.
        ArrayList<CustomField> customFields = new ArrayList<>(customFieldsMapping.values());
        return customFields;
    }

    public ArrayList<String> getCustomFieldKeys(){
        ArrayList<String> customAttributes=new ArrayList<>(customFieldsMapping.keySet());
        return customAttributes;
    }

    /**
     * Returns the stored map itself, not a copy, so callers see later putCustomField and
     * removeCustomField calls.
     */
    public HashMap<String,CustomField>getCustomFieldsMapping(){
        return this.customFieldsMapping;
    }

    public ArrayList<String> getProperties() {
        return properties;
    }
}
