/*
 * Holds the per-account messaging objects and the link to the background TeamworkService for the
 * whole app. onCreate copies manifest meta-data into static settings and builds the sync helpers.
 * If a stored session exists and offline mode is off, it opens the account database and builds
 * MessageManager, TransferManager, ChatSessionManager and the SessionRouter, in that order, before
 * it starts and binds the service. Once the binding completes, the service goes to those managers
 * and a connection opens for the current session; packets from it are routed by type, and state
 * changes may pause the service, invalidate or clear the session and post alerts. Login, logout
 * and full account sync run as AsyncTasks and report through listener lists or a callback.
 */
package com.allara.teamwork;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.allara.teamwork.base.service.TeamworkService;
import com.allara.teamwork.notification.NotificationPoster;
import com.allara.teamwork.R;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AvatarColorCache;
import unnamed.ForegroundTracker;
import unnamed.LocationConfig;
import unnamed.ImageLoader;
import unnamed.AvatarManager;
import unnamed.OrganizationParser;
import unnamed.DownloadTaskManager;
import unnamed.DownloadTask;
import unnamed.StorageUtil;
import unnamed.LibraryInitializer;
import unnamed.ServiceStateListener;
import unnamed.SessionListener;
import unnamed.Account;
import unnamed.Logger;
import unnamed.FileUtil;
import unnamed.NetworkUtil;
import unnamed.ApiResponse;
import unnamed.HttpRequest;
import unnamed.UrlHelper;
import unnamed.TBConnection;
import unnamed.ConnectionException;
import unnamed.ActivityListener;
import unnamed.PacketListener;
import unnamed.TBSocketConnection;
import unnamed.ConnectionConfig;
import unnamed.Packet;
import unnamed.TokenLoginRequest;
import unnamed.RequestClient;
import unnamed.LoginRequest;
import unnamed.LoginResponse;
import unnamed.RequestExecutor;
import unnamed.KeyLoginRequest;
import unnamed.SecureFileUtil;
import unnamed.Session;
import unnamed.EncryptionConfig;
import unnamed.ChatMessage;
import unnamed.TransferMessage;
import unnamed.Conversation;
import unnamed.OutgoingMessage;
import unnamed.TransferManager;
import unnamed.RecallProcessor;
import unnamed.SessionRouter;
import unnamed.AttachmentContent;
import unnamed.ChatSessionManager;
import unnamed.FilePaths;
import unnamed.MessageSender;
import unnamed.MessageManager;
import unnamed.ConversationKey;
import unnamed.UnreadTracker;
import unnamed.NetworkConfigSync;
import unnamed.UserSync;
import unnamed.PushDispatcher;
import unnamed.GroupSync;
import unnamed.ContactSync;
import unnamed.DirectorySync;
import unnamed.GroupConfig;
import unnamed.NetworkConfig;
import unnamed.UserConfig;
import unnamed.ImageConstants;
import unnamed.AccountManager;
import unnamed.PushRegistrar;

/**
 * Subclass of the platform Application, so one instance lives for the whole process and its fields
 * hold state shared by every screen.
 */
public class TeamworkApplication extends Application {

    /**
     * Set to true as soon as bindService is requested and again when the binding completes; only
     * unbindTeamworkService clears it.
     */
    private boolean serviceConnected = false;
    /**
     * Stays null until onServiceConnected runs and goes back to null on disconnect; several
     * methods below dereference it directly.
     */
    private TeamworkService teamworkService;
    private PushDispatcher pushDispatcher;
    /**
     * Five sync helpers, built once in onCreate. The field names do not match their types:
     * conversationStore holds a ContactSync, contactStore a GroupSync, groupStore a UserSync and
     * userStore a DirectorySync, and the getters keep the same pairing.
     */
    private NetworkConfigSync syncManager;
    private ContactSync conversationStore;
    private GroupSync contactStore;
    private UserSync groupStore;
    private DirectorySync userStore;
    private AvatarManager avatarLoader;
    /**
     * Per-account store, opened by openDatabase and closed and nulled by clearCurrentSession; the
     * managers, the packet router and the background loaders all read it.
     */
    private UnreadTracker database;
    /**
     * The three managers and the router are rebuilt for each session by the start methods and
     * initSessionRouter, and released and nulled by clearCurrentSession.
     */
    private MessageManager messageManager;
    private ChatSessionManager chatSession;
    private TransferManager transferManager;
    private SessionRouter sessionRouter;
    /**
     * When true, neither onCreate nor onServiceConnected builds the managers or opens a
     * connection.
     */
    private boolean offlineMode;
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notify loop is iterating
     * without causing a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
    private CopyOnWriteArrayList<ServiceStateListener> stateListeners = new CopyOnWriteArrayList<ServiceStateListener>();
    /**
     * Assigned in onCreate rather than at declaration, and fed by connectionCallback for every
     * connection state change.
     */
    protected CopyOnWriteArrayList<ActivityListener> connectionListeners;
    /**
     * True while the app is in the background, as reported by networkListener; alert notifications
     * are posted only when it is true.
     */
    private boolean alertEnabled;

