/*
 * Boots the app and owns the per-account messaging workers. onCreate blocks until a background
 * thread has configured the API client, then reads manifest meta-data, clears data on a fresh
 * install, records version and migration state, and sets the re-login flag from the account state.
 * After that it builds the stores and handlers, opens the saved session's workers in a fixed
 * order, and starts and binds TeamworkService. When the service connects, the workers receive it,
 * and a linked account gets a connection plus a background startup run. Login, logout and full
 * sync run as AsyncTasks that report through authHandler or a callback, while clearCurrentSession
 * tears the workers down.
 */
package com.allara.teamwork.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.allara.teamwork.R;
import com.allara.teamwork.base.service.TeamworkService;
import com.allara.teamwork.migration.adhoc.AdhocMigrationTasks;
import com.allara.teamwork.notification.NotificationAvatarCache;
import com.allara.teamwork.notification.NotificationHelper;
import com.allara.teamwork.notification.NotificationRecord;
import com.allara.teamwork.notification.NotificationStore;
import com.allara.teamwork.notification.PushTextFormatter;
import com.allara.teamwork.notification.gcm.GcmRegistration;
import com.allara.teamwork.sso.SsoHandler;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEventStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.android.NativeLoader;

import unnamed.AuthCredential;
import unnamed.LoginRequest;
import unnamed.SecureFileCrypto;
import unnamed.AccountInfo;
import unnamed.FeatureFlags;
import unnamed.Message;
import unnamed.FlaggedMessage;
import unnamed.VersionedState;
import unnamed.StarredMessage;
import unnamed.CloudMessageManager;
import unnamed.DataBridge;
import unnamed.MessageTaskManager;
import unnamed.ConversationStore;
import unnamed.TeamworkMessageSender;
import unnamed.ConversationId;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConfigManager;
import unnamed.ContactManager;
import unnamed.GroupManager;
import unnamed.NetworkManager;
import unnamed.PaymentModuleManager;
import unnamed.UserSyncHandler;
import unnamed.Contact;
import unnamed.Group;
import unnamed.AppConfig;
import unnamed.GroupConfig;
import unnamed.NetworkConfig2;
import unnamed.UserConfig;
import unnamed.AppServices;
import unnamed.SessionPreferences;
import unnamed.DeepLinks;
import unnamed.GcmManager;
import unnamed.SessionStore;
import unnamed.AppHolder;
import unnamed.AvatarColorCache;
import unnamed.LifecycleTracker;
import unnamed.PermissionHelper;
import unnamed.ServiceLocator;
import unnamed.EntityLoader;
import unnamed.DownloadManager2;
import unnamed.StoragePaths;
import io.fabric.sdk.android.Fabric;
import unnamed.HeaderInterceptor;
import unnamed.ErrorInterceptor;
import unnamed.ApiConfigFactory;
import unnamed.FeatureFlags2;
import unnamed.Account;
import unnamed.SsoNotifier;
import unnamed.GroupEventListener;
import unnamed.TypingState;
import unnamed.GlobalConnectionListener;
import unnamed.MessageStateDispatcher;
import unnamed.AppEventBroadcaster;
import unnamed.ConversationEventRouter;
import unnamed.Logger;
import unnamed.FileUtils;
import unnamed.DeviceInfo;
import unnamed.HttpResponse;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.Connection;
import unnamed.StateListener;
import unnamed.MessageListener;
import unnamed.ConnectionOptions;
import unnamed.CloudAck;
import unnamed.LoginResult;
import unnamed.LoginClient;

/**
 * Registers itself for activity lifecycle callbacks in onCreate, so onActivityCreated can run the
 * credential re-verification check each time an activity is created; the other callbacks are
 * empty.
 */
