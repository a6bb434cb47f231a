/*
 * Feeds a RecyclerView with a mixed list of search results: section counts, headers, groups,
 * contacts, conversations and a load-more/progress row. getItemViewType maps each result's class
 * to a view type, and onCreateViewHolder inflates the matching layout and holder. onBindViewHolder
 * then casts the holder back and calls its bind, passing the adapter so holders can reach the
 * shared session, contact and group sources, avatar loader and placeholders. Clicks on any row
 * except section rows are reported as adapter positions through one OnItemClickListener.
 * Conversation rows whose group, contact or sender isn't held locally show Unknown and ask the
 * EntityLoader to fetch the missing entity.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.AudioContent;
import unnamed.BlastMetaData;
import unnamed.ChatEntity;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.EntityLoader;
import unnamed.Group;
import unnamed.GroupManager;
import unnamed.LetterAvatarDrawable;
import unnamed.LocationMetaData;
import unnamed.Message;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.TextContent;
import unnamed.VersionedState;
import unnamed.ViewUtils;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids; getItemViewType and onCreateViewHolder must agree on them. SECTION is 0,
     * which is also what the RecyclerView base getItemViewType returns, so an unrecognised result
     * type falls back to a section layout.
     */
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_GROUP = 2;
    private static final int VIEW_TYPE_CONTACT = 3;
    private static final int VIEW_TYPE_CONVERSATION = 4;
    private static final int VIEW_TYPE_PROGRESS = 5;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied. getItemViewType, onBindViewHolder and getItemCount all read
     * it, so any change to this list must be followed by the usual RecyclerView notify calls from
     * the caller.
     */
    private ArrayList<SearchResult> items;
    /**
     * Passed to EntityLoader.load whenever a conversation row cannot find its group, its contact
     * or the message sender locally.
     */
    private EntityLoader.Listener loaderListener;
    private EntityLoader avatarLoader;
    private AccountInfo session;
    private GroupManager groupSource;
    private ContactManager contactSource;
    /**
     * Both placeholders are built once in the constructor and shared by every holder. They are
     * shown while an avatar URL loads, and they stand in as the avatar itself when a
     * conversation's recipient is unknown.
     */
    private Drawable contactPlaceholder;
    private Drawable groupPlaceholder;

    /**
     * Each holder copies this in its constructor during onCreateViewHolder, so holders created
     * before setListener keep the earlier value, which may be null.
     */
    private OnItemClickListener listener;

    /**
     * Receives getAdapterPosition() of the clicked row. This can be RecyclerView.NO_POSITION (-1)
     * while the row is no longer bound, and callers resolve it with getItem.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    /**
     * Builds both placeholder drawables from the context's resources here, so binding rows never
     * has to create them.
     */
    public SearchResultsAdapter(Context context, ArrayList<SearchResult> items,
                                AccountInfo session, ContactManager contactSource, GroupManager groupSource,
                                EntityLoader avatarLoader, EntityLoader.Listener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.session = session;
        this.contactSource = contactSource;
        this.groupSource = groupSource;
        this.avatarLoader = avatarLoader;
        this.loaderListener = listener;
        this.contactPlaceholder = ViewUtils.getCheckDrawable(context.getResources());
        this.groupPlaceholder = ViewUtils.getCloseDrawable(context.getResources());
    }

    /**
     * Only affects holders created after this call, because each holder keeps its own copy of the
     * listener.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * These accessors serve the static holder classes, which receive the adapter as a bind
     * argument instead of holding a reference to it.
     */
    public AccountInfo getSession() {
        return session;
    }

    public ContactManager getContactSource() {
        return contactSource;
    }

    public GroupManager getGroupSource() {
        return groupSource;
    }

    public EntityLoader getAvatarLoader() {
        return avatarLoader;
    }

    public EntityLoader.Listener getLoaderListener() {
        return loaderListener;
    }

    public ArrayList<SearchResult> getItems() {
        return items;
    }

    /**
     * Replaces the list reference only; nothing here notifies the RecyclerView, so the caller
     * must.
     */
    public void setItems(ArrayList<SearchResult> items) {
        this.items = items;
    }

    public Drawable getContactPlaceholder() {
        return contactPlaceholder;
    }

    public Drawable getGroupPlaceholder() {
        return groupPlaceholder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each case pairs a layout with the holder whose constructor looks up that layout's view
        // ids. Pairing a holder with a different layout could make findViewById return null.
        switch (viewType) {
            case VIEW_TYPE_SECTION: {
                view = inflater.inflate(R.layout.section_item, parent, false);
                return new SectionViewHolder(view);
            }
            case VIEW_TYPE_HEADER: {
                // The header row reuses the message_notification layout; HeaderViewHolder hides
                // that layout's menu view.
                view = inflater.inflate(R.layout.message_notification, parent, false);
                return new HeaderViewHolder(view, this.listener);
            }
            case VIEW_TYPE_GROUP: {
                view = inflater.inflate(R.layout.group_item2, parent, false);
                return new GroupViewHolder(view, this.listener);
            }
            case VIEW_TYPE_CONTACT: {
                view = inflater.inflate(R.layout.contact_item2, parent, false);
                return new ContactViewHolder(view, this.listener);
            }
            case VIEW_TYPE_CONVERSATION: {
                view = inflater.inflate(R.layout.recent_item, parent, false);
                return new ConversationViewHolder(view, this.listener);
            }
            case VIEW_TYPE_PROGRESS: {
                view = inflater.inflate(R.layout.search_load_item, parent, false);
                return new ProgressViewHolder(view, this.listener);
            }
            // getItemViewType never returns any value besides the six constants, so this branch
            // only mirrors the section case for an unexpected viewType.
            default: {
                view = inflater.inflate(R.layout.section_item, parent, false);
                return new SectionViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The instanceof chain follows the same order as getItemViewType, so each cast matches the
        // holder created for that position. A result of any other type is left unbound.
        SearchResult result = items.get(position);
        if (result instanceof SectionItem) {
            SectionItem item = (SectionItem) result;
            ((SectionViewHolder) holder).bind(this, item);
        } else if (result instanceof HeaderItem) {
            HeaderItem item = (HeaderItem) result;
            ((HeaderViewHolder) holder).bind(this, item);
        } else if (result instanceof GroupItem) {
            GroupItem item = (GroupItem) result;
            ((GroupViewHolder) holder).bind(this, item);
        } else if (result instanceof ContactItem) {
            ContactItem item = (ContactItem) result;
            ((ContactViewHolder) holder).bind(this, item);
        } else if (result instanceof ConversationItem) {
            ConversationItem item = (ConversationItem) result;
            ((ConversationViewHolder) holder).bind(this, item);
        } else if (result instanceof SearchSessionResult) {
            SearchSessionResult item = (SearchSessionResult) result;
            ((ProgressViewHolder) holder).bind(this, item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        SearchResult result = items.get(position);

        // Checked in the same order as onBindViewHolder, so both pick the same branch for a given
        // result.
        if (result instanceof SectionItem) {
            return VIEW_TYPE_SECTION;
        } else if (result instanceof HeaderItem) {
            return VIEW_TYPE_HEADER;
        } else if (result instanceof GroupItem) {
            return VIEW_TYPE_GROUP;
        } else if (result instanceof ContactItem) {
            return VIEW_TYPE_CONTACT;
        } else if (result instanceof ConversationItem) {
            return VIEW_TYPE_CONVERSATION;
        } else if (result instanceof SearchSessionResult) {
            return VIEW_TYPE_PROGRESS;
        }

        // The base adapter returns 0 here, which is VIEW_TYPE_SECTION. An unknown result therefore
        // gets a section layout that onBindViewHolder leaves empty.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Lets click handlers turn a listener position back into its result. ArrayList.get throws
     * IndexOutOfBoundsException for NO_POSITION (-1).
     */
    public SearchResult getItem(int position) {
        return items.get(position);
    }


    /**
     * Shows a section title and its count. It registers no click listener, so section rows never
     * reach OnItemClickListener.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView countView;

        public SectionViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.header);
            countView = (TextView) view.findViewById(R.id.value);
        }

        public void bind(SearchResultsAdapter adapter, SectionItem item) {
            titleView.setText(item.getTitle());
            // Integer.toString is needed here because setText(int) would treat the count as a
            // string resource id.
            countView.setText(Integer.toString(item.getCount()));
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private OnItemClickListener listener;
        private TextView nameView;

        public HeaderViewHolder(View view, final OnItemClickListener listener) {
            super(view);

            this.context = view.getContext();
            this.listener = listener;
            // A null listener is allowed; clicks are then ignored.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HeaderViewHolder.this.listener != null) {
                        HeaderViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            nameView = (TextView) view.findViewById(R.id.name);
            // The shared notification layout contains a menu control that header search rows hide.
            view.findViewById(R.id.menu).setVisibility(View.GONE);
        }

        public void bind(SearchResultsAdapter adapter, HeaderItem item) {
            // The item's title is passed together with the Network name and the theme colour to
            // ViewUtils.highlightForegroundColor. The returned builder, not name, is what gets
            // displayed.
            SpannableStringBuilder name = new SpannableStringBuilder(item.getHeader().getName());
            SpannableStringBuilder name2 = ViewUtils.highlightForegroundColor(item.getTitle(), name,
                    ContextCompat.getColor(context, R.color.theme));
            nameView.setText(name2);
        }
    }

    /**
     * Shows a contact's avatar and display name, plus the alias from the wrapped
     * AliasedContactItem when it has one.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private OnItemClickListener listener;
        private CircularImageView avatarView;
        private TextView nameView;
        private TextView detailView;

        public ContactViewHolder(View view, final OnItemClickListener listener) {
            super(view);

            this.context = view.getContext();
            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContactViewHolder.this.listener != null) {
                        ContactViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            avatarView = (CircularImageView) view.findViewById(R.id.avatar);
            nameView = (TextView) view.findViewById(R.id.name);
            detailView = (TextView) view.findViewById(R.id.detail);
        }

        public void bind(SearchResultsAdapter adapter, ContactItem item) {
            Context context = avatarView.getContext();
            // This size is used both for resizing the remote image and for the letter avatar, so
            // both forms render at avatar_size.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);

            Contact contact = item.getContact();
            // A null or empty avatar URL skips the image loader and draws a LetterAvatarDrawable
            // from the contact's id and display name instead.
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context)
                        .load(contact.getAvatarUrl())
                        .placeholder(adapter.getContactPlaceholder())
                        .resize(avatarSize, avatarSize)
                        .circleCrop()
                        .into(avatarView);
            } else {
                LetterAvatarDrawable avatar = new LetterAvatarDrawable(context, avatarSize,
                        contact.getTbId(), true, contact.getDisplayName());
                avatarView.setImageDrawable(avatar);
            }

            SpannableStringBuilder name = new SpannableStringBuilder(contact.getDisplayName());
            SpannableStringBuilder name2 = ViewUtils.highlightForegroundColor(item.getTitle(), name,
                    ContextCompat.getColor(context, R.color.theme));
            nameView.setText(name2);

            // Rows are recycled, so the detail view is hidden explicitly when there is no alias;
            // otherwise a previous contact's alias would stay visible.
            if (!TextUtils.isEmpty(item.getItem().getAlias())) {
                SpannableStringBuilder detail = new SpannableStringBuilder(item.getItem().getAlias());
                SpannableStringBuilder detail2 = ViewUtils.highlightForegroundColor(item.getTitle(), detail,
                        ContextCompat.getColor(context, R.color.theme));
                detailView.setText(detail2);
                detailView.setVisibility(View.VISIBLE);
            } else {
                detailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Declared as an inner class, so each instance keeps a reference to its adapter; bind still
     * reads everything through its adapter argument.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private OnItemClickListener listener;
        private CircularImageView avatarView;
        private TextView nameView;

        public GroupViewHolder(View view, final OnItemClickListener listener) {
            super(view);

            this.context = view.getContext();
            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GroupViewHolder.this.listener != null) {
                        GroupViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            avatarView = (CircularImageView) view.findViewById(R.id.group_avatar);
            nameView = (TextView) view.findViewById(R.id.group_name);
        }

        public void bind(SearchResultsAdapter adapter, GroupItem item) {
            Context context = avatarView.getContext();
            Group group = item.getContact();
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);

            // Follows the same avatar rules as the contact row, but the group placeholder shows
            // while loading and the letter avatar is built from the group's id and name.
            if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context)
                        .load(group.getAvatarUrl())
                        .placeholder(adapter.getGroupPlaceholder())
                        .resize(avatarSize, avatarSize)
                        .circleCrop()
                        .into(avatarView);
            } else {
                LetterAvatarDrawable avatar = new LetterAvatarDrawable(context, avatarSize,
                        group.getTbId(), true, group.getName());
                avatarView.setImageDrawable(avatar);
            }

            SpannableStringBuilder name = new SpannableStringBuilder(group.getName());
            SpannableStringBuilder name2 = ViewUtils.highlightForegroundColor(item.getTitle(), name,
                    ContextCompat.getColor(context, R.color.theme));
            nameView.setText(name2);
        }
    }

    /**
     * Renders a conversation: avatar and name from the recipient, a subtitle built from the
     * message's meta type and status, and a timestamp from formatDate.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener listener;
        public CircularImageView avatarView;
        public TextView nameView;
        public TextView subtitleView;
        public TextView timeView;

        public ConversationViewHolder(View view, final OnItemClickListener listener) {
            super(view);

            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConversationViewHolder.this.listener != null) {
                        ConversationViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            avatarView = (CircularImageView) view.findViewById(R.id.recent_avatar);
            nameView = (TextView) view.findViewById(R.id.recent_name);
            subtitleView = (TextView) view.findViewById(R.id.recent_detail);
            timeView = (TextView) view.findViewById(R.id.time);
        }

        public void bind(SearchResultsAdapter adapter, ConversationItem item) {
            Context context = avatarView.getContext();

            VersionedState recipient = item.getRecipient();
            // recipient.getVersion() is the lookup key. When isActive() is true it goes through
            // GroupManager.getGroup for the session's getTbId(); otherwise it is looked up in that
            // session's contact map.
            if (recipient.isActive()) {
                Group group = adapter.getGroupSource().getGroup(
                        adapter.getSession().getTbId(), recipient.getVersion());

                if (group != null) {
                    if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                        // Unlike the search group row, no resize or circleCrop is applied here,
                        // and the letter avatar uses recent_avatar_size instead of avatar_size.
                        ServiceLocator.getImageLoader(context)
                                .load(group.getAvatarUrl())
                                .placeholder(adapter.getGroupPlaceholder())
                                .into(avatarView);
                    } else {
                        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.recent_avatar_size);
                        LetterAvatarDrawable avatar = new LetterAvatarDrawable(context, avatarSize,
                                group.getTbId(), true, group.getName());
                        avatarView.setImageDrawable(avatar);
                    }

                    nameView.setText(group.getName());
                } else {
                    // If the group isn't found, the row shows the group placeholder and Unknown,
                    // and the avatar loader is given this item, the adapter's listener, the
                    // session and the missing id to fetch.
                    avatarView.setImageDrawable(adapter.getGroupPlaceholder());
                    nameView.setText("Unknown");
                    adapter.getAvatarLoader().load(item, adapter.getLoaderListener(), adapter.getSession(),
                            recipient.getVersion(), ChatEntity.EntityType.Group, true);
                }
            } else {
                // The result of getContactMap is dereferenced directly, so it must be non-null for
                // the session's id.
                Contact contact = adapter.getContactSource().getContactMap(
                        adapter.getSession().getTbId()).get(recipient.getVersion());
                if (contact != null) {
                    if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                        ServiceLocator.getImageLoader(context)
                                .load(contact.getAvatarUrl())
                                .placeholder(adapter.getContactPlaceholder())
                                .into(avatarView);
                    } else {
                        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.recent_avatar_size);
                        // The boolean argument is false for this contact avatar but true for group
                        // avatars and for the search contact row.
                        LetterAvatarDrawable avatar = new LetterAvatarDrawable(context, avatarSize,
                                contact.getTbId(), false, contact.getDisplayName());
                        avatarView.setImageDrawable(avatar);
                    }

                    nameView.setText(contact.getDisplayName());
                } else {
                    avatarView.setImageDrawable(adapter.getContactPlaceholder());
                    nameView.setText("Unknown");
                    adapter.getAvatarLoader().load(item, adapter.getLoaderListener(), adapter.getSession(),
                            recipient.getVersion(), ChatEntity.EntityType.Contact, true);
                }
            }

            // The meta-type switch fills drawable and str. For any type not listed, str stays
            // empty and drawable stays null, which gives an empty subtitle with no icon.
            Drawable drawable = null;
            String str = "";
            SpannableStringBuilder subtitle = null;

            Message message = item.getMessage();
            if (message != null) {
                switch (message.getMetaType()) {
                    case 3: { // album
                        // The cast requires meta type 3 to carry an AlbumMeta. Only the first
                        // attachment decides the icon and label; an empty or null list leaves the
                        // subtitle empty.
                        ArrayList<AlbumMeta.AttachmentItem> items = ((AlbumMeta) message.getMeta()).getItems();
                        if (items != null && items.size() > 0) {
                            AlbumMeta.AttachmentItem attachment = items.get(0);
                            // getMimeType must be non-null. Prefixes are tested in the order
                            // image, video, text/vcard, then everything else. For example,
                            // video/mp4 picks the video icon, while application/pdf falls to the
                            // file icon labelled with its file name or R.string.file.
                            if (attachment.getMimeType().startsWith("image")) {
                                drawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_gallery, R.color.navigation_icon);
                                str = context.getString(R.string.image);
                            } else if (attachment.getMimeType().startsWith("video")) {
                                drawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_video, R.color.navigation_icon);
                                str = context.getString(R.string.video);
                            } else if (attachment.getMimeType().startsWith("text/vcard")) {
                                drawable = ViewUtils.getTintedDrawable(context, R.drawable.contact, R.color.navigation_icon);
                                str = !TextUtils.isEmpty(attachment.getFileName())
                                        ? attachment.getFileName()
                                        : context.getString(R.string.contact);
                            } else {
                                drawable = ViewUtils.getTintedDrawable(context, R.drawable.bs_file, R.color.navigation_icon);
                                str = !TextUtils.isEmpty(attachment.getFileName())
                                        ? attachment.getFileName()
                                        : context.getString(R.string.file);
                            }
                        }

                        break;
                    }
                    case 6: { // location
                        LocationMetaData meta = (LocationMetaData) message.getMeta();
                        drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_map_black_24px, R.color.navigation_icon);
                        // Falls back to the generic location label when the address is null or
                        // empty.
                        str = !TextUtils.isEmpty(meta.getAddress())
                                ? meta.getAddress()
                                : context.getString(R.string.location);
                        break;
                    }
                    case 1: { // text
                        TextContent content = (TextContent) message.getMeta();
                        str = content.getText();
                        break;
                    }
                    case 2: { // audio
                        // Status 3 replaces the duration with the audio_listened string and shows
                        // no icon.
                        if (message.getStatus() == 3) {
                            str = context.getString(R.string.audio_listened);
                        } else {
                            AudioContent content = (AudioContent) message.getMeta();
                            drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_mic_20px, R.color.navigation_icon);
                            // For example, a duration of 42 is passed to audio_duration as the
                            // argument "42s".
                            str = context.getString(R.string.audio_duration,
                                    Integer.toString(content.getDuration()) + "s");
                        }

                        break;
                    }
                    case 7: { // blast
                        BlastMetaData meta = (BlastMetaData) message.getMeta();
                        str = !TextUtils.isEmpty(meta.getTitle())
                                ? meta.getTitle()
                                : context.getString(R.string.blast);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // This is built even when str is empty, so subtitle is never null below this
                // point.
                subtitle = new SpannableStringBuilder(str);
                if (drawable != null) {
                    // Bounds must be set before the ImageSpan is created, because both ImageSpan
                    // and the custom draw size and place the icon from getBounds().
                    drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.inline_icon_size),
                            context.getResources().getDimensionPixelSize(R.dimen.inline_icon_size));
                    // the leading placeholder character is drawn as the icon
                    subtitle.insert(0, "X ");
                    // The span covers only index 0, the inserted character, and the following
                    // space separates the icon from the text.
                    subtitle.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM) {
                        @Override
                        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                            Drawable b = getDrawable();
                            // save and restore keep the translation from affecting any later text
                            // drawn on the same canvas.
                            canvas.save();

                            // Aligns the icon's bottom with the line bottom, then raises it by
                            // half the font descent. For example, bottom 60, icon bounds bottom 40
                            // and descent 8 give transY = 20 - 4 = 16.
                            int transY = bottom - b.getBounds().bottom;
                            transY -= paint.getFontMetricsInt().descent / 2;
                            canvas.translate(x, transY);
                            b.draw(canvas);
                            canvas.restore();
                        }
                    }, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Starred messages get a second leading icon chosen by status. It is inserted at
                // index 0, so it sits before any type icon, which shifts to index 2.
                if (message instanceof StarredMessage) {
                    // Reset so that a status outside the listed cases adds no icon, rather than
                    // reusing the type icon a second time.
                    drawable = null;
                    // Statuses 0 and 7 use error icons tinted with a fixed colour; statuses 1, 4
                    // and 5 show a filled or outlined star depending on isStarred().
                    switch (message.getStatus()) {
                        case 0: {
                            drawable = ViewUtils.getTintedDrawableFromResources(context.getResources(), R.drawable.ic_error_20px, Color.parseColor("#F44336"));
                            break;
                        }
                        case 1:
                        case 4:
                        case 5: {
                            if (((StarredMessage) message).isStarred()) {
                                drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_star_20px, R.color.navigation_icon);
                            } else {
                                drawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_star_border_20px, R.color.navigation_icon);
                            }
                            break;
                        }
                        case 7: {
                            drawable = ViewUtils.getTintedDrawableFromResources(context.getResources(), R.drawable.ic_error_outline_20px, Color.parseColor("#F44336"));
                            break;
                        }
                    }

                    if (drawable != null) {
                        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.inline_icon_size),
                                context.getResources().getDimensionPixelSize(R.dimen.inline_icon_size));
                        subtitle.insert(0, "X ");
                        subtitle.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM) {
                            @Override
                            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                                Drawable b = getDrawable();
                                canvas.save();

                                int transY = bottom - b.getBounds().bottom;
                                transY -= paint.getFontMetricsInt().descent / 2;
                                canvas.translate(x, transY);
                                b.draw(canvas);
                                canvas.restore();
                            }
                        }, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    // Only non-starred, encrypted messages get a sender prefix. The sender is
                    // looked up in the session's contact map by getSenderId(), and a missing
                    // sender is queued on the avatar loader.
                    if (message.isEncrypted()) {
                        String senderName = "Unknown";
                        Contact contact = adapter.getContactSource().getContactMap(
                                adapter.getSession().getTbId()).get(message.getSenderId());
                        if (contact != null) {
                            senderName = contact.getDisplayName();
                        } else {
                            adapter.getAvatarLoader().load(item, adapter.getLoaderListener(),
                                    adapter.getSession(), message.getSenderId(), ChatEntity.EntityType.Contact, true);
                        }

                        // The separator is appended before insertion, so the same string can be
                        // passed to highlightTextAppearance. For example, a sender that isn't
                        // found gives the prefix "Unknown - ".
                        senderName += " - ";
                        subtitle.insert(0, senderName);
                        // Each call returns the builder used from then on: the sender prefix gets
                        // the BoldGray style and the message text the Gray style.
                        subtitle = ViewUtils.highlightTextAppearance(context, senderName, subtitle, R.style.BoldGray);
                        subtitle = ViewUtils.highlightTextAppearance(context, str, subtitle, R.style.Gray);
                    }
                }

                // Search highlighting runs last, after every prefix and icon has been inserted, so
                // it works on the final subtitle text.
                SpannableStringBuilder subtitle2 = ViewUtils.highlightForegroundColor(
                        item.getTitle(), subtitle, ContextCompat.getColor(context, R.color.theme));
                // BufferType.SPANNABLE keeps the icon and style spans in the text the view stores.
                subtitleView.setText(subtitle2, TextView.BufferType.SPANNABLE);

                String timestamp = formatDate(message.getTimestamp());
                timeView.setText(timestamp);
            } else {
                // A null message means a draft; the subtitle is set and the time is cleared.
                subtitleView.setText(context.getText(R.string.draft));
                timeView.setText("");
            }
        }

        /**
         * Uses dd/MM/yyyy for dates more than 7 days before now. Newer dates show HH:mm when their
         * day of the week equals today's, and the full weekday name otherwise, all in the default
         * locale. The date must be non-null.
         */
        private String formatDate(Date date) {
            String value;

            Date currentDate = new Date();
            // 7 days in milliseconds: 604,800,000.
            long difference = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
            if (currentDate.getTime() - date.getTime() > difference) {
                value = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
            } else {
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTimeInMillis(currentDate.getTime());
                int currentDay = currentCalendar.get(Calendar.DAY_OF_WEEK);

                Calendar targetCalendar = Calendar.getInstance();
                targetCalendar.setTime(date);
                int targetDay = targetCalendar.get(Calendar.DAY_OF_WEEK);

                if (currentDay == targetDay) {
                    value = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
                } else {
                    value = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
                }
            }

            return value;
        }
    }

    /**
     * Load-more row: a text label and a progress bar whose state follows
     * SearchSessionResult.isLoading().
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener listener;
        /**
         * Shadows ViewHolder.itemView with the same view, so bind can toggle the whole row's
         * enabled state.
         */
        private View itemView;
        private ProgressBar progressBar;
        private TextView titleView;

        public ProgressViewHolder(View view, final OnItemClickListener listener) {
            super(view);

            this.listener = listener;
            itemView = view;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ProgressViewHolder.this.listener != null) {
                        ProgressViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            titleView = (TextView) view.findViewById(R.id.btnRetry);
            progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        }

        public void bind(SearchResultsAdapter adapter, SearchSessionResult item) {
            // While loading, the row and its label are disabled, so taps on the row do not fire
            // its click listener; otherwise the load_more label is shown and the progress bar is
            // removed from layout.
            if (item.isLoading()) {
                itemView.setEnabled(false);
                titleView.setText(R.string.loading);
                titleView.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                itemView.setEnabled(true);
                titleView.setText(R.string.load_more);
                titleView.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
