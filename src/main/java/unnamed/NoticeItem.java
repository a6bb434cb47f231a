package unnamed;

/**
 * The closing row under the message in the message info.
 */
public class NoticeItem extends ChatItem {
}
