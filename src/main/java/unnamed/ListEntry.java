/*
 * Common base type, with no members, for the rows FieldListAdapter shows.
 */
package unnamed;

public abstract class ListEntry {
}
