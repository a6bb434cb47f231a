/*
 * A ListEntry with no members that FieldListAdapter shows as a spacer row.
 */
package unnamed;

public class SpacerEntry extends ListEntry {

}
