/*
 * Message subclass that adds one settable flagged boolean, which starts false when the no-argument
 * constructor is used.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class FlaggedMessage extends Message
{
	private boolean flagged;

	public FlaggedMessage()
	{
		super();
	}
	/**
	 * Hands every shared field to Message, which wraps id and idType in a MessageId, then stores
	 * the flag.
	 */
	public FlaggedMessage(BigInteger id, int idType, int senderId, int receiverId, int senderType, boolean encrypted, int status, short receiverType, Date timestamp, MessageContent meta, RecallMetaData payload, boolean flagged)
	{
		super(id, idType, senderId, receiverId, senderType, encrypted, status, receiverType, timestamp, meta, payload);
		this.flagged = flagged;
	}


	public boolean isFlagged()
	{
		return flagged;
	}


	public void setFlagged(boolean flagged)
	{
		this.flagged = flagged;
	}
}
