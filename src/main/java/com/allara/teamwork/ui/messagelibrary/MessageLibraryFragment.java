/*
 * Shows the blast messages of one conversation as a scrolling list grouped under month headers,
 * and reacts to library actions sent by its host activity. LoadMessagesTask reads type-7 messages
 * from the conversation database on a background thread, adds a TextAttachment header at each
 * month change, and appends the result to the items field, which holds the full list. The adapter
 * shows either that full list or a separate search-result list marked by a highlight id, and
 * several callbacks compare the adapter's list with items by identity to tell which is showing.
 * The fragment registers with MessageLibraryActivity between onResume and onPause, and the host
 * must also implement ItemCallback, which receives each selection toggle.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.Attachment;
import unnamed.BlastAttachment;
import unnamed.BlastMetaData;
import unnamed.ConversationId;
import unnamed.DividerDecoration;
import unnamed.FileOpener;
import unnamed.FilePaths;
import unnamed.FileUtils;
import unnamed.ItemActionListener;
import unnamed.ItemCallback;
import unnamed.ListItem;
import unnamed.Message;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.StoragePaths;
import unnamed.TextAttachment;
import unnamed.UrlOpener;
import unnamed.ViewUtils;
import unnamed.WebUrlParams;

/**
 * Implements ItemActionListener so the hosting MessageLibraryActivity can push share, move, delete
 * and search actions into this list while the fragment is resumed.
 */
public class MessageLibraryFragment extends BaseFragment implements ItemActionListener {

    /**
     * One key serves both the creation arguments and the saved instance state, and in both places
     * its value is the conversation id serialized as JSON.
     */
    public static final String EXTRA_CHAT_SESSION_KEY = "EXTRA_CHATSESSION";

    /**
     * Request code whose result triggers a fresh loadMessages run; paging resumes after
     * lastMessage, so only newer pages are appended.
     */
    private static final int REQUEST_RELOAD = 0;

    /**
     * Passed to FileOpener when an attachment is opened, so that returning from the viewer deletes
     * the notification directory in onActivityResult.
     */
    private static final int REQUEST_CLEAR_CACHE = 1;

    /**
     * Page length for each database query; a page that comes back exactly this long is taken as a
     * sign that more may follow.
     */
    private static final int PAGE_SIZE = 40;

    /**
     * Set in onAttach from the host activity and called on each selection toggle; it stays null
     * until the fragment is attached.
     */
    private ItemCallback listener;

    private AccountInfo account;

    private ConversationId chatSession;

    /**
     * Full loaded list of headers and BlastAttachment rows; the adapter may be pointed at a
     * different list while search results are shown.
     */
    private ArrayList<ListItem> items;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private MessageAdapter adapter;

    private View emptyView;

    private ImageView emptyIcon;

    private TextView emptyText;

    /**
     * Paging cursor: the last message of the most recent page, passed to the next query so it
     * continues after that message; null before the first page.
     */
    private Message lastMessage;

    /**
     * Set in onPreExecute and cleared at the end of publishResults, so the scroll listener does
     * not start a second load while one is running.
     */
    private boolean loading;

    /**
     * Built when the fragment object is constructed, so posted runnables run on that thread's
     * looper; action callbacks use it to defer their UI work.
     */
    private Handler handler = new Handler();

    /**
     * Makes onStart load only once per fragment instance, so returning from another screen does
     * not append the same messages again.
     */
    private boolean initialLoad = true;

    private boolean hasMore = false;

