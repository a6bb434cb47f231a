/*
 * Plays voice messages shown in a ChatFragment, using one AudioPlayer at a time. play finds the
 * message's MessageItem by id. It then builds a first player, restarts the current player when the
 * same message is asked for again, or stops the current player and builds a new one. Both later
 * cases take their positions from the item's PagingState. After a play call that did not return
 * early, a FlaggedMessage is reported through the push receiver and marked flagged, and
 * findNextPlayable relies on that flag to skip it. autoPlay is only stored here for callers.
 */
package com.allara.teamwork.ui.chat;

import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ConversationId;
import unnamed.AccountInfo;
import unnamed.AudioConfig;
import unnamed.AudioPlayer;
import unnamed.ChatItem;
import unnamed.FileUtils;
import unnamed.FilePaths;
import unnamed.FlaggedMessage;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.PagingState;

public class MusicPlayerController
{
    private TeamworkApplication app;
    private ChatFragment messageList;
    private AudioPlayer player;
    private boolean autoPlay;
    private AudioPlayer.PlaybackListener playerCallback;
    private AccountInfo account;
    private ConversationId session;

    public MusicPlayerController(TeamworkApplication app, ChatFragment messageList, AccountInfo account, ConversationId session, AudioPlayer.PlaybackListener playerCallback)
    {
        this.app = app;
        this.messageList = messageList;
        this.account = account;
        this.session = session;
        this.playerCallback = playerCallback;
    }

    public boolean getAutoPlay()
    {
        return this.autoPlay;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioPlayer getPlayer()
    {
        return this.player;
    }

    /**
     * Checks the items after index in order and returns the first unflagged FlaggedMessage with
     * meta type 2 and status 1. Example: index 3 in a list of 6 checks items 4 and 5. A negative
     * index or the last index returns null at once.
     */
    public Message findNextPlayable(int index)
    {
        CopyOnWriteArrayList<ChatItem> items = this.messageList.getChatItems();
        if(index >= 0 && index != items.size() - 1)
        {
            for(; index < items.size(); ++index)
            {
                if(index + 1 <= items.size() - 1)
                {
                    if(items.get(index + 1) instanceof MessageItem)
                    {
                        Message message = ((MessageItem)items.get(index + 1)).getMessage();
                        if(message instanceof FlaggedMessage && !((FlaggedMessage)message).isFlagged() && message.getMetaType() == 2 && message.getStatus() == 1)
                        {
                            return message;
                        }
                    }
                    continue;
                }

                return null;
            }

            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Starts playback only when there is no player or the player is idle, so a message that is
     * playing is not interrupted.
     */
    public void playIfAllowed(Message message)
    {
        if(this.player == null || !this.player.isPlaying())
        {
            this.play(message);
        }

    }

    public void play(Message message)
    {
        MessageItem item = (MessageItem)this.messageList.getChatItemsById().get(message.getMessageId());
        // Items missing from the id map, or not of meta type 2, play nothing but still reach the
        // flag step below.
        if(item != null && item.getMessage().getMetaType() == 2)
        {
            PagingState state = (PagingState)item.getState();
            if(this.player == null)
            {
                // A first player starts from the beginning, and the stored PagingState is not
                // applied.
                String path = FilePaths.getVoicePath(this.messageList.getContext().getApplicationContext(), this.account.getTbId(), message);
                if(!(new File(path)).exists())
                {
                    Toast.makeText(this.messageList.getContext(), R.string.audio_messages_playback_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                this.player = new AudioPlayer(this.messageList.getContext(), message, path, AudioConfig.opusCodec, AudioPlayer.PlayMode.STREAMING, this.playerCallback);
                if(!this.player.play(AudioPlayer.StreamType.MUSIC))
                {
                    Toast.makeText(this.messageList.getContext(), R.string.audio_messages_playback_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if(this.player.getSource().getMessageId().equals(message.getMessageId()))
            {
                // When the same message is asked for again, the current player is stopped and
                // restarted from the item's stored counts. The result of this play call is not
                // checked.
                this.player.stop();
                this.player.setPlayedFrames(state.getTotalPages());
                this.player.setPosition(state.getLoadedCount());
                this.player.play(AudioPlayer.StreamType.MUSIC);
            } else
            {
                // When another message is asked for, the current player is stopped. If the new
                // file is missing, the old, stopped player stays in place.
                if(this.player.isPlaying())
                {
                    this.player.stop();
                }

                String path = FilePaths.getVoicePath(this.messageList.getContext().getApplicationContext(), this.account.getTbId(), message);
                if(!(new File(path)).exists())
                {
                    Toast.makeText(this.messageList.getContext(), R.string.audio_messages_playback_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                this.player = new AudioPlayer(this.messageList.getContext(), message, path, AudioConfig.opusCodec, AudioPlayer.PlayMode.STREAMING, this.playerCallback);
                this.player.setPlayedFrames(state.getTotalPages());
                this.player.setPosition(state.getLoadedCount());
                if(!this.player.play(AudioPlayer.StreamType.MUSIC))
                {
                    Toast.makeText(this.messageList.getContext(), R.string.audio_messages_playback_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if(message instanceof FlaggedMessage)
        {
            // The message is reported before it is marked flagged. Once flagged, findNextPlayable
            // passes over it.
            this.app.getPushReceiver().sendMessageState(this.session, message);
            ((FlaggedMessage)message).setFlagged(true);
        }

    }

    public void stop()
    {
        // The player is kept, so a later play of the same message takes the restart branch.
        if(this.player != null && this.player.isPlaying())
        {
            this.player.stop();
        }

    }
}
