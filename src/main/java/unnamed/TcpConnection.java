/*
 * Keeps one long-lived TCP or SSL socket to a server picked from a list fetched over HTTP, and
 * splits its byte stream into packets for a PacketDispatcher. connect() starts a loop thread
 * running run(), which opens the socket, handshakes through the SslEngine, starts a SendingThread
 * and a heartbeat Timer, and then blocks in readSocket(). Outgoing messages pass through sendQueue
 * to the SendingThread, while received bytes are joined with pendingBytes and split by
 * parsePackets(). After a failure the loop schedules an alarm and waits on readyLock until close()
 * asks it to reconnect or handleError() stops it. The flags started, running, reconnectPending and
 * handshakeInProgress are shared by the loop, timer, alarm and caller threads and decide what each
 * pass of the loop does.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allara.teamwork.base.service.AlarmTimerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.gson.reflect.TypeToken;

/**
 * Runnable supplies the body of the loop thread, and the alarm callback receives the reconnect
 * alarm scheduled by scheduleReconnect().
 */
public class TcpConnection extends Connection implements AlarmTimerService.AlarmCallback, Runnable, MessageListener2, PacketDispatcher.PacketListener {
    private static final String TAG = "TBTCPConnection";
    private static final String CONNECTION_LIST_KEY = "CONNECTION_LIST";
    private static final int HEARTBEAT_INTERVAL_MS = 15000;
    /**
     * The counter must exceed this value, so it takes three unanswered sends before a tick calls
     * onHeartbeatTimeout(); with ticks 15000 ms apart, the sends at 0, 15 and 30 s raise it to 3
     * and the tick at 45 s times out.
     */
    private static final int MAX_MISSED_HEARTBEATS = 2;
    /**
     * Sent on each heartbeat tick, and removed from the front of incoming data before each packet
     * header is read.
     */
    private static final byte[] HEARTBEAT_PACKET = new byte[]{0x00, 0x00};
    
    /**
     * Identifier passed to AlarmTimerService; onAlarm() acts only on this value.
     */
    private static final int RECONNECT_ALARM_ID = 1;
    private Context context;
    private AccessToken session;
    private String appKey;
    private String clientId;
    private ConnectionOptions options;//连接配置项
    /**
     * Servers from fetchConnectionList(); it is set to null once every entry has been used, so the
     * next reconnect fetches a new list.
     */
    private ArrayList<ConnectionInfo> connectionList;
    private SocketAddress socketAddress;//ip:port,socket连接的对端
    private SocketTransport socketWrapper;//SSL或普通TCP实现
    private SslEngine sslEngine;
    private Thread connectionThread;//运行TcpConnection主循环的线程
    private JsonHelper jsonHelper;
    /**
     * Index of the next entry reconnectSocket() will take; it is incremented right after an entry
     * is used, so while connected it points one past the current server.
     */
    private int connectionIndex = 0;
    private HandshakeController handshakeController;
    private HandshakeInfo handshakeInfo;//handshake阶段需要发送的信息
    private final Object readyLock = new Object();//断开后等待重连通知
    private final Object loopLock = new Object();//等待connectionThread退出
    /**
     * Bytes left over from the last parsePackets() call (an incomplete header or body), prepended
     * to the next read and cleared for each new socket.
     */
    private byte[] pendingBytes = null;
    private byte[] readBuffer = new byte[1024];
    private PacketDispatcher packetDispatcher;//收到的包交给PacketDispatcher分发
    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;
    /**
     * Guarded by its own monitor: the enqueue methods add and notifyAll, the SendingThread waits
     * and polls, and disconnect() clears it.
     */
    protected Queue<TcpPacket> sendQueue = new LinkedList<TcpPacket>();
    private SendingThread sendingThread;
    /**
     * started is true between connect() and handleError(); running keeps the loop working;
     * reconnectPending asks the loop to open a socket and handshake; handshakeInProgress, when
     * true, makes reconnectSocket() retry the same server instead of the next one.
     */
    private AtomicBoolean started;
    private AtomicBoolean running;
    private AtomicBoolean handshakeInProgress;
    private AtomicBoolean reconnectPending;
    private int missedHeartbeats = 0;//sendHeartbeat时计数,收到心跳时清0
    private Timer heartbeatTimer;//心跳计时器

    /**
     * Delay bounds in milliseconds for nextReconnectDelay(): the short pair (3000 to 5000) when
     * autoReconnect is false, and the long pair (300000 to 600000) when it is true.
     */
    private int shortRetryMin = 3000;
    private int shortRetryMax = 5000;
    private int longRetryMin = 5 * 60 * 1000;
    private int longRetryMax = 10 * 60 * 1000;

    /**
     * Only stores state and creates helpers; no thread or socket exists until connect().
     */
    public TcpConnection(Context context, AccessToken session, String appKey, String clientId, ConnectionOptions options) {
        this.context = context;
        this.jsonHelper = new JsonHelper();
        this.packetDispatcher = new PacketDispatcher(this);
        this.session = session;
        this.appKey = appKey;
        this.clientId = clientId;
        this.options = options;
        this.started = new AtomicBoolean();
        this.running = new AtomicBoolean();
        this.reconnectPending = new AtomicBoolean();
        this.handshakeInProgress = new AtomicBoolean();
    }

