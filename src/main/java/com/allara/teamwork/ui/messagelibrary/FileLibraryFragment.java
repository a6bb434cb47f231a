/*
 * Shows the files shared in one conversation as a scrolling list grouped under month headers, with
 * per-file download state, search results and selection. LoadFilesTask reads message pages from
 * the conversation database off the main thread, drops image, video and vCard attachments, and
 * appends file rows and month headers to the shared items list that the adapter displays. The
 * hosting MessageLibraryActivity pushes search, selection and removal events through the
 * ItemActionListener callbacks while the fragment is resumed. A download listener registered with
 * the app updates the matching row's state as downloads progress. Most list and view changes are
 * posted to the main thread through handler.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.Attachment;
import unnamed.ConversationId;
import unnamed.DividerDecoration;
import unnamed.DownloadManager2;
import unnamed.DownloadTask;
import unnamed.FileAttachment;
import unnamed.FileHelper;
import unnamed.FileOpener;
import unnamed.FilePaths;
import unnamed.FileUtils;
import unnamed.ItemActionListener;
import unnamed.ItemCallback;
import unnamed.ListItem;
import unnamed.Logger;
import unnamed.Message;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;
import unnamed.StoragePaths;
import unnamed.TextAttachment;
import unnamed.ViewUtils;

/**
 * Must be hosted by an activity that implements ItemCallback and is a MessageLibraryActivity,
 * since onAttach and several callbacks cast getActivity() to both.
 */
