/*
 * Runs one conversation screen, for either a contact or a group. It restores the chat entity from
 * the arguments or saved state, builds the message list, input bar, attachment menu and banners,
 * and forwards list events to per-type handlers. Rows live in a CopyOnWriteArrayList that is
 * shared with ChatMessageAdapter and ChatItemManager, alongside a map from message id to row that
 * has to stay in step with it. Listeners from the message sender, chat state, group, typing,
 * download and lifecycle sources are registered in onActivityCreated or onStart, and the row and
 * view work they trigger is posted onto uiHandler. Permission and activity results come back by
 * request code and become outgoing media, contact, location or file messages carrying the reply
 * panel's extras, while membership and permission flags recomputed after each contact reload
 * decide which inputs and menu items are enabled.
 */
package com.allara.teamwork.ui.chat;

import com.allara.teamwork.R;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.notification.NotificationHelper;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.chat.view.AttachMenu;
import com.allara.teamwork.ui.chat.view.ChatToolbarHeader;
import com.allara.teamwork.ui.chat.view.ConnectionBanner;
import com.allara.teamwork.ui.chat.view.MessageSelectionController;
import com.allara.teamwork.ui.chat.view.UnreadBanner;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEvent;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.AttachmentHandler;
import unnamed.AudioPlayer;
import unnamed.ChatEntity;
import unnamed.ChatHost;
import unnamed.ChatItem;
import unnamed.ChatMessageAdapter;
import unnamed.Connection;
import unnamed.Contact;
import unnamed.ContactMessageHandler;
import unnamed.ConversationId;
import unnamed.DeviceInfo;
import unnamed.DownloadTask;
import unnamed.EntityLoader;
import unnamed.FileBubbleHandler;
import unnamed.DownloadManager2;
import unnamed.FileInfo;
import unnamed.FileOpener;
import unnamed.FileUtils;
import unnamed.FlaggedMessage;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.ImageCoverHandler;
import unnamed.ImageMessageHandler;
import unnamed.SharedInstanceHolder;
import unnamed.LocationHandler;
import unnamed.Logger;
import com.google.android.gms.location.places.ui.PlacePicker;
import unnamed.Message;
import unnamed.MessageCallback;
import unnamed.MessageItem;
import unnamed.MessagePermissions;
import unnamed.MessageStateListener;
import unnamed.MultiImageHandler;
import unnamed.PagingState;
import unnamed.PermissionHelper;
import unnamed.ProgressListener;
import unnamed.SelectionPopup;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.ShareContactHandler;
import unnamed.StarredMessage;
import unnamed.StoragePaths;
import unnamed.SystemNoticeItem;
import unnamed.TaskStateListener;
import unnamed.TextMessageHandler;
import unnamed.TransferState;
import com.google.gson.reflect.TypeToken;
import unnamed.TypingState;
import unnamed.UnreadListener;
import unnamed.UrlOpener;
import unnamed.ViewUtils;
import unnamed.VoiceMessageHandler;

/**
 * Fields are filled in lifecycle order: onCreate builds the data objects from the bundle,
 * onCreateView builds the views, onActivityCreated registers the app-wide listeners, and
 * onStart/onStop handle the screen-bound ones. Code that runs before the step that sets a field
 * sees that field as null.
 */