    /**
     * 业务层状态
     */
    public enum SessionState {
        Linked, // 完整连接
        SessionInvalid, // session过期
        Unlinked // 未连接
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; onServiceConnected fires later, so the flag
     * is set now so that unbindTeamworkService works even before that callback arrives.
     */
    void bindTeamworkService() {
        bindService(new Intent(this, TeamworkService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.serviceConnected = true;
    }

    /**
     * The guard stops a second call from unbinding twice, since the platform throws when
     * unbindService is given a connection that is not bound.
     */
    void unbindTeamworkService() {
        if (this.serviceConnected) {
            unbindService(this.serviceConnection);
            this.serviceConnected = false;
        }
    }

    /**
     * Receives the binding result for TeamworkService and finishes the startup that onCreate could
     * not complete without the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("TeamworkApplication", "TeamworkService connected Start.");
            // The binder is the in-process LocalBinder, so the cast yields the service instance
            // itself.
            TeamworkApplication.this.teamworkService = ((TeamworkService.LocalBinder) service).getService();

            // onCreate builds the managers before binding starts, so they were built with a null
            // service; each non-null manager is given the real one here. They are null in offline
            // mode or when no session is stored.
            if (TeamworkApplication.this.messageManager != null) {
                TeamworkApplication.this.messageManager.attachService(teamworkService);
            }

            if (TeamworkApplication.this.chatSession != null) {
                TeamworkApplication.this.chatSession.attachService(teamworkService);
            }

            if (TeamworkApplication.this.transferManager != null) {
                TeamworkApplication.this.transferManager.attachService(teamworkService);
            }

            // Connecting needs both the bound service and a stored session; in offline mode the
            // binding still completes but no connection is made.
            if (!TeamworkApplication.this.offlineMode) {
                final Session session = AccountManager.getCurrentSession(TeamworkApplication.this.getApplicationContext());
                if (session != null) {
                    // Push registration and the connection start first; a second registration path
                    // runs only when the session has no push token yet.
                    com.allara.teamwork.gcm.GcmRegistrar.register(TeamworkApplication.this.getApplicationContext(), session);
                    TeamworkApplication.this.connectAccount(session);

                    if (TextUtils.isEmpty(session.getPushToken())) {
                        PushRegistrar.register(TeamworkApplication.this);
                    }

                    // The database reads run off the main thread. Transition-state messages are
                    // reset before recall messages are processed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TeamworkApplication.this.loadTransitionMessages();
                            TeamworkApplication.this.loadRecallMessages(session);
                        }
                    }).start();
                }
            }

            // State listeners are told the service is ready in every case, including offline mode
            // and when there is no session.
            TeamworkApplication.this.serviceConnected = true;
            TeamworkApplication.this.notifyServiceConnected();
            Logger.info("TeamworkApplication", "TeamworkService connected.");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; serviceConnected stays true, so
            // isTeamworkServiceBound reports false through the null check.
            TeamworkApplication.this.teamworkService = null;
        }
    };

    /**
     * Starting the service as well as binding it keeps it running after an unbind, because a
     * started service lasts until it is stopped.
     */
    public void startTeamworkService() {
        Intent intent = new Intent(this, TeamworkService.class);
        startService(intent);
    }

    public TeamworkService getTeamworkService() {
        return this.teamworkService;
    }

    /**
     * True only after onServiceConnected has stored the service and before any disconnect has
     * cleared it.
     */
    public boolean isTeamworkServiceBound() {
        return this.teamworkService != null && this.serviceConnected;
    }

    public PushDispatcher getPushDispatcher() {
        return this.pushDispatcher;
    }

    public NetworkConfigSync getSyncManager() {
        return this.syncManager;
    }

    public ContactSync getConversationStore() {
        return this.conversationStore;
    }

    public GroupSync getContactStore() {
        return this.contactStore;
    }

    public UserSync getGroupStore() {
        return this.groupStore;
    }

    public DirectorySync getUserStore() {
        return this.userStore;
    }

    public AvatarManager getAvatarLoader() {
        return this.avatarLoader;
    }

    /**
     * Cancels the ContactSync, GroupSync and UserSync helpers; syncManager and userStore are not
     * cancelled here. It runs before new managers are built and at the start of every full sync.
     */
    public void stopStores() {
        if (this.conversationStore != null) {
            this.conversationStore.cancel();
        }

        if (this.contactStore != null) {
            this.contactStore.cancel();
        }

        if (this.groupStore != null) {
            this.groupStore.cancel();
        }
    }

    public UnreadTracker getDatabase() {
        return this.database;
    }

    public MessageManager getMessageManager() {
        return this.messageManager;
    }

    public ChatSessionManager getChatSession() {
        return this.chatSession;
    }

    public TransferManager getTransferManager() {
        return this.transferManager;
    }

    public SessionRouter getSessionRouter() {
        return this.sessionRouter;
    }

    /**
     * Closes any previous store first. If opening throws, it deletes that account's conversations
     * file (for TBId 42 that is "42_conversations.db"), opens again and sets the database-reset
     * flag. A second failure propagates to the caller.
     */
    public void openDatabase(Session session) {
        if (this.database != null) {
            this.database.close();
        }

        try {
            this.database = new UnreadTracker(getApplicationContext(), session.getTBId());
        } catch (Exception e) {
            e.printStackTrace();

            this.deleteDatabase(session.getTBId() + "_conversations.db");
            this.database = new UnreadTracker(getApplicationContext(), session.getTBId());
            // connectAsync reads this flag and picks sync mode 2 instead of 1 for the next
            // connection, then clears it.
            AccountManager.setDatabaseReset(getApplicationContext(), session.getTBId(), true);
        }
    }

    /**
     * Releases the previous manager before replacing it, so only one MessageManager is live at a
     * time.
     */
    public void startMessageManager(Session session, TeamworkService service, UnreadTracker database) {
        if (this.messageManager != null) {
            this.messageManager.release();
        }

        this.messageManager = new MessageManager(getApplicationContext(), session, service, database);
    }

    /**
     * Needs the TransferManager, so startTransferManager must run before this.
     */
    public void startChatSession(Session session, TeamworkService service, TransferManager transferManager, UnreadTracker database) {
        if (this.chatSession != null) {
            this.chatSession.release();
        }

        this.chatSession = new ChatSessionManager(getApplicationContext(), session, service, transferManager, database);
    }

    /**
     * Takes the MessageManager as its MessageSender, so startMessageManager must run before this.
     */
    public void startTransferManager(Session session, TeamworkService service, MessageSender messageManager, UnreadTracker database) {
        if (this.transferManager != null) {
            this.transferManager.release();
        }

        this.transferManager = new TransferManager(getApplicationContext(), session, service, messageManager, database);
    }

    /**
     * Creates one router over the database and installs it in all three managers; every argument
     * must be non-null.
     */
    public void initSessionRouter(UnreadTracker database, ChatSessionManager chatSession, MessageManager messageManager, TransferManager transferManager) {
        this.sessionRouter = new SessionRouter(database);

        chatSession.setRouter(this.sessionRouter);
        messageManager.setRouter(this.sessionRouter);
        transferManager.setRouter(this.sessionRouter);
    }

    /**
     * Setup order matters: static settings and flags first, then the sync helpers, then the
     * per-session objects, and the service binding last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other step, so the static file helpers have a context for everything
        // that follows.
        SecureFileUtil.context = getApplicationContext();

        // A one-shot request: the whole cache directory is deleted and the flag is reset so the
        // next launch does not repeat it.
        if (AccountManager.isCacheClearPending(getApplicationContext())) {
            File cacheDir = new File(StorageUtil.getCacheDirectory(getApplicationContext()));
            FileUtil.deleteDirectory(cacheDir);

            AccountManager.setCacheClearPending(getApplicationContext(), false);
        }

        this.loadImageSettings();

        // Only records the current version code when it differs from the saved one; nothing else
        // depends on the comparison here.
        if (NetworkUtil.getVersionCode(getApplicationContext()) != AccountManager.getSavedVersionCode(getApplicationContext())) {
            AccountManager.saveVersionCode(getApplicationContext(), NetworkUtil.getVersionCode(getApplicationContext()));
        }

        LibraryInitializer.init(getApplicationContext());

        // Offline mode is restored from the stored session only when that session is Linked;
        // SessionInvalid and Unlinked both start online.
        SessionState sessionState = this.getSessionState();
        switch (sessionState) {
            case Linked:
                Session session = AccountManager.getCurrentSession(getApplicationContext());
                if (session != null) {
                    this.offlineMode = session.getStatus().isOfflineMode();
                } else {
                    this.offlineMode = false;
                }
                break;
            case SessionInvalid:
                this.offlineMode = false;
                break;
            case Unlinked:
                this.offlineMode = false;
                break;
        }

        // Registered before any connection exists, so the foreground/background changes and
        // download events from this point on reach this object.
        ForegroundTracker.get(this).addListener(this.networkListener);
        DownloadTaskManager.addListener(this.downloadListener);
        this.connectionListeners = new CopyOnWriteArrayList<ActivityListener>();

        this.syncManager = new NetworkConfigSync(getApplicationContext());
        this.conversationStore = new ContactSync(getApplicationContext());
        this.contactStore = new GroupSync(getApplicationContext());
        this.groupStore = new UserSync(getApplicationContext());
        this.userStore = new DirectorySync(getApplicationContext());
        // teamworkService is still null here, because binding begins only at the end of onCreate.
        this.pushDispatcher = new PushDispatcher(getApplicationContext(), teamworkService, syncManager, conversationStore, contactStore, groupStore, userStore);
        this.avatarLoader = new AvatarManager(this);

        // Builds the per-session objects in dependency order: database, MessageManager,
        // TransferManager (which uses it), ChatSessionManager (which uses the TransferManager),
        // then the router wired into all three.
        if (!this.offlineMode) {
            Session session = AccountManager.getCurrentSession(getApplicationContext());
            if (session != null) {
                this.stopStores();
                this.openDatabase(session);
                this.startMessageManager(session, this.getTeamworkService(), this.getDatabase());
                this.startTransferManager(session, this.getTeamworkService(), this.getMessageManager(), this.getDatabase());
                this.startChatSession(session, this.getTeamworkService(), this.getTransferManager(), this.getDatabase());
                this.initSessionRouter(this.getDatabase(), this.getChatSession(), this.getMessageManager(), this.getTransferManager());
            }
        }

        // Started before it is bound, so the service outlives the binding.
        this.startTeamworkService();
        this.bindTeamworkService();
        Logger.info("TeamworkApplication", "TeamworkApplication Start.");
    }

    /**
     * Reads the manifest meta-data of this package into static settings. Each string key is copied
     * only when it is non-empty, and a warning is logged otherwise. Bundle.getBoolean returns
     * false for an absent key, so every boolean flag defaults to off. If the package lookup fails
     * or there is no meta-data, nothing changes.
     */
    private void loadImageSettings() {
        ApplicationInfo applicationInfo = null;

        try {
            applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (applicationInfo != null && applicationInfo.metaData != null) {
            Bundle metaData = applicationInfo.metaData;

            String locationApiKey = metaData.getString("com.google.android.geo.API_KEY");
            if (!TextUtils.isEmpty(locationApiKey)) {
                LocationConfig.apiKey = locationApiKey;
                Logger.info("TeamworkApplication", "Location API Key loaded.");
            } else {
                Logger.warn("TeamworkApplication", "Meta Data Missing: LOCATION API KEY");
            }

            String apiDomain = metaData.getString("api_domain");
            if (!TextUtils.isEmpty(apiDomain)) {
                UrlHelper.setApiDomain(apiDomain);
                Logger.info("TeamworkApplication", "API Domain: " + apiDomain);
            } else {
                Logger.warn("TeamworkApplication", "Meta Data Missing: API DOMAIN");
            }

            String gcmSenderId = metaData.getString("gcm_id");
            if (!TextUtils.isEmpty(gcmSenderId)) {
                com.allara.teamwork.gcm.GcmRegistrar.setSenderId(gcmSenderId);
                Logger.info("TeamworkApplication", "GCM SenderId: " + gcmSenderId);
            } else {
                Logger.warn("TeamworkApplication", "Meta Data Missing: GCM SENDER ID");
            }

            String hockeyAppId = metaData.getString("hockeyapp_id");
            if (!TextUtils.isEmpty(hockeyAppId)) {
                com.allara.teamwork.TeamworkBuildConfig.hockeyAppId = hockeyAppId;
                Logger.info("TeamworkApplication", "Hockey AppId: " + hockeyAppId);
            } else {
                Logger.warn("TeamworkApplication", "Meta Data Missing: HOCKEYAPP ID");
            }

            FeatureFlags.rootDeviceLock = metaData.getBoolean("is_root_device_lock");
            Logger.info("TeamworkApplication", "Root Device Lock: " + FeatureFlags.rootDeviceLock);

            // A chained assignment gives FeatureFlags and EncryptionConfig the same value, so both
            // readers of the encryption switch agree.
            FeatureFlags.databaseEncryption = EncryptionConfig.databaseEncryption = metaData.getBoolean("is_enable_database_encryption");
            Logger.info("TeamworkApplication", "DB Encryption: " + FeatureFlags.databaseEncryption);

            FeatureFlags.fileEncryption = EncryptionConfig.fileEncryption = metaData.getBoolean("is_enable_file_encryption");
            Logger.info("TeamworkApplication", "File Encryption: " + FeatureFlags.fileEncryption);

            FeatureFlags.supportCcList = metaData.getBoolean("support_cc_list");
            Logger.info("TeamworkApplication", "Support CC List: " + FeatureFlags.supportCcList);

            FeatureFlags.supportForgotPassword = metaData.getBoolean("support_forgot_password");
            Logger.info("TeamworkApplication", "Support Forgot Password: " + FeatureFlags.supportForgotPassword);
        }
    }

    /**
     * Has the same effect as updateOfflineMode; neither setter connects or disconnects anything.
     */
    public void setOfflineMode(boolean mode) {
        this.offlineMode = mode;
    }

    /**
     * No stored session gives Unlinked. A session whose status is non-null and valid gives Linked.
     * Any other session, including one with a null status, gives SessionInvalid.
     */
    public SessionState getSessionState() {
        Session session = AccountManager.getCurrentSession(this.getApplicationContext());
        if (session == null) {
            return SessionState.Unlinked;
        } else if (session.getStatus() != null && session.getStatus().isValid()) {
            return SessionState.Linked;
        } else {
            return SessionState.SessionInvalid;
        }
    }

    public boolean isOfflineMode() {
        return this.offlineMode;
    }

    public void updateOfflineMode(boolean mode) {
        this.offlineMode = mode;
    }

    /**
     * Null and duplicate listeners are ignored; synchronized keeps the contains check and the add
     * together.
     */
    public synchronized void addStateListener(ServiceStateListener listener) {
        if (listener != null && !this.stateListeners.contains(listener)) {
            this.stateListeners.add(listener);
        }
    }

    public synchronized void removeStateListener(ServiceStateListener listener) {
        this.stateListeners.remove(listener);
    }

    /**
     * Passes the final request, which after a token exchange is the TokenLoginRequest rather than
     * the one the caller supplied.
     */
    private void notifyRequestFinished(LoginRequest request, LoginResponse response) {
        for (SessionListener listener : this.sessionListeners) {
            listener.onLoginResult(request, response);
        }
    }

    /**
     * Called after every logout, successful or not, and the response may be null.
     */
    private void notifyResponse(ApiResponse response) {
        for (SessionListener listener : this.sessionListeners) {
            listener.onLogoutResult(response);
        }
    }

    public synchronized void addSessionListener(SessionListener listener) {
        if (listener != null && !this.sessionListeners.contains(listener)) {
            this.sessionListeners.add(listener);
        }
    }

    public synchronized void removeSessionListener(SessionListener listener) {
        this.sessionListeners.remove(listener);
    }

    /**
     * Iterates the copy-on-write list, so a listener may unregister itself during the callback.
     */
    private void notifyServiceConnected() {
        for (ServiceStateListener listener : this.stateListeners) {
            listener.onServiceConnected();
        }
    }

    private void notifyServiceDisconnected() {
        for (ServiceStateListener listener : this.stateListeners) {
            listener.onServiceDisconnected();
        }
    }

    /**
     * Pauses the connection and clears the session before listeners are told, so they already see
     * the fallback account or no account. The alert is posted only while the app is in the
     * background.
     */
    public void notifyCredentialInvalid() {
        this.pauseService();
        this.clearCurrentSession();

        // 发送通知栏提示
        if (this.alertEnabled) {
            NotificationPoster.showAlert(this.getApplicationContext(), this.getString(R.string.Alert_Session_Invalid_Credential));
        }

        for (ServiceStateListener listener : this.stateListeners) {
            listener.onCredentialInvalid();
        }

        Logger.info("SSOHandler", "notifySSOCredentialInvalid");
    }

    /**
     * Runs LoginTask on the AsyncTask executor; the outcome reaches the registered
     * SessionListeners on the main thread.
     */
    public void loginAsync(LoginRequest request, boolean getAuthTokenOnSucceed, boolean isAutoLogin) {
        new LoginTask(request, getAuthTokenOnSucceed, isAutoLogin).execute();
    }

    /**
     * Performs the login request off the main thread, optionally exchanging the returned auth
     * token for a second login, and reports the final request and response.
     */
    class LoginTask extends AsyncTask<Void, Void, LoginResponse> {
        private LoginRequest request;
        private String sessionKey;
        private String sessionSecret;
        private boolean getAuthToken;
        private boolean autoLogin;

        /**
         * Key and secret are captured only for KeyLoginRequest. The flags are sent as the strings
         * "true" or "false", and every stored account is listed by TBId, for example [12,34].
         */
        public LoginTask(LoginRequest request, boolean getAuthToken, boolean isAutoLogin) {
            this.request = request;
            if (request instanceof KeyLoginRequest) {
                this.sessionKey = ((KeyLoginRequest) this.request).getKey();
                this.sessionSecret = ((KeyLoginRequest) this.request).getSecret();
            }

            this.request.putParam("getAuthToken", Boolean.toString(getAuthToken));
            this.request.putParam("autoLogin", Boolean.toString(isAutoLogin));

            ArrayList<Account> accountList = AccountManager.getAccountList(getApplicationContext());
            if (accountList.size() > 0) {
                this.request.putParam("accounts", this.buildAccountsJson(accountList));
            }

            this.getAuthToken = getAuthToken;
            this.autoLogin = isAutoLogin;
        }

        @Override
        protected LoginResponse doInBackground(Void... params) {
            return loginInBackground(params);
        }

        @Override
        protected void onPostExecute(LoginResponse result) {
            onLoginResult(result);
        }

        /**
         * With getAuthToken set, a successful first response whose JSON has a data object triggers
         * a second login with a TokenLoginRequest built from data.authToken. It copies every
         * parameter of the first request, forces getAuthToken to "false" and refreshes autoLogin
         * and accounts. The second response replaces the first; if data is missing, the first
         * response is returned.
         */
        protected LoginResponse loginInBackground(Void... params) {
            RequestClient interactor = new RequestClient(getApplicationContext(), UrlHelper.getApiUrl("api/login"));
            LoginResponse response = RequestExecutor.execute(this.request, interactor);

            if (this.getAuthToken && response != null && response.isSuccess() && response.getJson() != null) {
                JSONObject dataJson = response.getJson().optJSONObject("data");
                if (dataJson != null) {
                    // org.json's optString returns an empty string when authToken is absent, so
                    // the token request is still built and sent in that case.
                    String authToken = dataJson.optString("authToken");
                    HashMap<String, Object> properties = this.request.getParams();

                    this.request = new TokenLoginRequest(authToken);
                    if (properties != null && properties.size() > 0) {
                        for (Map.Entry<String, Object> entry : properties.entrySet()) {
                            this.request.putParam(entry.getKey(), entry.getValue());
                        }
                    }

                    // Turning getAuthToken off in the second request stops the server from issuing
                    // yet another token.
                    this.request.putParam("getAuthToken", Boolean.toString(false));
                    this.request.putParam("autoLogin", Boolean.toString(this.autoLogin));

                    ArrayList<Account> accountList = AccountManager.getAccountList(getApplicationContext());
                    if (accountList.size() > 0) {
                        this.request.putParam("accounts", this.buildAccountsJson(accountList));
                    }

                    // Reuses the same RequestClient pointed at the login endpoint.
                    response = RequestExecutor.execute(this.request, interactor);
                }
            }

            return response;
        }

        /**
         * Runs on the main thread after the background work, using the request field that
         * loginInBackground may have replaced.
         */
        protected void onLoginResult(LoginResponse response) {
            notifyRequestFinished(this.request, response);
        }

        /**
         * Collects each stored account's TBId into a JSON array string; each account must have a
         * session.
         */
        private String buildAccountsJson(ArrayList<Account> accounts) {
            JSONArray jsonArray = new JSONArray();
            for (Account account : accounts) {
                jsonArray.put(account.getSession().getTBId());
            }

            return jsonArray.toString();
        }
    }

    /**
     * Runs LogoutTask for the given account; the result reaches SessionListeners through
     * onLogoutResult.
     */
    public void logoutAsync(int sessionTBId, String sessionKey, String sessionSecret) {
        new LogoutTask(sessionTBId, sessionKey, sessionSecret).execute();
    }

    /**
     * Logs one account out on the server and then updates the local account records on the main
     * thread.
     */
    class LogoutTask extends AsyncTask<Void, Void, ApiResponse> {
        private int tbId;
        private String appKey;
        private String token;

        public LogoutTask(int sessionTBId, String sessionKey, String sessionSecret) {
            this.tbId = sessionTBId;
            this.appKey = sessionKey;
            this.token = sessionSecret;
        }

        @Override
        protected ApiResponse doInBackground(Void... params) {
            return logoutInBackground(params);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            onLogoutResult(result);
        }

        /**
         * Sends a POST with a fixed clientType of "1", the device id, the TBId and the app key;
         * the token is added only when it is non-empty.
         */
        protected ApiResponse logoutInBackground(Void... params) {
            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("clientType", "1");
            properties.put("udId", NetworkUtil.getDeviceId(getApplicationContext()));
            properties.put("tbId", Integer.toString(this.tbId));
            properties.put("appKey", this.appKey);

            if (!TextUtils.isEmpty(this.token)) {
                properties.put("token", this.token);
            }

            return OrganizationParser.parse(HttpRequest.send(HttpRequest.HttpMethod.POST, UrlHelper.getApiUrl("api/user/logout"), properties));
        }

        /**
         * Local records change only on success. Logging out the current account pauses the service
         * and falls back to another account through clearCurrentSession; any other account is
         * simply removed from the stored map.
         */
        protected void onLogoutResult(ApiResponse response) {
            if (response != null && response.success) {
                Session session = AccountManager.getCurrentSession(getApplicationContext());
                if (session != null) {
                    if (this.tbId == session.getTBId()) {
                        // 退出当前账户，切换帐户
                        pauseService();
                        clearCurrentSession();
                    } else {
                        HashMap<Integer, Account> accounts = AccountManager.getAccountMap(getApplicationContext());
                        accounts.remove(this.tbId);
                        AccountManager.saveAccountMap(getApplicationContext(), accounts);
                    }
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification with id 1 after any successful logout.
                notificationManager.cancel(1);

                Logger.info("TeamworkApplication", "Logout Async Success.");
            }

            // Listeners are notified on failure and on a null response as well.
            notifyResponse(response);
        }
    }

    /**
     * Reads the current session before removing it so its TBId can be dropped from the account
     * map. The remaining account with the latest login time becomes the current session and
     * credential, with its status set to invalid, so getSessionState then reports SessionInvalid
     * for it. Finally every per-session object is released.
     */
    public void clearCurrentSession() {
        Session session = AccountManager.getCurrentSession(getApplicationContext());

        AccountManager.removeCurrentSession(getApplicationContext());
        AccountManager.removeCurrentCredential(getApplicationContext());

        HashMap<Integer, Account> accounts = AccountManager.getAccountMap(getApplicationContext());
        accounts.remove(session.getTBId());

        // login最近使用session为当前session
        if (accounts.size() > 0) {
            ArrayList<Account> sortedAccounts = new ArrayList<Account>(accounts.values());
            // Compares the second account's time with the first's, so the list sorts newest first;
            // with login times 100 and 200 the account at 200 comes first.
            Collections.sort(sortedAccounts, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return this.compareAccounts((Account) o1, (Account) o2);
                }

                public int compareAccounts(Account a1, Account a2) {
                    Date date1 = new Date(a1.getSession().getStatus().getLastLoginTime());
                    return new Date(a2.getSession().getStatus().getLastLoginTime()).compareTo(date1);
                }
            });

            Account account = sortedAccounts.get(0);
            // Stored as invalid, so this account is current but not Linked until it logs in again.
            account.getSession().getStatus().setValid(false);
            AccountManager.saveSession(getApplicationContext(), account.getSession());
            AccountManager.saveCredential(getApplicationContext(), account.getCredential());
        }

        AccountManager.saveAccountMap(getApplicationContext(), accounts);

        // The database is closed before the managers that use it are released.
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }

        if (this.messageManager != null) {
            this.messageManager.release();
            this.messageManager = null;
        }

        if (this.chatSession != null) {
            this.chatSession.release();
            this.chatSession = null;
        }

        if (this.transferManager != null) {
            this.transferManager.release();
            this.transferManager = null;
        }

        // The router has no release step; dropping the reference is all that is done.
        if (this.sessionRouter != null) {
            this.sessionRouter = null;
        }

        Logger.info("TeamworkApplication", "Clear Current Session.");
    }

    /**
     * 最近登录session
     */
    public Account getMostRecentAccount() {
        Account account = null;

        ArrayList<Account> accountList = AccountManager.getAccountList(this.getApplicationContext());
        if (accountList != null && accountList.size() > 0) {
            Collections.sort(accountList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return this.compareAccounts((Account) o1, (Account) o2);
                }

                public int compareAccounts(Account a1, Account a2) {
                    Date date1 = new Date(a1.getSession().getStatus().getLastLoginTime());
                    return new Date(a2.getSession().getStatus().getLastLoginTime()).compareTo(date1);
                }
            });

            account = accountList.get(0);
        }