public class TeamworkApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "TeamworkApplication";

    /**
     * Monitor shared by the main thread and the API-config thread in onCreate. apiClientReady is
     * written and read only while holding it, so the waiting loop cannot miss the notify.
     */
    private static final Object initLock = new Object();

    // Set once the API client has been configured in the background.
    private boolean apiClientReady = false;

    public AppServices getMessageRouter() {
        return messageRouter;
    }

    /**
     * Built in onCreate only after the config, contact, group, user and message stores it takes.
     * The message listener hands event type 40 to it. Like every store getter here, its getter
     * returns null before onCreate reaches that point.
     */
    private AppServices messageRouter;

    public ConfigManager getConfigStore() {
        return configStore;
    }

    private ConfigManager configStore;

    public NetworkManager getContactStore() {
        return contactStore;
    }

    private NetworkManager contactStore;

    public GroupManager getGroupStore() {
        return groupStore;
    }

    private GroupManager groupStore;

    public ContactManager getUserStore() {
        return userStore;
    }

    private ContactManager userStore;

    public UserSyncHandler getMessageStore() {
        return messageStore;
    }

    private UserSyncHandler messageStore;

    public PaymentModuleManager getHistoryStore() {
        return historyStore;
    }

    private PaymentModuleManager historyStore;

    public EntityLoader getLifecycleTracker() {
        return lifecycleTracker;
    }

    private EntityLoader lifecycleTracker;

    /**
     * Clears the in-memory caches of the contact, group and user stores only; config, message and
     * history stores are untouched. The null checks let it run before onCreate has built the
     * stores. It runs before a saved session is opened and at the start of every full sync.
     */
    public void flushStores() {
        if (contactStore != null) {
            contactStore.clearCache();
        }

        if (groupStore != null) {
            groupStore.clear();
        }

        if (userStore != null) {
            userStore.clearCache();
        }
    }

    /**
     * One account's database at a time: replaced by openConversationDb, closed and set to null by
     * clearCurrentSession. Several methods treat null here as "no session open" and skip their
     * work.
     */
    private ConversationDatabaseAdapter conversationDb;

    public ConversationDatabaseAdapter getConversationDb() {
        return conversationDb;
    }

    private CollectionManager collectionManager;

    /** The message library's collected messages, per signed-in account. */
    public synchronized CollectionManager getCollectionManager() {
        // Created lazily on the first call; the method is synchronized on the application, so two
        // threads cannot each build an instance.
        if (collectionManager == null) {
            collectionManager = new CollectionManager(this);
        }
        return collectionManager;
    }

    private TeamworkMessageSender messageSender;

    public TeamworkMessageSender getMessageSender() {
        return messageSender;
    }

    private MessageTaskManager syncManager;

    public MessageTaskManager getSyncManager() {
        return syncManager;
    }

    private CloudMessageManager pushReceiver;

    public CloudMessageManager getPushReceiver() {
        return pushReceiver;
    }

    private DataBridge dataBridge;

    public DataBridge getDataBridge() {
        return dataBridge;
    }

    private TeamworkEventStore recentFabHelper;

    public TeamworkEventStore getRecentFabHelper() {
        return recentFabHelper;
    }

    private NotificationStore notificationQueue;

    public NotificationStore getNotificationQueue() {
        return notificationQueue;
    }

    /**
     * Closes any open database first, so only one account's database stays open. If opening it or
     * pruning expired pending messages throws, the file "<tbId>_conversations.db" is deleted and
     * an empty database is opened. The second constructor call is outside the try, so a failure
     * there propagates to the caller.
     */
    public void openConversationDb(AccountInfo accountInfo) {
        if (conversationDb != null) {
            conversationDb.close();
        }

        try {
            conversationDb = new ConversationDatabaseAdapter(getApplicationContext(), accountInfo.getTbId());
            conversationDb.removeExpiredPendingMessages();
        } catch (Exception e) {
            e.printStackTrace();

            // Something wrong while init db, discard the old database.
            deleteDatabase(accountInfo.getTbId() + "_conversations.db");
            conversationDb = new ConversationDatabaseAdapter(getApplicationContext(), accountInfo.getTbId());

            // The emptied database must be refilled, so this per-account flag makes the next
            // connect request subscription type 2 (all containers) instead of 1.
            SessionPreferences.setNeedCloudAllContainers(getApplicationContext(), accountInfo.getTbId(), true);
        }
    }

    /**
     * Shuts down the previous manager before replacing it, then attaches chatStateListener. That
     * listener is assigned in initSessionHandlers, so this must run after it, as onCreate ensures.
     */
    public void startSyncManager(AccountInfo accountInfo, TeamworkService service,
                                 CloudMessageManager pushReceiver,
                                 ConversationDatabaseAdapter dbAdapter)
    {
        if (syncManager != null) {
            syncManager.shutdown();
        }

        syncManager = new MessageTaskManager(getApplicationContext(), accountInfo, service, pushReceiver, dbAdapter);
        syncManager.addListener(chatStateListener);
    }

    /**
     * onCreate passes the message sender as the conversation store, so the sender must already
     * exist when this is called. The old receiver is shut down first, and the new one gets
     * groupListener.
     */
    public void startPushReceiver(AccountInfo accountInfo, TeamworkService service,
                                  ConversationStore conversationStore,
                                  ConversationDatabaseAdapter dbAdapter)
    {
        if (pushReceiver != null) {
            pushReceiver.shutdown();
        }

        pushReceiver = new CloudMessageManager(getApplicationContext(), accountInfo, service, conversationStore, dbAdapter);
        pushReceiver.addListener(groupListener);
    }

    /**
     * Wraps the database and registers the same bridge as a listener on all three workers, so it
     * hears events from each. All three arguments are dereferenced, so onCreate calls this only
     * after starting them.
     */
    public void bindDataBridge(ConversationDatabaseAdapter dbAdapter,
                               MessageTaskManager syncManager,
                               TeamworkMessageSender messageSender,
                               CloudMessageManager pushReceiver)
    {
        dataBridge = new DataBridge(dbAdapter);

        syncManager.addListener(dataBridge);
        messageSender.addListener(dataBridge);
        pushReceiver.addListener(dataBridge);
    }

    /**
     * Releases any previous sender before replacing it. The class-wide level is set before every
     * construction, so each new sender is created after that static call.
     */
    public void startMessageSender(AccountInfo accountInfo, TeamworkService service,
                                   ConversationDatabaseAdapter dbAdapter)
    {
        if (messageSender != null) {
            messageSender.release();
        }

        TeamworkMessageSender.setMaxLevel(60.0F);
        messageSender = new TeamworkMessageSender(getApplicationContext(), accountInfo, service, dbAdapter);

    }

    /**
     * Closes the previous helper and opens one keyed by the session's tbId.
     */
    public void startRecentFabHelper(AccountInfo sessionInfo) {
        if (recentFabHelper != null) {
            recentFabHelper.close();
        }

        recentFabHelper = new TeamworkEventStore(getApplicationContext(), sessionInfo.getTbId());
    }

    /**
     * The startup steps run in dependency order: API client, interceptors, meta-data and flags,
     * session bookkeeping, stores, handlers, workers, and finally the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other step, so later startup code that uses this static context
        // finds it set.
        SecureFileCrypto.context = getApplicationContext();

        // Crash reporting is turned on explicitly and initialised before the native libraries and
        // the rest of startup, so failures in those steps are reported.
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build());

        NativeLoader.initNativeLibs(getApplicationContext());

        // The client is configured on a new thread while the main thread waits below for
        // apiClientReady. The flag plus the while loop cover a notify that arrives before wait
        // starts, as well as spurious wakeups.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Pre-config Api Client
                ApiClient.configure(ApiConfigFactory.create(getApplicationContext()));

                synchronized (initLock) {
                    apiClientReady = true;
                    initLock.notify();
                }
                Logger.info("OkHttp", "OkHttp Notify");
            }
        }).start();
        // The main thread waits here until the background thread sets the flag. An interruption
        // ends the wait early; the exception is only printed and startup continues.
        synchronized (initLock) {
            Logger.info("OkHttp", "OkHttp Lock");
            try {
                while (!apiClientReady) {
                    initLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Interceptors are registered only after the wait, so the API client has normally been
        // configured by then.
        AppHolder.register(new HeaderInterceptor());
        AppHolder.register(new ErrorInterceptor());

        // Load Meta-Data
        loadMetaData();

        // Clear old install data on new installation
        if (PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.getPhoneAndStoragePermissions()) &&
                SessionPreferences.isNewInstall(getApplicationContext()))
        {
            // Application New Installation
            File appRootDir = new File(StoragePaths.getAppRootDir(getApplicationContext()));
            // Runs only when storage and phone permissions are granted and the new-install flag is
            // set. The app root directory is deleted recursively, then the flag is cleared, so
            // this happens once; the deletion result is only logged.
            boolean result = FileUtils.deleteRecursively(appRootDir);
            SessionPreferences.setNewInstall(getApplicationContext(), false);
            Logger.info(TAG, "Old Teamwork data detected on new install. Delete: " + result);
        }

        // Check app upgrade
        if (SessionPreferences.getAppVersionCode(getApplicationContext()) < 160) {
            // Any stored version code below 160 restores the saved session and sets the
            // need-auto-login flag through setRefreshRequired. This includes the zero-or-below
            // value that the next block treats as unset.
            SessionStore.restoreSession(getApplicationContext());
            setRefreshRequired(true);
        }

        // Execute migration tasks
        int currentVersionCode = SessionPreferences.getAppVersionCode(getApplicationContext());
        // With a positive stored code, it is advanced to the installed version only once
        // AdhocMigrationTasks reports nothing pending, so later launches still see the old code
        // while migrations remain. A code of zero or below is replaced directly.
        if (currentVersionCode > 0) {
            if (!AdhocMigrationTasks.hasPendingMigrations(getApplicationContext(), currentVersionCode)) {
                SessionPreferences.setAppVersionCode(getApplicationContext(), DeviceInfo.getAppVersionCode(getApplicationContext()));
            }
        } else {
            SessionPreferences.setAppVersionCode(getApplicationContext(), DeviceInfo.getAppVersionCode(getApplicationContext()));
        }

        // Verify Play Services every time app starts
        GcmManager.GcmStatus status = GcmManager.checkPlayServices(getApplicationContext());
        // Turns the saved GCM setting off whenever Play Services is not Enabled.
        // onServiceConnected opens a direct connection only when this setting is off, so the app
        // falls back to its own connection.
        if (status != GcmManager.GcmStatus.Enabled && SessionPreferences.isGcmEnableSetting(getApplicationContext())) {
            SessionPreferences.setGcmEnableSetting(getApplicationContext(), false);
        }

        // Foreground detection
        registerActivityLifecycleCallbacks(this);
        // The tracker's foreground and background callbacks toggle notifications and connection
        // auto-reconnect and run the re-verification check.
        LifecycleTracker tracker = LifecycleTracker.attach(this);
        tracker.addListener(foregroundListener);

        // Session Reset
        switch (getAccountState()) {
            // Applies only when no re-login is already pending. A last-active time of zero or
            // below, or one more than 300000 ms (five minutes) old, sets the refresh flag and
            // resets the time to -1. Example: last active 400000 ms ago, 400000 > 300000, so
            // refresh is required.
            case Linked: {
                if (!SessionPreferences.isNeedAutoLogin(getApplicationContext())) {
                    long curTime = new Date().getTime();
                    long lastActiveTime = SessionPreferences.getLastActiveTime(getApplicationContext());
                    Logger.info("AppFlow", "Check Time: " + curTime + "/" + lastActiveTime);
                    Logger.info("AppFlow", "Check Time: " + (curTime - lastActiveTime));

                    // Found the error account state
                    if (lastActiveTime <= 0 || (curTime - lastActiveTime) > 300000) {
                        setRefreshRequired(true);
                        SessionPreferences.setLastActiveTime(getApplicationContext(), -1);
                    }
                }
            } break;
            // Without a usable session there is nothing to refresh, so the flag is cleared; the
            // three device states leave it as it is.
            case Unlinked:
            case SessionInvalid:
            {
                setRefreshRequired(false);
            } break;
            case DeviceInactive:
            case DeviceUnsafe:
            case DeviceNeedWipe:
                break;
        }

        // Init instances
        configStore = new ConfigManager(getApplicationContext());
        contactStore = new NetworkManager(getApplicationContext());
        groupStore = new GroupManager(getApplicationContext());
        userStore = new ContactManager(getApplicationContext());
        messageStore = new UserSyncHandler(getApplicationContext());
        historyStore = new PaymentModuleManager(getApplicationContext());
        messageRouter = new AppServices(getApplicationContext(), this, configStore, contactStore, groupStore, userStore, messageStore);
        lifecycleTracker = new EntityLoader(this);
        notificationQueue = new NotificationStore(getApplicationContext());

        // Initial the handlers
        initSessionHandlers();

        // Config DownloadManager
        DownloadManager2.addListener(networkListener);

        // Init session
        AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        // Only for a saved session, and in this order: database; sender on that database; push
        // receiver given the sender as its conversation store; sync manager given the push
        // receiver; data bridge attached to all three. getService() is still null here, and
        // onServiceConnected supplies it later.
        if (accountInfo != null) {
            flushStores();

            // Network transfer manager
            openConversationDb(accountInfo);
            startMessageSender(accountInfo, getService(), getConversationDb());
            startPushReceiver(accountInfo, getService(), getMessageSender(), getConversationDb());
            startSyncManager(accountInfo, getService(), getPushReceiver(), getConversationDb());
            bindDataBridge(getConversationDb(), getSyncManager(), getMessageSender(), getPushReceiver());
            startRecentFabHelper(accountInfo);
        }

        // Start service
        startTeamworkService();
        // startService keeps the service running independently of this binding. Binding then
        // delivers the binder to serviceConnection, which completes session startup.
        bindTeamworkService();
        Logger.info(TAG, "TeamworkApplication Start.");
    }

    /**
     * A failed package lookup leaves appInfo null and skips every key. Missing required keys are
     * only logged as warnings, never thrown. The flags at the end are set whether or not meta-data
     * was read.
     */
    private void loadMetaData() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appInfo != null && appInfo.metaData != null) {
            Bundle metaData = appInfo.metaData;

            // Google API Location Key
            String locationKey = metaData.getString("com.google.android.geo.API_KEY");
            // Only the fact that the key is set is logged, not its value.
            if (!TextUtils.isEmpty(locationKey)) {
                FeatureFlags2.apiKey = locationKey;
                Logger.info(TAG, "Google API Key: set");
            } else {
                Logger.warn(TAG, "Meta Data Missing: LOCATION API KEY");
            }

            // API Domain
            String apiDomain = metaData.getString("api_domain");
            if (!TextUtils.isEmpty(apiDomain)) {
                ApiEndpoints.setBaseUrl(apiDomain);
                Logger.info(TAG, "API Domain: " + apiDomain);
            } else {
                Logger.warn(TAG, "Meta Data Missing: API DOMAIN");
            }

            // GCM Sender Id
            String senderId = metaData.getString("gcm_id");
            if (!TextUtils.isEmpty(senderId)) {
                GcmRegistration.setGcmSenderId(senderId);
                Logger.info(TAG, "GCM SenderId: " + senderId);
            } else {
                Logger.warn(TAG, "Meta Data Missing: GCM SENDER ID");
            }

            // Login: Forgot Password
            String forgotPwdUrl = metaData.getString("forgot_password_url");
            // These three links are optional: when one is absent nothing is logged and the
            // ApiEndpoints field keeps whatever value it already had.
            if (!TextUtils.isEmpty(forgotPwdUrl)) {
                ApiEndpoints.registerPasswordForgetPath = forgotPwdUrl;
                Logger.info(TAG, "Forgot Password Url: " + forgotPwdUrl);
            }

            // Login: Privacy Policy
            String privacyPolicyUrl = metaData.getString("privacy_policy");
            if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                ApiEndpoints.accessToken = privacyPolicyUrl;
                Logger.info(TAG, "Privacy Policy Url: " + privacyPolicyUrl);
            }

            // Login: Sign Up
            String signUpUrl = metaData.getString("signup_url");
            if (!TextUtils.isEmpty(signUpUrl)) {
                ApiEndpoints.deviceToken = signUpUrl;
                Logger.info(TAG, "Sign Up Url: " + signUpUrl);
            }
        }

        boolean rootDeviceLock = false;
        Logger.info(TAG, "Root Device Lock: " + rootDeviceLock);

        // Both static flags are set to true on every start, regardless of the meta-data.
        FeatureFlags.syncEnabled = true;

        boolean enableDbEncryption = true;
        Logger.info(TAG, "DB Encryption: " + enableDbEncryption);

        FeatureFlags.cacheEnabled = true;

        boolean enableFileEncryption = true;
        Logger.info(TAG, "File Encryption: " + enableFileEncryption);
    }

    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected. It is null until
     * binding completes, which is why getConnection, connect, pauseConnection and resumeConnection
     * test it.
     */
    private TeamworkService service;

    public TeamworkService getService() {
        return service;
    }

    /**
     * Both conditions are needed: serviceBound is set as soon as binding is requested, before the
     * service has actually been delivered.
     */
    public boolean isServiceConnected() {
        return (service != null) && serviceBound;
    }

    public void startTeamworkService() {
        Intent intent = new Intent(this, TeamworkService.class);
        startService(intent);
    }

    void bindTeamworkService() {
        Intent startIntent = new Intent(this, TeamworkService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The flag is set at once,
        // before onServiceConnected fires.
        bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    void unbindTeamworkService() {
        // The flag guard makes repeated calls harmless, because unbindService runs only while a
        // binding is recorded.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Completes startup once the service is delivered: it hands the service to the workers and,
     * for a linked account, connects and launches background startup.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.info(TAG, "onServiceConnected: " + className.getClassName());
            // Only a TeamworkService binder is cast to its LocalBinder; other components are only
            // logged.
            if (className.getClassName().equals(TeamworkService.class.getName())) {
                Logger.info(TAG, "TeamworkService connected Start.");
                service = ((TeamworkService.LocalBinder) binder).getService();

                // Service required settings
                if (messageSender != null) {
                    messageSender.setService(service);
                }

                if (syncManager != null) {
                    syncManager.setService(service);
                }

                if (pushReceiver != null) {
                    pushReceiver.setTeamworkService(service);
                }

                switch (getAccountState()) {
                    case Linked: {
                        // Connect
                        AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                        if (accountInfo != null) {
                            // A direct connection is opened only while the GCM setting is off;
                            // otherwise it is left closed.
                            if (!SessionPreferences.isGcmEnableSetting(getApplicationContext())) {
                                connect(accountInfo);
                            }

                            // Init Workers
                            if (!isStartupBlocked() && conversationDb != null && messageSender != null &&
                                    pushReceiver != null && syncManager != null && dataBridge != null)
                            {
                                GcmRegistration.registerGcm(getApplicationContext(), accountInfo);

                                if (TextUtils.isEmpty(accountInfo.getAuthToken())) {
                                    SsoHandler.scheduleNextCredentialCheck(TeamworkApplication.this);
                                }

                                // Start
                                final AccountInfo account = accountInfo;
                                // Off the main thread: stored message states are reset first, then
                                // AppInitializer runs with the same account.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadTransitionStateMessages();
                                        AppInitializer.start(TeamworkApplication.this, account);
                                    }
                                }).start();
                            }
                        }
                    } break;
                    default:
                }

                // Set again here, and the SSO notifier is started only when the TeamworkService
                // connection arrives, whatever the account state.
                serviceBound = true;
                ssoNotifier.start();
                Logger.info(TAG, "TeamworkService connected.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the service reference is cleared. serviceBound keeps its value, so
            // isServiceConnected turns false through the null service.
            service = null;
        }
    };

    private boolean serviceBound = false;

    /**
     * All five are created in initSessionHandlers and handed to workers or connections; they stay
     * null until that call.
     */
    private ConversationEventRouter chatStateListener;
    private GroupEventListener groupListener;
    private TypingState typingState;
    private GlobalConnectionListener connectionListener;
    private MessageStateDispatcher networkListener;

    private boolean appForeground = false;
    public boolean getAppForeground() {
        return appForeground;
    }

    public void setAppForeground(boolean appForeground) {
        this.appForeground = appForeground;
    }

    /**
     * getAccountState decides among these; the checks run in a fixed order described there.
     */
    public enum AccountState {
        DeviceNeedWipe,
        DeviceUnsafe,
        DeviceInactive,
        Linked,
        SessionInvalid,
        Unlinked
    }

    /**
     * Checked in order. The wipe flag wins. No session gives Unlinked. A session needs both comId
     * and username, or an auth token, else Unlinked. A non-empty auth token with the app-inactive
     * flag gives DeviceInactive. Otherwise a valid access token gives Linked, and anything else
     * SessionInvalid. Example: comId and username set, null auth token, inactive flag on: inactive
     * is false, so Linked if the token is valid. DeviceUnsafe is never returned here.
     */
    public AccountState getAccountState() {
        AccountState accountState;
        if (SessionPreferences.isNeedWipeDevice(getApplicationContext())) {
            accountState = AccountState.DeviceNeedWipe;
        } else {
            AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
            if (sessionInfo != null) {
                if ((sessionInfo.getComId() != null && sessionInfo.getUsername() != null) || sessionInfo.getAuthToken() != null) {
                    boolean inactive = (!TextUtils.isEmpty(sessionInfo.getAuthToken()) && SessionPreferences.isAppInactive(getApplicationContext()));
                    if (!inactive) {
                        if (sessionInfo.getAccessToken() != null && sessionInfo.getAccessToken().isValid()) {
                            accountState = AccountState.Linked;
                        } else {
                            accountState = AccountState.SessionInvalid;
                        }
                    } else {
                        accountState = AccountState.DeviceInactive;
                    }
                } else {
                    accountState = AccountState.Unlinked;
                }
            } else {
                accountState = AccountState.Unlinked;
            }
        }

        return accountState;
    }

    /**
     * Reads the same stored flag that setRefreshRequired writes; true means a re-login is pending
     * and worker startup is held back.
     */
    public boolean isStartupBlocked() {
        return SessionPreferences.isNeedAutoLogin(getApplicationContext());
    }

    public void setRefreshRequired(boolean refreshRequired) {
        SessionPreferences.setNeedAutoLogin(getApplicationContext(), refreshRequired);
    }

    /**
     * The session is read before clearCurrentSession replaces it, so the notification carries the
     * old account's tbId. A system notification appears only while notificationsEnabled is true,
     * which holds when the app is in the background. The SSO notifier is told in every case.
     */
    public void notifySsoCredentialInvalid() {
        AccountInfo currentSession = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
        pauseConnection();
        clearCurrentSession();

        if (notificationsEnabled) {
            // Must have content Intent
            PendingIntent pendingIntent = NotificationHelper.buildMainActivityIntent(getApplicationContext());
            String message = getString(R.string.sso_credential_invalid);

            NotificationHelper.showSystemNotification(this, currentSession.getTbId(), pendingIntent, null, message);
        }

        ssoNotifier.notifyCredentialInvalid();
        Logger.info("SSOHandler", "notifySSOCredentialInvalid");
    }

    /**
     * Without phone and storage permissions nothing happens and false is returned. Otherwise the
     * connection is paused before the request starts, and the result arrives later through
     * authHandler.
     */
    public boolean login(AuthCredential credential, boolean requestAuthToken, boolean autoLogin) {
        boolean loginRequestSent = false;
        if (PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.getPhoneAndStoragePermissions())) {
            pauseConnection();

            new LoginTask(credential, requestAuthToken, autoLogin).execute();

            loginRequestSent = true;
        }

        return loginRequestSent;
    }

    /**
     * The constructor writes extra keys into the caller's credential map, so the same object, with
     * those keys, is later passed to authHandler together with the result.
     */
    class LoginTask extends AsyncTask<Void, Void, LoginResult> {

        private AuthCredential credentials;
        private boolean autoLogin;

        public LoginTask(AuthCredential credentials, boolean requestAuthToken, boolean autoLogin) {
            this.credentials = credentials;
            // Both booleans are sent as the strings "true" or "false".
            this.credentials.put("getAuthToken", Boolean.toString(requestAuthToken));
            this.credentials.put("autoLogin", Boolean.toString(autoLogin));

            ArrayList<Account> sessions = SessionPreferences.getAccounts(getApplicationContext());
            // The "accounts" key is added only when accounts are already saved; see
            // serializeAccounts for its format.
            if (sessions.size() > 0) {
                this.credentials.put("accounts", serializeAccounts(sessions));
            }

            this.autoLogin = autoLogin;
        }

        @Override
        protected LoginResult doInBackground(Void... params) {
            return runLogin();
        }

        /**
         * Runs on the AsyncTask background thread and builds the full URL from the relative path
         * "api/login".
         */
        protected LoginResult runLogin() {
            String requestUrl = "api/login";
            LoginRequest loginRequest = new LoginRequest(getApplicationContext(), ApiEndpoints.buildUrl(requestUrl));
            return LoginClient.login(credentials, loginRequest);
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            onLoginResult(result);
        }

        /**
         * Runs on the main thread through onPostExecute and forwards both the credentials sent and
         * the result.
         */
        protected void onLoginResult(LoginResult result) {
            authHandler.notifyStateChanged(credentials, result);
        }

        /**
         * Produces a JSON array of the saved accounts' tbIds in list order; for example, two
         * accounts 12 and 34 give "[12,34]".
         */
        private String serializeAccounts(ArrayList<Account> accounts) {
            String json = null;
            JSONArray array = new JSONArray();
            for (Account account : accounts) {
                int tbId = account.getAccountInfo().getTbId();

                array.put(tbId);
            }
            json = array.toString();

            return json;
        }
    }

    /**
     * The request runs in the background; the outcome goes to authHandler through onLogoutResult.
     */
    public void logout(int accountId, String appKey, String token) {
        LogoutTask task = new LogoutTask(accountId, appKey, token);
        task.execute();
    }

    class LogoutTask extends AsyncTask<Void, Void, HttpResponse> {

        private int accountId;
        private String appKey;
        private String token;

        public LogoutTask(int accountId, String appKey, String token) {
            this.accountId = accountId;
            this.appKey = appKey;
            this.token = token;
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return requestLogout();
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            onLogoutResult(response);
        }

        /**
         * Posts the device id, tbId and appKey. The token is included only when it is non-empty.
         */
        protected HttpResponse requestLogout() {
            String reqUrl = "api/user/logout";

            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("clientType", "1");
            requestParams.put("udId", DeviceInfo.getDeviceUuid(getApplicationContext()));
            requestParams.put("tbId", Integer.toString(accountId));
            requestParams.put("appKey", appKey);
            if (!TextUtils.isEmpty(token)) {
                requestParams.put("token", token);
            }

            return ApiClient.post(ApiEndpoints.buildUrl(reqUrl), requestParams);
        }

        /**
         * On success: logging out the current account pauses the connection and clears the
         * session, while another account is only removed from the saved map. All system
         * notifications are cancelled. authHandler is notified even on failure or a null response.
         */
        protected void onLogoutResult(HttpResponse response) {
            if (response != null && response.isSuccess()) {
                AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                if (sessionInfo != null) {
                    if (accountId == sessionInfo.getTbId()) {
                        pauseConnection();
                        clearCurrentSession();
                    } else {
                        HashMap<Integer, Account> accounts = SessionPreferences.getAccountsMap(getApplicationContext());
                        accounts.remove(accountId);
                        SessionPreferences.setAccountsMap(getApplicationContext(), accounts);
                    }
                }

                // Clear notifications;
                NotificationManager systemNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                systemNotificationManager.cancelAll();

                Logger.info(TAG, "Logout Async Success.");
            }

            authHandler.notifyUpdate(response);
        }
    }

    /**
     * Clears the current session, then promotes one remaining account if any exist. Remaining
     * accounts are sorted by access-token expiry time, latest first. Example: expiries 1000 and
     * 5000, so the 5000 account becomes current. Last, every per-account worker is closed.
     */
    public void clearCurrentSession() {
        AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());

        // Clear current Config
        SessionPreferences.clearCurrentSessionInfo(getApplicationContext());
        SessionPreferences.clearCurrentUser(getApplicationContext());

        // Load other sessions
        HashMap<Integer, Account> accounts = SessionPreferences.getAccountsMap(getApplicationContext());

        // Remove logged out account.
        if (sessionInfo != null) {
            // The map is reloaded from storage, so the outgoing account must be removed before a
            // replacement is picked from it.
            accounts.remove(sessionInfo.getTbId());
        }

        if (accounts.size() > 0) {
            ArrayList<Account> accountList = new ArrayList<>(accounts.values());
            Collections.sort(accountList, new Comparator<Account>() {
                @Override
                public int compare(Account lhs, Account rhs) {
                    Date lhsLastActive = (new Date(lhs.getAccountInfo().getAccessToken().getExpiryTime()));
                    Date rhsLastActive = (new Date(rhs.getAccountInfo().getAccessToken().getExpiryTime()));

                    return rhsLastActive.compareTo(lhsLastActive);
                }
            });

            Account account = accountList.get(0);
            // The promoted account's token is marked invalid, so getAccountState reports
            // SessionInvalid for it rather than Linked.
            account.getAccountInfo().getAccessToken().setValid(false);
            SessionPreferences.setCurrentSessionInfo(getApplicationContext(), account.getAccountInfo());
            SessionPreferences.setCurrentUser(getApplicationContext(), account.getUser());
        }

        SessionPreferences.setAccountsMap(getApplicationContext(), accounts);

        // Workers are closed and set to null, so the null checks in onServiceConnected,
        // loadTransitionStateMessages, loadUnsentMessages and elsewhere treat the session as gone.
        if (conversationDb != null) {
            conversationDb.close();
            conversationDb = null;
        }

        if (messageSender != null) {
            messageSender.release();
            messageSender = null;
        }

        if (syncManager != null) {
            syncManager.shutdown();
            syncManager = null;
        }

        if (pushReceiver != null) {
            pushReceiver.shutdown();
            pushReceiver = null;
        }

        if (dataBridge != null) {
            dataBridge.close();
            dataBridge = null;
        }

        if (recentFabHelper != null) {
            recentFabHelper.close();
        }

        Logger.info(TAG, "Clear Current Session.");
    }

    /**
     * Returns the saved account whose access token expires latest, or null when there are none.
     * The list from getAccounts is sorted in place.
     */
    public Account getLatestAccount() {
        Account suggestedAccount = null;

        ArrayList<Account> accounts = SessionPreferences.getAccounts(getApplicationContext());
        if (accounts != null && accounts.size() > 0) {
            Collections.sort(accounts, new Comparator<Account>() {
                @Override
                public int compare(Account lhs, Account rhs) {
                    Date lhsLastActive = (new Date(lhs.getAccountInfo().getAccessToken().getExpiryTime()));
                    Date rhsLastActive = (new Date(rhs.getAccountInfo().getAccessToken().getExpiryTime()));

                    return rhsLastActive.compareTo(lhsLastActive);
                }
            });

            suggestedAccount = accounts.get(0);
        }

        return suggestedAccount;
    }

    /**
     * Runs the sync in the background; the callback, if any, receives the result on the main
     * thread.
     */
    public void fullSync(AccountInfo accountInfo, SyncCallback callback) {
        FullSyncTask task = new FullSyncTask(accountInfo, callback);
        task.execute();
    }

    public interface SyncCallback {
        void onResult(boolean success);
    }

    class FullSyncTask extends AsyncTask<Void, Void, Boolean> {

        private AccountInfo account;
        private SyncCallback callback;

        public FullSyncTask(AccountInfo account, SyncCallback callback) {
            this.account = account;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runFullSync();
        }

        /**
         * Steps are chained: app config must succeed and its four configs must exist before
         * contacts run, and contacts must succeed before groups, users and messages. The result is
         * true only if groups, users and messages all succeed. Cache maintenance never changes the
         * result, and any exception gives false.
         */
        protected Boolean runFullSync() {
            Boolean result = true;

            try {
                flushStores();

                String sessionInfoJson = ServiceLocator.getJsonHelper().toJson(account);

                // App Configs
                ConfigManager configStore = getConfigStore();
                Bundle appConfigExtras = new Bundle();
                appConfigExtras.putBoolean("EXTRA_IS_FULL_SYNC", true);
                appConfigExtras.putSerializable("EXTRA_SESSION_INFO", sessionInfoJson);
                Bundle appConfigResults = configStore.handleSync(appConfigExtras);
                boolean appConfigSuccess = (appConfigResults != null) && appConfigResults.getBoolean("UPDATE_SUCCESS");
                if (appConfigSuccess) {
                    // Payment config (the payment screens read it); a failure leaves the sync's result as it is
                    getHistoryStore().handleSync(appConfigExtras);

                    AppConfig appConfig = configStore.getApplicationConfig(account.getTbId());
                    NetworkConfig2 networkConfig = configStore.getNetworkConfig(account.getTbId());
                    GroupConfig groupConfig = configStore.getGroupConfig(account.getTbId());
                    UserConfig userConfig = configStore.getUserConfig(account.getTbId());
                    if (appConfig != null && networkConfig != null && groupConfig != null && userConfig != null) {

                        // Contacts
                        Bundle contactExtras = new Bundle();
                        contactExtras.putBoolean("EXTRA_IS_FULL_SYNC", true);
                        contactExtras.putSerializable("EXTRA_SESSION_INFO", sessionInfoJson);
                        contactExtras.putSerializable("EXTRA_NETWORK_CONFIG", ServiceLocator.getJsonHelper().toJson(networkConfig));
                        // Contacts receive the network config as JSON, alongside the session JSON
                        // every step shares.
                        Bundle contactResults = getContactStore().handleSync(contactExtras);
                        boolean contactSuccess = (contactResults != null) && contactResults.getBoolean("UPDATE_SUCCESS");

                        if (contactSuccess) {

                                // Groups
                                Bundle groupExtras = new Bundle();
                                groupExtras.putBoolean("EXTRA_IS_FULL_SYNC", true);
                                groupExtras.putSerializable("EXTRA_SESSION_INFO", sessionInfoJson);
                                groupExtras.putSerializable("EXTRA_GROUP_CONFIG", ServiceLocator.getJsonHelper().toJson(groupConfig));
                                Bundle groupResults = getGroupStore().handleSync(groupExtras);
                                boolean groupSuccess = (groupResults != null) && groupResults.getBoolean("UPDATE_SUCCESS");

                                // User: I must exist in my contact list, if not fix it.
                                ArrayList<Integer> contactIds = getContactStore().getRelatedIds(account.getTbId());
                                // hasMyself is false for an empty list or a list without the
                                // account's own tbId. Example: ids [5, 7] and tbId 7 give true;
                                // ids [5] give false, and 7 is appended before the user sync.
                                boolean hasMyself = !(contactIds.size() == 0 || !contactIds.contains(account.getTbId()));
                                if (!hasMyself) {
                                    contactIds.add(account.getTbId());
                                }
                                Bundle userExtras = new Bundle();
                                userExtras.putBoolean("EXTRA_IS_FULL_SYNC", true);
                                userExtras.putSerializable("EXTRA_SESSION_INFO", sessionInfoJson);
                                userExtras.putSerializable("EXTRA_USER_CONFIG", ServiceLocator.getJsonHelper().toJson(userConfig));
                                userExtras.putIntegerArrayList("EXTRA_CONTACT_IDS_LIST", contactIds);
                                Bundle userResults = getUserStore().handleSync(userExtras);
                                boolean userSuccess = (userResults != null) && userResults.getBoolean("UPDATE_SUCCESS");

                                // Messages
                                Bundle messageExtras = new Bundle();
                                messageExtras.putBoolean("EXTRA_IS_FULL_SYNC", true);
                                messageExtras.putSerializable("EXTRA_SESSION_INFO", sessionInfoJson);
                                Bundle messageResults = getMessageStore().handleSync(messageExtras);
                                boolean messageSuccess = (messageResults != null) && messageResults.getBoolean("UPDATE_SUCCESS");

                                // Avatar Cache Maintenance
                                Date cleanupDate = new Date();
                                try {
                                    HashMap<String, NotificationAvatarCache.CacheEntry> avatarCache = NotificationAvatarCache.loadCacheMap(getApplicationContext(), account.getTbId());
                                    if (avatarCache != null && avatarCache.size() > 0) {
                                        Logger.info("NotificationAvatarCache", "Avatar Cache Size: Before cleanup = "  + avatarCache.size());

                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException while walking the map.
                                        Iterator<Map.Entry<String, NotificationAvatarCache.CacheEntry>> iterator = avatarCache.entrySet().iterator();
                                        while (iterator.hasNext()) {
                                            Map.Entry<String, NotificationAvatarCache.CacheEntry> entry = iterator.next();
                                            String key = entry.getKey();
                                            NotificationAvatarCache.CacheEntry value = entry.getValue();

                                            // An entry whose last use is more than MAX_AGE_MS ago
                                            // has its file deleted, if present, and is dropped
                                            // from the map.
                                            long timeInterval = cleanupDate.getTime() - value.getLastUsed().getTime();
                                            boolean expired = timeInterval > NotificationAvatarCache.MAX_AGE_MS;
                                            if (expired) {
                                                String cacheFile = value.getPath();
                                                File oldCache = new File(cacheFile);
                                                if (oldCache.exists()) {
                                                    oldCache.delete();
                                                }

                                                iterator.remove();

                                                Logger.info("NotificationAvatarCache", "Avatar Cache Expire: " + key + "/" + cacheFile);
                                            }
                                        }

                                        Logger.info("NotificationAvatarCache", "Avatar Cache Size: After cleanup = "  + avatarCache.size());

                                        // Save or delete
                                        NotificationAvatarCache.saveCacheMap(getApplicationContext(), account.getTbId(), avatarCache);
                                    }
                                } catch (Exception e) {
                                    // Failures here are only printed, so avatar maintenance never
                                    // affects the sync result.
                                    e.printStackTrace();
                                }

                                // Avatar Color Cache Maintenance
                                try {
                                    HashMap<String, AvatarColorCache.CacheEntry> colorCacheMap = AvatarColorCache.readCache(getApplicationContext(), account.getTbId());
                                    if (colorCacheMap != null && colorCacheMap.size() > 0) {
                                        Logger.info("AvatarColorCache", "Avatar Color Cache Size: Before cleanup = "  + colorCacheMap.size());

                                        Iterator<Map.Entry<String, AvatarColorCache.CacheEntry>> iterator = colorCacheMap.entrySet().iterator();
                                        while (iterator.hasNext()) {
                                            Map.Entry<String, AvatarColorCache.CacheEntry> entry = iterator.next();
                                            String key = entry.getKey();
                                            AvatarColorCache.CacheEntry value = entry.getValue();

                                            // Same rule as the avatar cache but keyed on cache
                                            // date and CACHE_DURATION; no files are involved, only
                                            // map entries.
                                            long timeInterval = cleanupDate.getTime() - value.getCacheDate().getTime();
                                            boolean expired = timeInterval > AvatarColorCache.CACHE_DURATION;
                                            if (expired) {
                                                iterator.remove();
                                                Logger.info("AvatarColorCache", "Avatar Color Cache Expire: " + key);
                                            }
                                        }

                                        Logger.info("AvatarColorCache", "Avatar Color Cache Size: After cleanup = "  + colorCacheMap.size());

                                        // Save or delete
                                        AvatarColorCache.writeCache(getApplicationContext(), account.getTbId(), colorCacheMap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Result
                                result = groupSuccess && userSuccess && messageSuccess;

                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (Exception e) {
                e.printStackTrace();

                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        /**
         * Called on the main thread; a null callback is allowed and simply gets nothing.
         */
        protected void deliverResult(Boolean result) {
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }

    /**
     * Runs once per connected startup, before AppInitializer. For each conversation, its failed
     * messages get their status rewritten: 2, 3 or 8 become 0, and FlaggedMessage instances are
     * also flagged; 5 becomes 4; other statuses are unchanged. The whole list is then written
     * back.
     */
    public void loadTransitionStateMessages() {
        if (conversationDb != null) {
            ArrayList<VersionedState> conversations = conversationDb.getConversations();
            for (VersionedState conversation : conversations) {
                ConversationId id = new ConversationId(conversation.getVersion(), conversation.isActive());

                ArrayList<Message> transMessages = conversationDb.getFailedMessages(id);
                if (transMessages != null && transMessages.size() > 0) {
                    Logger.info(TAG, "Load transition state messages in background: " + id.getId() + "/" + id.isGroup() + "/" + transMessages.size());
                    for (Message transMessage : transMessages) {
                        int status = transMessage.getStatus();
                        switch (status) {
                            case 2:
                            case 3:
                            case 8:
                                transMessage.setStatus(0);

                                if (transMessage instanceof FlaggedMessage) {
                                    FlaggedMessage fm = (FlaggedMessage) transMessage;
                                    fm.setFlagged(true);
                                }
                                break;
                            case 5:
                                transMessage.setStatus(4);
                                break;
                        }
                    }

                    conversationDb.updateMessages(id, transMessages);
                }
            }
        }
    }

    /**
     * Sends every stored pending message through the service's current connection, checking for a
     * connection before each send. Messages are skipped when there is none, but the logged count
     * still covers all of them.
     */
    public void loadPendingMessages() {
        if (conversationDb != null) {
            ArrayList<CloudAck> pendingMessages = conversationDb.getPendingMessages();
            for (CloudAck pendingMessage : pendingMessages) {
                if (service.getConnection() != null) {
                    service.getConnection().send(pendingMessage);
                }
            }
            Logger.info(TAG, "Load pending messages in background: " + pendingMessages.size());
        }
    }

    /**
     * Needs both the database and the sender. Each conversation's recent pending messages are
     * resent one by one with a 50 ms pause between them; for example, 20 messages take about one
     * second per conversation.
     */
    public void loadUnsentMessages() {
        if (conversationDb != null && messageSender != null) {
            ArrayList<VersionedState> conversations = conversationDb.getConversations();
            for (VersionedState conversation : conversations) {
                ConversationId id = new ConversationId(conversation.getVersion(), conversation.isActive());

                ArrayList<StarredMessage> unsentMessages = conversationDb.getRecentPendingMessages(id);
                if (unsentMessages != null && unsentMessages.size() > 0) {
                    Logger.info(TAG, "Load unsent messages in background: " + id.getId() + "/" + id.isGroup() + "/" + unsentMessages.size());
                    for (StarredMessage unsentMessage : unsentMessages) {
                        messageSender.sendMessage(id, unsentMessage, false);

                        // Sleep to prevent continuous store.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts true. The foreground listener sets it false and the background listener sets it true.
     * It also gates the system notification in notifySsoCredentialInvalid and the check in
     * onActivityCreated.
     */
    private boolean notificationsEnabled = true;

    public boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    /**
     * The connection's auto-reconnect follows the same value: on in the background, off in the
     * foreground. Without a connection only the field changes.
     */
    public void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;

        if (getConnection() != null) {
            getConnection().setAutoReconnect(enabled);
        }
    }

    /**
     * Tracker callbacks: entering the foreground clears message notifications and may mark the app
     * inactive; leaving it records the time used for that check.
     */
    private LifecycleTracker.Listener foregroundListener = new LifecycleTracker.Listener() {

        @Override
        public void onBecameForeground() {
            // App has entered the foreground

            // Close all new message notifications
            notificationQueue.close();
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(getApplicationContext());
            managerCompat.cancelAll();

            // Check the period to re-verify the credential
            if (getAccountState() == AccountState.Linked || getAccountState() == AccountState.SessionInvalid) {
                AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                boolean appInactive = SessionPreferences.isAppInactive(getApplicationContext());
                if (appInactive || TextUtils.isEmpty(accountInfo.getAuthToken())) {
                    // Do nothing
                } else {
                    AppConfig appConfig = TeamworkApplication.this.getConfigStore().getApplicationConfig(accountInfo.getTbId());
                    if (appConfig != null) {
                        String enableNormalUserReverify = appConfig.getConfig("enableNormalUserReverifyCredential");
                        boolean enableCredentialCheck = !TextUtils.isEmpty(enableNormalUserReverify) &&
                                ((enableNormalUserReverify.equalsIgnoreCase("Y")));
                        if (enableCredentialCheck) {
                            long reverifyThreshold = 0;
                            try {
                                String reverifyThresholdStr = appConfig.getConfig("normalUserReverifyCredentialPeriod");
                                reverifyThreshold = Long.parseLong(reverifyThresholdStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (reverifyThreshold > 0) {
                                long curTime = System.currentTimeMillis();
                                long lastForegroundDate = SessionPreferences.getLastForegroundTime(getApplicationContext());
                                long timeDiff = curTime - lastForegroundDate;

                                if (lastForegroundDate > 0 && timeDiff >= reverifyThreshold) {
                                    // Do check action
                                    SessionPreferences.setAppInactive(getApplicationContext(), true);
                                }
                            }
                        }
                    }
                }
            }

            // Disabling notifications here also turns off connection auto-reconnect through
            // setNotificationsEnabled.
            setNotificationsEnabled(false);
            Logger.info("ActiveTest", "onBecameForeground");
        }

        @Override
        public void onBecameBackground() {
            // App has left the foreground

            // Set the date
            SessionPreferences.setLastForegroundTime(getApplicationContext(), System.currentTimeMillis());

            setNotificationsEnabled(true);
            Logger.info("ActiveTest", "onBecameBackground");
        }

    };

    /**
     * Repeats the foreground re-verification, but only while notificationsEnabled is true, which
     * covers cold starts before the tracker reports the foreground. Any failure is printed rather
     * than passed into activity creation.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Check the period to re-verify the credential
        Logger.info("AppFlow", "AppState: " + getAccountState().name() + "/" + getNotificationsEnabled());
        if (getAccountState() == AccountState.Linked || getAccountState() == AccountState.SessionInvalid) {
            boolean notificationsEnabled = getNotificationsEnabled();
            try {
                if (notificationsEnabled) {
                    AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                    boolean appInactive = SessionPreferences.isAppInactive(getApplicationContext());
                    if (appInactive || TextUtils.isEmpty(accountInfo.getAuthToken())) {
                        // Do nothing
                    } else {
                        AppConfig appConfig = TeamworkApplication.this.getConfigStore().getApplicationConfig(accountInfo.getTbId());
                        if (appConfig != null) {
                            String enableNormalUserReverify = appConfig.getConfig("enableNormalUserReverifyCredential");
                            boolean enableCredentialCheck = !TextUtils.isEmpty(enableNormalUserReverify) &&
                                    ((enableNormalUserReverify.equalsIgnoreCase("Y")));
                            if (enableCredentialCheck) {
                                long reverifyThreshold = 0;
                                try {
                                    String reverifyThresholdStr = appConfig.getConfig("normalUserReverifyCredentialPeriod");
                                    reverifyThreshold = Long.parseLong(reverifyThresholdStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (reverifyThreshold > 0) {
                                    long curTime = System.currentTimeMillis();
                                    long lastForegroundDate = SessionPreferences.getLastForegroundTime(getApplicationContext());
                                    long timeDiff = curTime - lastForegroundDate;

                                    if (lastForegroundDate > 0 && timeDiff >= reverifyThreshold) {
                                        // Do check action
                                        SessionPreferences.setAppInactive(getApplicationContext(), true);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Returns null whenever the service has not been delivered or has disconnected.
     */
    public synchronized Connection getConnection() {
        return (service != null) ? service.getConnection() : null;
    }

    public synchronized void connect(final AccountInfo accountInfo) {
        connect(accountInfo, null);
    }

    /**
     * A null account is ignored. The service is checked on the new thread at run time, so a call
     * made before binding only logs an error. Listeners are attached before conn.connect(), so
     * state changes during connecting reach them. The all-containers flag is cleared after
     * service.connect even when no connection is returned.
     */
    public synchronized void connect(final AccountInfo accountInfo, final StateListener stateListener) {
        if (accountInfo != null) {
            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (service != null) {
                        boolean sslEnabled = accountInfo.isSslEnabled();
                        boolean longPollingEnabled = true;
                        boolean autoReconnect = true;
                        // 2 requests all containers, 1 only the unread ones
                        int subscriptionType = 1;
                        if (SessionPreferences.isNeedCloudAllContainers(getApplicationContext(), accountInfo.getTbId())) {
                            subscriptionType = 2;
                        }
                        ConnectionOptions options = new ConnectionOptions(sslEnabled, longPollingEnabled, autoReconnect, subscriptionType);
                        Connection conn = service.connect(accountInfo, options);
                        SessionPreferences.setNeedCloudAllContainers(getApplicationContext(), accountInfo.getTbId(), false);

                        if (conn != null) {
                            conn.addMessageListener(eventListener);
                            conn.addStateListener(connectionListener);
                            if (messageSender != null) {
                                conn.addStateListener(messageSender.getCallback());
                            }

                            // Set the state listener
                            if (stateListener != null) {
                                conn.addStateListener(stateListener);
                            }

                            conn.connect();
                        }
                    } else {
                        Logger.error(TAG, "Try to start TBConnection when TeamworkService is not ready.");
                    }
                }
            });
            connectThread.start();
        }
    }

    /**
     * A ready connection is only closed here, with no new connect. A connection that is not ready
     * is put through handleError(null) and replaced. With no connection, a fresh connect is made.
     * Either path reads the current session at run time, and a null session makes connect do
     * nothing.
     */
    public synchronized void reconnect(final StateListener stateListener) {
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection connection = getConnection();
                if (connection != null) {
                    if (connection.isReady()) {
                        connection.close();
                    } else {
                        connection.handleError(null);
                        AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                        connect(accountInfo, stateListener);
                    }
                } else {
                    AccountInfo accountInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                    connect(accountInfo, stateListener);
                }
            }
        });
        connectThread.start();
    }

    /**
     * Without a service or a connection, nothing happens.
     */
    public synchronized void resumeConnection() {
        if (service != null && service.getConnection() != null) {
            service.resume();
        }
    }

    public synchronized void pauseConnection() {
        if (service != null && service.getConnection() != null) {
            service.pause();
        }
    }

    /**
     * Routes each incoming event by type to the worker that handles it; types not listed here are
     * dropped.
     */
    private MessageListener eventListener = new MessageListener() {

        @Override
        public void onMessage(CloudAck event) {
            switch (event.getType()) {
                case 5:
                    messageSender.sendMessage(event);
                    break;
                case 10:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    syncManager.handleMessage(event);
                    break;
                case 47:
                    messageSender.handleSendAck(event);
                    break;
                case 60:
                    typingState.handleTyping(event);
                    break;
                case 48:
                    conversationDb.insertPendingMessage(event.getMessage());
                    break;
                case 45:
                    pushReceiver.handleContainer(event);
                    break;
                case 57:
                case 58:
                    pushReceiver.handleStateChange(event);
                    break;
                case 40:
                    // The current session is read when the event arrives, so the sync uses
                    // whichever account is current at that moment.
                    AccountInfo sessionInfo = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
                    messageRouter.runDataSync(sessionInfo, event);
                    break;
            }
        }
    };

    /**
     * Looks up the sender's name and, for groups, the group's name. It formats the text, saves a
     * record stamped with the current time, and shows a notification that opens ChatActivity for
     * this conversation through a deep link. groupId holds the conversation id for one-to-one
     * chats too.
     */
    public void notifyNewMessage(AccountInfo accountInfo, final ConversationId conversationId, final Message message) {

        int userId = message.getSenderId();
        String userDisplayName = null;

        int groupId = conversationId.getId();
        String groupDisplayName = null;
        boolean group = conversationId.isGroup();

        UserConfig userConfig = getConfigStore().getUserConfig(accountInfo.getTbId());
        Contact user = getUserStore().getContact(accountInfo, userConfig, message.getSenderId(), true);
        if (user != null) {
            userDisplayName = user.getDisplayName();
        }
        if (group) {
            GroupConfig groupConfig = getConfigStore().getGroupConfig(accountInfo.getTbId());
            Group sessionGroup = getGroupStore().fetchGroup(accountInfo, groupConfig, groupId, true);
            if (sessionGroup != null) {
                groupDisplayName = sessionGroup.getName();
            }
        }

        // Content
        String messageText = PushTextFormatter.buildMessageText(getApplicationContext(), message, conversationId, userDisplayName);

        // Notification Create
        JSONObject stringExtra = new JSONObject();
        try {
            stringExtra.put("messageContent", messageText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationRecord record = new NotificationRecord(accountInfo.getTbId(), userId, groupId, group,
                userDisplayName, groupDisplayName, (new Date()).getTime(),
                stringExtra, message.getId(), message.getStatus());
        getNotificationQueue().saveNotification(record);

        // Must have content Intent
        Intent navIntent = new Intent(getApplicationContext(), MainActivity.class);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("chatActivityChatSessionTbId", Integer.toString(groupId));
        parameters.put("chatActivityChatSessionIsGroup", Boolean.toString(group));
        String deepLink = DeepLinks.buildNavigationLink(accountInfo.getTbId(), "ChatActivity", parameters);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        navIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", deepLink);
        stackBuilder.addNextIntentWithParentStack(navIntent);
        // The notification id as request code gives each conversation's notification its own deep link.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(record.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.showMessageNotification(this, accountInfo, record, pendingIntent);
        Logger.info(TAG, "Notification[Teamwork][NormalMessage][" + accountInfo.getTbId() + "][" + userId + "/" + userDisplayName + "]: " + messageText);
    }

    /**
     * Same as notifyNewMessage, except the record's time is 0 and the queued record is updated
     * rather than saved. A status of 6 shows the deleted-message text; below SDK 24, group texts
     * get the sender's name as a prefix, as in "sender: text".
     */
    public void notifyMessageUpdate(AccountInfo accountInfo, ConversationId conversationId, Message message) {
        int userId = message.getSenderId();
        String userDisplayName = null;

        int groupId = conversationId.getId();
        String groupDisplayName = null;
        boolean group = conversationId.isGroup();

        UserConfig userConfig = getConfigStore().getUserConfig(accountInfo.getTbId());
        Contact user = getUserStore().getContact(accountInfo, userConfig, message.getSenderId(), true);
        if (user != null) {
            userDisplayName = user.getDisplayName();
        }
        if (group) {
            GroupConfig groupConfig = getConfigStore().getGroupConfig(accountInfo.getTbId());
            Group sessionGroup = getGroupStore().fetchGroup(accountInfo, groupConfig, groupId, true);
            if (sessionGroup != null) {
                groupDisplayName = sessionGroup.getName();
            }
        }

        // Content
        String messageText;
        if (message.getStatus() == 6) {
            if (DeviceInfo.getSdkVersion() >= 24) {
                messageText = getString(R.string.deleted_message);
            } else {
                messageText = getString(R.string.deleted_message);
                if (group) {
                    messageText = userDisplayName + ": " + messageText;
                }
            }
        } else {

            messageText = PushTextFormatter.buildMessageText(getApplicationContext(), message, conversationId, userDisplayName);
        }

        // Notification Create
        JSONObject stringExtra = new JSONObject();
        try {
            stringExtra.put("messageContent", messageText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationRecord record = new NotificationRecord(accountInfo.getTbId(), userId, groupId, group,
                userDisplayName, groupDisplayName, 0, stringExtra, message.getId(), message.getStatus());
        getNotificationQueue().updateNotification(record);

        // Must have content Intent
        Intent navIntent = new Intent(getApplicationContext(), MainActivity.class);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("chatActivityChatSessionTbId", Integer.toString(groupId));
        parameters.put("chatActivityChatSessionIsGroup", Boolean.toString(group));
        String deepLink = DeepLinks.buildNavigationLink(accountInfo.getTbId(), "ChatActivity", parameters);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        navIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", deepLink);
        stackBuilder.addNextIntentWithParentStack(navIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(record.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);

        // From SDK 24 the notification is always refreshed. Below it, the notification is
        // refreshed only when the latest queued notification is for this message.
        if (DeviceInfo.getSdkVersion() >= 24) {
            NotificationHelper.showMessageNotification(this, accountInfo, record, pendingIntent);
        } else {
            NotificationRecord latestNotification = getNotificationQueue().getLatestNotification();
            // longValue() compares the numeric ids, not the boxed objects, which could be
            // different instances with equal values.
            if (latestNotification != null && latestNotification.getMessageId().longValue() == message.getId().longValue()) {
                NotificationHelper.showMessageNotification(this, accountInfo, record, pendingIntent);
            }
        }
        Logger.info(TAG, "Notification[Teamwork][NormalMessage][" + accountInfo.getTbId() + "][" + userId + "/" + userDisplayName + "]: " + messageText);
    }

    /**
     * Must run before any worker is started and before the service connects: the start methods
     * attach these listeners, and onServiceConnected calls ssoNotifier.start().
     */
    private void initSessionHandlers() {
        // Handlers
        authHandler = new AppEventBroadcaster(this);

        // SSO
        ssoNotifier = new SsoNotifier(this);

        connectionListener = new GlobalConnectionListener(this);
        chatStateListener = new ConversationEventRouter(this);
        groupListener = new GroupEventListener(this);
        typingState = new TypingState(this);
        networkListener = new MessageStateDispatcher(this);
    }

    public GlobalConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public ConversationEventRouter getChatStateListener() {
        return chatStateListener;
    }

    public GroupEventListener getGroupListener() {
        return groupListener;
    }

    /**
     * Who is typing in which conversation; the chat screen sends and shows typing through it.
     */
    public TypingState getTypingState() {
        return typingState;
    }

    public MessageStateDispatcher getNetworkListener() {
        return networkListener;
    }

    /**
     * Receives every login result with its credentials and every logout response, successful or
     * not.
     */
    private AppEventBroadcaster authHandler;

    public AppEventBroadcaster getAuthHandler() {
        return authHandler;
    }

    /**
     * Started when the service connects and told when the SSO credential becomes invalid.
     */
    private SsoNotifier ssoNotifier;

    public SsoNotifier getSsoNotifier() {
        return ssoNotifier;
    }
}
