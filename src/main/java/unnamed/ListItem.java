package unnamed;

/**
 * Base of the rows of the chat list and of the message library lists.
 */
public abstract class ListItem {
}
