package unnamed;

/**
 * Base of the rows of the recents list: MetaItem (a conversation), PinnedItem (the workflow row)
 * and StatusItem (loading or empty). ItemAdapter picks the row layout from the subclass.
 */
public abstract class ListItem2 {
}
