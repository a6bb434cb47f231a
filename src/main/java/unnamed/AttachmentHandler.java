/*
 * Handles taps inside blast messages, whose meta is BlastMetaData, for the message at a given
 * adapter position. onEvent dispatches by event name to a cover preview, an expand toggle, opening
 * an attachment, an attachment sheet, or a bot option reply. Form and article attachments open in
 * an in-app web view and every other type goes to FileOpener, whether tapped directly or picked
 * from the sheet. Expand and option taps write into the item's ExpandableState, so the row keeps
 * that state when it is rebound.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.list.holder.FormMessageHolder;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

public class AttachmentHandler extends ChatEventHandler {
    public AttachmentHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    /**
     * Dispatches by exact event string; any other event is ignored.
     */
    public void onEvent(View sender, int position, String event, Bundle arg) {
        switch (event) {
            case "EVENT_COVER_CLICK":
                openCoverPreview(sender, position, event, arg);
                break;

            case "EVENT_EXPAND_BUTTON_CLICK":
                toggleExpand(sender, position, event, arg);
                break;

            case "EVENT_ATTACHMENT_CLICK":
                openAttachment(sender, position, event, arg);
                break;

            case "EVENT_ATTACHMENT_MORE_CLICK":
                showAttachmentMenu(sender, position, event, arg);
                break;

            case "EVENT_OPTIONS_CLICK":
                applyOptionButton(sender, position, event, arg);
                break;
        }
    }

    /**
     * Builds a preview intent that pairs the remote cover URL with the local cache path from
     * FilePaths. It starts the preview with a shared-element transition, so the tapped view
     * animates into it under the "VIEW_TRANSITION_MAIN_IMAGE" name, which the preview must use for
     * the animation to match.
     */
    private void openCoverPreview(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        Message message = messageItem.getMessage();
        BlastMetaData blastMetaData = (BlastMetaData) message.getMeta();

        Intent intent = new Intent(chatFragment.getActivity(), QuickImagePreviewActivity.class);
        String cachePath = FilePaths.getCoverImagePath(chatFragment.getActivity(),
                chatFragment.getAccount().getTbId(), message);

        intent.putExtra("EXTRA_IMAGE_ITEM", new MultimediaItem(blastMetaData.getCoverUrl(),
                cachePath, null, null, true, false));

        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(chatFragment.getActivity(),
                new Pair<View, String>(sender, "VIEW_TRANSITION_MAIN_IMAGE"));
        ActivityCompat.startActivity(chatFragment.getActivity(), intent,
                optionsCompat.toBundle());
    }

    /**
     * Flips the expanded flag stored in the item's ExpandableState, so the choice survives view
     * recycling. Then, if the sender's tag is a FormMessageHolder, it pushes the new value to that
     * holder so the visible row updates without a rebind.
     */
    private void toggleExpand(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        ExpandableState expandableState = (ExpandableState) messageItem.getState();

        if (expandableState.isExpanded()) {
            expandableState.setExpanded(false);
        } else {
            expandableState.setExpanded(true);
        }

        if (sender.getTag() != null && sender.getTag() instanceof FormMessageHolder) {
            ((FormMessageHolder) sender.getTag()).setExpanded(expandableState.isExpanded());
        }
    }

    private void openAttachment(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        BlastMetaData blastMetaData = (BlastMetaData) messageItem.getMessage().getMeta();
        BlastMetaData.MessageAttachment attachment = null;

        // Reads the attachment as JSON from the "EXTRA_ATTACHMENT" bundle entry. A null bundle or
        // an empty string leaves attachment null, and the tap then does nothing.
        if (arg != null) {
            String json = arg.getString("EXTRA_ATTACHMENT");
            if (!TextUtils.isEmpty(json)) {
                attachment = ServiceLocator.getJsonHelper().fromJson(json, BlastMetaData.MessageAttachment.class);
            }
        }

        // Form and article MIME types open in an in-app web view with header-hiding and app
        // parameters. Every other type goes to FileOpener, which gets the entry matched by URL in
        // the message's own attachment list rather than the copy parsed from the bundle.
        if (attachment != null) {
            if (attachment.getMimeType().equals("application/tw-form")
                    || attachment.getMimeType().equals("application/tw-article")) {
                UrlOpener.openHabWebView((BaseActivity) chatFragment.getActivity(),
                        attachment.getUrl(), null,
                        WebUrlParams.buildHideHeaderParams(chatFragment.getActivity().getApplicationContext()),
                        WebUrlParams.buildXtwAppParams(chatFragment.getAccount()));
            } else {
                FileOpener.openBlastAttachment(chatFragment,
                        chatFragment.getAccount().getTbId(), messageItem.getMessage(),
                        BlastMetaData.MessageAttachment.findAttachment(blastMetaData.getAttachments(), attachment.getUrl()),
                        12);
            }
        }
    }

    /**
     * Shows a sheet of the message's attachments only when the list is non-empty; with a null or
     * empty list the tap is ignored.
     */
    private void showAttachmentMenu(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        BlastMetaData blastMetaData = (BlastMetaData) messageItem.getMessage().getMeta();

        if (blastMetaData.getAttachments() != null && blastMetaData.getAttachments().size() > 0) {
            AttachmentSheet sheet = new AttachmentSheet(chatFragment.getAccount().getTbId(),
                    messageItem.getMessage(), blastMetaData.getTitle(), blastMetaData.getAttachments(),
                    chatFragment.getApp().getUserStore());
            // A selection repeats openAttachment's routing: form and article types open in the web
            // view, and others are matched by URL against the message's attachments and passed to
            // FileOpener with the same constant 12.
            sheet.setOnSelectListener(new AttachmentSheet.OnAttachmentSelectedListener() {
                @Override
                public void onAttachmentSelected(Message message, BlastMetaData.MessageAttachment attachment) {
                    if (attachment.getMimeType().equals("application/tw-form")
                            || attachment.getMimeType().equals("application/tw-article")) {
                        UrlOpener.openHabWebView((BaseActivity) chatFragment.getActivity(),
                                attachment.getUrl(), null,
                                WebUrlParams.buildHideHeaderParams(chatFragment.getActivity().getApplicationContext()),
                                WebUrlParams.buildXtwAppParams(chatFragment.getAccount()));
                    } else {
                        FileOpener.openBlastAttachment(chatFragment,
                                chatFragment.getAccount().getTbId(), message,
                                BlastMetaData.MessageAttachment.findAttachment(blastMetaData.getAttachments(), attachment.getUrl()),
                                12);
                    }
                }
            });

            sheet.show(chatFragment.getFragmentManager(), sheet.getTag());
        }
    }

    /**
     * Handles a tap on a bot option button, where the "EXTRA_BUTTON" entry holds a JSON array of
     * options.
     */
    private void applyOptionButton(View sender, int position, String event, Bundle arg) {
        MessageItem messageItem = (MessageItem) chatFragment.getChatAdapter().getItem(position);
        Message message = messageItem.getMessage();
        ExpandableState expandableState = (ExpandableState) messageItem.getState();
        ArrayList<BlastMetaData.BotOption> botOptions = null;

        if (arg != null) {
            String json = arg.getString("EXTRA_BUTTON");
            if (!TextUtils.isEmpty(json)) {
                botOptions = ServiceLocator.getJsonHelper().fromJson(json, new TypeToken<ArrayList<BlastMetaData.BotOption>>() {
                }.getType());
            }
        }

        // Acts only when the array decodes to exactly one option; a null, empty or multi-element
        // list is ignored. The option is stored as the item's only button, and then its label is
        // sent as text to the conversation built from the message's sender type and encryption
        // flag.
        if (botOptions != null && botOptions.size() == 1) {
            BlastMetaData.BotOption botOption = botOptions.get(0);

            ArrayList<BlastMetaData.BotOption> buttons = new ArrayList<>();
            buttons.add(botOption);
            expandableState.setButtons(buttons);

            ConversationId conversationId = new ConversationId(message.getSenderType(), message.isEncrypted());
            // The option's value travels in the extra JSON under "value". If put throws, the trace
            // is printed and the text is still sent with whatever extra holds.
            JSONObject extra = new JSONObject();
            try {
                extra.put("value", botOption.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            chatFragment.getApp().getMessageSender().sendText(conversationId, botOption.getLabel(), null, null, extra);
        }
    }
}
