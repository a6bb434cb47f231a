/*
 * Shows details for one chat message: the message with a date header and a notice row and, when
 * state display is requested, Read and Delivered sections of member contacts sorted by name,
 * closed by a count row when members remain unlisted. onCreate reads the conversation id, group
 * flag, state flag and either a message key or message JSON from the intent, and hands the shared
 * items list to ChatMessageAdapter2. onStart runs MessageInfoLoader once. It builds rows in the
 * background from the conversation database and the msgState API, then on the main thread inserts
 * them and rebuilds the divider decoration from the positions of each section's last row.
 */
package com.allara.teamwork.ui.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.SectionDividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StarredMessage;
import unnamed.ConversationId;
import unnamed.AccountInfo;
import unnamed.EntityLoader;
import unnamed.ChatEntity;
import unnamed.ApiClient;
import unnamed.HttpResponse;
import unnamed.ApiUrls;
import unnamed.SessionPreferences;
import unnamed.ChatItem;
import unnamed.ChatMessageAdapter2;
import unnamed.CloudContainerHandler;
import unnamed.UserConfig;
import unnamed.Contact;
import unnamed.ReceiptContactItem;
import unnamed.CountItem;
import unnamed.DateHeaderItem;
import unnamed.NoticeItem;
import unnamed.GroupConfig;
import unnamed.SharedInstanceHolder;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.TitleItem;

public class MessageInfoActivity extends BaseActivity
{

    /**
     * Intent extra keys read in onCreate. The key extra is parsed into a Message.MessageId that is
     * looked up in the conversation database when state display is on. The JSON extra is used only
     * when state display is off.
     */
    public static final String EXTRA_CHATSESSION_TBID = "EXTRA_CHATSESSION_TBID";
    public static final String EXTRA_CHATSESSION_IS_GROUP = "EXTRA_CHATSESSION_IS_GROUP";
    public static final String EXTRA_SHOW_MESSAGE_STATE = "EXTRA_SHOW_MESSAGE_STATE";
    public static final String EXTRA_MESSAGE_KEY = "EXTRA_MESSAGE_KEY";
    public static final String EXTRA_MESSAGE_JO = "EXTRA_MESSAGE_JO";
    private AccountInfo account;
    private ConversationId session;
    private int chatSessionTbid;
    private boolean isGroup;
    private boolean showMessageState;
    private Message.MessageId messageRef;
    private JSONObject messageJson;
    /**
     * The same instance is passed to ChatMessageAdapter2, so rows added here show after an adapter
     * notify call. The footer positions given to SectionDividerDecoration are indexes into this
     * list.
     */
    private CopyOnWriteArrayList<ChatItem> items;
    private LinearLayout loadingView;
    private RecyclerView recyclerView;
    private ChatMessageAdapter2 adapter;

