/*
 * Callback contract for delivering loaded messages, updated messages and bare message ids.
 */
package unnamed;

import java.math.BigInteger;
import java.util.List;

public interface MessageCallback
{
	void onMessagesLoaded(List<Message> messages);

	void onMessagesUpdated(List<Message> updatedMessages);

	void onMessageIdsLoaded(List<BigInteger> ids);
}
