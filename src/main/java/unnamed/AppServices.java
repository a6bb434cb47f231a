/*
 * Bundles the app's context, manager objects and sync handler so other code can reach them through
 * one object, and runs background work on a single worker thread. runDataSync queues a
 * DataSyncTask built from this object, the account and an acknowledgement, so sync tasks run one
 * at a time in submission order. sendPacket forwards a copy of an acknowledgement over the service
 * connection when one exists. shutdown should come last, because the executor rejects tasks
 * submitted after it.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.base.service.TeamworkService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is used for application services
 * Include
 * 1, ConfigManager
 * 2, NetworkManager
 * 3, ...
 * @see ConfigManager
 * @see NetworkManager
 */
public class AppServices {
    private Context context;
    private TeamworkApplication application;
    private ConfigManager configManager;
    private NetworkManager networkManager;
    private GroupManager groupManager;
    private ContactManager contactManager;
    private UserSyncHandler userSyncHandler;
    private ExecutorService executorService;

    public AppServices(Context context, TeamworkApplication application, ConfigManager configManager, NetworkManager networkManager, GroupManager groupManager, ContactManager contactManager, UserSyncHandler userSyncHandler) {
        this.context = context;
        this.application = application;
        this.configManager = configManager;
        this.networkManager = networkManager;
        this.groupManager = groupManager;
        this.contactManager = contactManager;
        this.userSyncHandler = userSyncHandler;
        // With one thread, two data syncs never overlap; a second call waits in the queue until
        // the first task finishes.
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public Context getContext() {
        return context;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public UserSyncHandler getUserSyncHandler(){
        return userSyncHandler;
    }

    public TeamworkService getTeamworkService(){
        // Returns null when no application object was supplied.
        return application != null ? application.getService() : null;
    }

    public void runDataSync(AccountInfo accountInfo, CloudAck cloudAck){
        DataSyncTask dataSyncTask = new DataSyncTask(this, accountInfo, cloudAck);
        executorService.submit(dataSyncTask);
    }

    /**
     * Uses shutdown rather than shutdownNow, so queued and running sync tasks still finish; the
     * check makes repeated calls harmless.
     */
    public void shutdown() {
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    public void sendPacket(CloudAck cloudAck) {
        // Works on a copy so the caller's acknowledgement keeps its own command and flag.
        CloudAck newPacket = copyPacket(cloudAck);
        newPacket.setCommand((short) 41);
        // If the service or its connection is absent, the packet is dropped without any error.
        if (getTeamworkService() != null && getTeamworkService().getConnection() != null) {
            getTeamworkService().getConnection().send(newPacket);
        }
    }

    /**
     * Copies each header field and the payload reference returned by getPayload, but always sets
     * the flag to 1 instead of copying it.
     */
    private static CloudAck copyPacket(CloudAck cloudAck) {
        CloudAck result = new CloudAck();
        result.setSessionId(cloudAck.getSessionId());
        result.setCommand(cloudAck.getCommand());
        result.setSenderId(cloudAck.getSenderId());
        result.setReceiverId(cloudAck.getReceiverId());
        result.setTimestamp(cloudAck.getTimestamp());
        result.setMessageId(cloudAck.getMessageId());
        result.setSequence(cloudAck.getSequence());
        result.setFlag(1);
        result.setPayload(cloudAck.getPayload());
        return result;
    }
}
