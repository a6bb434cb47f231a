package unnamed;

/**
 * The marker above the first unread message.
 */
public class UnreadMarkerItem extends ChatItem {
}
