package unnamed;

/**
 * A row of the chat list: a message, a date header, the unread marker, the "load more" divider
 * or a system notice.
 */
public abstract class ChatItem extends ListItem {
}
