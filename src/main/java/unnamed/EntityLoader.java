/*
 * Loads contacts, groups and networks on one background thread and hands each non-null result to a
 * callback. load queues a LoadTask under a caller-chosen key unless that key is still pending; the
 * task reads the account's config, asks the matching store, then frees the key. A callback is
 * invoked only while it is also registered through addListener, so register it before the result
 * arrives; removeListener stops delivery. Callbacks run on the executor thread, not on the thread
 * that called load.
 */
package unnamed;

import com.allara.teamwork.app.TeamworkApplication;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ChatEntity.EntityType;

public class EntityLoader {

    //---- Members ----

    private TeamworkApplication app;
    /**
     * Single worker thread, so loads run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * Keys of loads queued or running; an entry is added before submit and removed at the end of
     * LoadTask.run.
     */
    private ConcurrentHashMap<Object, LoadTask> pendingLoads;
    /**
     * Copy-on-write so the worker thread can check membership while other threads add or remove
     * listeners.
     */
    private CopyOnWriteArrayList<Listener> listeners;

    //---- Listener class ----

    public interface Listener {
        void onResult(Object key, ChatEntity entry);
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void notifyListener(Object key, Listener callback, ChatEntity entity) {
        if (callback != null && listeners.contains(callback)) {
            callback.onResult(key, entity);
        }
    }

    //---- Constructor ----

    public EntityLoader(TeamworkApplication app) {
        this.app = app;
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingLoads = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
    }

    //---- Public Methods ----

    public void load(Object key, Listener callback, AccountInfo account, int id, EntityType type, boolean online) {
        // A key that is already pending makes the call a no-op even if the other arguments differ,
        // so the later callback gets nothing from this call. online is passed to the store as its
        // refresh flag.
        if (!pendingLoads.containsKey(key)) {
            LoadTask loadTask = new LoadTask(key, callback, account, id, type, online);
            pendingLoads.put(key, loadTask);
            executor.submit(loadTask);
        }
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; the executor then rejects any
     * further submit, so the loader cannot be reused.
     */
    public void shutdown() {
        executor.shutdownNow();
        if (pendingLoads != null) {
            pendingLoads.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
    }

    //---- LoadTask class ----

    class LoadTask implements Runnable {

        //---- Members ----

        private Object key;
        private Listener listener;
        private AccountInfo request;
        private int index;
        private EntityType kind;
        private boolean refresh;

        //---- Constructor ----

        public LoadTask(Object key, Listener listener, AccountInfo request, int index, EntityType kind, boolean refresh) {
            this.key = key;
            this.listener = listener;
            this.request = request;
            this.index = index;
            this.kind = kind;
            this.refresh = refresh;
        }

        //---- Public Methods ----

        @Override
        public void run() {
            // Each branch looks up the config by the account's getTbId, then fetches by index; a
            // type outside these three notifies nobody.
            if (kind.equals(EntityType.Contact)) {
                UserConfig userConfig = app.getConfigStore().getUserConfig(request.getTbId());
                Contact contact = app.getUserStore().getContact(request, userConfig, index, refresh);
                if (contact != null) {
                    notifyListener(key, listener, contact);
                }
            } else if (kind.equals(EntityType.Group)) {
                GroupConfig groupConfig = app.getConfigStore().getGroupConfig(request.getTbId());
                Group group = app.getGroupStore().fetchGroup(request, groupConfig, index, refresh);
                if (group != null) {
                    notifyListener(key, listener, group);
                }
            } else if (kind.equals(EntityType.Network)) {
                NetworkConfig2 networkConfig = app.getConfigStore().getNetworkConfig(request.getTbId());
                Network network = app.getContactStore().getNetwork(request, networkConfig, index, refresh);
                if (network != null) {
                    notifyListener(key, listener, network);
                }
            }
            // Removal comes after notifying, so a load for the same key started from inside the
            // callback still sees the key as pending and is ignored.
            pendingLoads.remove(key);
        }
    }
}
