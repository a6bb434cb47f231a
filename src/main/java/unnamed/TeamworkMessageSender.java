/*
 * Sends chat messages of several kinds: text, voice, image, video, contact and file attachments,
 * location, forwards and resends. Each one becomes a StarredMessage that is stored, announced to
 * observers and handed to the inherited executor as a sending task. Every start path registers its
 * task in conversationTasks, a map from conversation to a map keyed by the message's id type. The
 * recorder and encoder callbacks later look up the live StreamingVoiceSendingTask through that
 * same map. Recorded voice flows from AudioRecorder into OpusPipeline with sequence numbers from
 * the task, and encoder results are queued back into the task, which is resubmitted. Text, file,
 * location and forward sends build their messages on a new thread and return at once; release
 * tears down the executor, task map, recorder and pipeline.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.service.TeamworkService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TeamworkMessageSender extends BaseMessageSender {

    /**
     * Defaults for the static level bounds below, which the constructor passes to the
     * AudioRecorder it creates.
     */
    private static final float DEFAULT_MIN_LEVEL = 0.6f;
    private static final float DEFAULT_MAX_LEVEL = 60.0f;
    /**
     * Static and shared by every instance; the constructor reads the current values once, so a
     * later change does not reach a recorder that already exists.
     */
    private static float minLevel = DEFAULT_MIN_LEVEL;
    private static float maxLevel = DEFAULT_MAX_LEVEL;

    /**
     * A listener whose only method has an empty body. getCallback hands out this exact instance,
     * and release removes the same reference from the service connection, so the field must not be
     * reassigned in between.
     */
    private StateListener callback = new StateListener() {
        @Override
        public void onStateChanged(Connection connection, Connection.ConnectionState connectionState,
                                   Exception e) {
        }
    };

    private AccountInfo session;
    /**
     * Passed to voiceRecorder.prepare in sendVoice; it keeps its initial value of true unless
     * assigned elsewhere in this class.
     */
    private boolean enabled = true;
    private AudioRecorder voiceRecorder;
    /**
     * Receives decode, encode, seek and flush requests from the recorder callbacks, and reports
     * results asynchronously through resultListener.
     */
    private OpusPipeline dataDispatcher;
    /**
     * Each callback receives the StarredMessage that sendVoice passed to voiceRecorder.start as
     * args. It rebuilds the conversation key and finds the registered StreamingVoiceSendingTask
     * before it touches the pipeline. If args is not a StarredMessage, or no task is registered,
     * the audio is ignored.
     */
    private AudioRecorder.RecordListener recorderListener = new AudioRecorder.RecordListener() {
        @Override
        public boolean onStart(AudioRecorder recorder, Object args) {
            // Recording starts only for a StarredMessage whose StreamingVoiceSendingTask is already
            // registered. With any other args, or with no task, false is returned.
            if (!(args instanceof StarredMessage))
                return false;

            StarredMessage msg = (StarredMessage) args;
            // The key is rebuilt from the two fields that newMessage copied out of the
            // conversation id (the id into senderType, isGroup into encrypted), so it matches the
            // key the task was registered under.
            ConversationId id = new ConversationId(msg.getSenderType(), msg.isEncrypted());
            if (conversationTasks.containsKey(id)) {
                ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(id);
                BaseSendingTask task = map.get(msg.getIdType());
                if (task != null && task instanceof StreamingVoiceSendingTask) {
                    StreamingVoiceSendingTask t = (StreamingVoiceSendingTask) task;
                    // The task decides whether recording may begin, and the recorder receives that
                    // decision as the return value.
                    return t.prepareRecording(args);
                }
            }
            return false;
        }

        @Override
        public void onData(AudioRecorder recorder, Object args, int millis, short[] data) {
            if (args instanceof StarredMessage) {
                StarredMessage msg = (StarredMessage) args;
                ConversationId id = new ConversationId(msg.getSenderType(), msg.isEncrypted());
                if (conversationTasks.containsKey(id)) {
                    ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(id);
                    BaseSendingTask task = map.get(msg.getIdType());
                    if (task != null && task instanceof StreamingVoiceSendingTask) {
                        StreamingVoiceSendingTask t = (StreamingVoiceSendingTask) task;
                        // nextSequence is taken on every data callback, even when the branch below
                        // is skipped. The branch runs only while the counter is still at its
                        // lowest values (1 or below). For example, if the call returns 1,
                        // decodeAsync is queued with 1 and the frame is encoded with the next
                        // number from the same counter.
                        int seq = t.nextSequence();
                        if (seq <= 1) {
                            dataDispatcher.decodeAsync(msg, seq, resultListener);
                            dataDispatcher.encodeAsync(args, data, t.nextSequence(), resultListener);
                        }
                    }
                }
            }
        }

        @Override
        public void onBuffer(AudioRecorder recorder, Object args, int millis, short[] data) {
            if (args instanceof StarredMessage) {
                StarredMessage msg = (StarredMessage) args;
                ConversationId id = new ConversationId(msg.getSenderType(), msg.isEncrypted());
                if (conversationTasks.containsKey(id)) {
                    ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(id);
                    BaseSendingTask task = map.get(msg.getIdType());
                    if (task != null && task instanceof StreamingVoiceSendingTask) {
                        StreamingVoiceSendingTask t = (StreamingVoiceSendingTask) task;
                        dataDispatcher.encodeAsync(msg, data, t.nextSequence(), resultListener);
                    }
                }
                notifyProgress(millis);
            }
        }

        @Override
        public void onFinished(AudioRecorder recorder, Object args, int millis, ArrayList<short[]> data) {
            if (args instanceof StarredMessage) {
                StarredMessage msg = (StarredMessage) args;
                ConversationId id = new ConversationId(msg.getSenderType(), msg.isEncrypted());
                if (conversationTasks.containsKey(id)) {
                    ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(id);
                    BaseSendingTask task = map.get(msg.getIdType());
                    if (task != null && task instanceof StreamingVoiceSendingTask) {
                        StreamingVoiceSendingTask t = (StreamingVoiceSendingTask) task;
                        if (data != null) {
                            for (short[] frame : data) {
                                dataDispatcher.encodeAsync(args, frame, t.nextSequence(), resultListener);
                            }
                        }
                        dataDispatcher.seekAsync(args, t.nextSequence(), resultListener);
                    }
                }
            }
        }

        @Override
        public void onStartThreshold(AudioRecorder recorder, Object args, int millis) {
        }

        @Override
        public void onStopThreshold(AudioRecorder recorder, Object args, int millis) {
            // Reaching the stop threshold is reported to listeners as onStop; the recorder's own
            // later stop is handled in onStopped.
            notifyFinished();
        }

        @Override
        public void onStopped(AudioRecorder recorder, Object args) {
            // Flushes whatever the pipeline still holds for this args, with no type check and no
            // task lookup.
            dataDispatcher.flushAsync(args, resultListener);
        }

        @Override
        public void onLevel(AudioRecorder recorder, Object args, float percent) {
            notifyVolume(percent);
        }
    };
    /**
     * Called with the acks produced for one message. They are added to the matching streaming
     * task, and the task is submitted again, so each result batch causes one more run of the task.
     * Without a registered task the acks are dropped.
     */
    private OpusPipeline.ResultCallback resultListener = new OpusPipeline.ResultCallback() {
        @Override
        public void onResult(ArrayList<CloudAck> acks, StarredMessage msg) {
            ConversationId id = new ConversationId(msg.getSenderType(), msg.isEncrypted());
            if (conversationTasks.containsKey(id)) {
                ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(id);
                BaseSendingTask task = map.get(msg.getIdType());
                if (task != null && task instanceof StreamingVoiceSendingTask) {
                    StreamingVoiceSendingTask t = (StreamingVoiceSendingTask) task;
                    t.enqueue(acks);
                    executor.submit(t);
                }
            }
        }
    };
    /**
     * A copy-on-write list lets the notify methods iterate without locking while add and remove
     * run concurrently; writes copy the array, which suits a small, rarely changed set of
     * listeners.
     */
    private CopyOnWriteArrayList<ProgressListener> listeners;

    public TeamworkMessageSender(Context mContext, AccountInfo account, TeamworkService connection,
                                 ConversationDatabaseAdapter adapter) {
        super(mContext, account, connection, adapter);
        this.session = account;

        // minLevel and maxLevel are read here and only here, which is why the static setter must
        // come before construction. The recorder reports to recorderListener, so the listener
        // fields above must already be set, as field initialisers run before this body.
        voiceRecorder = new AudioRecorder(mContext, 1, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 60, minLevel, maxLevel, recorderListener);
        dataDispatcher = new OpusPipeline();
        listeners = new CopyOnWriteArrayList<>();
    }

    public StateListener getCallback() {
        return callback;
    }

    /**
     * 释放变量和资源，包括观察者回调和线程池。
     */
    public void release() {
        // The executor is shut down first, then the registered tasks are forgotten, then the
        // recorder and pipeline are released. The listener is detached only when both the service
        // and its connection are non-null, so release tolerates a service that was never
        // connected.
        executor.shutdown();
        conversationTasks.clear();
        voiceRecorder.release();
        dataDispatcher.shutdown();

        if (service != null && service.getConnection() != null)
            service.getConnection().removeStateListener(callback);
    }

    /**
     * Same as the overload below with no pending file.
     */
    public void sendText(ConversationId id, String text, TextContent.LinkPreview style, TextContent.Mentions mention,
                         JSONObject extra) {
        startTextSend(id, text, style, mention, extra, null);
    }

    public void sendText(ConversationId id, String text, TextContent.LinkPreview style, TextContent.Mentions mention,
                         JSONObject extra, JSONObject pendingFile) {
        startTextSend(id, text, style, mention, extra, pendingFile);
    }

    /**
     * Builds and stores the message on a new thread, so the caller gets no message back and cannot
     * see failures. Every argument is final so that the anonymous Runnable can capture it.
     */
    private void startTextSend(final ConversationId conversationId, final String text, final TextContent.LinkPreview
            style, final TextContent.Mentions mention, final JSONObject extra, final JSONObject pendingFile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StarredMessage msg = newMessage(conversationId);
                TextContent content = new TextContent(
                        conversationId.isGroup() ? "tb_text_gp" : "tb_text", pendingFile);
                content.setExtra(extra);
                content.setText(text);
                content.setLinkPreview(style);
                content.setMentions(mention);
                msg.setMeta(content);
                startTextTask(conversationId, msg, false);
            }
        }).start();
    }

    /**
     * 创建、发送并持久化Text消息
     */
    private void startTextTask(ConversationId conversationId, StarredMessage msg, boolean isSendAgain) {
        // Ignores messages whose meta type is not 1 (text). A task already registered under the
        // same id type in this conversation is replaced. isSendAgain picks an update with
        // "updated" notifications over an insert with "sent/changed" notifications. Submitting
        // last means the message is stored and observers are told before the task can run.
        if (msg.getMetaType() != 1) return;
        BaseSendingTask task = new MessageResultTask(context, session, msg, conversationId, service,
                databaseAdapter, this, this);
        if (conversationTasks.containsKey(conversationId)) {
            ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
            map.put(task.getMessage().getIdType(), task);
        } else {
            ConcurrentHashMap<Integer, BaseSendingTask> map = new ConcurrentHashMap<>();
            map.put(task.getMessage().getIdType(), task);
            conversationTasks.put(conversationId, map);
        }
        // Status 2 is written into the message before it is stored, so the row and the
        // notifications carry the same status.
        msg.setStatus(2);
        if (isSendAgain) {
            databaseAdapter.updateMessage(conversationId, msg);
            notifyMessageUpdated(conversationId, msg);
            notifyConversationUpdated(conversationId, msg);
        } else {
            databaseAdapter.insertMessage(conversationId, msg);
            notifyMessageSent(conversationId, msg);
            notifyConversationChanged(conversationId, msg);
        }
        executor.submit(task);
    }

    /**
     * @return 音量上限。
     */
    public static float getMaxLevel() {
        return maxLevel;
    }

    /**
     * 设置音量上限，需在创建实例之前设置，否则对已创建的录音器无效。
     *
     * @param maxLevel 音量上限。
     */
    public static void setMaxLevel(float maxLevel) {
        TeamworkMessageSender.maxLevel = maxLevel;
    }

    /**
     * synchronized makes the contains check and the add a single step with respect to other add
     * and remove calls, so one listener object is held at most once.
     */
    public synchronized void addListener(ProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Passes the elapsed recording time in milliseconds to each listener's onError callback.
     */
    protected void notifyProgress(int millis) {
        for (ProgressListener listener : listeners) {
            listener.onError(millis);
        }
    }

    /**
     * Passes the recorder's level percentage to each listener's onProgress callback.
     */
    protected void notifyVolume(float percent) {
        for (ProgressListener listener : listeners) {
            listener.onProgress(percent);
        }
    }

    /**
     * Called from onStopThreshold; each listener gets onStop.
     */
    protected void notifyFinished() {
        for (ProgressListener listener : listeners) {
            listener.onStop();
        }
    }

    public StarredMessage sendVoice(ConversationId conversationId, JSONObject extra) {
        // Runs on the caller's thread, unlike the other sends. Nothing is written to the database
        // here; observers are notified only after the recorder starts.
        StarredMessage msg = newMessage(conversationId);
        AudioContent content = new AudioContent(conversationId.isGroup() ? "tb_voice_gp" : "tb_voice", null);
        content.setExtra(extra);
        msg.setMeta(content);
        // Run before the recorder starts, so that onStart can find a registered streaming task for
        // this message.
        prepareVoice(conversationId, msg, voiceRecorder);
        if (voiceRecorder.prepare(enabled)) {
            // The message itself becomes the recorder's args, which is how every recorder callback
            // finds its conversation and task.
            if (voiceRecorder.start(msg)) {
                notifyMessageSent(conversationId, msg);
                notifyConversationChanged(conversationId, msg);
            } else {
                // null tells the caller that either prepare or start failed.
                msg = null;
            }
        } else {
            msg = null;
        }
        return msg;
    }

    public void stopVoice(ConversationId id, Message msg) {
        // Both arguments are unused; the call goes straight to the recorder's cancel.
        voiceRecorder.cancel();
    }

    public void cancelVoice(ConversationId id, Message msg) {
        // When stop returns false, the task for this message's id type is removed from its
        // conversation map and its recording is cancelled. An absent or empty map is skipped.
        boolean result = voiceRecorder.stop();
        if (!result) {
            ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(id);
            if (map != null && map.size() > 0) {
                // The key is boxed explicitly so that the Object-keyed remove is used, matching
                // the Integer keys put by the start methods.
                BaseSendingTask task = map.remove(Integer.valueOf(msg.getIdType()));
                if (task != null && task instanceof StreamingVoiceSendingTask) {
                    StreamingVoiceSendingTask t = (StreamingVoiceSendingTask) task;
                    t.cancelRecording();
                }
            }
        }
    }

    /**
     * 创建、发送并持久化Voice消息
     */
    private void startVoiceTask(ConversationId conversationId, StarredMessage msg, boolean isSendAgain) {
        // Reached only from forwarding and resending, and ignores any message whose meta type is
        // not 2 (voice). It follows the same register, store, notify and submit order as
        // startTextTask.
        if (msg.getMetaType() != 2) return;
        BaseSendingTask task = new VoiceSendingTask(context, session, msg, conversationId, service,
                databaseAdapter, this, this);
        if (conversationTasks.containsKey(conversationId)) {
            ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
            map.put(task.getMessage().getIdType(), task);
        } else {
            ConcurrentHashMap<Integer, BaseSendingTask> map = new ConcurrentHashMap<>();
            map.put(task.getMessage().getIdType(), task);
            conversationTasks.put(conversationId, map);
        }
        msg.setStatus(2);
        if (isSendAgain) {
            databaseAdapter.updateMessage(conversationId, msg);
            notifyMessageUpdated(conversationId, msg);
            notifyConversationUpdated(conversationId, msg);
        } else {
            databaseAdapter.insertMessage(conversationId, msg);
            notifyMessageSent(conversationId, msg);
            notifyConversationChanged(conversationId, msg);
        }
        executor.submit(task);
    }

    public void sendFiles(final int type, final ConversationId conversationId, final ArrayList<FileInfo>
            files) {
        // Same as the overload below with no extra JSON.
        sendFiles(type, conversationId, files, null);
    }

    public void sendFiles(final int type, final ConversationId conversationId, final
    ArrayList<FileInfo> files, final JSONObject extra) {
        // Validation runs on the caller's thread, so an empty or invalid list is logged and
        // dropped before any message id is used.
        if (files == null || files.size() == 0 || !isValidFiles
                (type, files)) {
            Logger.e("TeamworkMessageSender", "Send File Message Fail: invalid FileSendEntities" +
                    " for [" + type + "]");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Files are prepared before anything is stored, so a PrepareException returns from
                // the thread with no row inserted and no notification sent.
                StarredMessage msg = newMessage(conversationId);
                AlbumMeta payload = createFileMessage(type, conversationId);
                payload.setExtra(extra);
                msg.setMeta(payload);

                try {
                    prepareFile(type, msg, payload, files);
                } catch (PrepareException e) {
                    Logger.d("TeamworkMessageSender", "Send File Message Fail: prepare sending " +
                            "file fail.");
                    return;
                }

                msg.setStatus(2);
                databaseAdapter.insertMessage(conversationId, msg);
                notifyMessageSent(conversationId, msg);
                notifyConversationChanged(conversationId, msg);

                BaseSendingTask task = null;
                // isValidFiles has already rejected any type other than these four, so one case
                // always matches. The image task gets the whole list, while the video and file
                // tasks get only the first entry.
                switch (type) {
                    case MessageFileType.IMAGE:
                        task = new ImageListSendingTask(files, context, session, msg, conversationId, service,
                                databaseAdapter, TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    case MessageFileType.VIDEO:
                        task = new VideoSendingTask(files.get(0), context, session, msg,
                                conversationId, service, databaseAdapter,
                                TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    case MessageFileType.CONTACT:
                        task = new FileSendingTask(context, session, msg,
                                conversationId, service, databaseAdapter,
                                TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                    case MessageFileType.FILE:
                        task = new EncryptedFileSendingTask(files.get(0), context, session,
                                msg, conversationId, service, databaseAdapter,
                                TeamworkMessageSender.this, TeamworkMessageSender.this);
                        break;
                }

                if (task == null) {
                    return;
                }
                if (conversationTasks.containsKey(conversationId)) {
                    ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
                    map.put(task.getMessage().getIdType(), task);
                } else {
                    ConcurrentHashMap<Integer, BaseSendingTask> map = new ConcurrentHashMap<>();
                    map.put(task.getMessage().getIdType(), task);
                    conversationTasks.put(conversationId, map);
                }
                executor.submit(task);
            }
        }).start();
    }

    /**
     * An inner, non-static class, so instances are tied to a sender. prepareFile throws it when a
     * copy or compression leaves nothing to send, and sendFiles catches it and stops.
     */
    public class PrepareException extends Exception {

        public PrepareException() {

        }

        public PrepareException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * The value read from getOriginalPath serves as the MIME type. Image lists may hold several
     * entries and every entry must pass. Video, contact and file accept exactly one entry, because
     * the caller has already rejected empty lists. The file type checks no MIME prefix, only that
     * both strings and the derived extension are non-empty.
     */
    private boolean isValidFiles(int type, ArrayList<FileInfo> files) {
        switch (type) {
            case MessageFileType.IMAGE:
                for (FileInfo file : files) {
                    String url = file.getFilePath();
                    String mime = file.getOriginalPath();
                    // For example, an entry with MIME "image/png" and a path ending in ".png"
                    // passes if getFileExtension returns a non-empty extension for it; "video/mp4"
                    // fails here.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mime) || !mime
                            .startsWith("image") || TextUtils.isEmpty(FileUtils
                            .getFileExtension(mime, url)))
                        return false;
                }
                break;
            case MessageFileType.VIDEO:
                if (files.size() > 1) {
                    return false;
                }
                FileInfo file = files.get(0);
                String url = file.getFilePath();
                String mime = file.getOriginalPath();
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(mime) || !mime.startsWith
                        ("video") || TextUtils.isEmpty(FileUtils.getFileExtension(mime, url)))
                    return false;
                break;
            case MessageFileType.CONTACT:
                if (files.size() > 1) {
                    return false;
                }
                FileInfo finfo = files.get(0);
                String furl = finfo.getFilePath();
                String fmime = finfo.getOriginalPath();
                if (TextUtils.isEmpty(furl) || TextUtils.isEmpty(fmime) || !fmime.startsWith
                        ("text/vcard") || TextUtils.isEmpty(FileUtils.getFileExtension(fmime,
                        furl)))
                    return false;
                break;
            case MessageFileType.FILE:
                if (files.size() > 1) {
                    return false;
                }
                FileInfo fileinfo = files.get(0);
                String fileUrl = fileinfo.getFilePath();
                String fileMime = fileinfo.getOriginalPath();
                if (TextUtils.isEmpty(fileUrl)
                        || TextUtils.isEmpty(fileMime)
                        || TextUtils.isEmpty(FileUtils.getFileExtension(fileMime, fileUrl)))
                    return false;
                break;
            // UNKNOWN and any other value are rejected.
            default:
                return false;
        }
        return true;
    }

    private void startFileTask(int type, ConversationId conversationId, StarredMessage msg, boolean isSendAgain) {
        // Resend path only: it needs meta type 3 (attachment) and media that is already cached for
        // this account; otherwise it returns without storing or notifying.
        if (msg.getMetaType() != 3) return;
        if (!msg.isMediaCached(context, session.getTbId())) {
            return;
        }
        BaseSendingTask task = null;
        switch (type) {
            // Resent images use the batch task over the stored items; the other three types share
            // FileSendingTask.
            case MessageFileType.IMAGE:
                task = new ImageBatchSendingTask(context, session, msg, conversationId, service,
                        databaseAdapter, this, this);
                break;
            case MessageFileType.VIDEO:
                task = new FileSendingTask(context, session, msg, conversationId, service,
                        databaseAdapter, this, this);
                break;
            case MessageFileType.CONTACT:
                task = new FileSendingTask(context, session, msg, conversationId, service,
                        databaseAdapter, this, this);
                break;
            case MessageFileType.FILE:
                task = new FileSendingTask(context, session, msg, conversationId, service,
                        databaseAdapter, this, this);
                break;
        }
        if (task == null) {
            return;
        }
        if (conversationTasks.containsKey(conversationId)) {
            ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
            // The condition reduces to "not a resend, or no task registered under this id type". A
            // resend while a task for the same message is still registered returns before the
            // status change, so repeated resend taps do not start a second upload.
            if ((isSendAgain && map.get(task.getMessage().getIdType()) == null) || !isSendAgain)
                map.put(task.getMessage().getIdType(), task);
            else {
                return;
            }
        } else {
            ConcurrentHashMap<Integer, BaseSendingTask> map = new ConcurrentHashMap<>();
            map.put(task.getMessage().getIdType(), task);
            conversationTasks.put(conversationId, map);
        }
        msg.setStatus(2);
        if (isSendAgain) {
            databaseAdapter.updateMessage(conversationId, msg);
            notifyMessageUpdated(conversationId, msg);
            notifyConversationUpdated(conversationId, msg);
        } else {
            databaseAdapter.insertMessage(conversationId, msg);
            notifyMessageSent(conversationId, msg);
            notifyConversationChanged(conversationId, msg);
        }
        executor.submit(task);
    }

    private AlbumMeta createFileMessage(final int type, ConversationId conversationId) {
        // Returns null for a type outside the four constants; sendFiles reaches this only with a
        // validated type.
        AlbumMeta payload = null;
        switch (type) {
            case MessageFileType.IMAGE:
                payload = new AlbumMeta(conversationId.isGroup() ? "tb_img_gp" : "tb_img", null);
                break;
            case MessageFileType.VIDEO:
                payload = new AlbumMeta(conversationId.isGroup() ? "tb_video_gp" : "tb_video", null);
                break;
            case MessageFileType.CONTACT:
                payload = new AlbumMeta(conversationId.isGroup() ? "tb_contact_gp" : "tb_contact", null);
                break;
            case MessageFileType.FILE:
                payload = new AlbumMeta(conversationId.isGroup() ? "tb_file_gp" : "tb_file", null);
                break;
        }
        return payload;
    }

    private void prepareFile(final int type, final StarredMessage msg, AlbumMeta
            payload, final ArrayList<FileInfo> files) throws PrepareException {

        // Only files.get(0) is turned into an attachment item in every branch. Failures that leave
        // nothing usable throw PrepareException; copy failures that are only printed leave the
        // later checks to decide.
        switch (type) {
            case MessageFileType.IMAGE:
                FileInfo file = files.get(0);

                String imagePath = FilePaths.getImagePath(context, session.getTbId(), msg, 0);
                String previewPath = FilePaths.getImageCompressedPath(context, session.getTbId(), msg, 0);
                // Both the full image and the preview must compress; if either fails, nothing is
                // deleted and the send stops.
                if (!ImageListSendingTask.compressImage(file.getFilePath(), imagePath)
                        || !ImageListSendingTask.compressPreview(file.getFilePath(), previewPath)) {
                    throw new PrepareException();
                }

                // The source is deleted only after both compressed copies exist, and only when its
                // name marks it as a temp file.
                deleteTempFile(file.getFilePath());
                // Width and height are measured on the preview, not the full image.
                Pair sizeInfo = SecureFileCrypto.getImageSize(previewPath, FeatureFlags.cacheEnabled);
                int width = (Integer) sizeInfo.first;
                int height = (Integer) sizeInfo.second;
                ArrayList<AlbumMeta.AttachmentItem> items = new ArrayList<>();
                String name = TextUtils.isEmpty(file.getFileName()) ? "image_0.jpg" : file.getFileName();
                // The MIME subtype is the lower-cased enum constant name; a constant named JPEG
                // gives "image/jpeg".
                String mime = "image/" + ImageConstants.IMAGE_COMPRESS_FORMAT.name().toLowerCase();
                items.add(new AlbumMeta.AttachmentItem(name, mime, imagePath, (int) new File(imagePath).length(),
                        previewPath, new AlbumMeta.AttachmentItem.Dimension(width, height),
                        file.getPreviewName(), file.getPreviewDescription(), true));
                payload.setItems(items);
                break;

            case MessageFileType.VIDEO:
                file = files.get(0);
                String path = FilePaths.getVideoPath(context, session.getTbId(), msg, 0);
                String preview = FilePaths.getVideoPreviewPath(context, session.getTbId(), msg, 0);
                try {
                    // The copy source is the path held in getMimeType. A failed copy is only
                    // printed, so the send goes on with a preview path that may not exist.
                    FileUtils.copyFile(new File(file.getMimeType()), new File(preview));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The temp preview stays: VideoSendingTask uploads it and then deletes it.
                items = new ArrayList<>();
                name = TextUtils.isEmpty(file.getFileName()) ? "video_0.mp4" : file.getFileName();
                // Removing the dot from ".mp4" leaves "mp4", so the MIME type is "video/mp4".
                mime = "video/" + (".mp4").replace(".", "");
                // The size comes from the source file, while the item points at the video path
                // derived from the message; this method does not copy the video itself.
                items.add(new AlbumMeta.AttachmentItem(name, mime, path, (int) new File(file.getFilePath()).length(),
                        preview, null, file.getPreviewName(), file.getPreviewDescription(), true));
                payload.setItems(items);
                break;

            case MessageFileType.CONTACT:
                file = files.get(0);
                String cpath = FilePaths.getContactPath(context, session.getTbId(), msg, 0);
                try {
                    FileUtils.copyFile(new File(file.getFilePath()), new File(cpath));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Unlike the video branch, a missing copy here is fatal: the existence check turns
                // a failed copy into PrepareException.
                if (!new File(cpath).exists()) {
                    throw new PrepareException();
                }

                deleteTempFile(file.getFilePath());
                String avatar = null;
                // An avatar is optional; when getMimeType holds a path, the image is copied beside
                // the contact and the temp source is removed.
                if (!TextUtils.isEmpty(file.getMimeType())) {
                    avatar = FilePaths.getContactAvatarPath(context, session.getTbId(), msg, 0);
                    try {
                        FileUtils.copyFile(new File(file.getMimeType()), new File(avatar));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deleteTempFile(file.getMimeType());
                }
                items = new ArrayList<>();
                name = TextUtils.isEmpty(file.getFileName()) ? "contact_0.vcf" : file.getFileName();
                mime = "text/vcard";
                // 原文件可能已作为临时文件被删除，故取副本的大小
                items.add(new AlbumMeta.AttachmentItem(name, mime, cpath, (int) new File(cpath).length(),
                        avatar, null, file.getPreviewName(), file
                        .getPreviewDescription(), true));
                payload.setItems(items);
                break;

            case MessageFileType.FILE:
                file = files.get(0);
                // The extension is derived the same way isValidFiles checked it; an empty result
                // aborts the send.
                String extension = FileUtils.getFileExtension(file.getOriginalPath(), file
                        .getFilePath());
                if (TextUtils.isEmpty(extension)) {
                    throw new PrepareException();
                }
                String fpath = FilePaths.getAttachmentPath(context, session.getTbId(), msg, extension, 0);
                String screen = null;
                if (!TextUtils.isEmpty(file.getMimeType())) {
                    screen = FilePaths.getFilePreviewPath(context, session.getTbId(), msg, 0);
                    // The compression result is not checked, so the item may reference a preview
                    // path with no file behind it.
                    ImageListSendingTask.compressPreview(file.getMimeType(), screen);
                    deleteTempFile(file.getMimeType());
                }

                items = new ArrayList<>();
                name = TextUtils.isEmpty(file.getFileName()) ? ("file_0." + extension) : file.getFileName();
                // Unlike the other branches, the item's MIME type is taken directly from
                // getOriginalPath, and its size from the source file.
                items.add(new AlbumMeta.AttachmentItem(name, file.getOriginalPath(), fpath, (int) new File(file
                        .getFilePath()).length(), screen, null, file.getPreviewName(), file
                        .getPreviewDescription(), true));
                payload.setItems(items);
                break;
        }
    }

    /**
     * 仅删除以"_teamwork_temp_"开头的临时文件。
     */
    public static void deleteTempFile(String url) {
        // Takes the part after the last slash; a string without a slash is checked as a whole,
        // since lastIndexOf returns -1 and the substring starts at 0. For example,
        // "/cache/_teamwork_temp_42.jpg" is deleted and "/cache/photo.jpg" is kept.
        String name = url.substring(url.lastIndexOf("/") + 1);
        if (!name.startsWith("_teamwork_temp_")) return;
        FileUtils.deleteFile(new File(url));
    }

    public void sendLocation(ConversationId conversationId, String title, String info, String
            snapshot, float lat, float lng, JSONObject extra) {
        // The parameters are captured by the Runnable without being declared final, which Java
        // allows because they are effectively final. snapshot is stored as the detail and info as
        // the address.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StarredMessage msg = newMessage(conversationId);
                LocationMetaData content = new LocationMetaData(conversationId.isGroup() ?
                        "tb_location_gp" : "tb_location", null);
                content.setExtra(extra);
                content.setTitle(title);
                content.setAddress(info);
                content.setDetail(snapshot);
                content.setCoordinate(new LocationMetaData.Coordinate(lat, lng));
                msg.setMeta(content);
                startLocationTask(conversationId, msg, false);
            }
        }).start();
    }

    private void startLocationTask(ConversationId conversationId, StarredMessage msg, boolean isSendAgain) {
        // Ignores messages whose meta type is not 6 (location), then follows the same register,
        // store, notify and submit order as text.
        if (msg.getMetaType() != 6) return;

        BaseSendingTask task = new MessageResultTask(context, session, msg,
                conversationId, service, databaseAdapter, this, this);
        if (conversationTasks.containsKey(conversationId)) {
            ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
            map.put(task.getMessage().getIdType(), task);
        } else {
            ConcurrentHashMap<Integer, BaseSendingTask> map = new ConcurrentHashMap<>();
            map.put(task.getMessage().getIdType(), task);
            conversationTasks.put(conversationId, map);
        }
        msg.setStatus(2);
        if (isSendAgain) {
            databaseAdapter.updateMessage(conversationId, msg);
            notifyMessageUpdated(conversationId, msg);
            notifyConversationUpdated(conversationId, msg);
        } else {
            databaseAdapter.insertMessage(conversationId, msg);
            notifyMessageSent(conversationId, msg);
            notifyConversationChanged(conversationId, msg);
        }
        executor.submit(task);
    }

    public void forwardMessages(ConversationId targetId, ConversationId sourceId,
                                ArrayList<Message.MessageId> ids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. Each forwarded message gets a new id and this account as
                // sender, but reuses the original's meta object.
                ArrayList<Message> originMessages = databaseAdapter.getMessagesByIds(sourceId, ids);
                ArrayList<Message> newMessages = new ArrayList<>();
                for (Message old : originMessages) {
                    StarredMessage msg = newForwardMessage(targetId, old);
                    switch (old.getMeta().getType()) {
                        case 2:
                            // A voice message is forwarded only if its audio file could be copied
                            // to the new message's path; otherwise it is silently left out.
                            boolean ok = copyVoiceForForward(context, session, old, msg);
                            if (ok) newMessages.add(msg);
                            break;
                        default:
                            newMessages.add(msg);
                            break;
                    }
                }
                for (Message message : newMessages) {
                    if (message.getMeta().getPendingFile() != null) {
                        // 转发的消息不携带pendingFile
                        ((StarredMessage)message).getMeta().setPendingFile(null);
                    }
                    // Types other than 1, 2, 3 and 6 are built above but not started. Attachments
                    // (3) skip the cache check of startFileTask and go through startForwardFile.
                    switch (message.getMeta().getType()) {
                        case 1:
                            startTextTask(targetId, (StarredMessage) message, false);
                            break;
                        case 2:
                            startVoiceTask(targetId, (StarredMessage) message, false);
                            break;
                        case 6:
                            startLocationTask(targetId, (StarredMessage) message, false);
                            break;
                        case 3:
                            startForwardFile(targetId, (StarredMessage) message);
                            break;
                    }
                    try {
                        // Successive starts are spaced by 500 ms, so forwarding ten messages takes
                        // about five seconds. An interrupt is printed and the loop carries on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void startForwardFile(ConversationId conversationId, StarredMessage msg) {
        // No meta-type check and no resend branch: the message is always inserted and announced as
        // new before MessageNotifyTask is submitted.
        BaseSendingTask task = new MessageNotifyTask(context, session, msg,
                conversationId, service, databaseAdapter, this, this);
        if (conversationTasks.containsKey(conversationId)) {
            ConcurrentHashMap<Integer, BaseSendingTask> map = conversationTasks.get(conversationId);
            map.put(task.getMessage().getIdType(), task);
        } else {
            ConcurrentHashMap<Integer, BaseSendingTask> map = new ConcurrentHashMap<>();
            map.put(task.getMessage().getIdType(), task);
            conversationTasks.put(conversationId, map);
        }
        msg.setStatus(2);
        databaseAdapter.insertMessage(conversationId, msg);
        notifyMessageSent(conversationId, msg);
        notifyConversationChanged(conversationId, msg);
        executor.submit(task);
    }

    private boolean copyVoiceForForward(Context context, AccountInfo account, Message msg,
                                        Message newMessage) {
        // True only when the destination file exists after the copy attempt; an IOException is
        // printed, and the existence check then decides.
        boolean result = false;
        String old = FilePaths.getVoicePath(context, account.getTbId(), msg);
        File f = new File(old);
        if (!f.exists()) {
            Logger.d("ForwardMessage", "Prepare Forward Voice Fail: Voice file not exist.");
        } else {
            String save = FilePaths.getForwardVoicePath(context, account.getTbId(), newMessage);
            File des = new File(save);
            try {
                FileUtils.copyFile(f, des);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!des.exists()) {
                Logger.d("ForwardMessage", "Prepare Forward Voice Fail: Copy file not exist.");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * 重新发送消息。
     *
     * @param conversationId 发送给谁
     * @param msg            消息体
     * @param runAsync       为true时在子线程中发送。
     */
    public void sendMessage(final ConversationId conversationId, final StarredMessage msg, final boolean runAsync) {
        if (runAsync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dispatchSend(conversationId, msg);
                }
            }).start();
        } else {
            dispatchSend(conversationId, msg);
        }
    }

    private void dispatchSend(ConversationId conversationId, StarredMessage msg) {
        // Receiver type 1 is set on every resent message before it is routed by meta type; unknown
        // types fall through to default and do nothing.
        msg.setReceiverType((short) 1);
        switch (msg.getMetaType()) {
            case 1:
                startTextTask(conversationId, msg, true);
                break;
            case 2:
                startVoiceTask(conversationId, msg, true);
                break;
            case 3:
                AlbumMeta album = (AlbumMeta) msg.getMeta();
                ArrayList<AlbumMeta.AttachmentItem> items = album.getItems();
                // The first item's MIME prefix picks the file type: "image/png" goes to IMAGE,
                // "video/mp4" to VIDEO, "text/vcard" to CONTACT, and anything else, such as
                // "application/pdf", to FILE. A message with no items is not resent.
                if (items == null || items.size() <= 0) return;
                AlbumMeta.AttachmentItem item = items.get(0);
                if (item.getMimeType().startsWith("image"))
                    startFileTask(MessageFileType.IMAGE, conversationId, msg, true);
                else if (item.getMimeType().startsWith("video"))
                    startFileTask(MessageFileType.VIDEO, conversationId, msg, true);
                else if (item.getMimeType().startsWith("text/vcard"))
                    startFileTask(MessageFileType.CONTACT, conversationId, msg, true);
                else
                    startFileTask(MessageFileType.FILE, conversationId, msg, true);
                break;
            case 6:
                startLocationTask(conversationId, msg, true);
                break;
            default:
                break;
        }
    }

    private StarredMessage newMessage(ConversationId conversationId) {
        StarredMessage msg = new StarredMessage();
        // Each call takes the next value from MessageCounter, so messages built in sequence get
        // distinct ids.
        msg.setMessageId(Message.MessageId.ofType(MessageCounter.nextCount(context)));
        // senderType holds the conversation id and encrypted holds isGroup; the recorder and
        // encoder callbacks rebuild the conversation key from exactly these two fields.
        msg.setSenderType(conversationId.getId());
        msg.setEncrypted(conversationId.isGroup());
        msg.setSenderId(this.session.getTbId());
        msg.setReceiverId(conversationId.getId());
        msg.setTimestamp(new Date());
        return msg;
    }

    private StarredMessage newForwardMessage(ConversationId conversationId, Message old) {
        StarredMessage msg = new StarredMessage();
        msg.setMessageId(Message.MessageId.ofType(MessageCounter.nextCount(context)));
        msg.setSenderType(conversationId.getId());
        msg.setEncrypted(conversationId.isGroup());
        msg.setSenderId(this.session.getTbId());
        msg.setReceiverId(conversationId.getId());
        msg.setTimestamp(new Date());
        // Shares the original's meta rather than building a new one; forwardMessages later clears
        // the pending file on it.
        msg.setMeta(old.getMeta());
        return msg;
    }

    /**
     * 文件消息的类型。
     */
    public class MessageFileType {
        /**
         * Not handled by any switch here; isValidFiles rejects it.
         */
        public static final int UNKNOWN = -1;
        public static final int IMAGE = 0;
        public static final int VIDEO = 1;
        public static final int CONTACT = 2;
        public static final int FILE = 3;
    }
}
