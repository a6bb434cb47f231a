/*
 * Message subclass that adds one settable starred boolean, which starts false when the no-argument
 * constructor is used.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class StarredMessage extends Message
{
	private boolean starred;

	public StarredMessage()
	{
		super();
	}
	/**
	 * Hands every shared field to Message, which wraps id and idType in a MessageId, then stores
	 * the starred flag.
	 */
	public StarredMessage(BigInteger id, int idType, int senderId, int receiverId, int senderType, boolean encrypted, int status, short receiverType, Date timestamp, MessageContent meta, RecallMetaData payload, boolean starred)
	{
		super(id, idType, senderId, receiverId, senderType, encrypted, status, receiverType, timestamp, meta, payload);
		this.starred = starred;
	}


	public boolean isStarred()
	{
		return starred;
	}


	public void setStarred(boolean starred)
	{
		this.starred = starred;
	}
}
