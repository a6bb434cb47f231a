/*
 * Value key for a conversation: an int id plus a group flag. Instances are compared and hashed on
 * both fields and rendered as a string key.
 */
package unnamed;

public class ConversationId {
    private int id;
    private boolean group;

    public ConversationId(int id, boolean group) {
        this.id = id;
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public boolean isGroup() {
        return group;
    }

    /**
     * All four key methods give the same string, prefixing GP for a group and IN otherwise; for
     * example, id 42 gives GP42 as a group and IN42 as an individual.
     */
    public static String keyOf(int id, boolean group) {
        return group ? "GP" + id : "IN" + id;
    }

    public String keyString() {
        return group ? "GP" + id : "IN" + id;
    }

    public static String keyFor(int id, boolean group) {
        return group ? "GP" + id : "IN" + id;
    }

    public String keyName() {
        return group ? "GP" + id : "IN" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConversationId that = (ConversationId) o;

        if (id != that.id) return false;
        return group == that.group;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (group ? 1 : 0);
        return result;
    }
}
