/*
 * A NamedValue that also holds a list of strings, stored as given and returned as that same list.
 */
package unnamed;

import java.util.ArrayList;

public class ValueList extends NamedValue {

    private ArrayList<String> values;

    public ValueList(String name, ArrayList<String> values) {
        super(name);
        this.values = values;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