    /**
     * Passed to the adapter as its listener. When an item's data is reported, the row is refreshed
     * through handler, which was created with the activity on the main thread, so
     * notifyItemChanged runs there.
     */
    private EntityLoader.Listener messageListener = new EntityLoader.Listener()
    {
        @Override
        public void onResult(Object item, ChatEntity convInfo)
        {

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ChatItem chatItem = (ChatItem) item;

                    // indexOf gives -1 for a row not in items, so the check skips such rows and
                    // also the row at index 0.
                    int pos = items.indexOf(chatItem);
                    if (pos > 0)
                    {
                        adapter.notifyItemChanged(pos);
                    }
                }
            });
        }
    };
    /**
     * True only until the first onStart, so rows load once per activity instance and returning to
     * the screen keeps them.
     */
    private boolean pendingLoad = true;
    private Handler handler = new Handler();
    /**
     * Limits the loading view to the first loader run.
     */
    private boolean firstLoad = true;
    private SectionDividerDecoration itemDecoration;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the only action bar control is the up button enabled in
        // getProgressDialog.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        // The up button enabled in getProgressDialog arrives as android.R.id.home and closes this
        // screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            result = true;
        } else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());

        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing, and that value still goes into the
        // ConversationId built below.
        this.chatSessionTbid = intent.getIntExtra(EXTRA_CHATSESSION_TBID, -1);
        this.isGroup = intent.getBooleanExtra(EXTRA_CHATSESSION_IS_GROUP, false);
        this.showMessageState = intent.getBooleanExtra(EXTRA_SHOW_MESSAGE_STATE, false);

        String messageK = intent.getStringExtra(EXTRA_MESSAGE_KEY);
        // messageRef stays null on an empty key, which skips both the local message rows and the
        // msgState request of the state path.
        if (!TextUtils.isEmpty(messageK))
        {
            this.messageRef = SharedInstanceHolder.getInstance().parse(messageK, Message.MessageId.class);
        }

        String MessageJo = intent.getStringExtra(EXTRA_MESSAGE_JO);
        if (!TextUtils.isEmpty(MessageJo))
        {
            // On invalid JSON messageJson stays null. With state display off, the loader then
            // returns an empty list and only the loading view is hidden.
            try
            {
                this.messageJson = new JSONObject(MessageJo);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        this.session = new ConversationId(this.chatSessionTbid, this.isGroup);

        setContentView(R.layout.activity_message_info);

        // Created before the adapter because the adapter receives this same list.
        this.items = new CopyOnWriteArrayList<>();

        this.adapter = new ChatMessageAdapter2(this, account, session, getApp(), messageListener, this.items, null, null);

        getProgressDialog();


        // loadingView must be found here because the first load in onStart shows it through
        // showLoading.
        findLoadingView();

        setupRecyclerView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (this.pendingLoad)
        {
            loadMessages();
            this.pendingLoad = false;
        }
    }

    /**
     * Shows the message-info title and an up button, which onOptionsItemSelected handles by
     * finishing.
     */
    private void getProgressDialog()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.message_info));
        }
    }

    private void findLoadingView()
    {
        this.loadingView = (LinearLayout) findViewById(R.id.loading_view);
    }

    private void showLoading()
    {
        this.loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        this.loadingView.setVisibility(View.GONE);
    }

    private void setupRecyclerView()
    {
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);

        // Starts with an empty footer list. showItems replaces this decoration once the footer
        // rows have positions.
        this.itemDecoration = new SectionDividerDecoration(this, 1, getResources().getDimensionPixelSize(R.dimen.single_item_divider), R.drawable.single_item_divider_style, new ArrayList<Integer>());

        this.recyclerView.addItemDecoration(this.itemDecoration);

        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();

        // Turning off change animations makes notifyItemChanged from messageListener redraw a row
        // in place instead of cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator)
        {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        this.recyclerView.setItemAnimator(itemAnimator);
    }

    private void loadMessages()
    {
        // A new task is created on each call, because an AsyncTask instance can execute only once.
        new MessageInfoLoader().execute();
    }

    /**
     * Builds the rows off the main thread. The message rows go into the returned list, followed
     * by the Read/Delivered rows. showItems then inserts the returned rows at index 0 on the
     * main thread.
     */
    class MessageInfoLoader extends AsyncTask<Void, Void, CopyOnWriteArrayList<ChatItem>>
    {
        /**
         * Rows that end a section: the notice row, or the last contact or count row of the Read
         * and Delivered sections. showItems turns them into positions for the divider decoration.
         */
        private ArrayList<ChatItem> footerItems = new ArrayList<>();

        public MessageInfoLoader()
        {
            super();
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground, so the view can be shown here.
            if (firstLoad)
            {
                showLoading();

                firstLoad = false;
            }
        }

        @Override
        protected CopyOnWriteArrayList<ChatItem> doInBackground(Void... params)
        {
            CopyOnWriteArrayList<ChatItem> list = new CopyOnWriteArrayList<>();
            ArrayList<Integer> readList = new ArrayList<>(),
                    deliveredList = new ArrayList<>();
            // Number of other participants. It is 1 for a one-to-one chat. For a group it is
            // replaced by the member count without the current account.
            int memberCount = 1;
            // Any exception inside is caught at the end of the method, and the rows added before
            // it are still returned.
            try
            {
                if (showMessageState)
                {
                    if (messageRef != null)
                    {
                        // Loads the stored message by conversation and by message id and type. Its
                        // rows come first: date header, message, and a notice row that ends the
                        // section.
                        Message message = getApp().getConversationDb().findMessage(session.getId(), session.isGroup(), messageRef.getId(), messageRef.getType());

                        MessageItem item = ChatItemManager.createItem(MessageInfoActivity.this, account, message);

                        list.add(new DateHeaderItem(message.getTimestamp()));

                        list.add(item);

                        NoticeItem footer = new NoticeItem();

                        list.add(footer);

                        footerItems.add(footer);
                    }

                    // Only ids with a positive value are sent to msgState. A zero or negative id
                    // leaves both receipt lists empty.
                    if (messageRef != null && messageRef.getId() != null && messageRef.getId().signum() > 0)
                    {
                        HashMap<String, String> parameters1 = new HashMap<>();
                        parameters1.put("clientType", "1");
                        parameters1.put("appKey", account.getAppKey());
                        parameters1.put("token", account.getAccessTokenValue());
                        parameters1.put("messageId", messageRef.getId().toString());

                        HttpResponse apiResponse = ApiClient.post(ApiUrls.buildUrl("api/message/msgState"), parameters1);
                        if (apiResponse != null && apiResponse.isSuccess() && apiResponse.getData() != null)
                        {
                            // The data object maps member tbIds, as string keys, to state numbers.
                            JSONObject jo = apiResponse.getData().optJSONObject("data");
                            if (jo != null)
                            {
                                Iterator<String> iterator = jo.keys();
                                while (iterator.hasNext())
                                {
                                    String next = String.valueOf(iterator.next());
                                    // A non-numeric key throws here, which ends the loop and,
                                    // through the outer catch, skips every later row.
                                    int tbId = Integer.parseInt(next);
                                    int state = jo.optInt(next);
                                    // The current account's own state is left out of both lists.
                                    if (tbId == account.getTbId())
                                    {
                                        continue;
                                    }

                                    // state 2 goes to the delivered list, 3 to 5 to the read list
                                    switch (state)
                                    {
                                        case 2:
                                            deliveredList.add(tbId);
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            readList.add(tbId);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                            }
                        }
                    }


                    UserConfig contactData = getApp().getConfigStore().getUserConfig(account.getTbId());

                    GroupConfig groupConfig = getApp().getConfigStore().getGroupConfig(account.getTbId());

                    if (isGroup)
                    {
                        // The members map is keyed by tbId, and the current account is not
                        // counted. Example: 5 entries including the current account give
                        // memberCount 4.
                        HashMap<Integer, Integer> map = getApp().getGroupStore().fetchGroup(account, groupConfig, chatSessionTbid, true).getMembersList();

                        if (map.containsKey(account.getTbId()))
                        {
                            memberCount = map.size() - 1;
                        } else
                        {
                            memberCount = map.size();
                        }
                    }

                    // Resolves the read tbIds to contacts. The counts below use contactList.size()
                    // rather than readList.size().
                    ArrayList<Contact> contactList = getApp().getUserStore().getContacts(account, contactData, readList, true);

                    // Orders by display name with String.compareTo, so uppercase names sort before
                    // lowercase ones; for example "Zoe" comes before "adam".
                    Collections.sort(contactList, new Comparator()
                    {
                        @Override
                        public int compare(Object lhs, Object rhs)
                        {
                            return compareByDisplayName((Contact) lhs, (Contact) rhs);
                        }

                        public int compareByDisplayName(Contact lhs, Contact rhs)
                        {
                            return lhs.getDisplayName().compareTo(rhs.getDisplayName());
                        }
                    });

                    // The same number 3 goes to this section's CountItems, while the delivered
                    // section uses 2.
                    TitleItem header = new TitleItem(getString(R.string.read), 3);

                    // This goes to list, after the message rows.
                    list.add(header);

                    if (contactList.size() > 0)
                    {
                        for (int i = 0; i < contactList.size(); i++)
                        {
                            final ReceiptContactItem item = new ReceiptContactItem(contactList.get(i));

                            list.add(item);

                            // After the last contact, the remaining members are counted. Example:
                            // memberCount 4 with 1 read contact gives a CountItem of 3, which
                            // becomes the footer, and the contact's own divider is turned off.
                            // With all 4 read, the last contact keeps its divider and is the
                            // footer.
                            if (i == contactList.size() - 1)
                            {
                                int reset = memberCount - contactList.size();

                                if (reset > 0)
                                {
                                    CountItem countItem = new CountItem(reset, 3);
                                    item.setShowDivider(false);

                                    list.add(countItem);

                                    footerItems.add(countItem);

                                } else
                                {
                                    item.setShowDivider(true);

                                    footerItems.add(item);
                                }
                            }
                        }
                    } else
                    {
                        // With no read contacts, a group shows all members as remaining, while a
                        // one-to-one chat gets -1.
                        int result = isGroup ? memberCount : -1;

                        CountItem countItem = new CountItem(result, 3);

                        list.add(countItem);

                        footerItems.add(countItem);
                    }

                    // The delivered section is added only when the number of read tbIds differs
                    // from memberCount. Example: in a one-to-one chat whose other party has read
                    // the message, readList has 1 entry, equal to memberCount 1, so no Delivered
                    // rows are added.
                    if (readList.size() != memberCount)
                    {

                        ArrayList<Contact> deliveredContacts = getApp().getUserStore().getContacts(account, contactData, deliveredList, true);

                        Collections.sort(deliveredContacts, new Comparator()
                        {
                            @Override
                            public int compare(Object lhs, Object rhs)
                            {
                                return compareByDisplayName((Contact) lhs, (Contact) rhs);
                            }

                            public int compareByDisplayName(Contact lhs, Contact rhs)
                            {
                                return lhs.getDisplayName().compareTo(rhs.getDisplayName());
                            }
                        });

                        TitleItem deliveredHeader = new TitleItem(getString(R.string.delivered), 2);

                        list.add(deliveredHeader);

                        if (deliveredContacts.size() > 0)
                        {
                            for (int i = 0; i < deliveredContacts.size(); i++)
                            {
                                final ReceiptContactItem item = new ReceiptContactItem(deliveredContacts.get(i));

                                list.add(item);

                                if (i == deliveredContacts.size() - 1)
                                {
                                    // Remaining members exclude both delivered and read contacts.
                                    // Example: memberCount 6 with 2 read and 1 delivered gives a
                                    // CountItem of 3.
                                    int reset = memberCount - deliveredContacts.size() - contactList.size();

                                    if (reset > 0)
                                    {
                                        CountItem countItem = new CountItem(reset, 2);
                                        item.setShowDivider(false);

                                        list.add(countItem);

                                        footerItems.add(countItem);

                                    } else
                                    {
                                        item.setShowDivider(true);

                                        footerItems.add(item);
                                    }
                                }
                            }

                        } else
                        {
                            // With no delivered contacts, a group counts everyone not in the read
                            // list as remaining, and a one-to-one chat again gets -1.
                            int result = isGroup ? memberCount - contactList.size() : -1;

                            CountItem countItem = new CountItem(result, 2);

                            list.add(countItem);

                            footerItems.add(countItem);
                        }
                    }

                } else if (messageJson != null)
                {
                    // This path runs when state display is off. The message is built from the JSON
                    // rather than from the conversation database, and no receipt sections are
                    // added.
                    Message message = CloudContainerHandler.parseMessage(account, messageJson, true);

                    // Only StarredMessage instances with an id are checked against msgState.
                    if (message instanceof StarredMessage)
                    {
                        if (message.getMessageId() != null && message.getMessageId().getId() != null)
                        {
                            HashMap<String, String> parameters1 = new HashMap<>();
                            parameters1.put("clientType", "1");
                            parameters1.put("appKey", account.getAppKey());
                            parameters1.put("token", account.getAccessTokenValue());
                            parameters1.put("messageId", message.getMessageId().getId().toString());

                            HttpResponse apiResponse = ApiClient.post(ApiUrls.buildUrl("api/message/msgState"), parameters1);
                            if (apiResponse != null && apiResponse.isSuccess() && apiResponse.getData() != null)
                            {
                                JSONObject jo = apiResponse.getData().optJSONObject("data");
                                if (jo != null)
                                {
                                    Iterator<String> iterator = jo.keys();
                                    while (iterator.hasNext())
                                    {
                                        String next = String.valueOf(iterator.next());
                                        int tbId = Integer.parseInt(next);
                                        int state = jo.optInt(next);

                                        if (tbId == account.getTbId())
                                        {
                                            continue;
                                        }

                                        // Any other member with a state from 2 to 5 marks the
                                        // message starred. Other states leave the parsed value
                                        // unchanged.
                                        switch (state)
                                        {
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                                ((StarredMessage) message).setStarred(true);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Adds the same three rows as the state path, with the notice row as the only
                    // footer.
                    MessageItem item = ChatItemManager.createItem(MessageInfoActivity.this, account, message);

                    list.add(new DateHeaderItem(message.getTimestamp()));

                    list.add(item);

                    NoticeItem footer = new NoticeItem();

                    list.add(footer);

                    footerItems.add(footer);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(CopyOnWriteArrayList<ChatItem> items)
        {
            // Runs on the main thread, where items and the adapter may be changed.
            showItems(items);
        }

        protected void showItems(CopyOnWriteArrayList<ChatItem> items)
        {
            try
            {
                hideLoading();

                // An empty result only hides the loading view and leaves the list and decoration
                // as they were.
                if (items.size() > 0)
                {
                    // Inserting at 0 places the returned rows ahead of any rows already present.
                    MessageInfoActivity.this.items.addAll(0, items);

                    // The decoration takes its footer positions at construction, so it is removed
                    // and rebuilt rather than updated.
                    recyclerView.removeItemDecoration(itemDecoration);

                    ArrayList<Integer> footers = new ArrayList<>();

                    for (ChatItem item : footerItems)
                    {
                        // Positions are looked up after insertion. Example: the JSON path returns
                        // date, message and notice, giving footers [2]. A state path with one read
                        // contact, a count row and no delivered section gives date, message,
                        // notice, Read title, contact and count, so footers [2, 5].
                        int pos = MessageInfoActivity.this.items.indexOf(item);

                        footers.add(pos);
                    }

                    itemDecoration = new SectionDividerDecoration(MessageInfoActivity.this, 1, getResources().getDimensionPixelSize(R.dimen.single_item_divider), R.drawable.single_item_divider_style, footers);

                    recyclerView.addItemDecoration(itemDecoration);

                    // A full refresh covers the inserted rows and the new decoration in one pass.
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e)
            {
                // Failures here are only logged, and the loading view may already be hidden.
                e.printStackTrace();
            }
        }
    }


}
