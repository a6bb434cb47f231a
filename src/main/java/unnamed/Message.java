/*
 * Models a chat message: a MessageId that pairs an optional numeric id with an int type, sender
 * and receiver fields, a timestamp, MessageContent meta and a RecallMetaData payload.
 * isMediaCached uses the meta type and FilePaths paths to check whether local files exist. toJson
 * and fromJson move a subset of fields to and from JSONObject.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Message
{
	private MessageId id;
	private boolean encrypted;
	private int senderId;
	private int receiverId;
	private int senderType;
	private int status;
	private short receiverType;
	private Date timestamp;
	private MessageContent meta;
	private RecallMetaData payload;

	public Message()
	{
	}


	/**
	 * Wraps id and idType in a new MessageId and stores the other arguments as given.
	 */
	public Message(BigInteger id, int idType, int senderId, int receiverId, int senderType, boolean encrypted, int status, short receiverType, Date timestamp, MessageContent meta, RecallMetaData payload)
	{
		this.id = new MessageId(id, idType);
		this.senderType = senderType;
		this.encrypted = encrypted;
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.status = status;
		this.receiverType = receiverType;
		this.timestamp = timestamp;
		this.meta = meta;
		this.payload = payload;
	}


	/**
	 * Identifies a message by a server id, or by a positive type when no id is present; equals and
	 * hashCode both prefer the id.
	 */
	public static class MessageId
	{
		private BigInteger id;
		private int type;

		/**
		 * ofId sets type 0, which equals never matches on, so such ids match only by id.
		 */
		public static MessageId ofId(BigInteger id)
		{
			return new MessageId(id, 0);
		}


		/**
		 * ofType leaves id null, so matching falls back to the type, which must be above 0 to
		 * match anything.
		 */
		public static MessageId ofType(int type)
		{
			return new MessageId(null, type);
		}


		public MessageId(BigInteger id, int type)
		{
			this.id = id;
			this.type = type;
		}


		public BigInteger getId()
		{
			return id;
		}


		public int getType()
		{
			return type;
		}


		/**
		 * Joins id and type with a semicolon and writes null for a missing id, so id 42 type 3
		 * gives 42;3 and no id with type 5 gives null;5.
		 */
		@Override public String toString()
		{
			String str = ((id != null) ? id.toString() : "null") + ";";
			str += Integer.toString(type);
			return str;
		}


		/**
		 * Reverses toString, so 42;3 gives id 42 type 3. A null string, a part count other than
		 * two, or a non-numeric type returns null; 42; also fails because split drops the trailing
		 * empty part. A non-numeric id part is not caught, and its NumberFormatException
		 * propagates.
		 */
		public static MessageId parse(String str)
		{
			if (str != null)
			{
				String[] parts = str.split(";");
				if (parts.length == 2)
				{
					BigInteger id = (!parts[0].equals("null")) ? new BigInteger(parts[0]) : null;
					int type = 0;
					try
					{
						type = Integer.valueOf(parts[1]);
					}
					catch (NumberFormatException e)
					{
						return null;
					}
					return new MessageId(id, type);
				}
			}
			return null;
		}


		/**
		 * When both ids are present only the ids are compared; otherwise two types above 0 are
		 * compared, so id 7 type 2 equals no id with type 2. Two id-less type-0 objects are
		 * unequal unless they are the same instance.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;

			if ((obj == null) || (!(obj instanceof MessageId)))
				return false;

			final MessageId other = (MessageId) obj;
			if ((id != null) && (other.id != null))
				return id.equals(other.id);
			else if ((type > 0) && (other.type > 0))
				return type == other.type;
			return false;
		}


		/**
		 * Hashes the id only when it is positive, otherwise the type; no id with type 3 gives
		 * 31*17+3 = 530.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;
			if ((id != null) && (id.compareTo(BigInteger.ZERO) > 0))
				result = 31 * result + id.hashCode();
			else
				result = 31 * result + type;
			return result;
		}
	}


	/**
	 * Null when no MessageId is set, as after the no-argument constructor; getIdType then gives 0.
	 */
	public BigInteger getId()
	{
		return (id != null) ? id.getId() : null;
	}


	public int getIdType()
	{
		return (id != null) ? id.getType() : 0;
	}


	public MessageId getMessageId()
	{
		return id;
	}


	public void setMessageId(MessageId id)
	{
		this.id = id;
	}


	public int getSenderType()
	{
		return senderType;
	}


	public void setSenderType(int senderType)
	{
		this.senderType = senderType;
	}


	public boolean isEncrypted()
	{
		return encrypted;
	}


	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}


	public int getSenderId()
	{
		return senderId;
	}


	public void setSenderId(int senderId)
	{
		this.senderId = senderId;
	}


	public int getReceiverId()
	{
		return receiverId;
	}


	public void setReceiverId(int receiverId)
	{
		this.receiverId = receiverId;
	}


	/**
	 * -1 stands for missing meta, which isMediaCached treats as cached.
	 */
	public int getMetaType()
	{
		return (meta == null) ? -1 : meta.getType();
	}


	public Date getTimestamp()
	{
		return timestamp;
	}


	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}


	public int getStatus()
	{
		return status;
	}


	public void setStatus(int status)
	{
		this.status = status;
	}


	public short getReceiverType()
	{
		return receiverType;
	}


	public void setReceiverType(short receiverType)
	{
		this.receiverType = receiverType;
	}


	public MessageContent getMeta()
	{
		return meta;
	}


	public void setMeta(MessageContent meta)
	{
		this.meta = meta;
	}


	public RecallMetaData getPayload()
	{
		return payload;
	}


	public void setPayload(RecallMetaData payload)
	{
		this.payload = payload;
	}


	public static class MessageType
	{
		public static final int TYPE_TEXT = 0;
		public static final int TYPE_IMAGE = 1;
		public static final int TYPE_VIDEO = 2;
		public static final int TYPE_AUDIO = 3;
		public static final int TYPE_FILE = 4;
		public static final int TYPE_LOCATION = 5;
		public static final int TYPE_CONTACT = 6;
		public static final int TYPE_STICKER = 7;
		public static final int TYPE_UNKNOWN = 8;
	}

	// Meta types other than 2 and 3 have no local files and count as cached
	public boolean isMediaCached(Context ctx, int accountId)
	{
		boolean cached = true;
		int type = getMetaType();
		switch (type)
		{
			// Checks the single file from getVoicePath, and cached is its existence alone.
			case 2:
				String path = FilePaths.getVoicePath(ctx, accountId, this);
				File videoPathFile = new File(path);
				cached = videoPathFile.exists();
				break;
			case 3:
				// Type-3 meta is cast to AlbumMeta, and the first item's MIME prefix picks one
				// path scheme for every index.
				AlbumMeta albumMeta = (AlbumMeta) meta;
				ArrayList<AlbumMeta.AttachmentItem> albumList = albumMeta.getItems();
				if (albumList != null && albumList.size() > 0)
				{
					AlbumMeta.AttachmentItem item = albumList.get(0);
					if (item.getMimeType().startsWith("image"))
					{
						// Each index needs both the full image and its compressed copy; the loop
						// stops at the first missing file.
						for (int i = 0; i < albumList.size(); i++)
						{
							path = FilePaths.getImagePath(ctx, accountId, this, i);
							File f = new File(path);
							cached = cached && f.exists();
							if (cached)
							{
								String pathThumb = FilePaths.getImageCompressedPath(ctx, accountId, this, i);
								File fThumb = new File(pathThumb);
								cached = cached && fThumb.exists();
								if (!cached)
									break;
							}
							else
								break;
						}
					}
					else if (item.getMimeType().startsWith("video"))
					{
						for (int i = 0; i < albumList.size(); i++)
						{
							path = FilePaths.getVideoPath(ctx, accountId, this, i);
							File f = new File(path);
							cached = cached && f.exists();
							if (!cached)
								break;
						}
					}
					else if (item.getMimeType().startsWith("text/vcard"))
					{
						for (int i = 0; i < albumList.size(); i++)
						{
							path = FilePaths.getContactPath(ctx, accountId, this, i);
							File f = new File(path);
							cached = cached && f.exists();
							if (!cached)
								break;
						}
					}
					else
					{
						// Other MIME types are looked up by each item's file name with index 0,
						// not the loop index.
						AlbumMeta.AttachmentItem att;
						for (int i = 0; i < albumList.size(); i++)
						{
							att = albumList.get(i);
							path = FilePaths.getAttachmentPath(ctx, accountId, this, att.getFileName(), 0);
							File f = new File(path);
							cached = cached && f.exists();
							if (!cached)
								break;
						}
					}
				}
				else
				{
					// A null or empty item list counts as not cached.
					cached = false;
				}

				break;

		}

		return cached;
	}


	/**
	 * Writes the id as a string, the sender and receiver ids, receiverType, the timestamp in epoch
	 * milliseconds and meta's own JSON; senderType, status, encrypted and payload are left out. A
	 * null id, timestamp or meta throws NullPointerException, which the JSONException catch does
	 * not stop.
	 */
	public static JSONObject toJson(Message msg)
	{
		JSONObject msgJson = new JSONObject();
		try
		{
			msgJson.put("id", msg.getId().toString());
			msgJson.put("senderId", msg.getSenderId());
			msgJson.put("receiverId", msg.getReceiverId());
			msgJson.put("receiverType", msg.getReceiverType());
			msgJson.put("timestamp", msg.getTimestamp().getTime());

			JSONObject metaJson = msg.getMeta().toJson();
			msgJson.put("meta", metaJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return msgJson;
	}


	/**
	 * Copies fields into a new object, where opt getters give an empty string or 0 when a field is
	 * absent. Meta goes through the converter for its type field (1, 2, 3, 6 or 7) with myUserId;
	 * any other type, or no meta, leaves meta out.
	 */
	public static JSONObject fromJson(JSONObject msgJson, int myUserId)
	{
		JSONObject data = new JSONObject();

		try
		{
			data.put("id", msgJson.optString("id"));
			data.put("senderId", msgJson.optInt("senderId"));
			data.put("receiverId", msgJson.optInt("receiverId"));
			data.put("receiverType", msgJson.optInt("receiverType"));
			data.put("timestamp", msgJson.optLong("timestamp"));

			JSONObject metaJson = msgJson.optJSONObject("meta");
			if (metaJson != null)
			{
				int metaType = metaJson.optInt("type");
				switch (metaType)
				{
					case 1:
						data.put("meta", TextContent.convertMetaJson(metaJson, myUserId));
						break;
					case 2:
						data.put("meta", AudioContent.convertMetaJson(metaJson, myUserId));
						break;
					case 3:
						data.put("meta", AlbumMeta.convertMetaJson(metaJson, myUserId));
						break;
					case 6:
						data.put("meta", LocationMetaData.convertMetaJson(metaJson, myUserId));
						break;
					case 7:
						data.put("meta", BlastMetaData.convertMetaJson(metaJson, myUserId));
						break;
					default:
						break;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return data;
	}
}