public class FileLibraryFragment extends BaseFragment implements ItemActionListener {
    /**
     * Key for the JSON-serialised ConversationId, used both in the fragment arguments and in the
     * saved instance state.
     */
    public static final String CHAT_SESSION_EXTRA = "EXTRA_CHATSESSION";
    /**
     * Request codes handled in onActivityResult; each action runs whatever resultCode comes back.
     */
    private static final int REQUEST_LOAD = 0;
    private static final int REQUEST_CLEAR_CACHE = 1;
    /**
     * Rows asked for per database query; a page of exactly this size means more messages may
     * follow.
     */
    private static final int PAGE_SIZE = 40;
    private ConversationId chatSession;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageLibraryAdapter adapter;
    /**
     * Full, unfiltered list: month headers (TextAttachment) mixed with file rows (FileAttachment),
     * in load order. Search results are held only by the adapter, never here.
     */
    private ArrayList<ListItem> items;
    /**
     * Lookup from message id to the row built for it, filled only by loadItems, so download events
     * update rows of the full list and not rows built for search results.
     */
    private HashMap<Message.MessageId, FileAttachment> itemsByKey;
    /**
     * True from the start of a LoadFilesTask until its appendItems finishes, so scrolling cannot
     * start a second load at the same time.
     */
    private boolean loadingMore;
    private boolean hasMore = false;
    private ImageView emptyIcon;
    private TextView emptyText;
    private View emptyView;
    /**
     * Makes sure the initial page load happens only on the first onStart of this instance.
     */
    private boolean firstLoad = true;
    /**
     * Paging cursor: the last message of the most recent raw page, passed to the next query so
     * each load continues where the previous one stopped.
     */
    private Message lastFile;
    private AccountInfo account;
    private ItemCallback itemListener;
    /**
     * Created on the thread that builds the fragment, the main thread in normal use, so posted
     * Runnables touch views and the adapter there.
     */
    private Handler handler = new Handler();
    /**
     * Stores the session as JSON in the arguments so onCreate can rebuild it after the system
     * recreates the fragment.
     */
    public static FileLibraryFragment newInstance(ConversationId chatSession) {
        FileLibraryFragment fragment = new FileLibraryFragment();
        Bundle args = new Bundle();
        args.putString(CHAT_SESSION_EXTRA, ServiceLocator.getJsonHelper().toJson(chatSession));
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_LOAD loads the next page on top of the current list, and REQUEST_CLEAR_CACHE
        // deletes the notification directory with everything inside it.
        switch (requestCode) {
            case REQUEST_LOAD:
                loadNextPage();
                break;
            case REQUEST_CLEAR_CACHE:
                String dir = StoragePaths.getNotificationDir(FileLibraryFragment.this.getContext().getApplicationContext());
                FileUtils.deleteRecursively(new File(dir));
                break;
        }
    }
    @Override
    public void onEdit() {}
    @Override
    public void onShare() {
        // Runs later on the handler's thread and only refreshes the empty view: the search variant
        // while the activity is searching, else the browse variant.
        handler.post(new Runnable() {@Override public void run() {
            if (((MessageLibraryActivity) getActivity()).isSearching()) {
                showEmptyState(adapter.getItems().size() == 0);
            } else {
                updateEmptyState();
            }
        }});
    }
    @Override
    public void onCopy() {}
    @Override
    public void onMove() {
        // Drops any search query and shows the full list again.
        handler.post(new Runnable() {@Override public void run() {
            adapter.setQuery(null);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }});
    }
    @Override
    public void onClear() {}
    @Override
    public void onDeleteAll() {
        // Rebinds every visible row without changing the data, for example so per-row flags are
        // redrawn.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }
    @Override
    public void onItemSelected(final Attachment attachment) {
        // Only file attachments are handled here; other types are ignored.
        if (attachment.getType().equals("FILE")) {
            handler.post(new Runnable() {@Override public void run() {
                Message.MessageId messageId = attachment.getMessage().getMessageId();
                // The row is removed first from the list the adapter shows (which may be search
                // results) and then, if present, from the full list, so both stay in step.
                int i = MessageLibraryActivity.indexOfMessage(messageId, adapter.getItems());
                removeFileItem(adapter.getItems(), messageId, i);
                int n = MessageLibraryActivity.indexOfMessage(messageId, items);
                if (n != -1) {
                    removeFileItem(items, messageId, n);
                }
            }});
        }
    }
    @Override
    public void onActionPerformed(final String query, final String actionId, final ArrayList<Message> filtered) {
        // Only the "FILE_OTHERS" action concerns this fragment; a non-empty query shows the given
        // filtered messages, an empty query restores the full list.
        if (actionId.equals("FILE_OTHERS")) {
            handler.post(new Runnable() {@Override public void run() {
                if (!TextUtils.isEmpty(query)) {
                    // While selection is active and the adapter already shows this query, the list
                    // is not rebuilt.
                    if (getActivity() instanceof MessageLibraryActivity && ((MessageLibraryActivity) getActivity()).isSelectionActive() && query.equals(adapter.getQuery())) {
                        return;
                    }
                    // Builds search rows in the background because each one checks files on disk;
                    // no month headers are added and rows are not put in itemsByKey.
                    new AsyncTask<Void, Void, ArrayList<ListItem>>() {@Override protected ArrayList<ListItem> doInBackground(Void... params) {
                        ArrayList<ListItem> items = new ArrayList<ListItem>();
                        for (int i = 0; i < filtered.size(); i++) {
                            Message message = filtered.get(i);
                            FileAttachment vo = new FileAttachment(message);
                            AlbumMeta meta = (AlbumMeta) message.getMeta();
                            // Only the first attachment of each message decides the file path and
                            // state.
                            AlbumMeta.AttachmentItem attachment = meta.getItems().get(0);
                            String ext = FileHelper.resolveExtension(attachment.getMimeType(), attachment.getFileName());
                            String filePath = FilePaths.getAttachmentPath(getContext().getApplicationContext(), account.getTbId(), message, ext, 0);
                            File file = new File(filePath);
                            File markerFile = DownloadTask.getMarkerFile(filePath);
                            // The state comes from the disk: a file with no marker file beside it
                            // counts as Completed, and a file that has a marker file, or no file
                            // at all, counts as Normal.
                            if (file.exists()) {
                                if (markerFile.exists()) {
                                    vo.setState(FileAttachment.DownloadState.Normal);
                                } else {
                                    vo.setState(FileAttachment.DownloadState.Completed);
                                }
                            } else {
                                vo.setState(FileAttachment.DownloadState.Normal);
                            }
                            items.add(vo);
                        }
                        return items;
                    }
                        @Override protected void onPostExecute(ArrayList<ListItem> items) {
                            showItems(items);
                        }
                        // The query is stored on the adapter along with the rows, which stops
                        // scroll paging while results are shown; the search-style empty view
                        // appears when nothing matched.
                        private void showItems(ArrayList<ListItem> items) {
                            adapter.setQuery(query);
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                            showEmptyState(items.size() == 0);
                        }
                    }.execute(new Void[0]);
                } else {
                    adapter.setQuery(null);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }});
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment keeps the session written
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString(CHAT_SESSION_EXTRA);
            if (!TextUtils.isEmpty(json)) {
                chatSession = ServiceLocator.getJsonHelper().fromJson(json, ConversationId.class);
            }
        } else {
            String json = this.getArguments().getString(CHAT_SESSION_EXTRA);
            if (!TextUtils.isEmpty(json)) {
                chatSession = ServiceLocator.getJsonHelper().fromJson(json, ConversationId.class);
            }
        }
        account = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());
        items = new ArrayList<ListItem>();
        itemsByKey = new HashMap<Message.MessageId, FileAttachment>();
        // The adapter shares the items list, so loads that add to items and then notify the
        // adapter show up without copying.
        adapter = new MessageLibraryAdapter(getContext(), account, items, getBaseActivity().getApp().getUserStore(), getBaseActivity().getApp().getGroupStore());
        adapter.setListener(new MessageLibraryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ListItem vo = adapter.getItem(position);
                if (vo instanceof FileAttachment) {
                    FileAttachment item = (FileAttachment) vo;
                    // In selection mode a tap toggles the read flag, redraws that row and reports
                    // the item to the activity instead of opening the file.
                    if ((getActivity() instanceof MessageLibraryActivity) && ((MessageLibraryActivity) getActivity()).isSelectionActive()) {
                        item.setRead(!item.isRead());
                        adapter.notifyItemChanged(position);
                        itemListener.accept(item);
                    } else {
                        Message message = item.getMessage();
                        ArrayList<AlbumMeta.AttachmentItem> attachments = ((AlbumMeta) message.getMeta()).getItems();
                        if (attachments != null && attachments.size() > 0) {
                            AlbumMeta.AttachmentItem attachment = attachments.get(0);
                            // Tapping acts on the download state: Normal opens the first
                            // attachment through FileOpener, Downloading cancels the download by
                            // file name, and Completed opens the attachment already on disk.
                            switch (item.getState()) {
                                case Normal:
                                    int index = 0;
                                    FileOpener.openFileFromMessage(getContext(), account.getTbId(), message, index);
                                    break;
                                case Downloading:
                                    FileOpener.cancelFileDownload(attachment.getFileName());
                                    break;
                                case Completed:
                                    FileOpener.openMessageAttachment(FileLibraryFragment.this, account.getTbId(), message, 0, 1);
                                    break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onItemLongClick(int position) {
                ListItem vo = adapter.getItem(position);
                if (vo instanceof FileAttachment) {
                    FileAttachment item = (FileAttachment) vo;
                    item.setRead(!item.isRead());
                    adapter.notifyItemChanged(position);
                    itemListener.accept(item);
                }
            }
        });
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CHAT_SESSION_EXTRA, ServiceLocator.getJsonHelper().toJson(chatSession));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The download listener stays registered from here until onDestroy, and any exception
            // while registering is only printed.
            getBaseActivity().getApp().getNetworkListener().addListener(downloadListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Later starts skip loading, since the paging state is kept for the life of the instance,
        // and only refresh the empty view.
        if (firstLoad) {
            loadNextPage();
            firstLoad = false;
        }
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
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getBaseActivity().getApp().getNetworkListener().removeListener(downloadListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter already exists from onCreate, so the recycler view can be wired to it at
        // once.
        View view = inflater.inflate(R.layout.x_fragment_memos_stars, container, false);
        setupRecyclerView(view);
        setupEmptyState(view);
        return view;
    }
    @Override
    public void onAttach(Context context) {
        try {
            // getActivity() is cast before super.onAttach runs; a host that does not implement
            // ItemCallback makes attaching fail with a ClassCastException.
            itemListener = (ItemCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLibraryItemSelectedListener");
        }
        super.onAttach(context);
    }
    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.messagesList);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (isLastItemVisible()) {
                    // Paging is only triggered when there may be more pages, no load is running,
                    // and no search query is shown.
                    if (hasMore && !loadingMore && TextUtils.isEmpty(adapter.getQuery())) {
                        loadNextPage();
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
        // True when the last adapter row is fully on screen. With an empty adapter both sides are
        // -1 (RecyclerView.NO_POSITION against 0 - 1), so it also returns true.
        return layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
    }
    private void setupEmptyState(View view) {
        emptyView = view.findViewById(R.id.layoutEmpty);
        emptyIcon = (ImageView) view.findViewById(R.id.emptyIcon);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.mipmap.ico_tab_stars_grey, R.color.dark_grey));
        emptyText.setText(R.string.star_empty_album);
    }
    private void updateEmptyState() {
        // Browse empty state: the stars icon and empty-album text, shown only when nothing is
        // loaded and no more pages are expected.
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.mipmap.ico_tab_stars_grey, R.color.dark_grey));
        emptyText.setText(R.string.star_empty_album);
        if (!hasMore && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
    private void showEmptyState(boolean show) {
        // Search empty state: the search icon and no-results text; the caller decides whether it
        // is shown.
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.mipmap.ico_search, R.color.dark_grey));
        emptyText.setText(R.string.txt_no_results);
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
    private void removeFileItem(ArrayList<ListItem> items, Message.MessageId messageId, int index) {
        if (index != -1) {
            // A header just above the row is removed when the row was the only file under it, that
            // is when the next item is another header or the row is last. Example: [H1, F1, H2,
            // F2] removing F1 at 1 drops H1 and then F1, leaving [H2, F2]; [H1, F1, F2] keeps H1.
            if (index - 1 >= 0 && items.get(index - 1) instanceof TextAttachment) {
                if (index + 1 < items.size()) {
                    if (items.get(index + 1) instanceof TextAttachment) {
                        items.remove(index - 1);
                        adapter.notifyItemRemoved(index - 1);
                    }

                } else {
                    items.remove(index - 1);
                    adapter.notifyItemRemoved(index - 1);
                }
            }
            // The index is looked up again because removing the header moves the file row up by
            // one.
            int position = MessageLibraryActivity.indexOfMessage(messageId, items);
            items.remove(position);
            adapter.notifyItemRemoved(position);
            // The empty view is refreshed in the same mode the activity is in, since the list may
            // have become empty.
            if (((MessageLibraryActivity) getActivity()).isSearching()) {
                showEmptyState(items.size() == 0);
            } else {
                updateEmptyState();
            }
        }
    }
    private void loadNextPage() {
        (new LoadFilesTask()).execute();
    }
    /**
     * Maps download events to row states: start and progress mean Downloading, completion means
     * Completed, and failure, cancel and recycle return to Normal; pause leaves the row as it is.
     */
    private DownloadManager2.DownloadListener2 downloadListener = new DownloadManager2.DownloadListener2() {
        @Override
        public void onTaskStarted(DownloadTask task) {
            updateDownloadState(task, FileAttachment.DownloadState.Downloading);
        }
        @Override
        public void onTaskProgress(DownloadTask task) {
            updateDownloadState(task, FileAttachment.DownloadState.Downloading);
        }
        @Override
        public void onTaskPaused(DownloadTask task) {}
        @Override
        public void onTaskCompleted(DownloadTask task) {
            updateDownloadState(task, FileAttachment.DownloadState.Completed);
        }
        @Override
        public void onTaskFailed(DownloadTask task) {
            updateDownloadState(task, FileAttachment.DownloadState.Normal);
        }
        @Override
        public void onTaskCanceled(DownloadTask task) {
            updateDownloadState(task, FileAttachment.DownloadState.Normal);
        }
        @Override
        public void onTaskRecycled(DownloadTask task) {
            updateDownloadState( task, FileAttachment.DownloadState.Normal);
        }
    };
    private void updateDownloadState(DownloadTask task, final FileAttachment.DownloadState state) {
        JSONObject info = task.getInfo();
        if (info != null) {
            String type = info.optString("type");
            // Only tasks tagged as conversation files are handled, and their extra must hold the
            // Message the download belongs to.
            if (!TextUtils.isEmpty(type) && type.equals("Teamwork_File")) {
                final Message message = (Message) task.getExtra();
                final FileAttachment fileInfo = itemsByKey.get(message.getMessageId());
                if (fileInfo != null) {
                    AlbumMeta meta = (AlbumMeta) message.getMeta();
                    // The task id picks which attachment of the message this download is for; rows
                    // not found in itemsByKey or attachments not matched are ignored.
                    int n = FileOpener.indexOfFileAttachment(task.getTaskId(), meta.getItems());
                    if (n >= 0){
                        final AlbumMeta.AttachmentItem attachment = meta.getItems().get(n);
                        final int index = n;
                        // The row object is changed right away on the calling thread, while the
                        // redraw is posted to the handler.
                        fileInfo.setState(state);
                        fileInfo.setSize(task.getDownloadedSize());
                        fileInfo.setProgress(task.getTotalSize() > 0 ? task.getTotalSize() : attachment.getFileSize());
                        Logger.debug("FileDownloadInLibrary", attachment.getFileName() + "\nDownloadState: " + state + "\n" + task.getDownloadedSize() + "/" + task.getTotalSize() + "/" + attachment.getFileSize());
                        handler.post(new Runnable() {@Override public void run() {
                            // The position is looked up in the full list at run time; when search
                            // results are shown it may not match the adapter's rows.
                            int position = items.indexOf(fileInfo);
                            adapter.notifyItemChanged(position);
                            // A finished download also shows a message whose action opens the same
                            // attachment index that was downloaded.
                            if (state == FileAttachment.DownloadState.Completed) {
                                String actionLabel = getString(R.string.txt_open);
                                ((BaseActivity) getActivity()).showActionMessage(attachment.getFileName() + " " + getString(R.string.txt_upload_did_finish).toLowerCase(), 0, actionLabel, new BaseActivity.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        FileOpener.openMessageAttachment(FileLibraryFragment.this, account.getTbId(), message, index, 1);
                                    }
                                });
                            }
                        }});
                    }
                }
            }
        }
    }

    /**
     * Runs one paging load: onPreExecute sets loadingMore, the background step reads and builds
     * the rows, and onPostExecute appends them on the main thread.
     */
    class LoadFilesTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {
        @Override
        protected void onPreExecute() {
            loadingMore = true;
        }
        @Override
        protected ArrayList<ListItem> doInBackground(Void... params) {
            return loadItems(params);
        }
        @Override
        protected void onPostExecute(ArrayList<ListItem> items) {
            appendItems(items);
        }
        protected ArrayList<ListItem> loadItems(Void... params) {
            ArrayList<ListItem> items = new ArrayList<ListItem>();
            try {
                ArrayList<Integer> types = new ArrayList<Integer>();
                // Messages are asked for by type id 3 only.
                types.add(Integer.valueOf(3));
                boolean continuousLoad;
                // Keep fetching pages until a short page is returned
                do {
                    ArrayList<Message> result = getBaseActivity().getApp().getConversationDb().getMessagePageByTypes(chatSession, types, lastFile, PAGE_SIZE);
                    if (result.size() > 0) {
                        // The cursor moves on by the last raw message, before filtering, so
                        // skipped media messages are not read again.
                        lastFile = result.get(result.size() - 1);
                        ArrayList<Message> filtered = new ArrayList<Message>();
                        for (Message message : result) {
                            AlbumMeta meta = (AlbumMeta) message.getMeta();
                            if (meta.getItems() != null && meta.getItems().size() > 0) {
                                // Messages whose first attachment is an image, video or vCard are
                                // left out; messages with no attachments are also skipped.
                                if (!meta.getItems().get(0).getMimeType().startsWith("image") && !meta.getItems().get(0).getMimeType().startsWith("video") && !meta.getItems().get(0).getMimeType().startsWith("text/vcard")) {
                                    filtered.add(message);
                                }
                            }
                        }
                        if (filtered.size() > 0) {
                            // The first header goes into the batch when nothing precedes it, so the
                            // very first file of an empty library always gets a header.
                            if (FileLibraryFragment.this.items.size() == 0 && items.size() == 0) {
                                Message message = filtered.get(0);
                                items.add(new TextAttachment(formatDateHeader(getContext(), message.getTimestamp())));
                            }
                            for (int i = 0; i < filtered.size(); i++) {
                                Message message = filtered.get(i);
                                AlbumMeta meta = (AlbumMeta) message.getMeta();
                                if (meta.getItems() != null && meta.getItems().size() > 0) {
                                    // Month headers go in whenever the calendar month changes
                                    // between neighbouring files. Example: a March file followed
                                    // by a February file gets a February header before it.
                                    if (i == 0) {
                                        if (FileLibraryFragment.this.items.size() > 0 || items.size() > 0) {
                                            // Compare with the last item of an earlier page of this load, if any
                                            ListItem last = items.size() > 0 ? items.get(items.size() - 1) : FileLibraryFragment.this.items.get(FileLibraryFragment.this.items.size() - 1);
                                            // The header is added only when the earlier item is an
                                            // Attachment whose month differs from this file's
                                            // month.
                                            if (last instanceof Attachment) {
                                                Calendar cld1 = Calendar.getInstance();
                                                cld1.setTime(((Attachment) last).getMessage().getTimestamp());
                                                Calendar cld2 = Calendar.getInstance();
                                                cld2.setTime(filtered.get(i).getTimestamp());
                                                if (cld2.get(Calendar.MONTH) != cld1.get(Calendar.MONTH)) {
                                                    items.add(new TextAttachment(formatDateHeader(getContext(), message.getTimestamp())));
                                                }
                                            }
                                        }
                                    } else {
                                        Calendar cld1 = Calendar.getInstance();
                                        cld1.setTime(filtered.get(i - 1).getTimestamp());
                                        Calendar cld2 = Calendar.getInstance();
                                        cld2.setTime(filtered.get(i).getTimestamp());
                                        if (cld2.get(Calendar.MONTH) != cld1.get(Calendar.MONTH)) {
                                            items.add(new TextAttachment(formatDateHeader(getContext(), message.getTimestamp())));
                                        }
                                    }
                                    FileAttachment vo = new FileAttachment(message);
                                    AlbumMeta.AttachmentItem attachment = meta.getItems().get(0);
                                    String ext = FileHelper.resolveExtension(attachment.getMimeType(), attachment.getFileName());
                                    String filePath = FilePaths.getAttachmentPath(getContext().getApplicationContext(), account.getTbId(), message, ext, 0);
                                    File file = new File(filePath);
                                    File markerFile = DownloadTask.getMarkerFile(filePath);
                                    // Same disk check as for search rows: a file with no marker
                                    // file counts as Completed, otherwise Normal.
                                    if (file.exists()) {
                                        if (markerFile.exists()) {
                                            vo.setState(FileAttachment.DownloadState.Normal);
                                        } else {
                                            vo.setState(FileAttachment.DownloadState.Completed);
                                        }
                                    } else {
                                        vo.setState(FileAttachment.DownloadState.Normal);
                                    }
                                    items.add(vo);
                                    // Registering the row lets updateDownloadState find it later
                                    // by message id.
                                    itemsByKey.put(message.getMessageId(), vo);
                                }
                            }
                        }

                        // hasMore and continuousLoad always get the same value, so a loop that
                        // finishes without an exception leaves hasMore false.
                        hasMore = result.size() == PAGE_SIZE;
                        continuousLoad = result.size() == PAGE_SIZE;
                    } else {
                        hasMore = false;
                        continuousLoad = false;
                    }
                } while (continuousLoad);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return items;
        }
        protected void appendItems(ArrayList<ListItem> items) {
            try {
                if (items != null && items.size() > 0) {
                    // The old size is where the new rows start. Example: 10 rows plus a batch of 5
                    // notifies an insert of 5 at position 10.
                    int count = FileLibraryFragment.this.items.size();
                    FileLibraryFragment.this.items.addAll(items);
                    adapter.setItems(FileLibraryFragment.this.items);
                    adapter.notifyItemRangeInserted(count, items.size());
                }
                // Runs even when the batch is empty, so an empty library shows its empty view
                // after the first load.
                updateEmptyState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cleared even when appending threw, so scrolling can start another load.
            loadingMore = false;
        }
        private String formatDateHeader(Context context, Date date) {
            String result;
            Calendar today = Calendar.getInstance();
            Calendar other = Calendar.getInstance();
            other.setTime(date);
            // Headers read "this month" or "last month" relative to today, both upper-cased; older
            // months use the format from the string resources in the default locale.
            if (isSameMonth(today, other)) {
                result = context.getString(R.string.message_library_this_month).toUpperCase();
            } else if (isPreviousMonth(today, other)) {
                result = context.getString(R.string.message_library_last_month).toUpperCase();
            } else {
                SimpleDateFormat format = new SimpleDateFormat(getString(R.string.message_library_header_format_2), Locale.getDefault());
                result = format.format(date);
            }
            return result;
        }
        private boolean isSameMonth(Calendar cld1, Calendar cld2) {
            return cld1.get(Calendar.YEAR) == cld2.get(Calendar.YEAR) && cld1.get(Calendar.MONTH) == cld2.get(Calendar.MONTH);
        }
        /**
         * Works out the month before cld1, going back a year from January. Example: cld1 in
         * January 2024 gives month 11 of 2023, so a December 2023 date matches.
         */
        private boolean isPreviousMonth(Calendar cld1, Calendar cld2) {
            int year = cld1.get(Calendar.YEAR);
            int i = cld1.get(Calendar.MONTH) - 1;
            if (i < 0) {
                i = 11;
                year--;
            }
            return cld2.get(Calendar.YEAR) == year && cld2.get(Calendar.MONTH) == i;
        }
    }

}