    public AccessToken getSession() {
        return session;
    }

    public ConnectionOptions getOptions() {
        return options;
    }

    public void setOptions(ConnectionOptions options) {
        this.options = options;
    }

    /**
     * 缓存服务器提供的连接列表
     */
    private synchronized void saveConnectionList(ArrayList<ConnectionInfo> connectionList) {
        // The preferences file name includes the session's TbId, so each account keeps its own
        // cached list; commit() writes synchronously.
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG + "_" + session.getTbId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String connectionList_Json = jsonHelper.toJson(connectionList);
        editor.putString(CONNECTION_LIST_KEY, connectionList_Json);
        editor.commit();
    }

    /**
     * 从缓存取连接列表
     */
    private synchronized ArrayList<ConnectionInfo> loadConnectionList() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG + "_" + session.getTbId(), Context.MODE_PRIVATE);
        String connectionList_Json = sharedPreferences.getString(CONNECTION_LIST_KEY, null);
        ArrayList<ConnectionInfo> connectionList = null;
        // A missing or empty stored string, or JSON that parses to null, ends in an empty list, so
        // callers never receive null.
        if (!TextUtils.isEmpty(connectionList_Json))
            connectionList = jsonHelper.fromJson(connectionList_Json, new TypeToken<ArrayList<ConnectionInfo>>() {
            }.getType());
        if (connectionList == null)
            return new ArrayList<ConnectionInfo>();
        return connectionList;
    }

    /**
     * 删除缓存连接列表
     */
    private synchronized void clearConnectionList() {
        // Removes only the list key from the same per-account preferences file that save and load
        // use.
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG + "_" + session.getTbId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(CONNECTION_LIST_KEY);
        editor.commit();
    }

    /**
     * 从服务器拉取连接列表
     */
    private ArrayList<ConnectionInfo> fetchConnectionList() throws ApiException2 {
        ArrayList<ConnectionInfo> connectionInfos = null;
        // Without a network the method returns null without making a request, and
        // reconnectSocket() turns that null into error 101.
        if (DeviceIdProvider.isNetworkAvailable(context)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("clientType", "1");
            params.put("appKey", appKey);
            params.put("token", session.getToken());
            params.put("loginType", "2");
            String url = ApiUrls.buildUrl("api/connector");
            ApiResponse response = ApiClient.post(url, params);
            // The list is read from data.data.connectionList in the response body; each object
            // supplies ip and a tcp port, and optInt gives 0 when tcp is absent.
            if (response != null && response.isSuccess() && response.getData() != null) {
                JSONObject data = response.getData().optJSONObject("data");
                if (data != null) {
                    JSONArray array = data.optJSONArray("connectionList");
                    // An absent or empty array leaves connectionInfos null, so the caller treats
                    // it like a failed fetch.
                    if (array != null && array.length() > 0) {
                        connectionInfos = new ArrayList<ConnectionInfo>();
                        int count = array.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject host = array.optJSONObject(i);//创建一个ConnectionInfo
                            if (host != null) {
                                String ip = host.optString("ip");
                                int tcpPort = host.optInt("tcp");
                                ConnectionInfo connectionInfo = new ConnectionInfo();
                                connectionInfo.ip = ip;
                                connectionInfo.port = tcpPort;
                                connectionInfos.add(connectionInfo);
                            }
                        }
                    }
                }
            } else if (response != null && response.getError() != null && response.getError().getMessageCode() == 100) {
                throw new ApiException2(1);
            }
        }
        return connectionInfos;
    }

    /**
     * The main loop of the TCPConnection thread.
     */
    @Override
    public void run() {
        //判断循环继续
        while (isReady() && running.get()) {
            //需要(重新)连接
            if (reconnectPending.get()) {
                // The enclosing while tests started and running before each pass. If running turns
                // false during a pass, control goes to the wait branch below instead of leaving
                // the loop at once.
                if (running.get()) {
                    setState(ConnectionState.CONNECTING, null);
                    try {
                        // Any failure here clears running, so the handshake below is skipped and
                        // the pass ends in the scheduleReconnect() wait branch.
                        reconnectSocket();
                    } catch (Exception ex) {
                        if (ex instanceof ApiException2) {
                            ApiException2 apiException = (ApiException2) ex;
                            switch (apiException.getErrorCode()) {
                                default:
                                    reconnectPending.set(false);
                                    running.set(false);
                                    Logger.warn(TAG, "ConnectionState: reconnectSocket Fail: " + apiException.getErrorCode());
                                    break;
                            }
                        } else {
                            reconnectPending.set(false);
                            running.set(false);
                            Logger.warn(TAG, "ConnectionState: reconnectSocket Fail: " + ex.getMessage());
                        }
                        setState(ConnectionState.DISCONNECTED, ex);
                    }
                }
                if (running.get()) {
                    // Cleared before the handshake so that, if this attempt fails and a later
                    // alarm reconnects, reconnectSocket() moves on to the next server; a later
                    // read failure sets it again so the same server is retried.
                    handshakeInProgress.set(false);
                    try {
                        // The sending thread and heartbeat start only after the handshake, because
                        // writeBuffer() writes nothing until startSending() sets the thread's
                        // running flag; handshake bytes go through forceWrite() instead.
                        performHandshake();
                        reconnectPending.set(false);
                        //启动发送线程
                        sendingThread.startSending();
                        //每15s发送心跳数据
                        startHeartbeat();
                        setState(ConnectionState.CONNECTED, null);
                    } catch (Exception ex) {
                        if (ex instanceof ApiException2) {
                            ApiException2 apiException = (ApiException2) ex;
                            switch (apiException.getErrorCode()) {
                                default:
                                    reconnectPending.set(false);
                                    running.set(false);
                                    Logger.warn(TAG, "ConnectionState: handshake Fail: " + apiException.getErrorCode());
                                    break;
                            }
                        } else {
                            reconnectPending.set(false);
                            running.set(false);
                            Logger.warn(TAG, "ConnectionState: handshake Fail: " + ex.getMessage());
                        }
                        // performHandshake() may have thrown before its own stop() call, so the
                        // controller it started is stopped here.
                        if (handshakeController != null)
                            handshakeController.stop();
                        setState(ConnectionState.DISCONNECTED, ex);
                    }
                }
            }
            if (running.get()) {
                if (!reconnectPending.get()) {
                    try {
                        // Blocks until the server sends bytes or the socket is torn down.
                        readSocket();
                    } catch (Exception ex) {
                        if (ex instanceof ApiException2) {
                            ApiException2 apiException = (ApiException2) ex;
                            switch (apiException.getErrorCode()) {
                                // Code 104 comes from an end of stream or an IOException during
                                // the read. The socket is dropped and the next pass reconnects
                                // without delay, with handshakeInProgress set so reconnectSocket()
                                // steps connectionIndex back to the same server.
                                case 104:
                                    if (running.get()) {
                                        disconnect();
                                        reconnectPending.set(true);
                                        handshakeInProgress.set(true);
                                        running.set(true);
                                    }
                                    break;
                                // Any other code, or any other exception, clears running after
                                // this pass's running check, so the while test ends the loop and
                                // the connection is closed instead of rescheduled.
                                default:
                                    reconnectPending.set(false);
                                    running.set(false);
                                    break;
                            }
                            Logger.warn(TAG, "ConnectionState: read Fail: " + apiException.getErrorCode());
                        } else {
                            reconnectPending.set(false);
                            running.set(false);
                            Logger.warn(TAG, "ConnectionState: read Fail: " + ex.getMessage());
                        }
                        setState(ConnectionState.DISCONNECTED, ex);
                    }
                }
            } else {
                // Reached when a reconnect or handshake failure cleared running in this pass. An
                // alarm is scheduled and the thread sleeps on readyLock until close() sets running
                // and notifies, or handleError() clears running and notifies so the loop ends.
                scheduleReconnect();
                synchronized (readyLock) {
                    try {
                        readyLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached when started or running is false at the top of a pass. handleError() tears down
        // if started is still set, and notifyAll lets a connect() waiting on loopLock start a new
        // thread.
        setState(ConnectionState.DISCONNECTED, null);
        synchronized (loopLock) {
            Logger.info(TAG, "Connection loop exit. Stop the connection.");
            handleError(null);
            connectionThread = null;
            loopLock.notifyAll();
        }
    }

    /**
     * 分发接收到的消息
     *
     * @param cloudAck
     */
    @Override
    public void onMessageReceived(CloudAck cloudAck) {
        // Called for each message decoded by the PacketDispatcher; after logging its fields, it
        // hands the message to dispatchMessage().
        Logger.info(TAG, "Message Received: " + (int) cloudAck.getMsgType() + "/" + cloudAck.getSenderId() + "/" + cloudAck.getReceiverId() + "/" + cloudAck.getAckType() + "/" + cloudAck.getMsgId() + "/" + cloudAck.getSequenceId() + "/" + cloudAck.getLocalId());
        dispatchMessage(cloudAck);
    }

    /*
     * 从socket读取数据 解析数据
     */
    private void readSocket() throws ApiException2 {
        Logger.info(TAG, "Socket Read Start");
        int numRead;
        // A fresh 1024-byte buffer on each call; a single read may return part of a packet or
        // several packets.
        readBuffer = new byte[1024];
        byte[] tmp = null;
        try {
            numRead = inputStream.read(readBuffer, 0, readBuffer.length);
            Logger.info(TAG, "Num Read: " + numRead);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ApiException2(104);
        }

        // End of stream is reported as code 104, the same as a read IOException, so run()
        // reconnects.
        if (numRead == -1) {
            throw new ApiException2(104);
        } else {
            byte[] pendingBytesCopy = null;
            if (pendingBytes != null)
                pendingBytesCopy = pendingBytes.clone();
            byte[] readBufferCopy = readBuffer.clone();
            // Example: 5 pending bytes plus 20 newly read bytes give a 25-byte array with the old
            // bytes first, preserving stream order.
            if (null != pendingBytesCopy) {
                tmp = new byte[pendingBytesCopy.length + numRead];
                System.arraycopy(pendingBytesCopy, 0, tmp, 0, pendingBytesCopy.length);
                System.arraycopy(readBufferCopy, 0, tmp, pendingBytesCopy.length, numRead);
            } else {
                tmp = new byte[numRead];
                System.arraycopy(readBufferCopy, 0, tmp, 0, numRead);
            }

            // Whatever parsePackets() could not complete becomes pendingBytes; a fully consumed
            // buffer comes back as an empty array, which adds nothing on the next read.
            byte[] unparsedBytes = parsePackets(tmp);
            if (unparsedBytes != null)
                pendingBytes = unparsedBytes.clone();
            else
                pendingBytes = null;
        }
    }

    /**
     * 解析一个或多个包,返回没有解析的剩余部分
     */
    private byte[] parsePackets(byte[] bytes) throws ApiException2 {
        byte[] tmp = null;
        if (bytes != null) {
            tmp = bytes.clone();
            // Each pass strips at most one heartbeat marker from the front before reading a
            // header.
            while (tmp.length > 0) {
                //剥心跳包
                tmp = stripHeartbeatPrefix(tmp);
                // A header takes 8 bytes, but this test requires more than 8, so a buffer of
                // exactly 8 bytes is returned whole and waits for the next read.
                if (tmp.length > 8) {
                    byte[] header = new byte[8];
                    System.arraycopy(tmp, 0, header, 0, 8);
                    // A header that parseHeader() cannot read, or a negative body length, raises
                    // 102, which makes run() end the loop.
                    TcpPacket tbtcpPacket = TcpPacket.parseHeader(header);
                    if (tbtcpPacket != null) {
                        int bodyLength = tbtcpPacket.getBodyLength();
                        if (bodyLength < 0)
                            throw new ApiException2(102);
                        // Example: the header gives a 100-byte body but only 60 bytes follow it;
                        // the whole buffer, header included, is returned and parsed again after
                        // the next read.
                        if (tmp.length - 8 < bodyLength)
                            return tmp;
                        byte[] data = new byte[bodyLength];
                        System.arraycopy(tmp, 8, data, 0, bodyLength);
                        tbtcpPacket.setBody(data);
                        //消息中转站
                        packetDispatcher.dispatch(tbtcpPacket);
                        // Advances past the packet by its getLength(); any remainder is parsed on
                        // the next pass.
                        if (tmp.length - tbtcpPacket.getLength() > 0) {
                            byte[] temp = new byte[tmp.length - tbtcpPacket.getLength()];
                            System.arraycopy(tmp, tbtcpPacket.getLength(), temp, 0, temp.length);
                            tmp = temp;
                        } else
                            tmp = new byte[0];
                    } else
                        throw new ApiException2(102);
                } else return tmp;
            }
        } else
            Logger.warn(TAG, "Trying to handle null received bytes.");
        // A null input only logs and returns null, which readSocket() treats as nothing pending.
        return tmp;
    }

    private void setSocketAddress(String host, int port) {
        socketAddress = new InetSocketAddress(host, port);
    }

    private void reconnectSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException, ApiException2 {
        // These process-wide properties are set on every attempt, before the address is created
        // and the socket opened.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        Logger.info(TAG, "ReconnectSocket: Start");
        // handleError() may clear started while this thread is reconnecting, and code 108 then
        // ends the attempt.
        if (!started.get()) {
            throw new ApiException2(108);
        }
        if (!DeviceIdProvider.isNetworkAvailable(context)) {
            throw new ApiException2(100);
        }

        // When handshakeInProgress is false, running past the end drops the list so it is fetched
        // again; when it is true, the index steps back one so the server just used is tried again.
        // Example: with 3 entries, after using entry 2 the index is 3, so the list is reset; after
        // a read failure on entry 0 the index goes from 1 back to 0.
        if (connectionList != null) {
            if (handshakeInProgress.get() == false) {
                if (connectionIndex >= connectionList.size()) {
                    connectionIndex = 0;
                    connectionList = null;
                }
            } else { //handshake in progress
                connectionIndex--;
            }
        }

        // With caching off, the list is fetched on every attempt and the index restarts at 0, so
        // the first entry is always the one used.
        if (connectionList == null || !options.isCacheConnectionList()) {
            Logger.info(TAG, "ReconnectSocket: Fetch new connectionList...");
            connectionList = fetchConnectionList();
            if (connectionList == null) {
                throw new ApiException2(101, null);
            }
            connectionIndex = 0;
        }

        // Builds the transport, streams and a new SendingThread together. A Thread can be started
        // only once, so each socket needs a new one, and pendingBytes is cleared so bytes from the
        // old stream are not mixed in.
        synchronized (this) {
            ConnectionInfo connectionInfo = connectionList.get(connectionIndex++);
            Logger.info(TAG, "ReconnectSocket: Connection IpPort: " + connectionInfo.ip + "/" + connectionInfo.port + "/" + connectionIndex);
            setSocketAddress(connectionInfo.ip, connectionInfo.port);
            if (options.isUseSsl())
                socketWrapper = new SslSocketTransport(context, socketAddress);
            else
                socketWrapper = new PlainSocketTransport(socketAddress);
            socketWrapper.connect();
            inputStream = new BufferedInputStream(socketWrapper.getInputStream());
            outputStream = new BufferedOutputStream(socketWrapper.getOutputStream());
            sendingThread = new SendingThread();
            pendingBytes = null;
            Logger.info(TAG, "ReconnectSocket: Success");
        }
    }

    /**
     * 填充handshake信息,创建handshakeController
     */
    private void createHandshakeController() {
        // Each handshake gets a new builder, SslEngineImpl and HandshakeController, so no engine
        // state carries over from an earlier socket; this object is registered as the controller's
        // listener.
        HandshakeInfoBuilder hsBuilder = new HandshakeInfoBuilder();
        hsBuilder.setUserId(session.getToken())
                .setProtocolVersion(session.getTbId())
                .setClientType("1")
                .setDeviceId(DeviceIdProvider.getDeviceUuid(context))
                .setDeviceModel(DeviceIdProvider.getAppVersionName(context))
                .setOsVersion(DeviceIdProvider.getLocaleName())
                .setAppKey(appKey).setKeepAlive(options.isKeepAlive())
                .setRetryCount(options.getRetryCount()).setReconnectEnabled(true);
        handshakeInfo = hsBuilder.build();

        sslEngine = new SslEngineImpl(handshakeInfo);//sslEngine需要handshakeInfo来创建

        handshakeController = new HandshakeController(sslEngine);

        handshakeController.setListener(this);
    }

    /**
     * 执行握手
     */
    private void performHandshake() throws ApiException2 {
        createHandshakeController();
        // If the new engine already reports FINISHED, the method returns without starting the
        // controller, and run() continues as though the handshake succeeded.
        if (sslEngine.getResult().getHandshakeStatus() == SslEngineResult.HandshakeStatus.FINISHED) {
            Logger.error(TAG, "HandShake Error: HandShake status already finished.");
            return;
        }
        handshakeController.start();
        Logger.info(TAG, "HandShake Start.");
        Logger.info(TAG, "HandShakeInfo: " + handshakeInfo.toString());
        // myNetData receives output from wrap(), and peerNetData collects server bytes for
        // unwrap().
        ByteBuffer myNetData = ByteBuffer.allocate(1024);
        ByteBuffer peerNetData = ByteBuffer.allocate(1024);

        SslEngineResult.HandshakeStatus status = sslEngine.getResult().getHandshakeStatus();


        while (status != SslEngineResult.HandshakeStatus.FINISHED && status != SslEngineResult.HandshakeStatus.NOT_HANDSHAKING) {

            switch (status) {
                case NEED_UNWRAP:

                    byte[] serverResponseBytes = new byte[1024];

                    int numRead = 0;
                    try {
                        // Reads at most peerNetData.remaining() bytes so put() cannot overflow;
                        // compact() afterwards moves any bytes unwrap() left unconsumed to the
                        // front for the next read.
                        numRead = inputStream.read(serverResponseBytes, 0, peerNetData.remaining());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any read failure, including streams closed by onHandshakeTimeout()
                        // through disconnect(), ends the handshake with code 106.
                        throw new ApiException2(106);
                    }

                    if (numRead == -1) {
                        Logger.warn(TAG, "Handshake socket read -1.");
                        throw new ApiException2(106);
                    } else {
                        peerNetData.put(serverResponseBytes, 0, numRead);
                        ((Buffer) peerNetData).flip();
                        sslEngine.unwrap(peerNetData);
                        peerNetData.compact();
                    }

                    break;

                case NEED_WRAP:
                    ((Buffer) myNetData).clear();
                    // After clear(), wrap() fills from position 0, and rewind() resets the
                    // position so get() copies exactly getBytesProduced() bytes from the start.
                    int netByteToSend = sslEngine.wrap(myNetData).getBytesProduced();
                    if (netByteToSend > 0) {
                        byte[] handshakeBytesToSend = new byte[netByteToSend];
                        // set position back to 0
                        ((Buffer) myNetData).rewind();
                        myNetData.get(handshakeBytesToSend);
                        ByteBuffer writeBuffer = ByteBuffer.wrap(handshakeBytesToSend);

                        // forceWrite() is used because the sending thread's running flag is still
                        // false during the handshake; its boolean result is not checked here.
                        if (null != sendingThread)
                            sendingThread.forceWrite(writeBuffer);
                    }

                    break;
                default:
                    break;
            }
            status = sslEngine.getResult().getHandshakeStatus();
        }

        // The loop also stops on NOT_HANDSHAKING, which is reported as failure code 106.
        if (status != SslEngineResult.HandshakeStatus.FINISHED) {
            Logger.warn(TAG, "Handshake finish with non-FINISHED state.");
            throw new ApiException2(106);
        }
        handshakeController.stop();
        Logger.info(TAG, "HandShake Finish.");
    }

    @Override
    public void onHandshakeTimeout() {
        // Tearing down the socket makes the blocked handshake read fail with 106, so run() ends up
        // scheduling a reconnect.
        Logger.error(TAG, "HandShake Timeout.");
        disconnect();
    }


    @Override
    public void onAlarm(int identifier) {
        // The reconnect alarm calls close(), which in this class restarts the connection rather
        // than ending it.
        switch (identifier) {
            case RECONNECT_ALARM_ID:
                close();
                break;
        }
    }

    /**
     * 剥离服务端发来的位于数据开头的心跳包
     */
    private byte[] stripHeartbeatPrefix(byte[] data) {
        // Only a marker at the very start is removed, and only one per call; data shorter than the
        // marker is returned unchanged.
        if (data.length < HEARTBEAT_PACKET.length)
            return data;
        byte[] heartbeat = new byte[HEARTBEAT_PACKET.length];
        System.arraycopy(data, 0, heartbeat, 0, heartbeat.length);

        if (Arrays.equals(heartbeat, HEARTBEAT_PACKET)) {
            onHeartbeatReceived();
            byte[] temp = new byte[data.length - heartbeat.length];
            System.arraycopy(data, heartbeat.length, temp, 0, temp.length);
            data = temp;
        }
        return data;
    }

    /**
     * Start the heartbeat loop.
     */
    private void startHeartbeat() {
        // Cancels any earlier timer first so reconnects do not stack timers; ticks run at 0 ms and
        // then every 15000 ms.
        stopHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new HeartbeatTask(), 0, HEARTBEAT_INTERVAL_MS);
        Logger.info("Heartbeat", "Heartbeat Start with interval: " + HEARTBEAT_INTERVAL_MS);
    }

    /**
     * Stop the heartbeat loop.
     */
    private void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
            Logger.info("Heartbeat", "Heartbeat Stop.");
        }
    }

    /**
     * Try to send a heartbeat.
     * Return true if heartbeat succeed, false if any error occurs.
     */
    private boolean sendHeartbeat() {
        boolean result = false;
        if (running.get()) {
            // missedHeartbeats counts sends since the last heartbeat was received, whether or not
            // the write succeeded; onHeartbeatReceived() resets it from the loop thread while
            // parsing.
            if (missedHeartbeats > MAX_MISSED_HEARTBEATS) {
                // The timeout disconnects the socket, so the blocked readSocket() in the loop
                // thread fails and run() handles the failure.
                onHeartbeatTimeout();
                missedHeartbeats = 0;
            } else {
                try {
                    if (sendingThread != null)
                        result = sendingThread.writeBuffer(ByteBuffer.wrap(HEARTBEAT_PACKET));
                } catch (Exception e) {
                    result = false;
                }
                if (!result) {
                    Logger.error("Heartbeat", "Send Heartbeat: Fail @ Counter: " + missedHeartbeats + "/" + MAX_MISSED_HEARTBEATS);
                } else {
                    Logger.info("Heartbeat", "Send Heartbeat: Success");
                }
                missedHeartbeats++;
            }
        }
        return result;
    }

    private void onHeartbeatReceived() {
        missedHeartbeats = 0;
        Logger.info("Heartbeat", "Receive Heartbeat.");
    }

    private void onHeartbeatTimeout() {
        Logger.info("Heartbeat", "Heartbeat Timeout.");
        disconnect();
    }

    public void setReconnectDelays(int min, int max) {
        // Non-positive arguments keep the old bound. While started and disconnected, the alarm is
        // rescheduled so the new range takes effect at once.
        if (min > 0)
            shortRetryMin = min;
        if (max > 0)
            shortRetryMax = max;
        if (isReady() && getState() == ConnectionState.DISCONNECTED)
            scheduleReconnect();
    }

    /**
     * Follows the same rules as setReconnectDelays(), for the range used while autoReconnect is
     * true.
     */
    public void setLongReconnectDelays(int min, int max) {
        if (min > 0)
            longRetryMin = min;
        if (max > 0)
            longRetryMax = max;
        if (isReady() && getState() == ConnectionState.DISCONNECTED)
            scheduleReconnect();
    }

    public void scheduleReconnect() {
        // When the alarm fires, onAlarm() calls close(), which wakes the loop waiting on
        // readyLock.
        int interval = nextReconnectDelay();
        Logger.info(TAG, "Schedule Reconnect with Interval: " + interval);
        AlarmTimerService.getInstance(context).schedule(this, RECONNECT_ALARM_ID, interval, false);
    }

    public void cancelReconnect() {
        Logger.info(TAG, "Cancel Schedule Reconnect.");
        AlarmTimerService.getInstance(context).cancel(this, RECONNECT_ALARM_ID);
    }

    private int nextReconnectDelay() {
        int result = 0;
        Random random = new Random();
        // nextInt(max - min + 1) + min gives a value from min to max inclusive; with the short
        // defaults, nextInt(2001) + 3000 yields 3000 to 5000 ms.
        if (autoReconnect)
            result = random.nextInt(longRetryMax - longRetryMin + 1) + longRetryMin;
        else
            result = random.nextInt(shortRetryMax - shortRetryMin + 1) + shortRetryMin;
        return result;
    }

    @Override
    public void close() {
        Logger.info(TAG, "Reconnect.");
        // Acts only when started: it drops the old socket, sets running and reconnectPending, and
        // wakes the loop thread waiting on readyLock. When not started, handleError() only logs.
        if (isReady()) {
            //disconnect the old one
            disconnect();
            //set the flags.
            running.set(true);
            reconnectPending.set(true);
            //and signal the thread.
            synchronized (readyLock) {
                readyLock.notify();
            }
        } else {
            handleError(null);
        }
    }

    @Override
    public void connect() {
        // A second call while started only logs.
        if (started.get()) {
            Logger.info(TAG, "Start Error: Connection already started.");
        } else {
            //set the flags.
            running.set(true);
            reconnectPending.set(true);
            handshakeInProgress.set(false);
            // If an earlier loop thread still exists, this waits on loopLock for its exit
            // notification before a new thread is created.
            synchronized (loopLock) {
                if (null != connectionThread) {
                    try {
                        loopLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                connectionThread = null;
            }
            // started is set before the thread starts, because both the loop's while test and
            // reconnectSocket() require it.
            synchronized (this) {
                started.set(true);
                //start the connection thread.
                connectionThread = new Thread(this);
                connectionThread.start();
            }
            Logger.info(TAG, "Connection sStarted.");
        }
    }

    @Override
    public void disconnect() {
        // Stops the handshake controller, heartbeat, reconnect alarm and sending thread, then
        // empties sendQueue, so packets queued for the old socket are dropped rather than sent on
        // the next one.
        if (handshakeController != null)
            handshakeController.stop();

        stopHeartbeat();

        cancelReconnect();

        if (null != sendingThread) {
            sendingThread.stopSending();
            sendingThread = null;
        }

        sendQueue.clear();

        // The loop thread and a stopping thread may both get here: each works on its own reference.
        SocketTransport transport = socketWrapper;
        if (transport != null) {
            synchronized (transport) {
                // For plain TCP, each half of the socket is shut down before its stream closes;
                // with SSL this step is skipped and only the streams and transport are closed.
                if (!options.isUseSsl()) {
                    try {
                        transport.getSocket().shutdownInput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        inputStream = null;
                    }
                }

                if (!options.isUseSsl()) {
                    try {
                        transport.getSocket().shutdownOutput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        outputStream = null;
                    }
                }
                try {
                    transport.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Each close step catches its own exception so the following steps still run,
                    // and the finally blocks null the fields before the next socket is built.
                    socketWrapper = null;
                }

            }
        }
        Logger.info(TAG, "Connection Stoped.");
    }

    @Override
    public void handleError(Exception getException) {
        // Clears all loop flags, tears down the socket, then interrupts the loop thread and
        // notifies readyLock so a loop waiting after a failure wakes, finds running false and
        // exits.
        if (!started.get()) {
            Logger.error(TAG, "Close error: Connection already closed.");
        } else {
            reconnectPending.set(false);
            handshakeInProgress.set(false);
            running.set(false);
            disconnect();
            if (connectionThread != null) {
                connectionThread.interrupt();
                synchronized (readyLock) {
                    readyLock.notify();
                }
            }
            started.set(false);
            Logger.error(TAG, "Connection Closed.");
        }
    }

    /**
     * Determine whether the connection is ready.
     *
     * @return true if the connection is ready, else false.
     */
    @Override
    public boolean isReady() {
        // Ready means started, not that a socket is open; send() checks isConnected() separately.
        return started.get();
    }

    /**
     * If we have been disconnected then schedule a reconnection
     */
    @Override
    public void setAutoReconnect(boolean autoReconnect) {
        // Switching modes while disconnected reschedules the alarm using the delay range of the
        // new mode.
        super.setAutoReconnect(autoReconnect);

        if (isReady() && getState() == ConnectionState.DISCONNECTED) {
            scheduleReconnect();
        }
    }

    @Override
    public void send(CloudAck message) {
        // Both checks only log; the message is encoded and queued regardless, and it is dropped if
        // disconnect() clears the queue before a SendingThread writes it.
        if (!isReady()) {
            Logger.warn(TAG, "Try to send message when Connection is Closed");
        }
        if (!isConnected()) {
            Logger.error(TAG, "Try to send message when Connection is not Connected");
        }
        Logger.info(TAG, "TCP send message: " + message.getSenderId() + "/" + message.getReceiverId() + "/" + message.getAckType() + "/" + message.getMsgId() + "/" + message.getTimestamp().getTime());
        TcpPacket packet = PacketEncoder.encode(message);
        enqueue(packet);
    }

    private void enqueue(TcpPacket packet) {
        if (packet == null) {
            Logger.warn(TAG, "Send Error: Trying to send a null TBTCPPacket.");
        }

        // notifyAll wakes a SendingThread blocked in sendQueue.wait().
        synchronized (sendQueue) {
            sendQueue.add(packet);
            sendQueue.notifyAll();
        }
    }

    private void enqueueAll(List<TcpPacket> packets) {
        if (packets == null || packets.size() == 0) {
            Logger.warn(TAG, "Send Error: Trying to send an empty(null/size == 0) list of TBTCPPacket(s).");
        }

        synchronized (sendQueue) {
            sendQueue.addAll(packets);
            sendQueue.notifyAll();
        }
    }

    /**
     * One instance is created per socket in reconnectSocket() and started after the handshake; its
     * own running flag, separate from the outer one, controls writeBuffer().
     */
    class SendingThread extends Thread {
        private AtomicBoolean running = new AtomicBoolean();

        public SendingThread() {

        }

        @Override
        public void run() {
            // Waits once when the queue is empty; a wake-up from stopSending() or an interrupt
            // that finds the queue still empty returns to the loop test.
            while (running.get() && !isInterrupted()) {
                ByteBuffer data = null;
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty()) {
                        try {
                            sendQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag so isInterrupted() ends the loop.
                            Thread.currentThread().interrupt();
                        }
                    }

                    // Check if was woken up for termination:
                    if (sendQueue.isEmpty()) {
                        // Wrong queue state. Skip to check close condition.
                        continue;
                    }
                    final Encodable element = sendQueue.poll();
                    data = element.toByteBuffer();
                }

                try {
                    // The write happens outside the sendQueue lock so producers can keep adding
                    // during a slow write; a failed write is logged and that packet is not
                    // retried.
                    writeBuffer(data);
                } catch (Exception e) {
                    Logger.error(TAG, "Sending Thread write data fail: " + e.getMessage());
                }
            }
        }

        /**
         * Write data to OutputStream
         *
         * @param data :ByteBuffer data to be written
         * @return boolean
         */
        private boolean writeBuffer(ByteBuffer data) throws ApiException2 {
            boolean result = false;
            if (data == null) {
                Logger.warn(TAG, "Send Error: Data is null while trying to write data.");
            } else if (running.get()) {
                // Synchronized on this thread object, which forceWrite() also uses, so heartbeat,
                // handshake and queued writes do not interleave their bytes on the stream.
                synchronized (this) {
                    if (data.hasRemaining()) {
                        // Writes the whole backing array of the buffer, whatever its position or
                        // limit.
                        byte[] tmpBuff = ((ByteBuffer) data).array();
                        try {
                            outputStream.write(tmpBuff);
                            outputStream.flush();

                            Logger.info(TAG, "Send: " + tmpBuff.length + " bytes");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.warn(TAG, "Send Error: Exception when writing to outputStream.");
                            if (running.get()) { // 关闭时running为false,不抛出异常
                                throw new ApiException2(105);
                            } else
                                return result;
                        }
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Write data to OutputStream without checking the running flag
         *
         * @param data :ByteBuffer data to be written
         * @return boolean
         */
        private boolean forceWrite(ByteBuffer data) {
            // Returns false on failure without throwing, and writes even before startSending() has
            // set running.
            boolean result = false;
            if (data == null) {
                Logger.warn(TAG, "Send Error: Data is null while trying to write data.");
            } else {
                synchronized (this) {
                    if (data.hasRemaining()) {
                        byte[] tmpBuff = ((ByteBuffer) data).array();
                        try {
                            Logger.info(TAG, "Force send: " + tmpBuff.length + " bytes");
                            outputStream.write(tmpBuff);
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.warn(TAG, "Send Error: Exception when writing to outputStream.");
                            return result;
                        }
                        result = true;
                    }
                }
            }
            return result;
        }

        public void startSending() {
            Logger.info(TAG, "SendingThread start.");
            // running is set before start() so the first loop test in run() passes; start() throws
            // if it is called twice on the same instance.
            running.set(true);
            start();
        }

        public void stopSending() {
            Logger.info(TAG, "SendingThread close.");
            synchronized (sendQueue) {
                // The interrupt also breaks a wait that begins after this notify, since wait()
                // throws at once when the interrupt flag is set.
                running.set(false);
                // wake up the sending thread, so it can finish.
                sendQueue.notifyAll();
                interrupt();
            }
        }

        public void dispose() {
        }
    }


    /**
     * Runs on the Timer thread created in startHeartbeat(); each tick makes one sendHeartbeat()
     * call and ignores its result.
     */
    class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            sendHeartbeat();
        }
    }
}
