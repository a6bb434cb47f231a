/*
 * Abstract base holding the tbId shared by chat entities; each subclass turns it into a prefixed
 * string key through getKey.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public abstract class ChatEntity {
    /**
     * Kinds of chat entity.
     */
    public enum EntityType{
        Contact,
        Group,
        Network
    }

    @SerializedName("tbId")
    protected int tbId;

    protected ChatEntity(int tbId) {
        this.tbId = tbId;
    }

    public abstract String getKey();

    public int getTbId() {
        return tbId;
    }

}
