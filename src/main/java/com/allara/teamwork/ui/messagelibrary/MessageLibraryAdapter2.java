/*
 * Binds a list that mixes header rows and link-preview rows into a RecyclerView, choosing each
 * row's view type from the item's class. onCreateViewHolder and onBindViewHolder must agree on
 * that choice. Link rows read title, description and image URL from the message's preview meta
 * tags and highlight the adapter's filter text in them. Each link row then shows either a preview
 * image or a letter tile. A preview image is downloaded only when no stored file exists for the
 * message. The download is saved under the user's media path and then loaded from that file.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import com.allara.teamwork.R;

import unnamed.AccountInfo;
import unnamed.Attachment;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.LinkPreviewParser;
import unnamed.ListItem;
import unnamed.Message;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.SquareLetterDrawable;
import unnamed.TextAttachment;
import unnamed.TextContent;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class MessageLibraryAdapter2
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * View types used by getItemViewType; onCreateViewHolder builds a header row only for
	 * TYPE_HEADER and a location row for any other value.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_LOCATION = 1;

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Held by reference and never copied here; setItems swaps the list without notifying, so the
	 * caller must call a notify method afterwards.
	 */
	private ArrayList<ListItem> items;
	private AccountInfo user;
	/**
	 * Starts as an empty string so the isEmpty checks in bind skip highlighting until a filter is
	 * set.
	 */
	private String filterText;

	private OnItemClickListener listener;

	public MessageLibraryAdapter2(Context context, AccountInfo user, ArrayList<ListItem> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.user = user;
		this.items = items;
		this.filterText = "";
	}

	public ArrayList<ListItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<ListItem> items) {
		this.items = items;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}
	public AccountInfo getUser() {
		return user;
	}

	/**
	 * Holders capture the listener when they are created, so a listener set after rows exist
	 * reaches only holders created later.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		if (viewType == TYPE_HEADER) {
			View view = inflater.inflate(R.layout.list_item_media_header, parent, false);
			holder = new HeaderViewHolder(view);
		}
		else {
			View view = inflater.inflate(R.layout.list_item_location, parent, false);
			holder = new LocationViewHolder(view, listener);
		}
		return holder;
	}

	/**
	 * Dispatches on the item class in the same order as getItemViewType: a TextAttachment goes to
	 * a HeaderViewHolder, and any other item is cast to Attachment for a LocationViewHolder.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ListItem item = items.get(position);
		if (item instanceof TextAttachment) {
			TextAttachment text = (TextAttachment) item;
			((HeaderViewHolder) holder).bindHeader(text);
		}
		else {
			LocationViewHolder locationHolder = (LocationViewHolder) holder;
			locationHolder.bind(this, (Attachment) item);
		}
	}

	/**
	 * TextAttachment is tested before Attachment, so a header item gets TYPE_HEADER even if it
	 * would also pass the Attachment test.
	 */
	@Override
	public int getItemViewType(int position) {
		ListItem item = items.get(position);
		if (item instanceof TextAttachment) {
			return TYPE_HEADER;
		}
		else if (item instanceof Attachment) {
			return TYPE_LOCATION;
		}
		else {
			return super.getItemViewType(position);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public ListItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Looks the item up with equals and returns -1 when it is not in the list.
	 */
	public int getItemPosition(ListItem item) {
		return items.indexOf(item);
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView;

		public HeaderViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.header_title);
		}

		public void bindHeader(TextAttachment header) {
			titleView.setText(header.getContent());
		}
	}

	/**
	 * Non-static so that the image callback can read the adapter's user field.
	 */
	public class LocationViewHolder extends RecyclerView.ViewHolder {

		private Context context;

		private TextView titleView;
		private TextView descriptionView;
		private TextView linkView;
		private ImageView imageView;
		private FrameLayout container;

		/**
		 * Target size of preview images in pixels, converted from 100 by 140 dp once per holder.
		 */
		private int imageWidth;
		private int imageHeight;

		private OnItemClickListener listener;

		// The message whose preview image is being downloaded.
		private Message loadingMessage;

		public LocationViewHolder(View view, OnItemClickListener listener) {
			super(view);
			this.context = view.getContext();
			this.listener = listener;
			// The position passed on is getAdapterPosition(), which is RecyclerView.NO_POSITION
			// (-1) while the row is being removed or right after a data change, so listeners must
			// check it.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (MessageLibraryAdapter2.LocationViewHolder.this.listener != null) {
						MessageLibraryAdapter2.LocationViewHolder.this.listener.onItemClick(view, getAdapterPosition());
					}
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (MessageLibraryAdapter2.LocationViewHolder.this.listener != null) {
						MessageLibraryAdapter2.LocationViewHolder.this.listener.onItemLongClick(view, getAdapterPosition());
					}
					// Returning true consumes the long press so no click follows it.
					return true;
				}
			});

			imageWidth = (int) ViewUtils.dpToPx(context, 100.0F);
			imageHeight = (int) ViewUtils.dpToPx(context, 140.0F);

			titleView = (TextView) view.findViewById(R.id.title);
			descriptionView = (TextView) view.findViewById(R.id.description);
			linkView = (TextView) view.findViewById(R.id.url);
			imageView = (ImageView) view.findViewById(R.id.image);
			container = (FrameLayout) view.findViewById(R.id.container);
		}

		/**
		 * Assumes the message meta is a TextContent with a link preview. When og:title is missing,
		 * the title falls back to a string resource, which gives charAt(0) below a character for
		 * the tile.
		 */
		public void bind(MessageLibraryAdapter2 adapter, Attachment attachment) {

			Message message = attachment.getMessage();
			TextContent.LinkPreview body =
					((TextContent) message.getMeta()).getLinkPreview();

			// The tag marks which message this row shows; the image callback compares it with
			// loadingMessage so that a download finishing after the row was rebound is dropped.
			this.itemView.setTag(message);

			Drawable placeholder;

			String title = LinkPreviewParser.optValue(
					body.getMetaTags(), "og:title");
			if (TextUtils.isEmpty(title)) {
				title = context.getString(R.string.desktop_file);
			}
			String description = LinkPreviewParser.optValue(
					body.getMetaTags(), "og:description");
			String imageUrl = LinkPreviewParser.optValue(
					body.getMetaTags(), "og:image");

			if (!TextUtils.isEmpty(title)) {
				SpannableStringBuilder content = new SpannableStringBuilder(title);
				if (!TextUtils.isEmpty(adapter.getFilterText())) {
					content = ViewUtils.highlightForegroundColor(
							adapter.getFilterText(), content,
							ContextCompat.getColor(context, R.color.accent));
				}
				titleView.setText(content);
				titleView.setVisibility(View.VISIBLE);
			}
			else {
				titleView.setVisibility(View.GONE);
			}

			// With a description the title is kept to one line; without one the title may take two
			// lines.
			if (!TextUtils.isEmpty(description)) {
				titleView.setSingleLine();
				titleView.setEllipsize(TextUtils.TruncateAt.END);
				SpannableStringBuilder content = new SpannableStringBuilder(description);
				if (!TextUtils.isEmpty(adapter.getFilterText())) {
					content = ViewUtils.highlightForegroundColor(
							adapter.getFilterText(), content,
							ContextCompat.getColor(context, R.color.accent));
				}
				descriptionView.setText(content);
				descriptionView.setVisibility(View.VISIBLE);
			}
			else {
				titleView.setMaxLines(2);
				titleView.setEllipsize(TextUtils.TruncateAt.END);
				descriptionView.setVisibility(View.GONE);
			}

			// The link line shows the message text and marks filter matches with a background
			// color, unlike the text color used for title and description.
			SpannableStringBuilder url = new SpannableStringBuilder(((TextContent) message.getMeta()).getText());
			if (!TextUtils.isEmpty(adapter.getFilterText())) {
				url = ViewUtils.highlightBackgroundColor(
						adapter.getFilterText(), url,
						ContextCompat.getColor(context, R.color.primary_50));
			}
			linkView.setText(url);

			if (!TextUtils.isEmpty(imageUrl)) {
				// Passes a null placeholder, which clears the image left from the row's previous
				// binding while the new one loads.
				loadImage(context, adapter.getUser(), message, null, imageWidth, imageHeight, imageUrl);
			}
			else {
				int size = context.getResources()
						.getDimensionPixelSize(R.dimen.image_thumb_size);
				int textSize = context.getResources()
						.getDimensionPixelSize(R.dimen.text_size_huge);
				// The tile uses the first character of the title, so a title of "Maps" gives an M
				// tile.
				char letter = title.charAt(0);
				placeholder = new SquareLetterDrawable(size, textSize, letter);
				imageView.setImageDrawable(placeholder);
			}

			// container is visible only for attachments whose read flag is set.
			if (attachment.isRead()) {
				container.setVisibility(View.VISIBLE);
			}
			else {
				container.setVisibility(View.GONE);
			}
		}

		/**
		 * Checks for a stored copy under the per-user media path for this message first; the
		 * remote URL is fetched only when that file does not exist.
		 */
		private void loadImage(Context context, AccountInfo user, Message message,
		                       Drawable placeholder, int width, int height, String url) {
			imageView.setImageDrawable(placeholder);
			String path = FilePaths.getMediaPath(context, user.getTbId(), message);
			File file = new File(path);
			if (file.exists()) {
				Uri uri = UriUtils.fromFilePath(path);
				ServiceLocator.getImageLoader(context)
						.load(uri)
						.resize(width, height)
						.centerCrop()
						.into(imageView);
			}
			else {
				url = url.startsWith("http") ? url : "http:" + url;
				// Recorded before the download starts so onBitmapLoaded can tell whether this row
				// still shows the same message.
				loadingMessage = message;
				ServiceLocator.getImageLoader(context)
						.load(url)
						.into(imageCallback);
			}
		}

		// Stores the downloaded preview image locally, then shows the stored copy
		private ImageLoadCallback imageCallback = new ImageLoadCallback() {
			// No loading placeholder is set here; the row keeps the cleared image from loadImage.
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Target target) {
				// The bitmap is saved only if the row still shows the message that started the
				// load. If the row was rebound meanwhile, the bitmap is dropped.
				if (itemView.getTag() != null && itemView.getTag() instanceof Message
						&& itemView.getTag() == loadingMessage) {
					Message message = (Message) itemView.getTag();
					// Re-derives the path from the tagged message, which at this point is the same
					// object as loadingMessage.
					String path = FilePaths.getMediaPath(context, user.getTbId(), message);
					// Writes the bitmap at quality 100. Only if the write succeeds is the image
					// reloaded from disk, so it gets the same resize and center crop as an image
					// that was already stored.
					boolean success = SecureFileCrypto.saveBitmap(bitmap, path,
							ImageConstants.IMAGE_COMPRESS_FORMAT,
							100, true);
					if (success) {
						Uri uri = UriUtils.fromFilePath(path);
						ServiceLocator.getImageLoader(context)
								.load(uri)
								.resize(imageWidth, imageHeight)
								.centerCrop()
								.into(imageView);
					}
				}
			}

			// A failed download writes nothing, so the next bind of this message tries the URL
			// again.
			@Override
			public void onLoadFailed(Drawable errorDrawable) {
			}
		};

	}

	/**
	 * Receives row positions from LocationViewHolder clicks; header rows have no click handlers.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
		void onItemLongClick(View view, int position);
	}
}