public class ChatFragment extends BaseFragment {
    /**
     * Request codes for runtime permissions. onRequestPermissionsResult and the attachment menu
     * use the same values written as the literals 1 to 4.
     */
    public static final int PERMISSION_REQUEST_AUDIO = 1;
    public static final int PERMISSION_REQUEST_CONTACTS = 2;
    public static final int PERMISSION_REQUEST_CAMERA_PHOTO = 3;
    public static final int PERMISSION_REQUEST_CAMERA_VIDEO = 4;
    /**
     * Request codes for launched screens. onActivityResult switches on the literals 1 to 9 and on
     * the named constants from 11 upward, and 10 has no case. Code 3 is also what the gallery
     * entry passes to the album picker, so that case handles picker items as well as a recorded
     * video.
     */
    public static final int REQUEST_CAPTURE_PHOTO = 1;
    public static final int REQUEST_PICK_IMAGES = 2;
    public static final int REQUEST_CAPTURE_VIDEO = 3;
    public static final int REQUEST_PICK_PLACE = 4;
    public static final int REQUEST_PICK_CONTACT = 5;
    public static final int REQUEST_CONTACT_FILES = 6;
    public static final int REQUEST_PICK_FILE = 7;
    public static final int REQUEST_RECORD_VIDEO = 8;
    public static final int REQUEST_PICK_VIDEO = 9;
    public static final int REQUEST_RESERVED = 10;
    public static final int REQUEST_CLEAR_CACHE = 11;
    public static final int REQUEST_CLEAR_CACHE_ALT = 12;
    public static final int REQUEST_DELETED_MESSAGES = 13;
    public static final int REQUEST_SEARCH_MESSAGE = 14;
    /**
     * Bundle keys. newInstance, readArguments and onSaveInstanceState write the same strings as
     * literals, so renaming one of these values means changing those literals as well.
     */
    public static final String KEY_PARTICIPANT = "EXTRA_PARTICIPANT";
    public static final String KEY_IS_GROUP = "EXTRA_IS_GROUP";
    public static final String KEY_SEARCH_MESSAGE = "EXTRA_SEARCH_MESSAGE_KEY";
    public static final String KEY_SEARCH_CONSTRAINT = "EXTRA_SEARCH_CONSTRAINT";
    public static final String KEY_SEARCH_INDEX = "EXTRA_SEARCH_INDEX";
    public static final String KEY_SHARE_TEXT = "EXTRA_SHARE_TEXT";
    public static final String KEY_RESTORE_TEMP_PHOTO_PATH = "RESTORE_TEMP_PHOTO_PATH";
    public static final String KEY_RESTORE_TEMP_VIDEO_PATH = "RESTORE_TEMP_VIDEO_PATH";
    /**
     * Session account read in onCreate. Its tbId scopes every store lookup in this class:
     * contacts, groups, configs and drafts.
     */
    private AccountInfo account;
    /**
     * The contact or group shown here. readArguments sets it from a bundle, and each successful
     * loadChatContact replaces it with a fresh store copy. onSaveInstanceState serializes
     * whichever copy is current.
     */
    private ChatEntity chatContact;
    /**
     * Built once in onCreate from chatContact's tbId and whether it is a Group. Every keyed
     * listener registration uses it, so it must not change while those registrations exist.
     */
    private ConversationId chatKey;
    private String searchConstraint;
    private Message.MessageId searchMessageKey;
    private String sharedText;
    /**
     * True until the first onStart has loaded history, so coming back from another screen does not
     * load it again.
     */
    private boolean firstStart = true;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Listener callbacks post their row and view work here.
     */
    private Handler uiHandler = new Handler();
    private LinearLayoutManager layoutManager;
    private RecyclerView messageList;
    /**
     * Rows in display order. This exact list instance is passed to ChatMessageAdapter and
     * ChatItemManager, so an edit made through any of them changes what the adapter shows.
     * Copy-on-write lets indexOf run while another thread iterates.
     */
    private CopyOnWriteArrayList<ChatItem> chatItems;
    /**
     * Maps message ids to the MessageItem rows held in chatItems. Progress, download, unread and
     * search lookups all go through it, so a row dropped from the list must also leave this map,
     * as removeChatItem does.
     */
    private HashMap<Message.MessageId, MessageItem> chatItemsById;
    private ChatMessageAdapter chatAdapter;
    private ChatItemManager chatItemManager;
    private SoundPlayer cacheManager;
    private MessagePlaybackSession draftController;
    private MusicPlayerController chatSender;
    private ChatAttachmentSender attachmentSender;
    private TextMessageHandler textMessageHandler;
    private VoiceMessageHandler voiceMessageHandler;
    private ImageMessageHandler imageMessageHandler;
    private MultiImageHandler fileMessageHandler;
    private ContactMessageHandler contactMessageHandler;
    private ShareContactHandler locationMessageHandler;
    private LocationHandler videoMessageHandler;
    private FileBubbleHandler stickerMessageHandler;
    private ImageCoverHandler replyMessageHandler;
    private AttachmentHandler deletedMessageHandler;
    private ChatToolbarHeader toolbarView;
    private ChatHost inputBar;
    private TextView emptyHint;
    private SelectionPopup selectionPopup;
    private AttachMenu attachmentPanel;
    private ConnectionBanner connectionBanner;
    private MessageSelectionController selectionView;
    private SystemNoticeItem messageFilter;
    private Runnable hideScrollUpTask;
    private Runnable hideScrollDownTask;
    private ImageView scrollUpButton;
    private ImageView scrollDownButton;
    /**
     * Maps download events onto the row's TransferState. Start and recycle mark Downloading,
     * completion marks Completed, and cancel and failure go back to Normal; pause and progress
     * events change nothing. It is registered in onActivityCreated and removed in onDestroy.
     */
    private DownloadManager2.DownloadListener2 downloadListener = new DownloadManager2.DownloadListener2() {
        @Override
        public void onTaskStarted(DownloadTask task) {
            updateDownloadState(task, TransferState.TransferStatus.Downloading);
        }

        @Override
        public void onTaskPaused(DownloadTask task) {
        }

        @Override
        public void onTaskProgress(DownloadTask task) {
        }

        @Override
        public void onTaskRecycled(DownloadTask task) {
            updateDownloadState(task, TransferState.TransferStatus.Downloading);
        }

        @Override
        public void onTaskCompleted(DownloadTask task) {
            updateDownloadState(task, TransferState.TransferStatus.Completed);
        }

        @Override
        public void onTaskCanceled(DownloadTask task) {
            updateDownloadState(task, TransferState.TransferStatus.Normal);
        }

        @Override
        public void onTaskFailed(DownloadTask task) {
            updateDownloadState(task, TransferState.TransferStatus.Normal);
        }
    };
    /**
     * Group flags. loadContactState recomputes them after each contact reload, and
     * updateInputState and onPrepareOptionsMenu read them.
     */
    private boolean isGroupAdmin;
    private boolean isGroupMember;
    private boolean isGroupDisabled;
    private boolean blockText;
    private boolean blockVoice;
    private boolean blockImage;
    private boolean allBlocked;
    /**
     * Used only for one-to-one chats: whether this contact may be messaged. It drives input
     * enabling and the visibility of the attach menu item.
     */
    private boolean canSendToContact;
    private UnreadBanner unreadBanner;
    /**
     * Id of the first message counted as unread while the list was scrolled up, and how many have
     * been counted since. clearUnread resets both.
     */
    private Message.MessageId firstUnreadKey;
    private int unreadCount;
    /**
     * Paths of the camera output files while the camera is open. They go into saved state so the
     * camera result can still find the file after the activity is recreated.
     */
    private String tempPhotoPath;
    private String tempVideoPath;
    /**
     * Target position of a scrollToPosition still waiting on the handler, otherwise null.
     */
    private Integer pendingScroll;
    /**
     * Scratch buffers passed to ViewUtils.isPointInView on every tap and reused across calls.
     */
    private Rect visibleRect = new Rect();
    private int[] screenLocation = new int[2];
    /**
     * Reloads the chat entity when a local broadcast says it may have changed. Contact broadcasts
     * count only for one-to-one chats and group broadcasts only for group chats, while network or
     * config broadcasts always reload. It is registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver chatUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("CONTACT_UPDATE_ACTION")) {
                if (!ChatFragment.this.chatKey.isGroup()) {
                    ArrayList<Integer> ids = intent.getIntegerArrayListExtra("CONTACT_NEW_TBIDS");
                    ArrayList<Integer> ids2 = intent.getIntegerArrayListExtra("CONTACT_UPDATE_TBIDS");
                    // Either the new-ids list or the updated-ids list may be missing, and a match
                    // in either one reloads. For example, CONTACT_UPDATE_TBIDS of [7, 12] with
                    // this contact's tbId 12 triggers loadChatContact.
                    if ((ids != null && ids.contains(ChatFragment.this.chatContact.getTbId())) || (ids2 != null && ids2.contains(ChatFragment.this.chatContact.getTbId()))) {
                        ChatFragment.this.loadChatContact(ChatFragment.this.chatKey);
                    }
                }
            } else if (action.equals("GROUP_UPDATE_ACTION")) {
                if (ChatFragment.this.chatKey.isGroup()) {
                    ArrayList<Integer> ids = intent.getIntegerArrayListExtra("GROUP_NEW_GPIDS");
                    ArrayList<Integer> ids2 = intent.getIntegerArrayListExtra("GROUP_UPDATE_GPIDS");
                    // Group ids are compared with chatContact.getTbId() too, which is the same id
                    // chatKey was built from.
                    if ((ids != null && ids.contains(ChatFragment.this.chatContact.getTbId())) || (ids2 != null && ids2.contains(ChatFragment.this.chatContact.getTbId()))) {
                        ChatFragment.this.loadChatContact(ChatFragment.this.chatKey);
                    }
                }
            } else if (action.equals("NETWORK_UPDATE_ACTION") || action.equals("CONFIG_UPDATE_ACTION")) {
                ChatFragment.this.loadChatContact(ChatFragment.this.chatKey);
            }
        }
    };
    /**
     * Registered with the lifecycle tracker and also given to the adapter. It redraws the row
     * whose object changed and does nothing if that row has already left the list.
     */
    private EntityLoader.Listener itemChangeListener = new EntityLoader.Listener() {
        @Override
        public void onResult(final Object item, ChatEntity entity) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatItem chatItem = (ChatItem) item;
                    int index = ChatFragment.this.chatItems.indexOf(chatItem);
                    if (index >= 0) {
                        ChatFragment.this.chatAdapter.notifyItemChanged(index);
                    }
                }
            });
        }
    };
    /**
     * Send-task events for this chat. Each one is posted to the UI thread and handed to a
     * ChatItemManager method: start goes to insertMessage, finish to removeMessage and cancel to
     * updateMessage.
     */
    private TaskStateListener messageStateListener = new TaskStateListener() {
        @Override
        public void onTaskStart(final StarredMessage task) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.insertMessage(task);
                }
            });
        }

        @Override
        public void onTaskFinish(final StarredMessage task) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.removeMessage(task, true);
                }
            });
        }

        @Override
        public void onTaskCancel(final StarredMessage task) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.updateMessage(task, true);
                }
            });
        }
    };
    /**
     * Registered with the message sender only between onStart and onStop. On stop, the draft
     * session is archived and the voice panel's recording is reset. On error, the id is passed to
     * the voice panel's updateElapsed, but only if the input bar exists.
     */
    private ProgressListener voicePlaybackListener = new ProgressListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onStop() {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.draftController.archive();
                    ChatFragment.this.inputBar.getVoicePanel().resetRecording();
                }
            });
        }

        @Override
        public void onError(final int id) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ChatFragment.this.inputBar != null) {
                        ChatFragment.this.inputBar.getVoicePanel().updateElapsed(id);
                    }
                }
            });
        }
    };
    /**
     * Given to MusicPlayerController in onCreate. Every playback event is posted to the UI thread
     * and written into the PagingState of the matching row.
     */
    private AudioPlayer.PlaybackListener messageProgressListener = new AudioPlayer.PlaybackListener() {
        @Override
        public void onStarted(final Message message, final int totalSize, final int progressSize, final int pageCount) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMessageProgress(message, true, progressSize, totalSize, pageCount);
                }
            });
        }

        @Override
        public void onProgress(final Message message, final int totalSize, final int progressSize, final int pageCount) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMessageProgress(message, true, progressSize, totalSize, pageCount);
                }
            });
        }

        @Override
        public void onPaused(final Message message, final int totalSize, final int progressSize, final int pageCount) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMessageProgress(message, false, progressSize, totalSize, pageCount);
                }
            });
        }

        @Override
        public void onStopped(final Message message, final int totalSize, final int progressSize, final int pageCount) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMessageProgress(message, false, progressSize, totalSize, pageCount);
                }
            });
        }

        @Override
        public void onFinished(final Message message) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Finishing writes loading false, current page 1, total pages 0 and loaded
                    // count 0.
                    updateMessageProgress(message, false, 1, 0, 0);
                }
            });
        }

        // Only rows whose message has meta type 2 hold a PagingState, so other rows and unknown
        // ids are skipped. The callbacks pass total before progress while this method takes
        // progress first; the calls above swap them so that progressSize becomes the current page
        // and totalSize the total pages.
        private void updateMessageProgress(Message message, boolean loading, int progressSize, int totalSize, int pageCount) {
            if (message != null) {
                MessageItem messageItem = ChatFragment.this.chatItemsById.get(message.getMessageId());
                if (messageItem != null && messageItem.getMessage().getMetaType() == 2) {
                    PagingState pagingState = (PagingState) messageItem.getState();
                    pagingState.setLoading(loading);
                    pagingState.setCurrentPage(progressSize);
                    pagingState.setTotalPages(totalSize);
                    pagingState.setLoadedCount(pageCount);
                    int index = ChatFragment.this.chatItems.indexOf(messageItem);
                    ChatFragment.this.chatAdapter.notifyItemChanged(index);
                }
            }
        }
    };
    /**
     * Per-message state events for this chat, registered in onActivityCreated. Sent and created
     * events only post a list change. Failed events for meta type 2 also do store, unread and
     * autoplay work.
     */
    private MessageStateListener messageEventListener = new MessageStateListener() {
        @Override
        public void onMessageSent(final Message message, boolean offline) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.insertMessage(message);
                }
            });
        }

        @Override
        public void onMessageFailed(final Message message, boolean offline) {
            // For type 2, the conversation store update and the flagging run on the callback
            // thread itself; only the list and banner changes are posted.
            if (message.getMetaType() == 2) {
                ChatFragment.this.getApp().getConversationDb().updateMessage(ChatFragment.this.chatKey, message);
                ((FlaggedMessage) message).setFlagged(true);
                MessageItem messageItem = ChatFragment.this.chatItemsById.get(message.getMessageId());
                if (messageItem != null) {
                    Message orgMessage = messageItem.getMessage();
                    // This counts as a new unread arrival only when the list is not at the bottom,
                    // the loaded copy's status was neither 5 nor 4, and the incoming copy is a
                    // FlaggedMessage with status 1.
                    if (!ChatFragment.this.isAtBottom() && orgMessage.getStatus() != 5 && orgMessage.getStatus() != 4 && message instanceof FlaggedMessage && message.getStatus() == 1) {
                        ChatFragment.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ChatFragment.this.recordUnreadMessage(message.getMessageId());
                                ChatFragment.this.showUnreadBanner();
                            }
                        });
                    }
                }
                ChatFragment.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatFragment.this.chatItemManager.updateMessage(message, true);
                    }
                });
                // With the autoplay voice preference on, the message goes to the player's
                // playIfAllowed and the player's autoplay flag is set.
                if (SessionPreferences.isMessageAutoplayVoice(ChatFragment.this.getActivity().getApplicationContext())) {
                    ChatFragment.this.chatSender.playIfAllowed(message);
                    ChatFragment.this.chatSender.setAutoPlay(true);
                }
            } else {
                // Every other meta type is only passed to insertMessage.
                ChatFragment.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatFragment.this.chatItemManager.insertMessage(message);
                    }
                });
            }
        }

        @Override
        public void onMessageCreated(final Message message) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.removeMessage(message, true);
                }
            });
        }
    };
    /**
     * Group-listener callbacks for this chat, each run on the UI thread. Id lists go to
     * fetchMissingMessages, updated messages to removeMessages and loaded messages to
     * updateMessages.
     */
    private MessageCallback messageListListener = new MessageCallback() {
        @Override
        public void onMessageIdsLoaded(final List<BigInteger> ids) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.fetchMissingMessages(ids);
                }
            });
        }

        @Override
        public void onMessagesUpdated(final List<Message> messages) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.removeMessages(messages);
                }
            });
        }

        @Override
        public void onMessagesLoaded(final List<Message> messages) {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.chatItemManager.updateMessages(messages);
                }
            });
        }
    };
    /**
     * Rebuilds the toolbar subtitle from the typing state's entry map for this chat. With no map
     * the subtitle is hidden. Otherwise it shows a count when several members are active, or, for
     * one member, typing or recording (prefixed with the member's name in groups); anything else
     * gives an empty string.
     */
    private UnreadListener unreadListener = new UnreadListener() {
        @Override
        public void onUnreadUpdate() {
            ChatFragment.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConcurrentHashMap keyValue = (ConcurrentHashMap) ChatFragment.this.getApp().getTypingState().getUnreadCounts().get(ChatFragment.this.chatKey);
                        if (keyValue != null) {
                            String desc;
                            // Example: a map of three entries gives the typing_people_count text
                            // for 3, then a space, then are_typing.
                            if (keyValue.size() > 1) {
                                desc = ChatFragment.this.getString(R.string.typing_people_count, Integer.valueOf(keyValue.size())) + " " + ChatFragment.this.getString(R.string.are_typing);
                            } else if (keyValue.size() == 1) {
                                ArrayList tmp = new ArrayList<>(keyValue.values());
                                TypingState.Entry member = (TypingState.Entry) tmp.get(0);
                                // The single entry's id is looked up in the account's contact map.
                                // An unknown id leaves the subtitle empty but still shown.
                                Contact contact = (Contact) ChatFragment.this.getApp().getUserStore().getContactMap(ChatFragment.this.account.getTbId()).get(member.getId());
                                if (contact != null) {
                                    if (ChatFragment.this.chatContact instanceof Group) {
                                        String name = contact.getDisplayName();
                                        // Entry type 1 reads as typing; any other type reads as
                                        // recording.
                                        desc = member.getType() == 1 ? name + " " + ChatFragment.this.getString(R.string.is_typing)
                                                : name + " " + ChatFragment.this.getString(R.string.is_recording);
                                    } else {
                                        desc = member.getType() == 1 ? ChatFragment.this.getString(R.string.is_typing)
                                                : ChatFragment.this.getString(R.string.is_recording);
                                    }
                                } else {
                                    desc = "";
                                }
                            } else {
                                // An entry map that exists but is empty ends up here too, so the
                                // subtitle is shown with empty text instead of being hidden.
                                desc = "";
                            }
                            if (ChatFragment.this.toolbarView != null) {
                                ChatFragment.this.toolbarView.setSubtitle(desc);
                                ChatFragment.this.toolbarView.showSubtitle();
                            }
                        } else if (ChatFragment.this.toolbarView != null) {
                            ChatFragment.this.toolbarView.setSubtitle((String) null);
                            ChatFragment.this.toolbarView.hideSubtitle();
                        }
                    } catch (Exception e) {
                        // Any failure during the lookup is printed and leaves the subtitle as it
                        // was.
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * showScrollDownButton posts this with a one-second delay and removes any pending copy first,
     * so the button hides one second after the most recent downward trigger.
     */
    class HideScrollDownRunnable implements Runnable {
        @Override
        public void run() {
            ChatFragment.this.scrollDownButton.setVisibility(View.GONE);
        }
    }

    /**
     * Works like the down-button runnable: it hides the up button one second after the most recent
     * upward trigger.
     */
    class HideScrollUpRunnable implements Runnable {
        @Override
        public void run() {
            ChatFragment.this.scrollUpButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
    }

    /**
     * Runs again whenever updateInputState calls invalidateOptionsMenu, so item visibility follows
     * the latest flags.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem miInfo = menu.findItem(R.id.menu_chat_info);
        if (!(miInfo == null || this.chatContact == null)) {
            // The title follows the entity type: a Contact gets contact_info and anything else
            // gets group_info.
            miInfo.setTitle(this.chatContact instanceof Contact ? R.string.contact_info : R.string.group_info);
        }
        MenuItem miDelete = menu.findItem(R.id.menu_chat_attach);
        // The attach item is shown for a contact only when canSendToContact holds. For a group it
        // is shown only when the user is a member, the group is not deleted and not every send
        // type is blocked. Until the account and entity both exist, the item keeps its inflated
        // state.
        if (!(miDelete == null || this.account == null || this.chatContact == null)) {
            if (this.chatContact instanceof Contact) {
                if (this.canSendToContact) {
                    miDelete.setVisible(true);
                } else {
                    miDelete.setVisible(false);
                }
            } else if (!this.isGroupMember || this.isGroupDisabled || this.allBlocked) {
                miDelete.setVisible(false);
            } else {
                miDelete.setVisible(true);
            }
        }
        // The search and library items are always shown.
        MenuItem miEdit = menu.findItem(R.id.menu_chat_search);
        if (miEdit != null) {
            miEdit.setVisible(true);
        }
        MenuItem miSearch = menu.findItem(R.id.menu_chat_library);
        if (miSearch != null) {
            miSearch.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_chat_attach:
                // The same item toggles the panel: it opens the attachment panel when closed and
                // closes it when open.
                if (this.attachmentPanel.isExpanded()) {
                    hideAttachmentPanel();
                    break;
                } else {
                    showActionMenu();
                    break;
                }
            case R.id.menu_chat_info:
                UrlOpener.openDetails((BaseActivity) getActivity(), getApp(), this.chatContact.getTbId(), this.chatContact instanceof Group, false);
                break;
            // Toggles selection mode. Starting it first collapses an open attachment panel.
            case R.id.menu_chat_select:
                if (this.selectionView.isActionModeActive()) {
                    this.selectionView.finishActionMode();
                    break;
                }
                if (this.attachmentPanel.isExpanded()) {
                    hideAttachmentPanel();
                }
                this.selectionView.startActionMode();
                break;
            case R.id.menu_chat_library:
                // The library's result comes back under REQUEST_DELETED_MESSAGES.
                UrlOpener.openMessageLibrary(this, this.chatKey, REQUEST_DELETED_MESSAGES);
                break;
            case R.id.menu_chat_search:
                // Opens search with an empty constraint and -1 as the last argument.
                UrlOpener.openSearch(this, this.chatKey, "", -1);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            return;
        }
        if (requestCode == 2) {
            if (PermissionHelper.hasPermissions(getContext(), PermissionHelper.getContactsPermissions())) {
                // The contact picker's result arrives as code 5.
                UrlOpener.pickContact(this, 5);
            }
        } else if (requestCode == 3) {
            if (PermissionHelper.hasPermissions(getContext(), PermissionHelper.getCameraPermissions())) {
                takePhoto();
            }
        } else if (requestCode == 4 && PermissionHelper.hasPermissions(getContext(), PermissionHelper.getCameraPermissions())) {
            recordVideo();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This runs before any case, whatever the request or result.
        SessionPreferences.setLastActiveTime(getApp(), -1L);
        switch (requestCode) {
            case 1:
                // On success, the captured file is opened for preview and the path is forgotten.
                // On cancel or failure, the file is deleted so it does not stay behind in temp
                // storage.
                if (resultCode == -1) {
                    if (!TextUtils.isEmpty(this.tempPhotoPath)) {
                        sendPhotoFile(this.tempPhotoPath);
                        this.tempPhotoPath = null;
                    }
                    break;
                }
                if (!TextUtils.isEmpty(this.tempPhotoPath)) {
                    File file = new File(this.tempPhotoPath);
                    if (file.exists()) {
                        FileUtils.deleteFile(file);
                    }
                    this.tempPhotoPath = null;
                }
                break;
            // Selected items arrive as a serializable list under EXTRA_IMAGE_PICKER_ITEMS.
            case 2:
                if (resultCode == -1 && intent != null) {
                    ArrayList items = (ArrayList) intent.getSerializableExtra("EXTRA_IMAGE_PICKER_ITEMS");
                    JSONObject extData = this.inputBar.getReplyPanel().buildExtras();
                    this.attachmentSender.sendMultimediaList(items, extData);
                }
                break;
            // Also reached from the album picker opened in onGalleryClick. A result with both
            // video paths set is sent as one video file; otherwise the extras are read as picker
            // items.
            case 3:
                if (resultCode == -1 && intent != null) {
                    String movPath = intent.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_FILE_PATH");
                    String mp4Path = intent.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH");
                    if (!TextUtils.isEmpty(movPath) && !TextUtils.isEmpty(mp4Path)) {
                        // Removing the dot makes the lookup use the extension mp4, because
                        // getMimeTypeFromExtension takes an extension without its dot. The fourth
                        // argument receives the preview path, the same slot case 6 fills with a
                        // thumbnail path.
                        FileInfo fileInfo = new FileInfo(MimeTypeMap.getSingleton().getMimeTypeFromExtension(".mp4".replace(".", "")), movPath, null, mp4Path, null, null);
                        ArrayList<FileInfo> fileInfoList = new ArrayList<>();
                        fileInfoList.add(fileInfo);
                        JSONObject extData = this.inputBar.getReplyPanel().buildExtras();
                        // Sent directly through the message sender with type argument 1; the
                        // vcards in case 6 use 2.
                        getApp().getMessageSender().sendFiles(1, this.chatKey, fileInfoList, extData);
                        break;
                    }
                    ArrayList selection = (ArrayList) intent.getSerializableExtra("EXTRA_IMAGE_PICKER_ITEMS");
                    JSONObject extData2 = this.inputBar.getReplyPanel().buildExtras();
                    this.attachmentSender.sendMultimediaList(selection, extData2);
                }
                break;
            case 4:
                if (resultCode == -1 && intent != null) {
                    // PlacePicker gives null when the result holds no place, and that case only
                    // shows a toast.
                    com.google.android.gms.location.places.Place place = PlacePicker.getPlace(getContext(), intent);
                    if (place == null) {
                        Toast.makeText(getActivity(), R.string.location_not_found, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    JSONObject extData3 = this.inputBar.getReplyPanel().buildExtras();
                    // Without an address, only the coordinates are sent, through
                    // ChatAttachmentSender. With an address, the name, address and phone go too,
                    // each null when absent.
                    if (TextUtils.isEmpty(place.getAddress())) {
                        this.attachmentSender.sendLocation(place.getLatLng().latitude, place.getLatLng().longitude, extData3);
                        break;
                    }
                    String name = place.getName() != null ? place.getName().toString() : null;
                    String address = place.getAddress() != null ? place.getAddress().toString() : null;
                    String phone = place.getPhoneNumber() != null ? place.getPhoneNumber().toString() : null;
                    // Coordinates pass through their decimal string into a float, which keeps
                    // about seven significant digits: 12.3456789 becomes about 12.345679.
                    float latitude = Float.parseFloat(Double.toString(place.getLatLng().latitude));
                    float longitude = Float.parseFloat(Double.toString(place.getLatLng().longitude));
                    getApp().getMessageSender().sendLocation(this.chatKey, name, address, phone, latitude, longitude, extData3);
                }
                break;
            case 5:
                if (resultCode == -1 && intent != null) {
                    // The picked contact is not sent directly. Its URI goes to
                    // ShareContactDetailActivity in export mode, whose result comes back as code
                    // 6.
                    Uri contactUri = intent.getData();
                    Intent exportIntent = new Intent(getActivity(), ShareContactDetailActivity.class);
                    exportIntent.putExtra("export_mode", true);
                    exportIntent.putExtra("contacts", contactUri.toString());
                    startActivityForResult(exportIntent, 6);
                }
                break;
            case 6:
                if (resultCode == -1 && intent != null) {
                    // Each exported item becomes a text/vcard FileInfo with its path, thumbnail
                    // and display name, and all of them are sent in one sendFiles call.
                    ArrayList selection2 = (ArrayList) intent.getSerializableExtra("EXTRA_CONTACT_MESSAGE_FILE_ITEMS");
                    ArrayList<FileInfo> fileInfoList2 = new ArrayList<>();
                    for (MultimediaItem item : (ArrayList<MultimediaItem>) selection2) {
                        fileInfoList2.add(new FileInfo("text/vcard", item.getPath(), null, item.getThumbnailPath(), item.getDisplayName(), null));
                    }
                    JSONObject extData4 = this.inputBar.getReplyPanel().buildExtras();
                    getApp().getMessageSender().sendFiles(2, this.chatKey, fileInfoList2, extData4);
                }
                break;
            case 7:
                if (resultCode == -1 && intent != null) {
                    // The picked URI is handed as it is to ChatAttachmentSender.sendUri.
                    Uri fileUri = intent.getData();
                    JSONObject extData5 = this.inputBar.getReplyPanel().buildExtras();
                    this.attachmentSender.sendUri(fileUri, extData5);
                }
                break;
            case 8:
                // Follows the photo case. A discarded recording is additionally passed to
                // FileUtils.scanMediaFile after it is deleted.
                if (resultCode == -1) {
                    if (!TextUtils.isEmpty(this.tempVideoPath)) {
                        // On success the video editor opens, and its result arrives as code 9.
                        sendVideoFile(this.tempVideoPath);
                        this.tempVideoPath = null;
                    }
                    break;
                }
                if (!TextUtils.isEmpty(this.tempVideoPath)) {
                    File videoFile = new File(this.tempVideoPath);
                    if (videoFile.exists()) {
                        FileUtils.deleteFile(videoFile);
                        FileUtils.scanMediaFile(getActivity(), this.tempVideoPath);
                    }
                    this.tempVideoPath = null;
                }
                break;
            case 9:
                // Only a result with both the video file path and the preview path is sent;
                // anything else is dropped without notice.
                if (resultCode == -1 && intent != null) {
                    String movPath2 = intent.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_FILE_PATH");
                    String mp4Path2 = intent.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH");
                    if (!TextUtils.isEmpty(movPath2) && !TextUtils.isEmpty(mp4Path2)) {
                        FileInfo fileInfo2 = new FileInfo(MimeTypeMap.getSingleton().getMimeTypeFromExtension(".mp4".replace(".", "")), movPath2, null, mp4Path2, null, null);
                        ArrayList<FileInfo> fileInfoList3 = new ArrayList<>();
                        fileInfoList3.add(fileInfo2);
                        JSONObject extData6 = this.inputBar.getReplyPanel().buildExtras();
                        getApp().getMessageSender().sendFiles(1, this.chatKey, fileInfoList3, extData6);
                    }
                }
                break;
            // Both cache codes delete the whole notification directory recursively, without
            // checking resultCode.
            case REQUEST_CLEAR_CACHE:
            case REQUEST_CLEAR_CACHE_ALT: {
                String dir = StoragePaths.getNotificationDir(getContext().getApplicationContext());
                FileUtils.deleteRecursively(new File(dir));
                break;
            }
            // The result holds a JSON list of message ids. Ids with no loaded row are skipped.
            case REQUEST_DELETED_MESSAGES:
                if (resultCode == -1 && intent != null) {
                    String json = intent.getStringExtra("RESULT_DELETED_CHAT_MESSAGES");
                    ArrayList keys = (ArrayList) SharedInstanceHolder.getInstance().fromJson(json, new TypeToken<ArrayList<Message.MessageId>>() {
                    }.getType());
                    // The library has already deleted them on the server and in the store: the
                    // loaded rows are only dropped here.
                    ArrayList<Message> removed = new ArrayList<>();
                    for (Message.MessageId id : (ArrayList<Message.MessageId>) keys) {
                        MessageItem messageItem = this.chatItemsById.get(id);
                        if (messageItem != null) {
                            removed.add(messageItem.getMessage());
                        }
                    }
                    if (!removed.isEmpty()) {
                        this.chatItemManager.removeMessages(removed);
                    }
                }
                break;
            case REQUEST_SEARCH_MESSAGE:
                // The result names a message by its id string. The string is parsed as a
                // BigInteger, the message is looked up in the store, and its loaded row is redrawn
                // if there is one; a message outside the loaded rows changes nothing.
                if (resultCode == -1 && intent != null) {
                    String sId = intent.getStringExtra("EXTRA_MESSAGE_ID");
                    BigInteger packetId = null;
                    if (!TextUtils.isEmpty(sId)) {
                        packetId = new BigInteger(sId);
                    }
                    Message message = null;
                    if (packetId != null) {
                        message = getApp().getConversationDb().findMessage(this.chatKey.getId(), this.chatKey.isGroup(), packetId);
                    }
                    ChatItem chatItem = null;
                    if (message != null) {
                        chatItem = this.chatItemsById.get(message.getMessageId());
                    }
                    if (chatItem != null) {
                        int position = this.chatItems.indexOf(chatItem);
                        this.chatAdapter.notifyItemChanged(position);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gesture-style callbacks. Only onSingleTapUp does anything, and each of them returns false,
     * so no event is consumed here.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getRawX();
        float y = e.getRawY();
        // A tap counts only inside the message list. It hides the soft keyboard for the focused
        // view, and if the tap falls outside the open attachment menu it also collapses that menu.
        if (ViewUtils.isPointInView(this.messageList, this.visibleRect, this.screenLocation, (int) x, (int) y)) {
            if (getActivity().getCurrentFocus() != null) {
                hideKeyboard(getActivity().getCurrentFocus());
            }
            if (!ViewUtils.isPointInView(this.attachmentPanel.getMenuView(), this.visibleRect, this.screenLocation, (int) x, (int) y) && this.attachmentPanel.isExpanded()) {
                hideAttachmentPanel();
            }
        }
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Builds the bundle that readArguments expects: the entity as JSON with a group flag that
     * picks the class to read it back as, the search message id as JSON only when given, and the
     * constraint and shared text as they are, nulls included.
     */
    public static ChatFragment newInstance(ChatEntity chatEntity, Message.MessageId searchMessageKey, String constraint, String shareText) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_GROUP", chatEntity instanceof Group);
        if (chatEntity instanceof Contact) {
            args.putString("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().serialize((Contact) chatEntity));
        } else {
            args.putString("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().serialize((Group) chatEntity));
        }
        if (searchMessageKey != null) {
            args.putString("EXTRA_SEARCH_MESSAGE_KEY", ServiceLocator.getJsonHelper().serialize(searchMessageKey));
        }
        args.putString("EXTRA_SEARCH_CONSTRAINT", constraint);
        args.putString("EXTRA_SHARE_TEXT", shareText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.chatContact != null) {
            outState.putBoolean("EXTRA_IS_GROUP", this.chatContact instanceof Group);
            if (this.chatContact instanceof Group) {
                outState.putString("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().serialize((Group) this.chatContact));
            } else {
                outState.putString("EXTRA_PARTICIPANT", ServiceLocator.getJsonHelper().serialize((Contact) this.chatContact));
            }
        }
        outState.putString("RESTORE_TEMP_PHOTO_PATH", this.tempPhotoPath);
        outState.putString("RESTORE_TEMP_VIDEO_PATH", this.tempVideoPath);
        Logger.info("AppFlow", "ChatFragment onSaveInstanceState: " + this.tempPhotoPath + "/" + this.tempVideoPath);
    }

    public Handler getUiHandler() {
        return this.uiHandler;
    }

    public AccountInfo getAccount() {
        return this.account;
    }

    public ChatEntity getChatContact() {
        return this.chatContact;
    }

    public ConversationId getChatKey() {
        return this.chatKey;
    }

    /**
     * Returns the live list, not a copy. Callers that change it must keep chatItemsById in step
     * and notify the adapter.
     */
    public CopyOnWriteArrayList<ChatItem> getChatItems() {
        return this.chatItems;
    }

    public HashMap<Message.MessageId, MessageItem> getChatItemsById() {
        return this.chatItemsById;
    }

    public SoundPlayer getCacheManager() {
        return this.cacheManager;
    }

    public ChatItemManager getMessageListController() {
        return this.chatItemManager;
    }

    public ChatMessageAdapter getChatAdapter() {
        return this.chatAdapter;
    }

    public MessagePlaybackSession getDraftController() {
        return this.draftController;
    }

    public MusicPlayerController getChatSender() {
        return this.chatSender;
    }

    public ChatAttachmentSender getAttachmentSender() {
        return this.attachmentSender;
    }

    public ChatHost getInputBar() {
        return this.inputBar;
    }

    public UnreadBanner getUnreadBanner() {
        return this.unreadBanner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        readArguments(savedInstanceState);
        this.account = SessionPreferences.getCurrentSessionInfo(getActivity());
        this.chatKey = new ConversationId(this.chatContact.getTbId(), this.chatContact instanceof Group);
        this.chatItems = new CopyOnWriteArrayList<>();
        this.chatItemsById = new HashMap<>();
        this.chatAdapter = new ChatMessageAdapter(getContext(), this.account, this.chatKey, getApp(), this.itemChangeListener, this.chatItems, this.searchMessageKey, this.searchConstraint);
        this.cacheManager = new SoundPlayer(getContext());
        // Sounds are loaded once here and released in onDestroy.
        this.cacheManager.loadSounds();
        this.chatItemManager = new ChatItemManager(this, this.chatItems, this.chatItemsById, this.searchMessageKey);
        this.draftController = new MessagePlaybackSession(getApp(), this.chatKey);
        this.chatSender = new MusicPlayerController(getApp(), this, this.account, this.chatKey, this.messageProgressListener);
        this.attachmentSender = new ChatAttachmentSender(this);
        // Records this chat as a recent conversation event each time the fragment is created.
        reportRecentConversation();
    }

    /**
     * When a saved-state bundle is present, it is read instead of the arguments, key for key.
     * onCreate needs chatContact set here, so one of the two bundles must be present.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean isGroup = savedInstanceState.getBoolean("EXTRA_IS_GROUP");
            String serializedChat = savedInstanceState.getString("EXTRA_PARTICIPANT");
            if (isGroup) {
                this.chatContact = ServiceLocator.getJsonHelper().deserialize(serializedChat, Group.class);
            } else {
                this.chatContact = ServiceLocator.getJsonHelper().deserialize(serializedChat, Contact.class);
            }
            String msgKeyText = savedInstanceState.getString("EXTRA_SEARCH_MESSAGE_KEY");
            // The search key is optional; a missing or empty string leaves searchMessageKey null.
            if (!TextUtils.isEmpty(msgKeyText)) {
                this.searchMessageKey = ServiceLocator.getJsonHelper().deserialize(msgKeyText, Message.MessageId.class);
            }
            this.searchConstraint = savedInstanceState.getString("EXTRA_SEARCH_CONSTRAINT");
            this.sharedText = savedInstanceState.getString("EXTRA_SHARE_TEXT");
        } else if (getArguments() != null) {
            boolean isGroup2 = getArguments().getBoolean("EXTRA_IS_GROUP");
            String serializedChat2 = getArguments().getString("EXTRA_PARTICIPANT");
            if (isGroup2) {
                this.chatContact = ServiceLocator.getJsonHelper().deserialize(serializedChat2, Group.class);
            } else {
                this.chatContact = ServiceLocator.getJsonHelper().deserialize(serializedChat2, Contact.class);
            }
            String msgKeyText2 = getArguments().getString("EXTRA_SEARCH_MESSAGE_KEY");
            if (!TextUtils.isEmpty(msgKeyText2)) {
                this.searchMessageKey = ServiceLocator.getJsonHelper().deserialize(msgKeyText2, Message.MessageId.class);
            }
            this.searchConstraint = getArguments().getString("EXTRA_SEARCH_CONSTRAINT");
            this.sharedText = getArguments().getString("EXTRA_SHARE_TEXT");
        }
    }

    /**
     * Builds a conversation TeamworkEvent stamped with the current time, keyed by the entity key,
     * with data holding tbId and isGroup, and inserts it through the recent FAB helper. The group
     * and contact branches differ only in the isGroup value.
     */
    private void reportRecentConversation() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JSONObject data;
                TeamworkEvent event;
                if (ChatFragment.this.chatContact instanceof Group) {
                    data = new JSONObject();
                    try {
                        data.put("tbId", ChatFragment.this.chatContact.getTbId());
                        data.put("isGroup", true);
                    } catch (JSONException e) {
                        // A JSONException from put is printed, and the event is still inserted
                        // with whatever data had been set.
                        e.printStackTrace();
                    }
                    event = new TeamworkEvent(new Date(), "conversation", ChatFragment.this.chatContact.getKey(), data);
                    ChatFragment.this.getApp().getRecentFabHelper().insertEvent(event);
                    return;
                }
                data = new JSONObject();
                try {
                    data.put("tbId", ChatFragment.this.chatContact.getTbId());
                    data.put("isGroup", false);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                event = new TeamworkEvent(new Date(), "conversation", ChatFragment.this.chatContact.getKey(), data);
                ChatFragment.this.getApp().getRecentFabHelper().insertEvent(event);
            }
        };
        new Thread(runnable).run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        initToolbar();
        initActionMenuView();
        initRecyclerView(view);
        initInputBar(view);
        initEmptyHint(view);
        initAttachmentPanel(view);
        initSelectionPopup(view);
        initUnreadBanner(view);
        initConnectionBanner(view);
        return view;
    }

    public MessageSelectionController getSelectionView() {
        return this.selectionView;
    }

    public void initToolbar() {
        // The activity supplies the toolbar. Without one, toolbarView stays null and the subtitle
        // and rebind updates skip it.
        Toolbar toolBar = ((BaseActivity) getActivity()).initToolbar();
        if (toolBar != null) {
            this.toolbarView = new ChatToolbarHeader(getContext(), this, toolBar);
            this.toolbarView.setInfo(this.chatContact);
            this.toolbarView.bindData();
        }
    }

    private void initActionMenuView() {
        this.selectionView = new MessageSelectionController(this);
    }

    public SystemNoticeItem getMessageFilter() {
        return this.messageFilter;
    }

    /**
     * Creates a new SystemNoticeItem for the flag on every call and keeps it as the current
     * filter, replacing the previous one.
     */
    public SystemNoticeItem createChatHandler(int flag) {
        this.messageFilter = new SystemNoticeItem(flag);
        return this.messageFilter;
    }

    public void refreshChatItem(ChatItem chatItem) {
        // Redraws the row if it is still listed and ignores rows that have already been removed.
        int index = this.chatItems.indexOf(chatItem);
        if (index >= 0) {
            this.chatAdapter.notifyItemChanged(index);
        }
    }

    public void removeChatItem(ChatItem chatItem) {
        // Removes the row from the list and, for message rows, from the id map, then tells the
        // adapter which position went away. A row that is not listed changes nothing.
        int index = this.chatItems.indexOf(chatItem);
        if (index >= 0) {
            this.chatItems.remove(index);
            if (chatItem instanceof MessageItem) {
                this.chatItemsById.remove(((MessageItem) chatItem).getMessage().getMessageId());
            }
            this.chatAdapter.notifyItemRemoved(index);
        }
    }

    /**
     * Records the target, then after the delay scrolls so the target row sits at the top (offset
     * 0) and clears the record. getPendingScroll lets other code see that a jump is still on its
     * way.
     */
    public void scrollToPosition(final int position, int delayMillis) {
        this.pendingScroll = position;
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatFragment.this.layoutManager.scrollToPositionWithOffset(position, 0);
                ChatFragment.this.pendingScroll = null;
            }
        }, (long) delayMillis);
    }

    /**
     * The position a posted scroll is still to go to, or null.
     */
    public Integer getPendingScroll() {
        return this.pendingScroll;
    }

    /**
     * Scrolls immediately and leaves pendingScroll unchanged.
     */
    public void applyPendingScroll(int position) {
        this.layoutManager.scrollToPositionWithOffset(position, 0);
    }

    public boolean isAtTop() {
        return this.layoutManager.findFirstVisibleItemPosition() == 0;
    }

    /**
     * An empty list counts as at the bottom: the layout manager reports -1 as the last visible
     * position, and itemCount - 1 is also -1.
     */
    public boolean isAtBottom() {
        return this.layoutManager.findLastVisibleItemPosition() == this.chatAdapter.getItemCount() - 1;
    }

    private void initRecyclerView(View view) {
        this.messageList = (RecyclerView) view.findViewById(R.id.message_list);
        this.messageList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(getActivity());
        this.messageList.setLayoutManager(this.layoutManager);
        this.messageList.setAdapter(this.chatAdapter);
        // With no item animator, notifyItemChanged redraws rows in place without a change
        // animation.
        this.messageList.setItemAnimator(null);
        this.scrollUpButton = (ImageView) view.findViewById(R.id.scroll_up_button);
        this.scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatFragment.this.scrollToPosition(0, 0);
            }
        });
        this.scrollDownButton = (ImageView) view.findViewById(R.id.scroll_down_button);
        this.scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the last row.
                ChatFragment.this.scrollToPosition(ChatFragment.this.chatItems.size() - 1, 0);
            }
        });
        this.hideScrollUpTask = new HideScrollUpRunnable();
        this.hideScrollDownTask = new HideScrollDownRunnable();
        // Briefly shows one of the two jump buttons depending on scroll direction, hides each at
        // its own end of the list, and clears the unread count once the first unread row has come
        // into view.
        this.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // States: 0 is undecided, 1 shows the up button and 2 shows the down button.
            private final int stateIdle = 0;
            private final int stateShowUp = 1;
            private final int stateShowDown = 2;
            private int scrollCount = 0;
            private int state = 0;
            private int threshold = 10;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // At the very top the up button hides. At the very bottom, which is checked only
                // when not at the top, the down button hides. Direction is tracked only between
                // the two ends.
                if (ChatFragment.this.layoutManager.findFirstVisibleItemPosition() == 0) {
                    ChatFragment.this.scrollUpButton.setVisibility(View.GONE);
                } else if (ChatFragment.this.layoutManager.findLastVisibleItemPosition() == ChatFragment.this.chatAdapter.getItemCount() - 1) {
                    ChatFragment.this.scrollDownButton.setVisibility(View.GONE);
                } else {
                    // A direction only counts after the scroll has gone on past the threshold
                    if (dy > 0) {
                        // Downward steps (dy > 0) count scrollCount down, and all other steps,
                        // including dy of 0, count it up. With threshold 10, the eleventh step in
                        // one direction from 0 passes ±10, resets the count to 0 and sets state 2
                        // or 1. The next step in that state returns to 0 and moves the count by
                        // one, so steady scrolling re-triggers the button every eleven steps.
                        if (this.state != 2) {
                            this.scrollCount--;
                            if (this.scrollCount < (-this.threshold)) {
                                this.scrollCount = 0;
                                this.state = 2;
                            }
                        } else {
                            this.scrollCount--;
                            this.state = 0;
                        }
                    } else if (this.state != 1) {
                        this.scrollCount++;
                        if (this.scrollCount > this.threshold) {
                            this.scrollCount = 0;
                            this.state = 1;
                        }
                    } else {
                        this.scrollCount++;
                        this.state = 0;
                    }
                    if (this.state == 2) {
                        ChatFragment.this.showScrollDownButton();
                        ChatFragment.this.scrollUpButton.setVisibility(View.GONE);
                    } else if (this.state == 1) {
                        ChatFragment.this.showScrollUpButton();
                        ChatFragment.this.scrollDownButton.setVisibility(View.GONE);
                    }
                }
                int index = ChatFragment.this.findUnreadIndex();
                // Clears unread once the last visible row reaches the first unread row's index. If
                // that row is not loaded, findUnreadIndex gives -1 and nothing is cleared.
                if (index != -1 && ChatFragment.this.unreadCount > 0 && ChatFragment.this.layoutManager.findLastVisibleItemPosition() >= index) {
                    ChatFragment.this.clearUnread();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // As soon as the scroll state becomes 1 or 2, an open attachment panel is
                // collapsed.
                if ((newState == 1 || newState == 2) && ChatFragment.this.attachmentPanel.isExpanded()) {
                    ChatFragment.this.hideAttachmentPanel();
                }
            }
        });
        // One handler for each adapter callback, each given this fragment. They must exist before
        // the adapter can deliver events to them.
        this.textMessageHandler = new TextMessageHandler(this);
        this.voiceMessageHandler = new VoiceMessageHandler(this);
        this.imageMessageHandler = new ImageMessageHandler(this);
        this.fileMessageHandler = new MultiImageHandler(this);
        this.contactMessageHandler = new ContactMessageHandler(this);
        this.locationMessageHandler = new ShareContactHandler(this);
        this.videoMessageHandler = new LocationHandler(this);
        this.stickerMessageHandler = new FileBubbleHandler(this);
        this.replyMessageHandler = new ImageCoverHandler(this);
        this.deletedMessageHandler = new AttachmentHandler(this);
        // Each adapter callback forwards its view, position, action and args to exactly one of the
        // handlers built above. The pairing is fixed here, so rerouting an event means editing
        // this mapping.
        this.chatAdapter.setListener(new ChatMessageAdapter.MessageActionListener() {
            @Override
            public void onMessageClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.textMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onMessageLongClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.voiceMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onAvatarClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.imageMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onImageClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.fileMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onVideoClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.contactMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onFileClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.locationMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onFormClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.videoMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onContactClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.stickerMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onRetryClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.replyMessageHandler.onEvent(view, position, action, args);
            }

            @Override
            public void onLinkClick(View view, int position, String action, Bundle args) {
                ChatFragment.this.deletedMessageHandler.onEvent(view, position, action, args);
            }
        });
    }

    private void initInputBar(View view) {
        // ChatHost receives the whole fragment view and supplies the text, voice and reply panels
        // used throughout this class.
        this.inputBar = new ChatHost(this, view);
    }

    private void initEmptyHint(View view) {
        // updateInputState shows this with a reason only when a group is deleted or the user is
        // not a member, and hides it otherwise.
        this.emptyHint = (TextView) view.findViewById(R.id.empty_hint);
    }

    public SelectionPopup getSelectionPopup() {
        return this.selectionPopup;
    }

    private void initSelectionPopup(View view) {
        // Showing and hiding the preview do nothing. Close, copy and open each dismiss the popup
        // first.
        this.selectionPopup = new SelectionPopup(view);
        this.selectionPopup.setListener(new SelectionPopup.Listener() {
            @Override
            public void onShowPreview() {
            }

            @Override
            public void onHidePreview() {
            }

            @Override
            public void onClose() {
                ChatFragment.this.selectionPopup.dismiss();
            }

            @Override
            public void onCopyLink() {
                ChatFragment.this.selectionPopup.dismiss();
                String url = ChatFragment.this.selectionPopup.getLink();
                ClipboardManager manager = (ClipboardManager) ChatFragment.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The URL serves as both the clip label and the clip text, and it is repeated in
                // the toast.
                manager.setPrimaryClip(ClipData.newPlainText(url, url));
                Toast.makeText(ChatFragment.this.getActivity(), ChatFragment.this.getString(R.string.link_copied) + " " + url, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onOpenLink() {
                ChatFragment.this.selectionPopup.dismiss();
                Uri uri = Uri.parse(ChatFragment.this.selectionPopup.getLink());
                // Any app that handles a VIEW intent for this URI may open it.
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                ChatFragment.this.startActivity(intent);
            }

            @Override
            public void onEnterFullscreen() {
                // Sets two window flags, hides the action bar and unlocks the orientation.
                // onExitFullscreen clears the same two flags and goes back to orientation 1.
                WindowManager.LayoutParams attrs = ChatFragment.this.getActivity().getWindow().getAttributes();
                attrs.flags |= 1024;
                attrs.flags |= 128;
                ChatFragment.this.getActivity().getWindow().setAttributes(attrs);
                if (Build.VERSION.SDK_INT >= 14) {
                    ChatFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(1);
                }
                if (((BaseActivity) ChatFragment.this.getActivity()).getSupportActionBar() != null) {
                    ((BaseActivity) ChatFragment.this.getActivity()).getSupportActionBar().hide();
                }
                ChatFragment.this.getActivity().setRequestedOrientation(-1);
            }

            @Override
            public void onExitFullscreen() {
                WindowManager.LayoutParams attrs = ChatFragment.this.getActivity().getWindow().getAttributes();
                // -1025 and -129 are the bitwise complements of 1024 and 128, so each AND clears
                // exactly the bit that onEnterFullscreen set.
                attrs.flags &= -1025;
                attrs.flags &= -129;
                ChatFragment.this.getActivity().getWindow().setAttributes(attrs);
                if (Build.VERSION.SDK_INT >= 14) {
                    ChatFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
                }
                if (((BaseActivity) ChatFragment.this.getActivity()).getSupportActionBar() != null) {
                    ((BaseActivity) ChatFragment.this.getActivity()).getSupportActionBar().show();
                }
                ChatFragment.this.getActivity().setRequestedOrientation(1);
            }
        });
    }

    public AttachMenu getAttachmentPanel() {
        return this.attachmentPanel;
    }

    private void initAttachmentPanel(View view) {
        // Every entry closes the panel after starting its action, even when a permission prompt
        // interrupts that action.
        this.attachmentPanel = new AttachMenu(view);
        this.attachmentPanel.setListener(new AttachMenu.AttachListener() {
            @Override
            public void onGalleryClick() {
                // The picker title is send_to followed by the contact's display name or the
                // group's name.
                String contactTitle;
                if (ChatFragment.this.chatContact instanceof Contact) {
                    contactTitle = ((Contact) ChatFragment.this.chatContact).getDisplayName();
                } else {
                    contactTitle = ((Group) ChatFragment.this.chatContact).getName();
                }
                String title = ChatFragment.this.getContext().getString(R.string.send_to) + " " + contactTitle;
                // Album picker results come back as code 3, which is handled together with the
                // recorded-video case.
                UrlOpener.openAlbumPicker(ChatFragment.this, title, 3);
                ChatFragment.this.hideAttachmentPanel();
            }

            @Override
            public void onPhotoClick() {
                // When requestPermissions returns true, the photo is taken at once. A grant given
                // later in the prompt arrives in onRequestPermissionsResult as code 3, which calls
                // takePhoto again.
                if (PermissionHelper.requestPermissions(ChatFragment.this, PermissionHelper.getCameraPermissions(), 3, true)) {
                    ChatFragment.this.takePhoto();
                }
                ChatFragment.this.hideAttachmentPanel();
            }

            @Override
            public void onVideoClick() {
                // Follows the photo entry, using code 4 and recordVideo.
                if (PermissionHelper.requestPermissions(ChatFragment.this, PermissionHelper.getCameraPermissions(), 4, true)) {
                    ChatFragment.this.recordVideo();
                }
                ChatFragment.this.hideAttachmentPanel();
            }

            @Override
            public void onLocationClick() {
                // The location entry opens a picker under code 4, the case that reads a Place
                // result.
                UrlOpener.openMediaPicker(ChatFragment.this, 4);
                ChatFragment.this.hideAttachmentPanel();
            }

            @Override
            public void onContactClick() {
                // Asks for the contacts permission under code 2, then opens the contact picker
                // under code 5.
                if (PermissionHelper.requestPermissions(ChatFragment.this, PermissionHelper.getContactsPermissions(), 2, true)) {
                    UrlOpener.pickContact(ChatFragment.this, 5);
                }
                ChatFragment.this.hideAttachmentPanel();
            }

            @Override
            public void onDocumentClick() {
                // Whatever file is picked comes back as code 7.
                UrlOpener.pickFile(ChatFragment.this, 7);
                ChatFragment.this.hideAttachmentPanel();
            }
        });
    }

    public void showActionMenu() {
        // On API 21 and later, the toolbar's elevation is set to 0 while the panel is open.
        // hideAttachmentPanel sets it back to toolbar_elevation, so the two methods must stay
        // paired.
        if (Build.VERSION.SDK_INT >= 21) {
            Toolbar toolBar = ((BaseActivity) getActivity()).initToolbar();
            if (toolBar != null) {
                toolBar.setElevation(0.0f);
            }
        }
        this.attachmentPanel.expand();
    }

    public void hideAttachmentPanel() {
        if (Build.VERSION.SDK_INT >= 21) {
            Toolbar toolBar = ((BaseActivity) getActivity()).initToolbar();
            if (toolBar != null) {
                toolBar.setElevation((float) getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
            }
        }
        this.attachmentPanel.collapse();
    }

    private void initUnreadBanner(View view) {
        this.unreadBanner = new UnreadBanner(view);
        this.unreadBanner.setListener(new UnreadBanner.Listener() {
            @Override
            public void onBannerClick() {
                // Acts only while something is counted. It scrolls to the first unread row 200 ms
                // later if that row is loaded, and clears the count either way.
                if (ChatFragment.this.firstUnreadKey != null && ChatFragment.this.unreadCount > 0) {
                    int position = ChatFragment.this.findUnreadIndex();
                    if (position != -1) {
                        ChatFragment.this.scrollToPosition(position, 200);
                    }
                    ChatFragment.this.clearUnread();
                }
            }
        });
    }

    public void showUnreadBanner() {
        // The text is the new_message_count string for the current unreadCount.
        this.unreadBanner.setText(getString(R.string.new_message_count, Integer.valueOf(this.unreadCount)));
        this.unreadBanner.show();
    }

    /**
     * Keeps the first id it sees and counts every call: three arrivals leave the first one's id
     * and a count of 3.
     */
    public void recordUnreadMessage(Message.MessageId key) {
        if (this.firstUnreadKey == null) {
            this.firstUnreadKey = key;
        }
        this.unreadCount++;
    }

    /**
     * Returns the position of the first unread row in chatItems, or -1 when nothing is unread or
     * that row is not loaded.
     */
    private int findUnreadIndex() {
        if (this.firstUnreadKey != null) {
            ChatItem chatItem = this.chatItemsById.get(this.firstUnreadKey);
            if (chatItem != null) {
                return this.chatItems.indexOf(chatItem);
            }
        }
        return -1;
    }

    /**
     * A message arrived below the rows on screen: it counts as unread and the banner says so.
     */
    public void highlightMessage(Message.MessageId key) {
        recordUnreadMessage(key);
        showUnreadBanner();
    }

    /**
     * Resets both unread fields and hides the banner.
     */
    private void clearUnread() {
        this.firstUnreadKey = null;
        this.unreadCount = 0;
        this.unreadBanner.hide();
    }

    private void initConnectionBanner(View view) {
        this.connectionBanner = new ConnectionBanner(view);
        this.connectionBanner.setListener(new ConnectionBanner.Listener() {
            @Override
            public void onReconnect() {
                // Reconnects only when a network is available; otherwise it shows the no-network
                // toast.
                if (DeviceInfo.isNetworkAvailable(ChatFragment.this.getContext().getApplicationContext())) {
                    ChatFragment.this.getApp().reconnect((BaseActivity) ChatFragment.this.getActivity());
                } else {
                    Toast.makeText(ChatFragment.this.getActivity(), R.string.error_no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts in the disconnected state when the app has no connection or is not connected, and
        // hidden otherwise. Later changes arrive through onConnectionStateChanged.
        if (getApp().getConnection() == null || !getApp().getConnection().isConnected()) {
            this.connectionBanner.updateState(Connection.ConnectionState.DISCONNECTED, null);
        } else {
            this.connectionBanner.setVisible(false);
        }
    }

    /**
     * May be called from other threads. The banner update is posted, and skipped if the view has
     * not been built yet.
     */
    public void onConnectionStateChanged(final Connection.ConnectionState state, final Exception error) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ChatFragment.this.connectionBanner != null) {
                        ChatFragment.this.connectionBanner.updateState(state, error);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved paths go back into the temp fields, so the camera result that follows decides
        // whether the file is previewed or deleted.
        if (savedInstanceState != null) {
            this.tempPhotoPath = savedInstanceState.getString("RESTORE_TEMP_PHOTO_PATH");
            this.tempVideoPath = savedInstanceState.getString("RESTORE_TEMP_VIDEO_PATH");
        }
        try {
            getApp().getMessageSender().addListener(this.chatKey, this.messageStateListener);
            getApp().getChatStateListener().addKeyedListener(this.chatKey, this.messageEventListener);
            getApp().getGroupListener().addListener(this.chatKey, this.messageListListener);
            getApp().getTypingState().addListener(this.chatKey, this.unreadListener);
            getApp().getLifecycleTracker().addListener(this.itemChangeListener);
            getApp().getNetworkListener().addListener(this.downloadListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean handleBackPress() {
        if (this.selectionPopup.isShowing()) {
            this.selectionPopup.dismiss();
            return true;
        } else if (this.selectionView.isActionModeActive()) {
            this.selectionView.finishActionMode();
            return true;
        } else if (this.attachmentPanel.isExpanded()) {
            hideAttachmentPanel();
            return true;
        } else if (this.inputBar.getMode() == 2 || this.inputBar.getMode() == 3) {
            this.inputBar.switchMode(1, true);
            return true;
        } else {
            return super.handleBackPress();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PermissionHelper.requestPermissions(this, PermissionHelper.getAudioPermissions(), 1, true);
        loadChatContact(this.chatKey);
        if (this.firstStart) {
            this.chatItemManager.loadHistory();
            this.firstStart = false;
        }
        this.inputBar.getTextPanel().show();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CONTACT_UPDATE_ACTION");
            intentFilter.addAction("GROUP_UPDATE_ACTION");
            intentFilter.addAction("NETWORK_UPDATE_ACTION");
            intentFilter.addAction("CONFIG_UPDATE_ACTION");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.chatUpdateReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getApp().getMessageSender().addListener(this.voicePlaybackListener);
        // Starts a reconnect if the app has no connection or is not connected.
        if (getApp().getConnection() == null || !getApp().getConnection().isConnected()) {
            getApp().reconnect((BaseActivity) getActivity());
        }
        // cancelAll removes all of this app's notifications, not only this chat's.
        NotificationManagerCompat.from(getContext().getApplicationContext()).cancelAll();
        // Puts any shared text into the input, once.
        sendPendingText();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, this chat's key is set as the last shown key in NotificationHelper;
        // onPause clears it.
        NotificationHelper.setLastShownKey(this.chatContact.getKey());
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationHelper.setLastShownKey((String) null);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.chatSender.stop();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.chatUpdateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getApp().getMessageSender().removeListener(this.voicePlaybackListener);
        if (this.inputBar != null) {
            // Saves a draft when there is text or a pending reply. The draft holds the text, the
            // voice recorder path, the emoji selection and the reply message.
            if (!TextUtils.isEmpty(this.inputBar.getText()) || (this.inputBar.getReplyPanel() != null && this.inputBar.getReplyPanel().getReplyMessage() != null)) {
                ServiceLocator.getChatController().saveDraft(this.account.getTbId(), new DraftMessage(this.chatKey.getId(), this.inputBar.getText().toString(), this.inputBar.getVoiceRecorder().getPath(), this.inputBar.getEmojiSelection(), this.inputBar.getReplyPanel().getReplyMessage()));
            }
            // Clears the stored draft only when the text is empty and the reply panel exists but
            // holds no reply. Empty text with no reply panel leaves the stored draft alone.
            if (TextUtils.isEmpty(this.inputBar.getText()) && this.inputBar.getReplyPanel() != null && this.inputBar.getReplyPanel().getReplyMessage() == null) {
                ServiceLocator.getChatController().clearDraft(this.account.getTbId(), this.chatKey.getId());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApp().getMessageSender().removeListener(this.chatKey, this.messageStateListener);
            getApp().getChatStateListener().removeKeyedListener(this.chatKey, this.messageEventListener);
            getApp().getGroupListener().removeListener(this.chatKey, this.messageListListener);
            getApp().getTypingState().removeListener(this.chatKey, this.unreadListener);
            getApp().getLifecycleTracker().removeListener(this.itemChangeListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getApp().getNetworkListener().removeListener(this.downloadListener);
        this.cacheManager.release();
        if (this.inputBar != null && this.inputBar.getVoiceRecorder() != null) {
            this.inputBar.getVoiceRecorder().release();
        }
        if (this.selectionPopup != null) {
            this.selectionPopup.release();
        }
    }

    public boolean isGroupAdmin() {
        return this.isGroupAdmin;
    }

    /**
     * Reads the entity from the group store or the account's contact map on a background thread.
     * Any exception gives null, and a null result leaves the current entity and UI untouched.
     */
    private void loadChatContact(final ConversationId conversationId) {
        new AsyncTask<Void, Void, ChatEntity>() {
            @Override
            protected ChatEntity doInBackground(Void... params) {
                ChatEntity chatEntity;
                try {
                    if (conversationId.isGroup()) {
                        chatEntity = ChatFragment.this.getApp().getGroupStore().getGroup(ChatFragment.this.account.getTbId(), conversationId.getId());
                    } else {
                        chatEntity = (ChatEntity) ChatFragment.this.getApp().getUserStore().getContactMap(ChatFragment.this.account.getTbId()).get(Integer.valueOf(conversationId.getId()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    chatEntity = null;
                }
                return chatEntity;
            }

            @Override
            protected void onPostExecute(ChatEntity chatContact2) {
                // On the UI thread, this swaps in the fresh entity, recomputes its flags, rebinds
                // the toolbar and reapplies the input state. updateInputState reads the flags that
                // loadContactState sets, so that order must hold.
                if (chatContact2 != null) {
                    try {
                        ChatFragment.this.chatContact = chatContact2;
                        ChatFragment.this.loadContactState();
                        if (ChatFragment.this.toolbarView != null) {
                            ChatFragment.this.toolbarView.setInfo(ChatFragment.this.chatContact);
                            ChatFragment.this.toolbarView.bindData();
                        }
                        ChatFragment.this.updateInputState();
                        // When hasVoice is true, focus returns to the text input.
                        if (ChatFragment.this.inputBar.hasVoice()) {
                            ChatFragment.this.inputBar.getTextInput().restoreFocus();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Sets either the group flags or canSendToContact for the current entity, depending on
     * chatKey.
     */
    private void loadContactState() {
        boolean z = true;
        if (this.chatKey.isGroup()) {
            Group group = (Group) this.chatContact;
            // The members map gives this account's access level, and a member is anyone with a
            // level above 0. A level of 0 means listed but not a member; null means not listed at
            // all.
            Integer memberAccess = (Integer) group.getMembersList().get(this.account.getTbId());
            this.isGroupMember = memberAccess != null && memberAccess.intValue() > 0;
            this.isGroupDisabled = group.isDeleted();
            // The block flags are read only when the account is listed; otherwise they keep their
            // earlier values.
            if (memberAccess != null) {
                GroupConfig groupConfig = getApp().getConfigStore().getGroupConfig(this.account.getTbId());
                this.blockText = groupConfig.hasPermission(memberAccess.intValue(), "BLOCK_TEXT");
                this.blockVoice = groupConfig.hasPermission(memberAccess.intValue(), "BLOCK_VOICE");
                this.blockImage = groupConfig.hasPermission(memberAccess.intValue(), "BLOCK_IMAGE");
            }
            // z stays true only when all three send types are blocked, so allBlocked means nothing
            // at all may be sent.
            if (!this.blockText || !this.blockVoice || !this.blockImage) {
                z = false;
            }
            this.allBlocked = z;
            try {
                // groupAdminIDs holds a JSON array of id strings, and the account is an admin if
                // one of them equals its tbId. For example, ["12","40"] with tbId 40 sets
                // isGroupAdmin. A malformed value is printed and otherwise ignored.
                if (group.getPropertiesMapping().containsKey("groupAdminIDs")) {
                    JSONArray adminIds = new JSONArray((String) group.getPropertiesMapping().get("groupAdminIDs"));
                    for (int i = 0; i < adminIds.length(); i++) {
                        if (Integer.valueOf(adminIds.getString(i)).intValue() == this.account.getTbId()) {
                            this.isGroupAdmin = true;
                            return;
                        }
                    }
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Contact contact = (Contact) this.chatContact;
            // The contact may be messaged unless the broadcaster blocks replies, or private
            // messaging is not permitted between this account and contact under the network config
            // and the active network list.
            if (MessagePermissions.isReplyBlockedByBroadcaster(contact)
                    || !MessagePermissions.hasPrivateMsgPermission(this.account.getTbId(), contact.getTbId(), getApp().getConfigStore().getNetworkConfig(this.account.getTbId()), getApp().getContactStore().getActiveNetworkList(this.account.getTbId()))) {
                z = false;
            }
            this.canSendToContact = z;
        }
    }

    /**
     * Posted to the UI thread. For groups, the first matching case wins: deleted group, then
     * non-member, then everything blocked. Each of those disables input and closes the panel, and
     * the first two also show a hint. The options menu is invalidated in every case so the attach
     * item follows.
     */
    private void updateInputState() {
        this.uiHandler.post(new Runnable() {
            @Override
            @SuppressLint("RestrictedApi")
            public void run() {
                try {
                    if (ChatFragment.this.chatKey.isGroup()) {
                        if (ChatFragment.this.isGroupDisabled) {
                            ChatFragment.this.inputBar.disableInput();
                            ChatFragment.this.hideAttachmentPanel();
                            ChatFragment.this.emptyHint.setText(ChatFragment.this.getString(R.string.group_deleted_hint));
                            ChatFragment.this.emptyHint.setVisibility(View.VISIBLE);
                        } else if (!ChatFragment.this.isGroupMember) {
                            ChatFragment.this.inputBar.disableInput();
                            ChatFragment.this.hideAttachmentPanel();
                            ChatFragment.this.emptyHint.setText(ChatFragment.this.getString(R.string.not_group_member_hint));
                            ChatFragment.this.emptyHint.setVisibility(View.VISIBLE);
                        } else if (ChatFragment.this.allBlocked) {
                            ChatFragment.this.inputBar.disableInput();
                            ChatFragment.this.hideAttachmentPanel();
                            ChatFragment.this.emptyHint.setVisibility(View.GONE);
                        } else {
                            ChatFragment.this.emptyHint.setVisibility(View.GONE);
                            // Items 1, 2 and 3 pair with the text, voice and image block flags.
                            // The gallery and photo entries both follow the image flag.
                            ChatFragment.this.inputBar.setItemEnabled(1, !ChatFragment.this.blockText);
                            ChatFragment.this.inputBar.setItemEnabled(2, !ChatFragment.this.blockVoice);
                            ChatFragment.this.inputBar.setItemEnabled(3, !ChatFragment.this.blockImage);
                            ChatFragment.this.inputBar.enableInput();
                            ChatFragment.this.attachmentPanel.setItemEnabled(AttachMenu.AttachType.GALLERY, !ChatFragment.this.blockImage);
                            ChatFragment.this.attachmentPanel.setItemEnabled(AttachMenu.AttachType.PHOTO, !ChatFragment.this.blockImage);
                        }
                        ChatFragment.this.getActivity().invalidateOptionsMenu();
                    } else {
                        ChatFragment.this.emptyHint.setVisibility(View.GONE);
                        if (ChatFragment.this.canSendToContact) {
                            ChatFragment.this.inputBar.enableInput();
                        } else {
                            ChatFragment.this.inputBar.disableInput();
                            ChatFragment.this.hideAttachmentPanel();
                        }
                        ChatFragment.this.getActivity().invalidateOptionsMenu();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the button and restarts its one-second hide timer.
     */
    private void showScrollUpButton() {
        if (this.scrollUpButton.getVisibility() != View.VISIBLE) {
            this.scrollUpButton.setVisibility(View.VISIBLE);
        }
        this.uiHandler.removeCallbacks(this.hideScrollUpTask);
        this.uiHandler.postDelayed(this.hideScrollUpTask, 1000L);
    }

    private void showScrollDownButton() {
        if (this.scrollDownButton.getVisibility() != View.VISIBLE) {
            this.scrollDownButton.setVisibility(View.VISIBLE);
        }
        this.uiHandler.removeCallbacks(this.hideScrollDownTask);
        this.uiHandler.postDelayed(this.hideScrollDownTask, 1000L);
    }

    /**
     * Handles only tasks whose info type is Teamwork_File. The task's extra is the message, which
     * must have a loaded row and an attachment matching the task id. The state is written on the
     * calling thread and the redraw is posted.
     */
    private void updateDownloadState(DownloadTask task, TransferState.TransferStatus state) {
        JSONObject info = task.getInfo();
        if (info != null) {
            String infoType = info.optString("type");
            if (!TextUtils.isEmpty(infoType) && infoType.equals("Teamwork_File")) {
                Message taskMessage = (Message) task.getExtra();
                final ChatItem chatItem = this.chatItemsById.get(taskMessage.getMessageId());
                if (chatItem != null) {
                    AlbumMeta meta = (AlbumMeta) taskMessage.getMeta();
                    int itemIndex = FileOpener.indexOfFileAttachment(task.getTaskId(), meta.getItems());
                    if (itemIndex >= 0) {
                        AlbumMeta.AttachmentItem attachmentItem = (AlbumMeta.AttachmentItem) meta.getItems().get(itemIndex);
                        TransferState transferState = (TransferState) ((MessageItem) chatItem).getState();
                        transferState.setTransferState(state);
                        transferState.setTransferredBytes(task.getDownloadedSize());
                        // The total falls back to the attachment's recorded file size when the
                        // task reports 0 or less: a task total of 0 with a 2048-byte attachment
                        // stores 2048.
                        transferState.setTotalBytes(task.getTotalSize() > 0L ? task.getTotalSize() : attachmentItem.getFileSize());
                        Logger.info("FileDownloadInChatFragment", attachmentItem.getFileName() + "\nDownloadState: " + state + "\n" + task.getDownloadedSize() + "/" + task.getTotalSize() + "/" + attachmentItem.getFileSize());
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int index = ChatFragment.this.chatItems.indexOf(chatItem);
                                ChatFragment.this.chatAdapter.notifyItemChanged(index);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Empties the shared text after use so a later onStart does not insert it again.
     */
    private void sendPendingText() {
        if (!TextUtils.isEmpty(this.sharedText)) {
            this.inputBar.setText(this.sharedText);
            this.sharedText = "";
        }
    }

    /**
     * The temp file's path is stored before the camera opens, so the result case and a restored
     * instance can find it. If the file cannot be created, an error toast is shown and the camera
     * is not opened.
     */
    private void takePhoto() {
        File file = null;
        try {
            file = StoragePaths.createTempPhotoFile(getActivity().getApplicationContext());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (file != null) {
            this.tempPhotoPath = file.getAbsolutePath();
            UrlOpener.captureImage(this, file, 1);
            return;
        }
        Toast.makeText(getContext(), getString(R.string.error_general), Toast.LENGTH_LONG).show();
    }

    /**
     * Follows takePhoto, using a temp video file and code 8.
     */
    private void recordVideo() {
        File file = null;
        try {
            file = StoragePaths.createTempVideoFile(getActivity().getApplicationContext());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (file != null) {
            this.tempVideoPath = file.getAbsolutePath();
            UrlOpener.captureVideo(this, file, 8);
            return;
        }
        Toast.makeText(getContext(), getString(R.string.error_general), Toast.LENGTH_LONG).show();
    }

    /**
     * No message is built here. The path goes into both path slots of a one-item list that is
     * handed to the image preview screen; an empty path only shows an error toast.
     */
    private void sendPhotoFile(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            Toast.makeText(getContext(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<MultimediaItem> imageUrls = new ArrayList<>();
        imageUrls.add(new MultimediaItem(null, imagePath, null, imagePath, false, false));
        UrlOpener.openImagePreview(this, imageUrls, 2, null, 2);
    }

    /**
     * Opens the video editor on the recording. Its result comes back as code 9, which sends only
     * when both paths are set.
     */
    private void sendVideoFile(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            Toast.makeText(getContext(), getString(R.string.error_general), Toast.LENGTH_SHORT).show();
        } else {
            UrlOpener.openVideoEditor(this, videoPath, 9);
        }
    }
}
