/*
 * Built once per chat view, it finds the input widgets, hands the saved draft to TextPanel and
 * wires the two mode buttons. All visibility goes through switchMode, which keeps exactly one of
 * the text and voice panels showing and ties the photo strip to mode 3. setItemEnabled records
 * per-item flags, so that enableInput can bring them back after disableInput has turned everything
 * off.
 */
package unnamed;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.DraftMessage;
import com.allara.teamwork.ui.chat.MessagePlaybackSession;
import com.allara.teamwork.ui.chat.view.ReplyPreviewView;

/**
 * The input bar of the chat screen. It owns the text panel (mode 1), the hold-to-record voice
 * panel (mode 2), the strip of camera-album photos (mode 3) and the reply preview above them;
 * the two buttons at its start switch between the modes. Items 1, 2 and 3 of setItemEnabled are
 * text, voice and images.
 */
public class ChatHost {
    private ChatFragment chatFragment;
    private View contentView;
    private TextPanel textPanel;
    private VoicePanel voicePanel;
    private ChatMediaPanel mediaPanel;
    private View mediaLayout;
    private ReplyPreviewView replyPanel;
    private ImageButton voiceButton;
    private ImageButton mediaButton;
    private EditText inputField;
    /**
     * The current mode, 1 to 3, which the constructor also sets to 1 through switchMode.
     */
    private int mode = 1;
    /**
     * Remembered per-item states, kept apart from the widgets so that disableInput can turn
     * everything off without losing them.
     */
    private boolean textEnabled = true;
    private boolean voiceEnabled = true;
    private boolean imageEnabled = true;

    public ChatHost(ChatFragment fragment, View view) {
        this.chatFragment = fragment;
        this.contentView = view;

        replyPanel = (ReplyPreviewView) view.findViewById(R.id.fragment_chat_reply);
        replyPanel.setOnViewListener(new ReplyPreviewView.PreviewListener() {
            @Override
            public void onPreviewClick(View v) {
            }

            @Override
            public void onCancelClick(View v) {
                // Clearing before dismissing drops the pending reply as well as hiding its view.
                replyPanel.clearReplyMessage();
                replyPanel.dismiss();
            }
        });
        inputField = (EditText) view.findViewById(R.id.fragment_chat_input);
        voiceButton = (ImageButton) view.findViewById(R.id.fragment_chat_mode_voice);
        mediaButton = (ImageButton) view.findViewById(R.id.fragment_chat_mode_media);
        mediaLayout = view.findViewById(R.id.fragment_chat_media_layout);

        // The draft is looked up by account id and chat id and may be null.
        DraftMessage draft = ServiceLocator.getChatController().getDraft(fragment.getAccount().getTbId(), fragment.getChatKey().getId());
        textPanel = new TextPanel(view, this, draft);
        voicePanel = new VoicePanel(view, this);
        mediaPanel = new ChatMediaPanel(view, this);

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing a mode's button again returns to text: voice toggles between 1 and 2,
                // media between 1 and 3.
                switchMode(mode == 2 ? 1 : 2, true);
            }
        });
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMode(mode == 3 ? 1 : 3, true);
            }
        });
        // A reply kept in the draft is shown again above the input.
        if (draft != null && draft.getReplyMessage() != null) {
            setQuotedMessage(draft.getReplyMessage());
        }
        // Sets panels, strip and button states consistently from the start.
        switchMode(1, false);
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public View getContentView() {
        return contentView;
    }

    public TextPanel getTextPanel() {
        return textPanel;
    }

    public TextPanel getTextInput() {
        return textPanel;
    }

    public VoicePanel getVoicePanel() {
        return voicePanel;
    }

    public ReplyPreviewView getReplyPanel() {
        return replyPanel;
    }

    public int getMode() {
        return mode;
    }

    /**
     * 1 shows the text field, 2 the record button, 3 the photo strip under the text field.
     */
    public void switchMode(int newMode, boolean animate) {
        mode = newMode;
        // Mode 3 still shows the text panel, because only mode 2 hides it.
        if (mode == 2) {
            textPanel.hide();
            voicePanel.show();
        } else {
            voicePanel.hide();
            textPanel.show();
        }
        mediaLayout.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        voiceButton.setSelected(mode == 2);
        mediaButton.setSelected(mode == 3);
    }

    public void hideVoiceButton() {
        voiceButton.setVisibility(View.GONE);
    }

    public void showVoiceButton() {
        voiceButton.setVisibility(View.VISIBLE);
    }

    public void setActive(boolean active) {
        voiceButton.setActivated(active);
    }

    public void setHint(String hint) {
        inputField.setHint(hint);
    }

    public void setHintColor(int color) {
        inputField.setHintTextColor(color);
    }

    public void setItemEnabled(int item, boolean enabled) {
        switch (item) {
            case 1:
                textEnabled = enabled;
                // The flag is saved before the widget changes, so a later enableInput reapplies
                // this choice.
                textPanel.setInputEnabled(enabled);
                break;
            case 2:
                voiceEnabled = enabled;
                voicePanel.setRecordEnabled(enabled);
                voiceButton.setEnabled(enabled);
                break;
            case 3:
                imageEnabled = enabled;
                mediaButton.setEnabled(enabled);
                // An item other than 1, 2 or 3 changes nothing.
                break;
        }
    }

    public void enableInput() {
        // Restores the saved flags instead of enabling everything, so an item turned off with
        // setItemEnabled stays off.
        textPanel.setInputEnabled(textEnabled);
        voicePanel.setRecordEnabled(voiceEnabled);
        voiceButton.setEnabled(voiceEnabled);
        mediaButton.setEnabled(imageEnabled);
    }

    public void disableInput() {
        textPanel.setInputEnabled(false);
        voicePanel.setRecordEnabled(false);
        voiceButton.setEnabled(false);
        mediaButton.setEnabled(false);
        // Returns to text mode, so the voice panel or photo strip is not left open while input is
        // off.
        switchMode(1, false);
    }

    /**
     * The reply to send with the next message, shown above the input.
     */
    public void setQuotedMessage(Message message) {
        replyPanel.showAnimated(chatFragment.getApp(), chatFragment.getAccount(), message, true);
    }

    public Editable getText() {
        return textPanel.getInputText();
    }

    public void setText(String text) {
        // Forces text mode so that the new text is visible.
        switchMode(1, false);
        textPanel.setText(text);
    }

    public TextContent.Mentions getEmojiSelection() {
        return textPanel.getSelectedUser();
    }

    /**
     * True only while the voice panel is showing.
     */
    public boolean hasVoice() {
        return mode == 2;
    }

    public MessagePlaybackSession getVoiceRecorder() {
        return chatFragment.getDraftController();
    }
}