        return account;
    }

    public interface SyncCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Runs SyncAccountTask for the given session; the callback, if any, gets the result on the
     * main thread.
     */
    public void syncAccountAsync(Session account, SyncCallback callback) {
        new SyncAccountTask(account, callback).execute();
    }

    /**
     * Performs a full sync for one account in a fixed order, then prunes that account's avatar
     * caches.
     */
    class SyncAccountTask extends AsyncTask<Void, Void, Boolean> {
        private Session account;
        private SyncCallback callback;

        public SyncAccountTask(Session account, SyncCallback callback) {
            this.account = account;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return syncInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSyncResult(result);
        }

        /**
         * The network-config sync and the contact sync must succeed, or the task returns false
         * right away. The group, user and directory sync results are collected and combined at the
         * end. Each step is sent a Bundle with a full-sync flag and the session serialised as
         * JSON.
         */
        protected Boolean syncInBackground(Void... params) {
            boolean ret = true;

            TeamworkApplication.this.stopStores();

            String sessionInfo = ImageLoader.getInstance().toJson(this.account);

            // get network config
            NetworkConfigSync syncManager = TeamworkApplication.this.getSyncManager();

            Bundle networkParams = new Bundle();
            networkParams.putBoolean("EXTRA_IS_FULL_SYNC", true);
            networkParams.putSerializable("EXTRA_SESSION_INFO", sessionInfo);
            Bundle networkConfigBundle = syncManager.sync(networkParams);
            // Bundle.getBoolean gives false when UPDATE_SUCCESS is absent, so a missing flag
            // counts as a failure.
            ret = networkConfigBundle != null && networkConfigBundle.getBoolean("UPDATE_SUCCESS");

            if (!ret) {
                return false;
            }

            // get network, group, user config
            NetworkConfig networkConfig = syncManager.getNetworkConfig(this.account.getTBId());
            GroupConfig groupConfig = syncManager.getGroupConfig(this.account.getTBId());
            UserConfig userConfig = syncManager.getUserConfig(this.account.getTBId());

            // sync contact
            Bundle contactParams = new Bundle();
            contactParams.putBoolean("EXTRA_IS_FULL_SYNC", true);
            contactParams.putSerializable("EXTRA_SESSION_INFO", sessionInfo);
            contactParams.putSerializable("EXTRA_NETWORK_CONFIG", ImageLoader.getInstance().toJson(networkConfig));
            Bundle contactBundle = TeamworkApplication.this.getConversationStore().sync(contactParams);
            ret = contactBundle != null && contactBundle.getBoolean("UPDATE_SUCCESS");

            if (!ret) {
                return false;
            }

            // sync group
            Bundle groupParams = new Bundle();
            groupParams.putBoolean("EXTRA_IS_FULL_SYNC", true);
            groupParams.putSerializable("EXTRA_SESSION_INFO", sessionInfo);
            groupParams.putSerializable("EXTRA_GROUP_CONFIG", ImageLoader.getInstance().toJson(groupConfig));
            Bundle groupBundle = TeamworkApplication.this.getContactStore().sync(groupParams);
            boolean groupSuccess = groupBundle != null && groupBundle.getBoolean("UPDATE_SUCCESS");

            // Read after the contact sync, so the user sync receives the refreshed contact ids.
            ArrayList<Integer> contactUserIds = TeamworkApplication.this.getConversationStore().getContactIds(this.account.getTBId());

            // sync user
            Bundle userParams = new Bundle();
            userParams.putBoolean("EXTRA_IS_FULL_SYNC", true);
            userParams.putSerializable("EXTRA_SESSION_INFO", sessionInfo);
            userParams.putSerializable("EXTRA_USER_CONFIG", ImageLoader.getInstance().toJson(userConfig));
            userParams.putIntegerArrayList("EXTRA_CONTACT_IDS_LIST", contactUserIds);
            Bundle userBundle = TeamworkApplication.this.getGroupStore().sync(userParams);
            boolean userSuccess = userBundle != null && userBundle.getBoolean("UPDATE_SUCCESS");

            Bundle avatarParams = new Bundle();
            avatarParams.putBoolean("EXTRA_IS_FULL_SYNC", true);
            avatarParams.putSerializable("EXTRA_SESSION_INFO", sessionInfo);
            Bundle avatarBundle = TeamworkApplication.this.getUserStore().sync(avatarParams);
            boolean avatarSuccess = avatarBundle != null && avatarBundle.getBoolean("UPDATE_SUCCESS");

            // clear avatar cache expire
            Date now = new Date();

            try {
                // Entries older than AvatarLoader.EXPIRE_TIME, measured in milliseconds since
                // updatedAt, lose both their file and their map entry. The pruned map is saved
                // back only if the loaded map was non-empty. Any exception is logged and does not
                // affect the sync result.
                HashMap<String, com.allara.teamwork.notification.AvatarLoader.AvatarEntry> avatarMap = com.allara.teamwork.notification.AvatarLoader.loadCache(TeamworkApplication.this.getApplicationContext(), this.account.getTBId());
                if (avatarMap != null && avatarMap.size() > 0) {
                    Logger.info("NotificationAvatarCache", "Avatar Cache Size: Before cleanup = " + avatarMap.size());
                    Iterator<Map.Entry<String, com.allara.teamwork.notification.AvatarLoader.AvatarEntry>> iterator = avatarMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, com.allara.teamwork.notification.AvatarLoader.AvatarEntry> entry = iterator.next();
                        String avatarUrl = entry.getKey();

                        com.allara.teamwork.notification.AvatarLoader.AvatarEntry avatarCache = entry.getValue();

                        long diff = now.getTime() - avatarCache.getUpdatedAt().getTime();
                        if (diff > com.allara.teamwork.notification.AvatarLoader.EXPIRE_TIME) {
                            String avatarPath = avatarCache.getPath();
                            File file = new File(avatarPath);
                            if (file.exists()) {
                                file.delete();
                            }

                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the map is being walked.
                            iterator.remove();

                            Logger.info("NotificationAvatarCache", "Avatar Cache Expire: " + avatarUrl + "/" + avatarPath);
                        }
                    }

                    Logger.info("NotificationAvatarCache", "Avatar Cache Size: After cleanup = " + avatarMap.size());
                    com.allara.teamwork.notification.AvatarLoader.saveCache(TeamworkApplication.this.getApplicationContext(), this.account.getTBId(), avatarMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The same sweep for avatar colours, without files. The difference is in
                // milliseconds and is compared directly with AvatarColorCache.EXPIRE_TIME.
                HashMap<String, AvatarColorCache.ColorEntry> colorMap = AvatarColorCache.load(TeamworkApplication.this.getApplicationContext(), this.account.getTBId());
                if (colorMap != null && colorMap.size() > 0) {
                    Logger.info("AvatarColorCache", "Avatar Color Cache Size: Before cleanup = " + colorMap.size());
                    Iterator<Map.Entry<String, AvatarColorCache.ColorEntry>> iterator = colorMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, AvatarColorCache.ColorEntry> entry = iterator.next();
                        String email = entry.getKey();
                        AvatarColorCache.ColorEntry colorCache = entry.getValue();
                        long diffMinutes = (now.getTime() - colorCache.getUpdatedAt().getTime());
                        if (diffMinutes > AvatarColorCache.EXPIRE_TIME) {
                            iterator.remove();

                            Logger.info("AvatarColorCache", "Avatar Color Cache Expire: " + email);
                        }
                    }

                    Logger.info("AvatarColorCache", "Avatar Color Cache Size: After cleanup = " + colorMap.size());
                    AvatarColorCache.save(TeamworkApplication.this.getApplicationContext(), this.account.getTBId(), colorMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the group, user and directory results decide the outcome; cache cleanup
            // failures never change it.
            ret = groupSuccess && userSuccess && avatarSuccess;
            return ret;
        }

        /**
         * A null callback is allowed and simply skipped.
         */
        protected void onSyncResult(Boolean result) {
            if (this.callback != null) {
                this.callback.onResult(result);
            }
        }
    }

    /**
     * 加载暂存msg
     */
    public void loadTransitionMessages() {
        for (Conversation conversation : this.database.getConversations()) {
            ConversationKey cn = new ConversationKey(conversation.getId(), conversation.isGroup());

            ArrayList<ChatMessage> messages = this.database.getTransitionMessages(cn);
            if (messages != null && messages.size() > 0) {
                Logger.info("TeamworkApplication", "Load transition state messages in background: " + cn.getId() + "/" + cn.isGroup() + "/" + messages.size());
                for (ChatMessage message : messages) {
                    switch (message.getState()) {
                        case 2:
                        case 3:
                        case 8:
                            message.setState(0);

                            if (message instanceof TransferMessage) {
                                ((TransferMessage) message).setInterrupted(true);
                            }

                            break;
                        case 5:
                            message.setState(4);
                            break;
                    }
                }

                this.database.saveMessages(cn, messages);
            }
        }
    }

    /**
     * 加载移除session等待队列队列
     */
    public void loadPendingMessages() {
        ArrayList<Packet> pendingList = this.database.getPendingPackets();

        for (Packet pending : pendingList) {
            if (this.teamworkService.getConnection() != null) {
                this.teamworkService.getConnection().sendPacket(pending);
            }
        }

        Logger.info("TeamworkApplication", "Load pending messages in background: " + pendingList.size());
    }

    /**
     * 加载msg recall
     */
    public void loadRecallMessages(Session session) {
        for (Conversation conversation : this.database.getConversations()) {
            ConversationKey cn = new ConversationKey(conversation.getId(), conversation.isGroup());

            ArrayList<ChatMessage> messages = this.database.getRecallMessages(cn);
            if (messages != null && messages.size() > 0) {
                Logger.info("TeamworkApplication", "Load recall messages in background: " + cn.getId() + "/" + cn.isGroup() + "/" + messages.size());
                for (ChatMessage message : messages) {
                    RecallProcessor.process(getApplicationContext(), session, message, this.transferManager);
                }
            }
        }
    }

    /**
     * 加载移除未发送消息队列
     */
    public void loadUnsentMessages() {
        for (Conversation conversation : this.database.getConversations()) {
            ConversationKey cn = new ConversationKey(conversation.getId(), conversation.isGroup());

            ArrayList<OutgoingMessage> messages = this.database.getUnsentMessages(cn);
            if (messages != null && messages.size() > 0) {
                Logger.info("TeamworkApplication", "Load unsent messages in background: " + cn.getId() + "/" + cn.isGroup() + "/" + messages.size());
                for (OutgoingMessage message : messages) {
                    this.messageManager.sendMessage(cn, message, false);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Foreground turns alerts off and background turns them on, which also switches the
     * connection's background mode.
     */
    private ForegroundTracker.Listener networkListener = new ForegroundTracker.Listener() {
        @Override
        public void onForeground() {
            TeamworkApplication.this.setAlertEnabled(false);
        }

        @Override
        public void onBackground() {
            TeamworkApplication.this.setAlertEnabled(true);
        }
    };

    public boolean isAlertEnabled() {
        return alertEnabled;
    }

    /**
     * The connection's background mode always follows alertEnabled when a connection exists.
     */
    public void setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;

        if (this.getConnection() != null) {
            this.getConnection().setBackgroundMode(alertEnabled);
        }
    }

    /**
     * Returns null while the service is not bound; otherwise it returns whatever connection the
     * service currently holds.
     */
    public synchronized TBConnection getConnection() {
        if (this.teamworkService != null) {
            return this.teamworkService.getConnection();
        }

        return null;
    }

    /**
     * Connects the given session with no extra state listener.
     */
    public synchronized void connectAccount(Session session) {
        this.connectAsync(session, null);
    }

    /**
     * The lock covers only starting the thread; the connection is built on that new thread. Sync
     * mode is 2 when the database was reset and 1 otherwise, and the flag is cleared right after
     * the connection is created, so only the first connection after a reset uses 2. Listeners are
     * attached before connect() so no early state change is missed.
     */
    public synchronized void connectAsync(final Session session, final ActivityListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TeamworkApplication.this.teamworkService != null) {
                    ConnectionConfig config = new ConnectionConfig(session.getConnectionInfo(), true, true, AccountManager.isDatabaseReset(getApplicationContext(), session.getTBId()) ? 2 : 1);
                    TBConnection connection = TeamworkApplication.this.teamworkService.createConnection(session, config);
                    AccountManager.setDatabaseReset(getApplicationContext(), session.getTBId(), false);

                    if (connection != null) {
                        connection.addPacketListener(messageCallback);
                        connection.addStateListener(connectionCallback);
                        // Requires messageManager to be non-null, that is, the per-session objects
                        // must have been built.
                        connection.addCommandListener(messageManager.getCommandListener());

                        if (callback != null) {
                            connection.addStateListener(callback);
                        }

                        connection.connect(); // start connect
                    }
                } else {
                    Logger.error("TeamworkApplication", "Try to start TBConnection when TeamworkService is not ready.");
                }
            }
        }).start();
    }

    /**
     * A live connection reconnects in place. A dead one is disconnected and replaced by a new
     * connection for the current session. With no connection, a new one is created.
     */
    public synchronized void reconnect(ActivityListener callback) {
        TBConnection connection = this.getConnection();

        if (connection != null) {
            if (connection.isAlive()) {
                connection.reconnect();
            } else {
                connection.disconnect((Exception) null);
                this.connectAsync(AccountManager.getCurrentSession(this.getApplicationContext()), callback);
            }
        } else {
            this.connectAsync(AccountManager.getCurrentSession(this.getApplicationContext()), callback);
        }
    }

    /**
     * Does nothing when the service has no connection; teamworkService itself must already be set.
     */
    public synchronized void resumeService() {
        if (this.teamworkService.getConnection() != null) {
            this.teamworkService.resumeConnection();
        }
    }

    /**
     * Does nothing when the service has no connection; teamworkService itself must already be set.
     */
    public synchronized void pauseService() {
        if (this.teamworkService.getConnection() != null) {
            this.teamworkService.pauseConnection();
        }
    }

    /**
     * Reacts to connection states on behalf of the app, then passes every state to
     * connectionListeners. On CONNECTED, it sets the sync mode and flushes queued and unsent
     * messages. On a DISCONNECTED ConnectionException, code 1 marks the session invalid, while
     * codes 2 to 7 clear it.
     */
    private ActivityListener connectionCallback = new ActivityListener() {
        @Override
        public void onConnectionStateChanged(TBConnection.State state, Exception exception) {
            Logger.info("TeamworkApplication", "Connection State Change in TeamworkApplication: " + state);
            if (state == TBConnection.State.CONNECTED) {
                final Session session = AccountManager.getCurrentSession(TeamworkApplication.this.getApplicationContext());

                // Assumes the connection is a TBSocketConnection. The mode is chosen from the same
                // database-reset flag that connectAsync uses.
                if (TeamworkApplication.this.teamworkService.getConnection() != null) {
                    ((TBSocketConnection) TeamworkApplication.this.teamworkService.getConnection()).getSyncState().setSyncMode(AccountManager.isDatabaseReset(getApplicationContext(), session.getTBId()) ? 2 : 1);
                }

                // Sending runs on its own thread; queued packets go out before unsent messages are
                // re-sent.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // load pending msg after connected
                        loadPendingMessages();

                        // after pending msg sent, load unsent msg
                        loadUnsentMessages();
                    }
                }).start();

            } else if (state == TBConnection.State.DISCONNECTED && exception instanceof ConnectionException) {
                ConnectionException networkException = (ConnectionException) exception;

                // Code 1 keeps the account and marks it invalid. Codes 2 to 7 remove it through
                // clearCurrentSession. Other codes only reach the listeners.
                switch (networkException.getErrorCode()) {
                    case 1:
                        // 暂停service
                        TeamworkApplication.this.pauseService();

                        Session session = AccountManager.getCurrentSession(getApplicationContext());
                        if (session != null) {
                            // 设定session无效
                            session.getStatus().setValid(false);
                            AccountManager.saveSession(getApplicationContext(), session);
                        }

                        if (TeamworkApplication.this.alertEnabled) {
                            NotificationPoster.showAlert(getApplicationContext(), getString(R.string.Alert_Session_Invalid));
                        }

                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // 暂停service
                        TeamworkApplication.this.pauseService();

                        // clear current session
                        TeamworkApplication.this.clearCurrentSession();

                        if (TeamworkApplication.this.alertEnabled) {
                            String msg = null;
                            // Code 5 has no message text, so after the session is cleared no alert
                            // is posted for it.
                            switch (networkException.getErrorCode()) {
                                case 2:
                                    msg = getString(R.string.Alert_Session_Invalid_Credential);
                                    break;
                                case 3:
                                    msg = getString(R.string.Alert_Session_User_Suspended);
                                    break;
                                case 4:
                                    msg = getString(R.string.Alert_Session_User_Deleted);
                                    break;
                                case 6:
                                    msg = getString(R.string.Alert_Session_Unlinked);
                                    break;
                                case 7:
                                    msg = getString(R.string.Alert_Session_Blocked);
                                    break;
                            }

                            if (msg != null) {
                                NotificationPoster.showAlert(getApplicationContext(), msg);
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

            // Every state, handled or not, is forwarded after the app's own handling.
            for (ActivityListener activityListener : connectionListeners) {
                activityListener.onConnectionStateChanged(state, exception);
            }
        }
    };

    /**
     * Null and duplicate listeners are ignored; onCreate must have created the list first.
     */
    public void addConnectionListener(ActivityListener activityListener) {
        if (activityListener != null && !this.connectionListeners.contains(activityListener)) {
            this.connectionListeners.add(activityListener);
        }
    }

    public void removeConnectionListener(ActivityListener activityListener) {
        this.connectionListeners.remove(activityListener);
    }

    /**
     * Routes each incoming packet by its numeric type to the component that handles it; types not
     * listed are ignored. Each target must be non-null when its packet arrives.
     */
    private PacketListener messageCallback = new PacketListener() {
        @Override
        public void onPacketReceived(Packet message) {
            switch (message.getType()) {
                case 5:
                    TeamworkApplication.this.messageManager.handleServicePacket(message);
                    break;

                case 10:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    TeamworkApplication.this.chatSession.handlePacket(message);
                    break;

                case 40:
                    Session session = AccountManager.getCurrentSession(TeamworkApplication.this.getApplicationContext());
                    TeamworkApplication.this.pushDispatcher.dispatch(session, message);
                    break;

                case 45:
                    TeamworkApplication.this.transferManager.handleReadPacket(message);
                    break;

                case 47:
                    TeamworkApplication.this.messageManager.handleCommandPacket(message);
                    break;

                case 48:
                    // Only the payload of type 48 is passed on, and it goes straight to the
                    // database.
                    TeamworkApplication.this.database.handleRefresh(message.getPayload());
                    break;

                case 57:
                case 58:
                    TeamworkApplication.this.transferManager.handleAttachmentPacket(message);
                    break;
            }
        }
    };

    /**
     * Turns download events into progress and completion notifications, and on completion marks
     * the matching chat attachment as downloaded.
     */
    private DownloadTaskManager.Listener downloadListener = new DownloadTaskManager.Listener() {
        @Override
        public void onTaskAdded(DownloadTask downloadTask) {

        }

        @Override
        public void onTaskProgress(DownloadTask downloadTask) {
            if (downloadTask.isNotificationEnabled()) {
                long totalSize = downloadTask.getTotalSize();
                long downloadedSize = downloadTask.getDownloadedSize();
                // Percentage of bytes done; 250 of 1,000 bytes gives 25.0, shown as 25 out of a
                // maximum of 100. The int cast drops the fraction.
                float downloadPercentage = ((float) downloadedSize / (float) totalSize) * 100;
                NotificationPoster.showDownloadProgress(getApplicationContext(), downloadTask.getNotificationId(), downloadTask.getTitle(), 100, (int) downloadPercentage, downloadTask.getNotificationIntent());
            }
        }

        @Override
        public void onTaskPaused(DownloadTask downloadTask) {

        }

        @Override
        public void onTaskResumed(DownloadTask downloadTask) {
            if (downloadTask.isNotificationEnabled()) {
                long totalSize = downloadTask.getTotalSize();
                long downloadedSize = downloadTask.getDownloadedSize();
                // Uses the same progress formula, so a resumed task reappears at its current
                // percentage.
                float downloadPercentage = ((float) downloadedSize / (float) totalSize) * 100;
                NotificationPoster.showDownloadProgress(getApplicationContext(), downloadTask.getNotificationId(), downloadTask.getTitle(), 100, (int) downloadPercentage, downloadTask.getNotificationIntent());
            }
        }

        // Only a task whose extras carry the chat, group flag and message ids updates a message.
        // An empty or unparsable message id leaves messageId null, so the lookup relies on the
        // local id. Any exception is logged and ignored.
        @Override
        public void onTaskCompleted(DownloadTask downloadTask) {
            if (downloadTask.isNotificationEnabled()) {
                NotificationPoster.showDownloadComplete(getApplicationContext(), downloadTask.getNotificationId(), downloadTask.getTitle(), downloadTask.getFilePath(), downloadTask.getNotificationIntent());
            }

            try {
                if (downloadTask.getExtras() != null) {
                    int sessionId = downloadTask.getExtras().getInt("DOWNLOAD_TASK_EXTRA_CHATSESSION_TBID");
                    boolean isGroup = downloadTask.getExtras().getBoolean("DOWNLOAD_TASK_EXTRA_CHATSESSION_ISGROUP");
                    ConversationKey cn = new ConversationKey(sessionId, isGroup);

                    String messageIdString = downloadTask.getExtras().getString("DOWNLOAD_TASK_EXTRA_ID");

                    BigInteger messageId = null;
                    try {
                        if (!TextUtils.isEmpty(messageIdString)) {
                            messageId = new BigInteger(messageIdString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int messageLocalId = downloadTask.getExtras().getInt("DOWNLOAD_TASK_EXTRA_LOCAL_MESSAGE_ID");
                    ChatMessage message = database.findMessage(sessionId, isGroup, messageId, messageLocalId);
                    if (message != null) {
                        // Only type 3 messages are updated. Only the first attachment is marked
                        // downloaded, and the message is saved even when it has no attachment.
                        if (message.getMessageType() == 3) {
                            AttachmentContent content = (AttachmentContent) message.getContent();

                            AttachmentContent.Attachment attachment = null;
                            if (content.getAttachments() != null && content.getAttachments().size() > 0) {
                                attachment = (AttachmentContent.Attachment) content.getAttachments().get(0);
                            }

                            if (attachment != null) {
                                attachment.setDownloaded(true);

                                // A video thumbnail is generated only when the downloaded file
                                // exists and no thumbnail is stored yet.
                                if (attachment.getContentType().startsWith("video")) {
                                    File videoFile = new File(downloadTask.getFilePath());
                                    if (videoFile.exists()) {
                                        Session session = AccountManager.getCurrentSession(getApplicationContext());

                                        String thumbPath = FilePaths.getVideoThumbnailPath(getApplicationContext(), session.getTBId(), message, 0);

                                        File thumbFile = new File(thumbPath);
                                        if (!thumbFile.exists()) {
                                            Bitmap thumbBitmap = null;
                                            if (FeatureFlags.fileEncryption) {
                                                // With file encryption on, the video is decrypted to
                                                // a sibling file, for example clip.mp4 becomes
                                                // clip.mp4._temp. The thumbnail is read from that
                                                // file, and the file is then deleted.
                                                String tempPath = videoFile.getPath() + "._temp";
                                                File tempFile = new File(tempPath);

                                                SecureFileUtil.decryptTo(videoFile, tempFile);

                                                if (tempFile.exists()) {
                                                    thumbBitmap = ThumbnailUtils.createVideoThumbnail(tempPath, MediaStore.Video.Thumbnails.MINI_KIND);

                                                    // delete temp video
                                                    FileUtil.deleteFile(tempFile);
                                                }
                                            } else {
                                                thumbBitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                            }

                                            if (thumbBitmap != null) {
                                                // The attachment's image size is set from the
                                                // thumbnail bitmap, so it is saved with the message
                                                // below.
                                                attachment.getImageSize().width = thumbBitmap.getWidth();
                                                attachment.getImageSize().height = thumbBitmap.getHeight();

                                                // Written at quality 100 and encrypted according to
                                                // EncryptionConfig.fileEncryption.
                                                SecureFileUtil.saveBitmap(thumbBitmap, thumbPath, ImageConstants.THUMBNAIL_FORMAT, 100, EncryptionConfig.fileEncryption);
                                            }
                                        }
                                    }
                                }
                            }

                            database.saveMessage(cn, message);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTaskCancelled(DownloadTask downloadTask) {
            // Cancels the notification even for tasks that never showed one.
            NotificationPoster.cancelDownload(getApplicationContext(), downloadTask.getNotificationId());
        }
    };
}
