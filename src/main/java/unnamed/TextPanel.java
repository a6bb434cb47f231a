/*
 * Drives the text-input row of a chat screen. It wires listeners onto the input field, swaps the
 * send button with the host's voice button, feeds a command suggestion panel and, when the chat
 * contact is a Group, runs @-mention lookup through MentionSpanHandler and MentionListPopup. Each
 * text change updates, in turn: send/voice visibility, the mention popup, the suggestion filter
 * and a throttled typing signal. Sending first collects mentions. If any user mention points at
 * someone without a positive group role, it hands everything to a dialog instead of sending.
 * Otherwise it sends the text, empties the field and clears the stored draft.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.DraftMessage;
import com.allara.teamwork.ui.chat.view.SuggestionPanel;
import com.allara.teamwork.ui.chat.view.mention.MentionListPopup;
import com.allara.teamwork.ui.chat.view.mention.MentionSpan;
import com.allara.teamwork.ui.chat.view.mention.MentionSpanHandler;
import com.allara.teamwork.ui.chat.view.mention.OpenEventEditText;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TextPanel {
    private static final String TAG = "TextPanel";

    /**
     * 内部引用
     */
    private ChatHost chatHost;

    /**
     * 消息操作面板
     */
    private View panel;
    /**
     * A custom EditText whose touch, pre-IME key and selection hooks are used by the listeners set
     * up in bindViews.
     */
    private OpenEventEditText inputField;
    private ImageButton sendButton;
    private SuggestionPanel suggestionPanel;
    /**
     * Created only in group mode and null otherwise, so each use below is reached only after an
     * isGroupMode() check.
     */
    private MentionListPopup mentionPopup;
    /**
     * Also created only in group mode; the text watcher and send handler call it after checking
     * isGroupMode() alone.
     */
    private MentionSpanHandler mentionHandler;

    /**
     * The order here matters. bindViews must register listeners and setupSuggestions must create
     * suggestionPanel before the draft text is set, because setText fires onTextChanged, and that
     * reads suggestionPanel and, in group mode, mentionHandler.
     */
    public TextPanel(View parent, ChatHost host, DraftMessage draft) {
        chatHost = host;

        // 初始化UI控件
        bindViews(parent);

        // 初始化命令面板
        setupSuggestions(parent);

        if (isGroupMode()) {
            // 初始化@人弹框
            initMentionPopup();
            mentionPopup.loadMentions();

            // The fragment's activity is cast to BaseActivity here, so it must be one.
            mentionHandler = new MentionSpanHandler((BaseActivity) getChatFragment().getActivity(), inputField);
        }

        // The draft text is set first so that the mention spans below are placed over characters
        // that already exist in the field.
        if (draft != null) {
            // 恢复草稿数据
            if (!TextUtils.isEmpty(draft.getText())) {
                inputField.setText(draft.getText());

                if (draft.getMentions() != null) {
                    ArrayList<TextContent.Mentions.Mention> ms = draft.getMentions().getMentionList();

                    // 添加MentionSpan
                    for (int i=0; i<ms.size(); i++) {
                        // Each mention is reinserted with its id parsed as an int and its text
                        // stripped of the first '@'. The position passed is offset plus text
                        // length, which is the mention's end; for example, "@Ann" at offset 6
                        // gives 10. False is passed where a popup pick passes true.
                        mentionHandler.insertMention(Integer.parseInt(ms.get(i).getId()),
                                ms.get(i).getText().replaceFirst("@",""),
                                ms.get(i).getOffset() + ms.get(i).getText().length(),
                                false);
                    }
                }
            }
        }
    }

    /**
     * Looks up the panel, input field and send button under root and attaches every input and send
     * listener. The text watcher keeps its own typing-throttle state across calls.
     */
    private void bindViews(View root) {
        // 绑定UI控件
        panel = root.findViewById(R.id.fragment_chat_text_layout);
        inputField = (OpenEventEditText) root.findViewById(R.id.fragment_chat_input);
        sendButton = (ImageButton) root.findViewById(R.id.fragment_chat_send);

        inputField.addTextChangedListener(new TextWatcher() {
            private Timer idleTimer;
            private Timer scheduleTimer;
            // True while a typing signal's cool-down window is open. It is reset from the Timer's
            // own thread, not the UI thread.
            private boolean scheduled;
            private final long delayMs;

            { // init block
                idleTimer = new Timer();
                scheduleTimer = new Timer();

                delayMs = 0 * 1000;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The handler's onTextChanged receives the pre-change arguments (start, count,
                // after) here.
                Logger.debug(TAG, "beforeTextChanged: " + s + "/" + start + "/" + count + "/" + after);

                if (isGroupMode()) {
                    if (mentionHandler != null) {
                        mentionHandler.onTextChanged(s, start, count, after);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug(TAG, "onTextChanged: " + s + "/" + start + "/" + before + "/" + count);

                // Reads the whole field rather than just the changed region, so the checks below
                // see the full post-change text.
                final String text = inputField.getText().toString();

                // Only when the host reports mode 1 does the text pick the button. Non-empty text
                // shows send and hides voice. Empty text hides send, shows voice and calls
                // setActive(false).
                if (chatHost.getMode() == 1) {
                    if (!TextUtils.isEmpty(text)) {
                        setSendVisible(true);
                        chatHost.hideVoiceButton();
                    } else {
                        //发送按钮消失,显示录音按钮
                        setSendVisible(false);
                        chatHost.showVoiceButton();
                        chatHost.setActive(false);
                    }
                }

                if (isGroupMode()) {
                    // Checked at the current cursor; when a mention span ends exactly there, the
                    // popup is hidden even if a query string is found.
                    boolean hasMentionEnding = mentionHandler.isSpanEndingAt(inputField.getSelectionStart());

                    // 用于检查上下文、检查当前正在编辑区间、检查光标当前位置
                    if (!mentionHandler.isInserting()) {
                        // 抽取当前@查询字符串
                        String query = extractMention(text);

                        // For example, "hi @an" with the cursor at the end gives the query "an",
                        // which filters the popup. A lone "@" gives an empty query, which hides
                        // it.
                        if (!TextUtils.isEmpty(query) && !hasMentionEnding) {
                            // 查询替换字符串并显示到mention弹框上
                            setMentionQuery(query);
                        } else {
                            // 隐藏mentionPopup
                            hideMentionPopup();
                        }
                    } else {
                        // 隐藏mentionPopup
                        hideMentionPopup();
                    }

                    // 样式变化
                    mentionHandler.beforeTextChanged(s, start, before, count);
                }

                // 获取输入框内容
                String inputText = inputField.getText().toString();

                // 查询当前提示文本
                final String suggestText = suggestionPanel.querySuggestion(inputText);

                // 更新命令提示面板细节内容
                if (suggestText != null) {
                    // 设置过滤文本
                    if (suggestionPanel.getFilterText() == null || !suggestText.contains(suggestionPanel.getFilterText())) {
                        // The filter is replaced only when none exists or the new suggestion no
                        // longer contains it. For example, filter "ab" stays when the suggestion
                        // becomes "abc", but is replaced when it becomes "x".
                        suggestionPanel.setFilterText(suggestText);
                    }
                } else {
                    // 隐藏面板
                    suggestionPanel.reset();
                    // A null suggestion means no command matches, so the panel's state is reset
                    // before it is hidden.
                    suggestionPanel.hide();
                }

                // Typing
                if (!TextUtils.isEmpty(text)) {
                    // Sends a typing throttle signal. The first non-empty change sends typing
                    // state 1 for this chat and arms a one-shot timer for
                    // ChatConfig.RETRY_DELAY_MS. Changes inside that window send nothing, so at
                    // most one signal goes out per window. Clearing the text does not end the
                    // window early.
                    if (!scheduled) {
                        scheduled = true;

                        // A fresh Timer is made per window; its task cancels that Timer and nulls
                        // the field, so each window's timer thread ends once it fires.
                        scheduleTimer = new Timer();
                        scheduleTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                scheduleTimer.cancel();
                                scheduleTimer = null;
                                scheduled = false;
                            }
                        }, ChatConfig.RETRY_DELAY_MS);

                        // 输入输出
                        getChatFragment().getApp().getTypingState().send(getChatFragment().getChatKey(), 1, ChatConfig.RETRY_DELAY_MS);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.debug(TAG, "afterTextChanged: " + s);

                if (isGroupMode()) {
                    if (mentionHandler != null) {
                        mentionHandler.afterTextChanged(s);
                    }
                }
            }
        });

        inputField.setOnTouchListener(new OpenEventEditText.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The handler's result is returned as-is; outside group mode, or without a
                // handler, false is returned.
                return isGroupMode() && mentionHandler != null ? mentionHandler.onTouchEvent(event) : false;
            }
        });

        inputField.setOnKeyPreImeListener(new OpenEventEditText.KeyPreImeListener() {
            @Override
            public boolean onKeyPreIme2(int keyCode, KeyEvent event) {
                // 当@弹框显示并且获得焦点时，捕获回退键，使其表现正确
                if (isGroupMode() && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is reported as handled only when it dismisses an open mention popup. In
                    // every other case false is returned, and the key goes on as usual.
                    if (mentionPopup != null && mentionPopup.isShowing()) {
                        mentionPopup.dismiss();
                        return true;
                    }
                }

                return false;
            }
        });

        inputField.setOnSelectionChangeListener(new OpenEventEditText.SelectionChangeListener() {
            @Override
            public boolean onSelectionChanged2(int selStart, int selEnd) {
                // Reports whether the new selection falls on a mention span. Outside group mode
                // this is always false.
                return isGroupMode() && mentionHandler != null && mentionHandler.isCursorOnSpan(selStart, selEnd);
            }
        });

        inputField.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                // The popup's height depends on the field's screen position, so an open popup is
                // re-shown with a recomputed height whenever the field's layout changes.
                if (isGroupMode()) {
                    if (mentionPopup != null && mentionPopup.isShowing()) {
                        // 更新mentionPopup样式
                        refreshMentionPopup();
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputField.getText().toString();
                // The selected quote is read before reset() so that the reset cannot drop it from
                // the outgoing message.
                TextContent.LinkPreview selectedQuote = suggestionPanel.getSelectedQuote();
                suggestionPanel.reset();
                suggestionPanel.hide();

                TextContent.Mentions selectedUser = null;
                // Reply extras are built for every send, in group and one-to-one chats alike.
                JSONObject extras = chatHost.getReplyPanel().buildExtras();

                if (isGroupMode()) {
                    // 解析Mentions
                    selectedUser = mentionHandler.collectMentions();

                    if (selectedUser != null) {
                        ArrayList<TextContent.Mentions.Mention> userMentions = new ArrayList<>();
                        ArrayList<TextContent.Mentions.Mention> groupMentions = new ArrayList<>();

                        // Mentions typed other than "group" or "user" land in neither list. Group
                        // mentions are sorted out but not checked further.
                        for (TextContent.Mentions.Mention m : selectedUser.getMentionList()) {
                            switch (m.getType()) {
                                case "group":
                                    groupMentions.add(m);
                                    break;
                                case "user":
                                    userMentions.add(m);
                                    break;
                            }
                        }

                        // 检查无效的用户列表
                        if (userMentions.size() > 0) {
                            Group group = (Group) getChatFragment().getChatContact();

                            // 未在授权者列表中
                            ArrayList<TextContent.Mentions.Mention> illegalList = new ArrayList<>();
                            // Holds ids already flagged, so repeated mentions of one user add a
                            // single entry. For example, ids 5, 5, 7, where 5 has no role and 7
                            // has role 2, give an illegalList with just the first 5.
                            ArrayList<Integer> existed = new ArrayList<>();

                            for (TextContent.Mentions.Mention um : userMentions) {
                                // An id that is not a decimal integer makes Integer.valueOf throw
                                // NumberFormatException here.
                                int curID = Integer.valueOf(um.getId());

                                if (!existed.contains(curID)) {
                                    // A null role, or a role of zero or below, marks the mention
                                    // as not permitted.
                                    Integer role = group.getMembersList().get(curID);

                                    if (role == null || role <= 0) {
                                        illegalList.add(um);
                                        existed.add(curID);
                                    }
                                }
                            }

                            // 检查未在授权者列表中都被授权发送，黑名单处理
                            if (illegalList.size() > 0) {
                                mentionHandler.showMentionDialog(getContext(),
                                        getChatFragment().getAccount(),
                                        getChatFragment().getChatKey(),
                                        (Group) getChatFragment().getChatContact(),
                                        illegalList,
                                        text,
                                        selectedQuote,
                                        selectedUser,
                                        extras,
                                        getChatFragment().isGroupAdmin(),
                                        getChatFragment().getApp());
                                return;
                            }
                        }
                    }
                }

                // 发送消息
                getChatFragment().getApp().getMessageSender().sendText(getChatFragment().getChatKey(), text, selectedQuote, selectedUser, extras);

                // Emptying the field fires onTextChanged with empty text, which in mode 1 swaps
                // back to the voice button and hides the popups.
                inputField.setText("");

                // The draft is cleared by the account's id and the chat key's id, only after the
                // send call has been made.
                ServiceLocator.getChatController().clearDraft(chatHost.getChatFragment().getAccount().getTbId(), chatHost.getChatFragment().getChatKey().getId());
            }
        });
    }

    /**
     * Creates the suggestion panel under root and wires its quote and action callbacks; the
     * constructor calls this before any text is set.
     */
    private void setupSuggestions(View root) {
        suggestionPanel = new SuggestionPanel(root);

        suggestionPanel.setOnQuoteSelectedListener(new SuggestionPanel.OnQuoteSelectedListener() {
            @Override
            public void onQuoteSelected(TextContent.LinkPreview parcelable) {
                // A non-null pick becomes the quote. A null pick clears the panel text, refreshes
                // it and then clears the quote.
                if (parcelable != null) {
                    suggestionPanel.setQuote(parcelable);
                } else {
                    suggestionPanel.setText((String) null);
                    suggestionPanel.refresh();
                    suggestionPanel.setQuote((TextContent.LinkPreview) null);
                }
            }
        });

        suggestionPanel.setOnActionListener(new SuggestionPanel.OnActionListener() {
            @Override
            public void onSubmit() {
                // Recomputes the suggestion from the current input and applies it to the panel as
                // its text, then closes the panel. The input field itself is left unchanged.
                final String inputText = inputField.getText().toString();
                final String s = suggestionPanel.querySuggestion(inputText);

                suggestionPanel.setText(s);
                suggestionPanel.refresh();
                suggestionPanel.hide();
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Decided on every call from the fragment's current contact rather than cached, so it follows
     * the contact if that changes.
     */
    public boolean isGroupMode() {
        return getChatFragment().getChatContact() instanceof Group;
    }

    /**
     * The popup is anchored to inputField and scoped by the contact's id. Its width is set once
     * here, while its height is set here and again at each refresh.
     */
    private void initMentionPopup() {
        mentionPopup = new MentionListPopup(getContext(),
                inputField,
                getChatFragment().getAccount(),
                getChatFragment().getApp(),
                getChatFragment().getChatContact().getTbId());

        mentionPopup.setClickListener(new MentionListPopup.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int pos, final long id) {
                final MentionListPopup.MentionItem contactItem = mentionPopup.getItem2(pos);
                final Contact contact = contactItem.getMention().getContact();
                // 插入@选择字符串
                mentionHandler.insertMention(contact.getTbId(), contact.getDisplayName(), inputField.getSelectionStart(), true);

                // 隐藏@弹窗
                hideMentionPopup();
            }
        });

        // Both callbacks post their work to the fragment view's queue instead of touching the
        // popup inline; that view must exist when the data changes.
        mentionPopup.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                super.onInvalidated();

                getChatFragment().getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏Popup窗口
                        hideMentionPopup();
                    }
                });
            }

            @Override
            public void onChanged() {
                super.onChanged();

                getChatFragment().getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty result re-shows the popup with a fresh height; an empty
                        // result hides it.
                        if (mentionPopup.getItemCount() > 0) {
                            // 刷新列表内容展示
                            refreshMentionPopup();
                        } else {
                            // 隐藏Popup窗口
                            hideMentionPopup();
                        }
                    }
                });
            }
        });

        mentionPopup.setPopupWidth(getPopupWidth());
        mentionPopup.setPopupHeight(getPopupHeight());
    }

    private String extractMention(String rawText) {
        String result = null;

        // 查找符合查询表达式、且包含光标位置的字符串
        if (!TextUtils.isEmpty(rawText)) {
            Logger.debug("MentionText", "============================");
            Logger.debug("MentionText", "Raw: " + rawText);

            try {
                int cursorPosition = inputField.getSelectionStart();
                Logger.debug("MentionText", "CursorPosition: " + cursorPosition);

                // Matches '@' followed by an optional run of word characters and whitespace, so a
                // token stops at the first other character, such as a comma. It is compiled again
                // on every call.
                Pattern pattern = Pattern.compile("@((\\w|\\s)+)?");
                Matcher matcher = pattern.matcher(rawText);

                while (matcher.find()) {
                    String token = matcher.group();
                    int tokenStart = matcher.start();
                    int tokenEnd = matcher.end();
                    MentionSpan[] sss = inputField.getText().getSpans(tokenStart, tokenEnd, MentionSpan.class);
                    int count = 0;

                    for (MentionSpan mms : sss) {
                        if (mms.getUser().getType().equals("user")) {
                            count++;
                        }
                    }

                    Logger.debug("MentionText", "Token: " + token + "/" + tokenStart + "/" + tokenEnd);

                    if (cursorPosition > tokenStart && cursorPosition <= tokenEnd
                            && count == 0) {
                        result = rawText.substring(tokenStart, cursorPosition);
                        result = result.replace("@", "");
                    }
                }
            } catch (Exception e) {
                // Any exception is printed and swallowed; the result keeps whatever value was set
                // before the failure.
                e.printStackTrace();
            }

            Logger.debug("MentionText", "Result: " + result);
            Logger.debug("MentionText", "============================");
        }

        return result;
    }

    public void setMentionQuery(String s) {
        // 过滤候选列表
        mentionPopup.filter2(s);
    }

    private void refreshMentionPopup() {
        mentionPopup.setPopupHeight(getPopupHeight());
        mentionPopup.show();
    }

    private void hideMentionPopup() {
        mentionPopup.dismiss();
    }

    private int getPopupWidth() {
        // 弹框宽度为(屏幕)宽度的90%
        return (int) ViewUtils.dpToPx(getContext(), getContext().getResources().getConfiguration().screenWidthDp) * 9/10;
    }

    /**
     * Caps the list's height at the space between the toolbar and the input field's top on screen,
     * minus the status bar and two 15 dp margins. For example, with the field at y 1500, toolbar
     * 168, status bar 72 and margin 45, the cap is 1500-168-72-90 = 1170, so a 600 px list keeps
     * 600. A null toolbar counts as 0 height. The result is only meaningful once the field has
     * been laid out.
     */
    private int getPopupHeight() {
        // @好弹窗尺寸位置计算
        // 状态栏高度
        int statusBarHeight = ViewUtils.getStatusBarHeight(getContext());
        // actionBar高度
        Toolbar toolbar = ((BaseActivity) getChatFragment().getActivity()).initToolbar();
        int actionBarHeight = toolbar != null ? toolbar.getHeight() : 0;
        // 输入框起始y坐标
        int[] location = new int[]{0, 0};
        inputField.getLocationOnScreen(location);
        int margin = (int) ViewUtils.dpToPx(getContext(), 15);

        // 可用高度
        int maxHeight = location[1] - actionBarHeight - statusBarHeight - margin * 2;

        int height = mentionPopup.computeListHeight();
        Logger.debug("MentionText", "MentionListPopup Height: " + height + "/" + maxHeight);

        return height < maxHeight ? height : maxHeight;
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void setText(String text) {
        inputField.setText(text);
    }

    /**
     * Disabling dims the field to half alpha, hides the suggestion panel and dismisses an open
     * mention popup. Enabling only restores alpha and input; it reopens neither.
     */
    public void setInputEnabled(boolean enabled) {
        if (enabled) {
            ViewCompat.setAlpha(inputField, 1.0f);
            inputField.setEnabled(true);
        } else {
            ViewCompat.setAlpha(inputField, 0.5f);
            inputField.setEnabled(false);

            if (suggestionPanel != null) {
                suggestionPanel.hide();
            }

            if (isGroupMode()) {
                if (mentionPopup != null && mentionPopup.isShowing()) {
                    mentionPopup.dismiss();
                }
            }
        }
    }

    public void setSendVisible(boolean visible) {
        if (visible) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    public SuggestionPanel getSuggestionPanel() {
        return suggestionPanel;
    }

    public MentionListPopup getMentionPopup() {
        return mentionPopup;
    }

    /**
     * Puts the cursor back in the text field (after the screen came back in voice mode).
     */
    public void restoreFocus() {
        inputField.requestFocus();
    }

    public Editable getInputText() {
        return inputField.getText();
    }

    public TextContent.Mentions getSelectedUser() {
        // Null outside group mode; otherwise the mentions the handler collects from the current
        // text at call time.
        return isGroupMode() ? mentionHandler.collectMentions() : null;
    }

    private ChatFragment getChatFragment() {
        return chatHost.getChatFragment();
    }

    private Context getContext() {
        return chatHost.getChatFragment().getContext();
    }
}
