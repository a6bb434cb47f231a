/*
 * A ListEntry subtype with no members of its own.
 */
package unnamed;

public class PlaceholderEntry extends ListEntry {

}
