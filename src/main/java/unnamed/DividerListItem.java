/*
 * Marks a list position as a divider and carries no data.
 */
package unnamed;

public class DividerListItem extends ListItem {
}
