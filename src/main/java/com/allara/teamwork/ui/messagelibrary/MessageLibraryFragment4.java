/*
 * Shows a conversation's album messages whose first attachment is an image or a video as a grid,
 * with full-width month header rows between them. A LoadMediaTask reads pages of messages from the
 * conversation database on a background thread, builds header and item rows, and appends them to
 * mediaItems, the list given to the adapter. It also registers each header position with the grid
 * decoration. Taps open an image preview or the file itself. Long presses, and taps while the host
 * is in selection mode, flip an attachment's read flag and report it to the host's ItemCallback.
 * While resumed the fragment also receives ItemActionListener calls from the host, which can
 * remove an attachment row through onItemSelected.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.MultimediaItem;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.Attachment;
import unnamed.FileOpener;
import unnamed.FilePaths;
import unnamed.FileUtils;
import unnamed.ConversationId;
import unnamed.ItemActionListener;
import unnamed.ItemCallback;
import unnamed.ListItem;
import unnamed.Message;
import unnamed.SectionGridDecoration;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;
import unnamed.StoragePaths;
import unnamed.TextAttachment;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class MessageLibraryFragment4 extends BaseFragment implements ItemActionListener {
    public static final String EXTRA_CHAT_SESSION_KEY = "EXTRA_CHATSESSION";

    private static final int REQUEST_REFRESH = 0;
    /**
     * This code is also passed to FileOpener for non-image albums, so returning from that viewer
     * lands in the REQUEST_CAMERA case below.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_MESSAGE_DETAIL = 2;

    /**
     * A page shorter than this ends the paging loop in doInBackground.
     */
    private static final int PAGE_SIZE = 40;

    private ConversationId chatSession;
    private AccountInfo teamInfo;

    private RecyclerView recyclerView;
    private MessageLibraryAdapter4 adapter;
    private ArrayList<ListItem> mediaItems;

    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;

    private ItemCallback callbacks;

    private GridLayoutManager layoutManager;
    private SectionGridDecoration gridSpacingDecoration;

    /**
     * Paging cursor: the last message of the most recent page, including messages filtered out. It
     * is passed to the database to fetch the next page.
     */
    private Message lastMessage;
    /**
     * True from onPreExecute until appendItems finishes, so the scroll listener does not start a
     * second task.
     */
    private boolean loading;
    private boolean hasMore = false;

    /**
     * Created when the fields are initialised, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Limits the automatic load in onStart to the first start; later starts keep the rows already
     * loaded.
     */
    private boolean firstLoad = true;

    public static MessageLibraryFragment4 newInstance(ConversationId chatSession) {
        MessageLibraryFragment4 fragment = new MessageLibraryFragment4();
        Bundle args = new Bundle();
        // The session is stored as a JSON string under the same key that onSaveInstanceState uses,
        // so onCreate reads it the same way from either bundle.
        args.putString(EXTRA_CHAT_SESSION_KEY, ServiceLocator.getJsonHelper().serialize(chatSession));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_REFRESH:
                // Starts another task that continues after lastMessage and appends to the list;
                // rows already shown are kept.
                loadMedia();
                break;

            case REQUEST_CAMERA: {
                final String notificationDir = StoragePaths.getNotificationDir(getContext().getApplicationContext());
                // Runs whatever the result code is.
                FileUtils.deleteRecursively(new File(notificationDir));
                break;
            }

            case REQUEST_MESSAGE_DETAIL: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String positionKey = data.getStringExtra("EXTRA_MESSAGE_ID");
                    // The id comes back as a decimal string; a non-numeric value makes the
                    // BigInteger constructor throw NumberFormatException.
                    BigInteger messageId = !TextUtils.isEmpty(positionKey) ? new BigInteger(positionKey) : null;

                    Message message = messageId != null ? getApp().getConversationDb().findMessage(chatSession.getId(), chatSession.isGroup(), messageId) : null;
                    // Rows are matched by message id, so the freshly loaded Message still finds
                    // its row. With -1 nothing is redrawn.
                    int itemPosition = message != null ? MessageLibraryActivity.indexOfMessage(message.getMessageId(), adapter.getItems()) : -1;

                    if (itemPosition >= 0) {
                        adapter.notifyItemChanged(itemPosition);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onEdit() {

    }

    @Override
    public void onShare() {

    }

    @Override
    public void onCopy() {

    }

    @Override
    public void onMove() {

    }

    @Override
    public void onDeleteAll() {
        // Rebinds every row without changing the list, so changes to the attachments' own state
        // are drawn again.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onItemSelected(final Attachment attachment) {
        // Only MEDIA attachments are handled. The removal is posted to the handler, so it runs
        // after the current call returns.
        if (attachment.getType().equals("MEDIA")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Message.MessageId messageId = attachment.getMessage().getMessageId();
                    int itemPosition = MessageLibraryActivity.indexOfMessage(messageId, adapter.getItems());
                    // Example: for [header, A, header, B], removing A at 1 finds a header at 0 and
                    // another at 2, so the header at 0 goes first, then A, leaving [header, B].
                    if (itemPosition != -1) {
                        // Drop the month header too when this was the only item under it
                        if (itemPosition - 1 >= 0 && adapter.getItems().get(itemPosition - 1) instanceof TextAttachment) {
                            // The preceding header is removed when the next row is also a header
                            // or when the item is the last row.
                            if (itemPosition + 1 < adapter.getItems().size()) {
                                if (adapter.getItems().get(itemPosition + 1) instanceof TextAttachment) {
                                    adapter.getItems().remove(itemPosition - 1);
                                    adapter.notifyItemRemoved(itemPosition - 1);
                                }
                            } else {
                                adapter.getItems().remove(itemPosition - 1);
                                adapter.notifyItemRemoved(itemPosition - 1);
                            }
                        }

                        // Removing the header shifts the item down by one, so its index is looked
                        // up again instead of reused.
                        itemPosition = MessageLibraryActivity.indexOfMessage(messageId, adapter.getItems());
                        adapter.getItems().remove(itemPosition);
                        adapter.notifyItemRemoved(itemPosition);
                        updateEmptyState();
                    }
                }
            });
        }
    }

    @Override
    public void onActionPerformed(String actionType, String id, ArrayList<Message> messages) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state takes priority over the creation arguments; both use the same key and
        // JSON form.
        if (savedInstanceState != null) {
            String serializedSession = savedInstanceState.getString(EXTRA_CHAT_SESSION_KEY);
            if (!TextUtils.isEmpty(serializedSession)) {
                this.chatSession = ServiceLocator.getJsonHelper().deserialize(serializedSession, ConversationId.class);
            }
        } else {
            String serializedSession = getArguments().getString(EXTRA_CHAT_SESSION_KEY);
            if (!TextUtils.isEmpty(serializedSession)) {
                this.chatSession = ServiceLocator.getJsonHelper().deserialize(serializedSession, ConversationId.class);
            }
        }

        this.teamInfo = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());
        this.mediaItems = new ArrayList<>();
        // The adapter is built once here, before onCreateView, on the same mediaItems list the
        // load task appends to, so it outlives any recreated view.
        this.adapter = new MessageLibraryAdapter4(getContext(), teamInfo, mediaItems);
        this.adapter.setListener(new MessageLibraryAdapter4.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                final ListItem item = adapter.getItem(position);
                if (item instanceof Attachment) {
                    Attachment attachment = (Attachment) item;

                    if (getActivity() instanceof MessageLibraryActivity) {
                        // While the host is in selection mode, a tap toggles the row instead of
                        // opening it.
                        if (((MessageLibraryActivity) getActivity()).isSelectionActive()) {
                            attachment.setRead(!attachment.isRead());

                            adapter.notifyItemChanged(position);
                            // callbacks is assigned in onAttach, which runs before onCreate, so it
                            // is set by the time a row can be tapped.
                            callbacks.accept(attachment);
                            return;
                        }
                    }

                    Message message = attachment.getMessage();
                    final AlbumMeta meta = (AlbumMeta) message.getMeta();
                    final ArrayList<AlbumMeta.AttachmentItem> mediaItems = meta.getItems();

                    if (mediaItems != null && mediaItems.size() > 0) {
                        // Only the first attachment's MIME type decides. An album whose first item
                        // is an image is opened entirely in the image preview.
                        boolean isImage = mediaItems.get(0).getMimeType().startsWith("image");

                        if (isImage) {
                            final ArrayList<MultimediaItem> items = new ArrayList<>();
                            for (int i = 0; i < mediaItems.size(); i++) {
                                AlbumMeta.AttachmentItem mediaView = mediaItems.get(i);
                                // Each preview entry pairs the item's remote URL with a local path
                                // derived from the team id, the message and the index i.
                                String path = FilePaths.getImagePath(getActivity(), teamInfo.getTbId(), message, i);

                                MultimediaItem mediaItem = new MultimediaItem(
                                        mediaView.getUrl(),
                                        path,
                                        mediaView.getUrl(),
                                        path,
                                        true,
                                        false);
                                items.add(mediaItem);
                            }

                            Bundle extras = new Bundle();
                            extras.putInt("EXTRA_TBID", message.getSenderType());
                            extras.putBoolean("EXTRA_CHATSESSION_IS_GROUP", message.isEncrypted());
                            extras.putString("EXTRA_MESSAGE_ID", message.getId().toString());

                            // The preview starts at the first image, with the message's id passed
                            // back in the extras.
                            UrlOpener.openImagePreview(MessageLibraryFragment4.this, items, 0, extras, -1);
                        } else {
                            // Non-image albums open through FileOpener with REQUEST_CAMERA, so
                            // returning from it clears the notification directory in
                            // onActivityResult.
                            FileOpener.openMessageAttachment(MessageLibraryFragment4.this, teamInfo.getTbId(), message, 0, REQUEST_CAMERA);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(int position) {
                final ListItem item = adapter.getItem(position);
                if (item instanceof Attachment) {
                    Attachment attachment = (Attachment) item;
                    // A long press toggles the row whatever the host's selection mode is.
                    attachment.setRead(!attachment.isRead());

                    adapter.notifyItemChanged(position);
                    callbacks.accept(attachment);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String serialized = ServiceLocator.getJsonHelper().serialize(chatSession);
        outState.putString(EXTRA_CHAT_SESSION_KEY, serialized);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.album_library_list_grid_layout, container, false);
        setupRecyclerView(rootView);
        setupEmptyView(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        try {
            // A host that is not an ItemCallback fails here with a ClassCastException naming the
            // context.
            callbacks = (ItemCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLibraryItemSelectedListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading starts in onStart, after onCreateView, so the recycler view, adapter and grid
        // decoration all exist before the task uses them.
        if (firstLoad) {
            loadMedia();
            firstLoad = false;
        }
        // Runs on every start, so the empty view reflects the current hasMore and list size.
        updateEmptyState();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MessageLibraryActivity) getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MessageLibraryActivity) getActivity()).removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setupRecyclerView(View rootView) {
        // Columns are the screen width in pixels divided by the minimum cell width, rounded down.
        // For example, 1080 / 300 = 3.6 gives 3. GridLayoutManager needs at least one span.
        int columnCount = (int) Math.floor(ViewUtils.dpToPx(getContext(), getResources().getConfiguration().screenWidthDp) / getResources().getDimensionPixelSize(R.dimen.grid_photo_min_width));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_item_list);
        layoutManager = new GridLayoutManager(getActivity(), columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = adapter.getItemViewType(position);
                // Header rows (view type 0) span the whole row
                if (itemViewType == 0) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);

        // The decoration is built here, but its header positions are added later by LoadMediaTask
        // as it creates rows.
        gridSpacingDecoration = new SectionGridDecoration(columnCount, getResources().getDimensionPixelSize(R.dimen.photo_grid_border_base), true);
        recyclerView.addItemDecoration(gridSpacingDecoration);

        // Add the scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The next page is requested only when the last row is fully visible, another page
                // is expected and no task is running.
                if (MessageLibraryFragment4.this.isLastItemVisible()) {
                    if (hasMore && !loading) {
                        loadMedia();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private boolean isLastItemVisible() {
        // On an empty list both sides are -1 (RecyclerView.NO_POSITION), so this returns true.
        return layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    private void setupEmptyView(View rootView) {
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyImage = (ImageView) rootView.findViewById(R.id.empty_image);
        emptyText = (TextView) rootView.findViewById(R.id.empty_text);

        emptyImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_photo, R.color.GrayColor));
        emptyText.setText(R.string.album_library_no_media);
    }

    private void updateEmptyState() {
        // The empty view appears only once paging has ended with no rows. While more pages are
        // expected, the list stays visible even when empty.
        if (!hasMore && mediaItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMedia() {
        // Each call starts a new task, and only the scroll listener checks loading first.
        new LoadMediaTask().execute();
    }

    class LoadMediaTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {
        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Void... params) {
            // Rows built during this run only. onPostExecute appends them to mediaItems on the
            // main thread.
            final ArrayList<ListItem> result = new ArrayList<>();

            try {
                ArrayList<Integer> ignoredMessageTypes = new ArrayList<>();
                // Only message type 3 (albums) is queried.
                ignoredMessageTypes.add(3);

                // Each pass fetches one page after lastMessage. The loop repeats while full pages
                // come back, so one run reads every remaining page unless an exception stops it.
                do {
                    ArrayList<Message> messages = getApp().getConversationDb().getMessagePageByTypes(chatSession, ignoredMessageTypes, lastMessage, PAGE_SIZE);

                    if (messages.size() > 0) {
                        // The cursor moves to the page's last raw message before filtering, so
                        // skipped messages are not fetched again.
                        lastMessage = messages.get(messages.size() - 1);
                        ArrayList<Message> items = new ArrayList<>();


                        for (Message message : messages) {
                            final AlbumMeta meta = (AlbumMeta) message.getMeta();
                            // Albums with a null or empty item list are skipped without a row.
                            if (meta.getItems() == null || meta.getItems().size() == 0) {
                                continue;
                            }

                            // Only the first attachment's MIME type is tested; the other items do
                            // not affect the filter.
                            boolean isValid = meta.getItems().get(0).getMimeType().startsWith("image") ||
                                    meta.getItems().get(0).getMimeType().startsWith("video");
                            if (isValid) {
                                items.add(message);
                            }
                        }

                        if (items.size() > 0) {
                            // The first header goes into result at index 0 when nothing is listed
                            // yet.
                            if (mediaItems.size() == 0 && result.isEmpty()) {
                                Message firstMessage = items.get(0);

                                TextAttachment attachment = new TextAttachment(formatDateHeader(getContext(), firstMessage.getTimestamp()));
                                result.add(attachment);

                                // Header positions are given in final adapter terms; here the list
                                // is empty, so this header takes position 0.
                                gridSpacingDecoration.addHeaderPosition(0);
                            }

                            // Insert a month header wherever the month changes between consecutive items
                            for (int i = 0; i < items.size(); i++) {
                                Message message = items.get(i);

                                if (i == 0) {
                                    if (mediaItems.size() > 0 || result.size() > 0) {
                                        ListItem item = result.size() > 0 ? result.get(result.size() - 1)
                                                : mediaItems.get(mediaItems.size() - 1);
                                        // The first item of a page is compared only with the last
                                        // row gathered so far, and only when that row is an Attachment.
                                        // After a header, no new one is added.
                                        if (item instanceof Attachment) {
                                            Calendar previousCal = Calendar.getInstance();
                                            previousCal.setTime(((Attachment) item).getMessage().getTimestamp());

                                            Calendar currentCal = Calendar.getInstance();
                                            currentCal.setTime(items.get(i).getTimestamp());

                                            if (currentCal.get(Calendar.MONTH) != previousCal.get(Calendar.MONTH)) {
                                                TextAttachment attachment = new TextAttachment(formatDateHeader(getContext(), message.getTimestamp()));
                                                result.add(attachment);

                                                // mediaItems.size() + result.size() - 1 is the
                                                // position this header will have after appendItems.
                                                // For example, with 10 rows listed and this header
                                                // as the 4th new row, it lands at 13.
                                                gridSpacingDecoration.addHeaderPosition(mediaItems.size() + result.size() - 1);
                                            }
                                        }
                                    }
                                } else {
                                    Calendar previousCal = Calendar.getInstance();
                                    previousCal.setTime(items.get(i - 1).getTimestamp());

                                    Calendar currentCal = Calendar.getInstance();
                                    currentCal.setTime(items.get(i).getTimestamp());

                                    if (currentCal.get(Calendar.MONTH) != previousCal.get(Calendar.MONTH)) {
                                        TextAttachment attachment = new TextAttachment(formatDateHeader(getContext(), message.getTimestamp()));
                                        result.add(attachment);

                                        gridSpacingDecoration.addHeaderPosition(mediaItems.size() + result.size() - 1);
                                    }
                                }

                                Attachment attachment = new Attachment("MEDIA", message);
                                result.add(attachment);
                            }
                        }

                        // A full page means more may follow: 40 messages start another pass, 25
                        // end the loop. If the total is a multiple of 40, one extra query returns
                        // nothing and clears hasMore.
                        hasMore = (messages.size() == PAGE_SIZE);
                    } else {
                        hasMore = false;
                    }
                } while (hasMore);
            } catch (Exception ex) {
                // Rows gathered before the failure are still returned and appended, and hasMore
                // keeps its last value.
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * The current month and the one before it get localized words in upper case; older months
         * use the app's date format string.
         */
        private String formatDateHeader(Context context, Date date) {
            Calendar now = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            if (isSameMonth(now, calendar)) {
                return context.getString(R.string.chatterbox_today).toUpperCase();
            }

            if (isPreviousMonth(now, calendar)) {
                return context.getString(R.string.chatterbox_last_month).toUpperCase();
            }

            SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.hashtag_date_time_format), Locale.getDefault());
            return formatter.format(date);
        }

        private boolean isSameMonth(Calendar c1, Calendar c2) {
            return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH));
        }

        private boolean isPreviousMonth(Calendar c1, Calendar c2) {
            int lastMonth = c1.get(Calendar.MONTH);
            // January (0) wraps to December (11). Only that wrap can give 11, so the year is
            // lowered exactly in that case.
            lastMonth = lastMonth - 1 < 0 ? 11 : lastMonth - 1;
            int lastMonthYear = lastMonth == 11 ? c1.get(Calendar.YEAR) - 1 : c1.get(Calendar.YEAR);

            return c2.get(Calendar.YEAR) == lastMonthYear && c2.get(Calendar.MONTH) == lastMonth;
        }

        protected void appendItems(ArrayList<ListItem> result) {
            try {
                if (result != null && result.size() > 0) {
                    int lastItemCount = mediaItems.size();

                    mediaItems.addAll(result);
                    adapter.setItems(mediaItems);
                    adapter.notifyItemRangeInserted(lastItemCount, result.size());
                }
                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cleared even when appending fails, so later scroll events can start another task.
            loading = false;
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> items) {
            appendItems(items);
        }
    }
}
