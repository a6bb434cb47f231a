/*
 * Holds a single name, set at construction and only read afterwards.
 */
package unnamed;

public class NamedValue {

    private String name;

    public NamedValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