    /**
     * Stores the conversation id as JSON in the arguments bundle, which onCreate decodes when
     * there is no saved state.
     */
    public static MessageLibraryFragment newInstance(ConversationId chatSession) {
        MessageLibraryFragment fragment = new MessageLibraryFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CHAT_SESSION_KEY, ServiceLocator.getJsonHelper().toJson(chatSession));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode and data are ignored; only the request code picks the action, so the cache is
        // cleared whether or not the viewer reported success.
        switch (requestCode) {
            case REQUEST_CLEAR_CACHE:
                // Removes the whole notification directory, including any files written while an
                // attachment was opened.
                File directory =  new File(StoragePaths.getNotificationDir(getContext().getApplicationContext()));
                FileUtils.deleteRecursively(directory);
                break;

            case REQUEST_RELOAD:
                loadMessages();
                break;

            default:
                break;

        }
    }

    @Override
    public void onEdit() {

    }

    @Override
    public void onShare() {
        // Posting defers the refresh to the handler's looper; while searching, the empty view
        // depends only on the displayed result list, otherwise on the full list and paging state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (((MessageLibraryActivity) getActivity()).isSearching()) {
                    showEmptyState(adapter.getItems().size() == 0);
                } else {
                    updateEmptyState();
                }
            }
        });
    }

    @Override
    public void onCopy() {

    }

    @Override
    public void onMove() {
        // Drops the highlight and points the adapter back at the full list, leaving search mode,
        // then rebinds every row.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setHighlight(null);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public void onDelete() {

    }

    @Override
    public void onDeleteAll() {
        // Rebinds every row in place without changing the list, so row views redraw from each
        // item's current state.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onItemSelected(final Attachment attachment) {
        // Only BLAST items are handled; the message is removed from the displayed list and then
        // from the full list, because the two can be separate lists during a search.
        if (attachment.getType().equals("BLAST")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Message.MessageId messageId = attachment.getMessage().getMessageId();

                    // indexOfMessage returns -1 when the id is absent, which removeMessage treats
                    // as nothing to remove.
                    int position = MessageLibraryActivity.indexOfMessage(messageId, adapter.getItems());
                    removeMessage(adapter.getItems(), messageId, position);

                    // When the adapter is showing the full list itself, the first removal already
                    // took the message out, so this lookup returns -1 and the second removal is
                    // skipped.
                    position = MessageLibraryActivity.indexOfMessage(messageId, items);
                    if (position != -1) {
                        removeMessage(items, messageId, position);
                    }
                }
            });
        }
    }

    @Override
    public void onActionPerformed(final String msgId, String action, final ArrayList<Message> messages) {
        if (action.equals("BLAST")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty id means the search ended: the full list and the paging empty state
                    // are restored.
                    if (TextUtils.isEmpty(msgId)) {
                        adapter.setHighlight(null);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    } else {
                        // In selection mode a new search result is shown only when its id differs
                        // from the current highlight; repeating the same id returns early so the
                        // current selection is left as it is.
                        if (getActivity() instanceof MessageLibraryActivity) {
                            if (((MessageLibraryActivity) getActivity()).isSelectionActive()) {
                                if (!msgId.equals(adapter.getHighlight())) {
                                    // proceed for selection mode
                                } else {
                                    // do not interfere
                                    return;
                                }

                            }
                        }

                        // Wraps each message of the search result in a BlastAttachment off the
                        // main thread; the local list named items shadows the field, so the full
                        // list is left untouched.
                        new AsyncTask<Void, Void, ArrayList<ListItem>>() {
                            @Override
                            protected ArrayList<ListItem> doInBackground(Void... voids) {
                                ArrayList<ListItem> items = new ArrayList<>();
                                for (Message message : messages) {
                                    items.add(new BlastAttachment(message));
                                }

                                return items;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<ListItem> items) {
                                // Setting the highlight also stops the scroll listener from
                                // paging, because loading more only happens when no highlight is
                                // set.
                                adapter.setHighlight(msgId);
                                adapter.setItems(items);
                                adapter.notifyDataSetChanged();
                                showEmptyState(items.size() == 0);
                            }
                        }.execute();
                    }

                }
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a recreated fragment keeps the conversation it
        // had even if the arguments were replaced.
        super.onCreate(savedInstanceState);

        // local user account
        account = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());

        // restore state if any
        if (savedInstanceState != null) {
            String sessionId = savedInstanceState.getString(EXTRA_CHAT_SESSION_KEY);

            chatSession = ServiceLocator.getJsonHelper().fromJson(sessionId, ConversationId.class);
        }

        // asign chat session if any
        else if (getArguments() != null) {
            String sessionId = getArguments().getString(EXTRA_CHAT_SESSION_KEY);

            chatSession = ServiceLocator.getJsonHelper().fromJson(sessionId, ConversationId.class);
        }

        // setup message adapter and listener
        items = new ArrayList<ListItem>();
        // The adapter starts out holding the same list object as items, so the identity checks in
        // removeMessage see the full list as displayed until a search swaps it.
        adapter = new MessageAdapter(getContext(), items, account);
        // Each callback below looks up the row by adapter position and acts only when that row is
        // a BlastAttachment; month header rows are ignored.
        adapter.setListener(new MessageAdapter.OnMessageClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // select or deselect item

                ListItem item = adapter.getItem(position);
                // A plain tap toggles an item only while the activity is in selection mode;
                // outside it the tap does nothing here.
                if (item instanceof BlastAttachment) {
                    BlastAttachment attachment = (BlastAttachment) item;

                    if (getActivity() instanceof MessageLibraryActivity) {
                        if (((MessageLibraryActivity) getActivity()).isSelectionActive()) {
                            // The read flag is flipped as the selection mark, the row is redrawn,
                            // and the item is handed to the host through ItemCallback.
                            attachment.setRead(!attachment.isRead());

                            adapter.notifyItemChanged(position);
                            listener.accept(attachment);
                        }
                    }
                }
            }

            @Override
            public void onHeaderClick(View view, int position) {
                // open url
                {
                    // Opens the blast's url in a web view only when the metadata carries a
                    // non-empty url.
                    ListItem item = adapter.getItem(position);
                    if (item instanceof BlastAttachment) {
                        Message message = ((BlastAttachment) item).getMessage();
                        BlastMetaData meta = (BlastMetaData) message.getMeta();

                        if (!TextUtils.isEmpty(meta.getUrl())) {
                            Bundle browserArgs = new Bundle();
                            // The browser extras carry the message's sender type, its encryption
                            // flag and its id, each under the key shown.
                            browserArgs.putInt("EXTRA_CHATSESSION_TBID",
                                    message.getSenderType());
                            browserArgs.putBoolean("EXTRA_CHATSESSION_IS_GROUP",
                                    message.isEncrypted());
                            browserArgs.putString("EXTRA_MESSAGE_ID",
                                    message.getId().toString());

                            // Copies the hide-header parameters into a fresh map, which is passed
                            // as the request headers, while the app parameters built from the
                            // account go separately.
                            HashMap<String, String> headers = new HashMap<String, String>();
                            headers.putAll(WebUrlParams.buildHideHeaderParams(getContext()));

                            UrlOpener.openBlastWebView(((BaseActivity) getActivity()), meta.getUrl(), null, headers,
                                    WebUrlParams.buildXtwAppParams(account), browserArgs);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // select or deselect item
                ListItem item = adapter.getItem(position);
                // A long press toggles the item whatever the selection mode, so it can start a
                // selection that later plain taps then extend.
                if (item instanceof BlastAttachment) {
                    BlastAttachment attachment = (BlastAttachment) item;

                    attachment.setRead(!attachment.isRead());

                    adapter.notifyItemChanged(position);
                    listener.accept(attachment);
                }
            }

            @Override
            public void onImageClick(View uiImageView, int position) {
                ListItem item = adapter.getItem(position);
                if (item instanceof BlastAttachment) {
                    Message message = ((BlastAttachment) item).getMessage();
                    BlastMetaData meta = (BlastMetaData) message.getMeta();

                    // fire preview image intent
                    Intent intent = new Intent(getActivity(), QuickImagePreviewActivity.class);

                    String path;
                    // Metadata type 2 takes its image from the article image path; every other
                    // type uses the cover image path, both resolved for the current account.
                    if (meta.getType() == 2) {
                        path = FilePaths.getArticleImagePath(getActivity(), account.getTbId(),
                                message);
                    } else {
                        path = FilePaths.getCoverImagePath(getActivity(), account.getTbId(),
                                message);
                    }

                    // The preview item carries the remote cover url and the local path that was
                    // chosen above.
                    MultimediaItem imageItem = new MultimediaItem(
                            meta.getCoverUrl(),
                            path,
                            null,
                            null,
                            true,
                            false);

                    intent.putExtra("EXTRA_IMAGE_ITEM", imageItem);

                    // The tapped image view is the shared element, so the preview activity can
                    // animate from it under the transition name given here.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            Pair.create(
                                    uiImageView,
                                    "VIEW_TRANSITION_MAIN_IMAGE"));
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }

            @Override
            public void onExpandClick(View view, int position) {
                // expand or collapse attachments
                ListItem item = adapter.getItem(position);
                if (item instanceof BlastAttachment) {
                    BlastAttachment attachment = (BlastAttachment) item;

                    // The consumed flag serves as the expanded or collapsed state of the row's
                    // attachment list, and redrawing the row applies it.
                    attachment.setConsumed(!attachment.isConsumed());
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onAttachmentClick(View view, int position) {

                ListItem item = adapter.getItem(position);
                if (item instanceof BlastAttachment) {
                    Message message = ((BlastAttachment) item).getMessage();
                    BlastMetaData meta = (BlastMetaData) message.getMeta();

                    // The tapped view's tag holds the attachment it shows; views without a
                    // MessageAttachment tag are ignored.
                    if (view.getTag() != null) {
                        if (view.getTag() instanceof BlastMetaData.MessageAttachment) {
                            BlastMetaData.MessageAttachment attachment = ((BlastMetaData.MessageAttachment) view.getTag());
                            // Form and article attachments are web content and open in a web view
                            // with the hide-header and account parameters; all other types go to
                            // FileOpener.
                            if (attachment.getMimeType().equals("application/tw-form")
                                    || attachment.getMimeType().equals("application/tw-article")) {

                                UrlOpener.openHabWebView(((BaseActivity) getActivity()), attachment.getUrl(), null,
                                        WebUrlParams.buildHideHeaderParams(getActivity().getApplicationContext()),
                                        WebUrlParams.buildXtwAppParams(account));
                            } else {

                                // The attachment is located again by url in the message's metadata
                                // list before being handed to the opener together with the
                                // clear-cache request code.
                                FileOpener.openBlastAttachment(
                                        MessageLibraryFragment.this, // caller

                                        account.getTbId(), // myuser id
                                        message, // message

                                        BlastMetaData.MessageAttachment.findAttachment(
                                                meta.getAttachments(), // attachments
                                                attachment.getUrl()), // find by url

                                        REQUEST_CLEAR_CACHE // request code
                                );
                            }
                        }
                    }
                }

            }

            @Override
            public void onAttachmentLongClick(View view, int position) {
                // show file details

                ListItem item = adapter.getItem(position);
                if (item instanceof BlastAttachment) {

                    if (view.getTag() != null) {
                        if (view.getTag() instanceof BlastMetaData.MessageAttachment) {
                            BlastMetaData.MessageAttachment attachment = (BlastMetaData.MessageAttachment) view.getTag();

                            // Builds a details dialog from the attachment held in the long-pressed
                            // view's tag.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            View dialogView = LayoutInflater.from(getContext()).inflate(
                                    R.layout.blast_file_details_dlg, null);
                            builder.setView(dialogView);

                            TextView uiName = (TextView) dialogView.findViewById(R.id.uiName);
                            TextView uiTypeLabel = (TextView) dialogView.findViewById(R.id.uiTypeLabel);
                            TextView uiContentType = (TextView) dialogView.findViewById(R.id.uiContentType);
                            TextView uiSizeLabel = (TextView) dialogView.findViewById(R.id.uiSizeLabel);
                            TextView uiSize = (TextView) dialogView.findViewById(R.id.uiSize);

                            uiName.setText(attachment.getName());
                            // Form and article entries have no meaningful file type or size, so
                            // those four rows are hidden and only the name stays visible.
                            if (attachment.getMimeType().equals("application/tw-article")
                                    || attachment.getMimeType().equals("application/tw-form")) {

                                uiTypeLabel.setVisibility(View.GONE);
                                uiContentType.setVisibility(View.GONE);
                                uiSizeLabel.setVisibility(View.GONE);
                                uiSize.setVisibility(View.GONE);
                            } else {

                                uiContentType.setText(attachment.getMimeType());
                                // Other attachments show their mime type and a formatted byte
                                // size.
                                uiSize.setText(FileUtils.formatByteSize(attachment.getSize()));
                            }

                            builder.create().show();
                        }
                    }

                }

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the conversation id under the same key the arguments use, so onCreate can read
        // either source the same way.
        outState.putString(EXTRA_CHAT_SESSION_KEY,
                ServiceLocator.getJsonHelper().toJson(chatSession));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blast_list, container, false);

        // bind ui
        setupRecyclerView(view);
        bindEmptyViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first start loads the initial pages; the empty state is refreshed on every start,
        // since the list may have changed while stopped.
        if (initialLoad) {
            loadMessages();

            initialLoad = false;
        }

        updateEmptyState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // listen for library action events
        ((MessageLibraryActivity) getActivity()).addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop listen for library action events
        ((MessageLibraryActivity) getActivity()).removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        try {
            // The host must implement ItemCallback; a mismatch fails at attach time with a
            // ClassCastException carrying the context name.
            listener = (ItemCallback) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString()
                    + " must implement OnLibraryItemSelectedListener");
        }

        super.onAttach(context);
    }

    private void setupRecyclerView(View view) {
        // referenced views
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // The list is a plain vertical layout; the adapter built in onCreate is attached here, so
        // onCreate must run before the view is created.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // disable change animations so updated items do not blink
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Turning off change animations keeps rows that are redrawn after a toggle from
        // cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(
                new DividerDecoration(getContext(), 1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Reaching the bottom asks for more only when the last page was full, no load is
                // running and no search highlight is set.
                if (isAtBottom()) {
                    if (hasMore
                            && !loading
                            && TextUtils.isEmpty(adapter.getHighlight())) {
                        loadMessages();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

    }

    /**
     * With an empty adapter both sides are -1, because no position is completely visible and the
     * count minus one is also -1, so an empty list counts as at the bottom.
     */
    private boolean isAtBottom() {
        // check if view is at the bottom
        return layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    /**
     * Fills the empty view with the pencil icon and the no-blasts text that the first empty state
     * will show.
     */
    private void bindEmptyViews(View view) {
        // referenced views
        emptyView = view.findViewById(R.id.empty);
        emptyIcon = (ImageView) view.findViewById(R.id.uiEmptyIcon);
        emptyText = (TextView) view.findViewById(R.id.uiEmptyText);

        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_pencil_grey600_48dp,
                R.color.primary));
        emptyText.setText(R.string.blast_list_placeholder_no_blast_to_view);
    }

    /**
     * Empty state for the full list: shown only when no page is pending and nothing has loaded,
     * e.g. hasMore true with zero items still shows the list.
     */
    private void updateEmptyState() {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_pencil_grey600_48dp,
                R.color.primary));
        emptyText.setText(R.string.blast_list_placeholder_no_blast_to_view);

        if (!hasMore && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty state for search results: it switches the icon and text to the not-found variant, and
     * the caller decides visibility from the displayed list's size.
     */
    private void showEmptyState(boolean show) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_search_grey600_48dp,
                R.color.primary));
        emptyText.setText(R.string.blast_list_placeholder_no_blast_found);

        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes a message and, when it would leave a month header with nothing under it, that header
     * too; the adapter is told only when this list is the one it displays.
     */
    private void removeMessage(ArrayList<ListItem> items, Message.MessageId messageId, int position) {
        if (position != -1) {
            int prevDatePos = position - 1;
            // A header is orphaned when the row above the message is a header and the row below is
            // another header or absent. Example: [Mar header, B1, Feb header, B2], removing B1 at
            // 1 removes the Mar header at 0 first.
            if (prevDatePos >= 0
                    && items.get(prevDatePos) instanceof TextAttachment) {
                int nextAttachmentPos = position + 1;
                if (nextAttachmentPos < items.size()) {
                    if (items.get(nextAttachmentPos) instanceof TextAttachment) {
                        items.remove(prevDatePos);

                        if (items == adapter.getItems()) {
                            adapter.notifyItemRemoved(prevDatePos);
                        }
                    }
                } else {
                    items.remove(prevDatePos);

                    if (items == adapter.getItems()) {
                        adapter.notifyItemRemoved(prevDatePos);
                    }
                }
            }

            // The index is looked up again because removing the header shifts the message up one
            // place, e.g. from 1 to 0.
            int index = MessageLibraryActivity.indexOfMessage(messageId, items);
            items.remove(index);

            if (items == adapter.getItems()) {
                adapter.notifyItemRemoved(index);
            }

            // After removal the empty view is refreshed in the mode that matches what the list is
            // showing.
            if (((MessageLibraryActivity) getActivity()).isSearching()) {
                showEmptyState(items.size() == 0);
            } else {
                updateEmptyState();
            }
        }
    }

    private void loadMessages() {
        LoadMessagesTask task = new LoadMessagesTask();
        task.execute();
    }

    /**
     * Runs the paging query in the background and publishes on the main thread; loading spans from
     * onPreExecute to the end of publishResults.
     */
    class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {

        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Void... voids) {
            return queryMessages();
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> attachments) {
            publishResults(attachments);
        }

        protected ArrayList<ListItem> queryMessages(Void... voids) {
            ArrayList<ListItem> results = new ArrayList<>();

            try {
                // Only messages of type 7 are requested.
                ArrayList<Integer> types = new ArrayList<>();
                types.add(7);

                ArrayList<Message> messages;
                // The loop keeps fetching while each page comes back full, so one run gathers
                // every remaining page. Example: 85 messages give pages of 40, 40 and 5, then the
                // loop stops.
                do  {
                    messages = getDataManager().getConversationDb().getMessagePageByTypes(chatSession,
                            types, lastMessage, PAGE_SIZE);

                    if (messages.size() > 0) {
                        // The cursor advances as each page is read, so a later run or reload
                        // continues after the newest message seen.
                        lastMessage = messages.get(messages.size() - 1);
                        // The opening header of an empty list goes first into results, ahead of
                        // everything else, and is dated by this page's first message.
                        if (items.size() == 0 && results.size() == 0) {
                            Message firstMessage =  messages.get(0);
                            results.add(new TextAttachment(formatDateHeader(getContext(), firstMessage.getTimestamp())));
                        }

                        for (int i = 0; i < messages.size(); i++) {
                            Message message = messages.get(i);

                            // The first message of a page is compared with the last entry already
                            // collected; when that entry is a header rather than an Attachment, no
                            // second header is added.
                            if (i == 0) {
                                // With nothing collected and nothing loaded there is no earlier
                                // row to compare with; the opening header was already added above.
                                if (results.size() > 0 || items.size() > 0) {
                                    ListItem first = results.size() > 0 ? results.get(results.size() - 1)
                                            : items.get(items.size() - 1);
                                    if (first instanceof Attachment) {
                                        Attachment firstAttachment = (Attachment) first;

                                        Calendar last = Calendar.getInstance();
                                        last.setTime(firstAttachment.getMessage().getTimestamp());

                                        Calendar next = Calendar.getInstance();
                                        next.setTime(messages.get(i).getTimestamp());

                                        // Only the month fields of the two timestamps are
                                        // compared.
                                        if (next.get(Calendar.MONTH) != last.get(Calendar.MONTH)) {
                                            results.add(new TextAttachment(
                                                    formatDateHeader(getContext(), message.getTimestamp())));
                                        }
                                    }
                                }

                            } else {
                                // Within a page each message is compared with the one before it,
                                // and a header dated by the later message is added when the month
                                // changes.
                                Calendar last = Calendar.getInstance();
                                last.setTime(messages.get(i - 1).getTimestamp());

                                Calendar next = Calendar.getInstance();
                                next.setTime(messages.get(i).getTimestamp());

                                if (next.get(Calendar.MONTH) != last.get(Calendar.MONTH)) {
                                    results.add(new TextAttachment(
                                            formatDateHeader(getContext(), message.getTimestamp())));
                                }
                            }

                            // add blast attachment
                            results.add(new BlastAttachment(message));
                        }

                        // a full page means more may follow
                        hasMore = messages.size() == PAGE_SIZE;

                    } else {
                        hasMore = false;
                    }

                } while (hasMore);
            } catch (Exception ex) {
                // A failing query ends the loop; whatever was collected before the failure is
                // still returned and published.
                ex.printStackTrace();
            }

            return results;
        }

        protected void publishResults(ArrayList<ListItem> results) {
            try {
                if (results != null && results.size() > 0) {
                    // New rows are appended after the existing ones: with 10 loaded and 5 new,
                    // positions 10 to 14 are reported as inserted.
                    int startPos = items.size();

                    items.addAll(results);

                    // Pointing the adapter back at items also leaves a search view, though the
                    // highlight set during search is left as it was.
                    adapter.setItems(items);
                    adapter.notifyItemRangeInserted(startPos, results.size());

                }
                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Cleared outside the try so a failure while publishing still lets the scroll listener
            // trigger later loads.
            loading = false;
        }

        /**
         * Labels a month header relative to now: the current month and the month before get their
         * own labels in upper case, and older months use the monthly date pattern in the default
         * locale.
         */
        private String formatDateHeader(Context context, Date timestamp) {
            final Calendar today = Calendar.getInstance();
            final Calendar date = Calendar.getInstance();
            date.setTime(timestamp);

            if (isSameMonth(today, date)) {
                return context.getString(R.string.time_label_this_month).toUpperCase();
            }

            if (isPreviousMonth(today, date)) {
                return context.getString(R.string.time_label_last_month).toUpperCase();
            }

            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    getString(R.string.date_format_monthly),
                    Locale.getDefault());

            return dateFormatter.format(timestamp);
        }

        /**
         * Both year and month must match, so the same month of an earlier year is not treated as
         * this month.
         */
        private boolean isSameMonth(Calendar today, Calendar target) {
            return today.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                    && today.get(Calendar.MONTH) == target.get(Calendar.MONTH);
        }

        /**
         * January wraps to December of the previous year: in January 2021 (month 0) the target
         * must be month 11 of 2020 to match.
         */
        private boolean isPreviousMonth(Calendar today, Calendar target) {
            int lastMonth = today.get(Calendar.MONTH);
            int lastMonthYear = today.get(Calendar.YEAR);
            if (lastMonth - 1 < 0) {
                lastMonth = 11;
                lastMonthYear--;
            } else {
                lastMonth--;
            }

            return target.get(Calendar.MONTH) == lastMonth
                    && target.get(Calendar.YEAR) == lastMonthYear;
        }

    }

}
