/*
 * Shows how much storage one conversation uses, split by message category, and lets the user clear
 * folders, delete the conversation or zip its folder into a backup archive. onCreate reads the
 * conversation id and group flag and builds the adapter, onViewCreated attaches it, and onStart
 * starts the loads. Each background job is an RxJava chain that runs its work on the io scheduler,
 * delivers results on the main thread and is held in rxDisposables until onDestroy. loadList must
 * finish first, because loadStorage and loadMessageCount walk and change the listItems it installs
 * and then redraw every row. The backup path shares totalSize and progress across doInBackground,
 * zipFile and onProgressUpdate to show a percentage in the progress dialog.
 */
package com.allara.teamwork.ui.setting.storage

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import android.support.v7.widget.RecyclerView
import unnamed.ChatEntity
import unnamed.Message as ChatMessage
import unnamed.ConversationId as ChatSession
import unnamed.ClearStorageItem
import unnamed.Contact
import unnamed.ConversationStorageItem
import unnamed.FilePaths
import unnamed.FileUtils
import unnamed.Group
import unnamed.MessageTypeItem
import unnamed.AlbumMeta as MetaDataFile
import unnamed.BlastMetaData as MetaDataForm
import unnamed.ProgressDialogFragment
import unnamed.SecureFileCrypto
import unnamed.AccountInfo as SessionInfo
import unnamed.SessionPreferences
import unnamed.StorageItemMeta as StorageItem
import unnamed.StoragePaths
import unnamed.EntityLoader
import unnamed.UrlOpener
import unnamed.VersionedState

class ChatStorageDetailsFragment : BaseFragment() {
    /**
     * These getters look up the view again on each access, and view!! throws if they are read
     * before onCreateView or after the view is destroyed.
     */
    private val recyclerView: RecyclerView get() = view!!.findViewById(R.id.recyclerView)
    private val loadingView: View get() = view!!.findViewById(R.id.loadingView)

    /**
     * isGroup and tbId identify the conversation shown. They are written only in onCreate and are
     * persisted by onSaveInstanceState under the same keys that newInstance uses.
     */
    private var isGroup = false
    private var tbId = 0
    /**
     * sessionInfo, chatSession and the adapter are assigned only when a current session exists in
     * onCreate. Later code other than setupRecyclerView uses them without checking, so it relies
     * on that branch having run.
     */
    private lateinit var sessionInfo: SessionInfo
    private lateinit var chatSession: ChatSession
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var chatStorageRecyclerAdapter: ChatStorageRecyclerAdapter
    private lateinit var storageActionMode: StorageActionMode
    /**
     * The adapter is given this list in initAdapter, and loadList replaces it and hands the new
     * list over through setData. Keep both references in step when changing either one.
     */
    private var listItems: ArrayList<StorageItem> = ArrayList()
    private val rxDisposables: CompositeDisposable = CompositeDisposable()
    /**
     * This order sets the order of the category rows, which come after the conversation row and
     * the clear row.
     */
    private val messageTypes = intArrayOf(
            MessageTypeItem.Type.TEXT,
            MessageTypeItem.Type.STICKER,
            MessageTypeItem.Type.IMAGE,
            MessageTypeItem.Type.VIDEO,
            MessageTypeItem.Type.OTHER,
            MessageTypeItem.Type.VCARD,
            MessageTypeItem.Type.REPLY,
            MessageTypeItem.Type.FORWARDED_TAPP,
            MessageTypeItem.Type.FORWARDED_MESSAGE,
            MessageTypeItem.Type.LINK,
            MessageTypeItem.Type.EVENT)

    /**
     * Size in bytes of each chunk that zipFile copies, here 2048.
     */
    private val BUFFER = 2 * 1024
    /**
     * totalSize is the size of the source folder, measured before zipping. progress is the running
     * count of bytes written into the archive. backupInternal resets both before each backup.
     */
    private var totalSize = 0L
    private var progress = 0L
    private val mProgressDialog = ProgressDialogFragment()
    /**
     * This cache is filled on the first lookup of any file-like category and is never cleared.
     * Later calls to loadMessageCount reuse the counts from that first query.
     */
    private var fileMap: HashMap<Int, Int>? = null
    /**
     * Makes the loading view appear only on the first loadList. Reloads started by later onStart
     * calls refresh the rows without it.
     */
    private var isFirstLoad = true
    /**
     * The no-argument Handler uses the Looper of the thread that constructs the fragment, and the
     * listener and the delayed backup message run there.
     */
    private val handler = Handler()
    /**
     * The loader may call back on any thread, so the work is posted to the handler. Only a
     * ConversationStorageItem found in the current list leads to a row redraw, and indexOf finds
     * it by equals.
     */
    private val tbEntitiesLoaderListener = EntityLoader.Listener { type, entity ->
        handler.post {
            if (type is ConversationStorageItem) {
                val index = listItems.indexOf(type)
                if (index >= 0) {
                    chatStorageRecyclerAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * These keys are shared by the arguments bundle, the saved state and the result intent.
     */
    companion object {
        val EXTRA_CONVERSATION_IS_GROUP = "EXTRA_CONVERSATION_IS_GROUP"
        val EXTRA_CONVERSATION_TBID = "EXTRA_CONVERSATION_TBID"
        val EXTRA_RESULT_DELETED_CONVERSATION = "EXTRA_RESULT_DELETED_CONVERSATION"

        /**
         * The title is set as a property on the fragment and is not put in args. Only the id and
         * the group flag go into the bundle.
         */
        fun newInstance(mActionBarTitle: String, isGroup: Boolean, tbId: Int): ChatStorageDetailsFragment {
            val fragment = ChatStorageDetailsFragment()
            val args = Bundle()
            fragment.title = mActionBarTitle
            fragment.arguments = args
            args.putInt(EXTRA_CONVERSATION_TBID, tbId)
            args.putBoolean(EXTRA_CONVERSATION_IS_GROUP, isGroup)
            return fragment
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_fragment_chat_storage_details, menu)
    }

    /**
     * Each prepare pass hides the delete-conversation item, whatever state the fragment is in.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        val item = menu?.findItem(R.id.action_delete_conversation)
        item?.isVisible = false
    }

    /**
     * The menu action only opens the confirmation dialog that leads to a backup, and the event is
     * still passed on to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.action_delete_conversation) {
            backup()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saved state takes precedence over arguments, so the id and group flag survive a recreation.
     * With neither present they keep their defaults of 0 and false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            isGroup = savedInstanceState.getBoolean(EXTRA_CONVERSATION_IS_GROUP)
            tbId = savedInstanceState.getInt(EXTRA_CONVERSATION_TBID)
        } else if (arguments != null) {
            isGroup = arguments!!.getBoolean(EXTRA_CONVERSATION_IS_GROUP)
            tbId = arguments!!.getInt(EXTRA_CONVERSATION_TBID)
        }
        val info = SessionPreferences.getCurrentSessionInfo(teamworkApplication)
        if (info != null) {
            sessionInfo = info
            chatSession = ChatSession(tbId, isGroup)
            initAdapter()
        }
    }

    /**
     * Writes the same two values that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            outState.putBoolean(EXTRA_CONVERSATION_IS_GROUP, isGroup)
            outState.putInt(EXTRA_CONVERSATION_TBID, tbId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_chat_storage_details, container, false)
        return view
    }

    /**
     * This runs after the view is inflated, because the recyclerView getter needs view.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupStorageActionMode()
    }

    /**
     * Each start reloads the title and the rows and registers the loader listener. onStop
     * unregisters the listener, and failures in either step are only logged.
     */
    override fun onStart() {
        super.onStart()
        refreshParticipant()
        loadList()
        try {
            teamworkApplication.lifecycleTracker.addListener(tbEntitiesLoaderListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            teamworkApplication.lifecycleTracker.removeListener(tbEntitiesLoaderListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Disposing the composite cancels pending chains. Anything added to it afterwards is disposed
     * at once.
     */
    override fun onDestroy() {
        super.onDestroy()
        rxDisposables.dispose()
    }

    private fun setupStorageActionMode() {
        storageActionMode = StorageActionMode(this)
    }

    /**
     * Redraws the row of a category item if that item is in the current list. Otherwise nothing
     * happens.
     */
    fun refreshMessageTypeItem(item: MessageTypeItem) {
        val index = listItems.indexOf(item)
        if (index >= 0) {
            chatStorageRecyclerAdapter.notifyItemChanged(index)
        }
    }

    /**
     * Builds the adapter from the application-wide stores and shares the loader listener with it,
     * so loader callbacks reach tbEntitiesLoaderListener.
     */
    private fun initAdapter() {
        val activity = activity as Context
        val userManager = teamworkApplication.messageStore
        val contactsManager = teamworkApplication.userStore
        val groupManager = teamworkApplication.groupStore
        val conversationDatabaseAdapter = teamworkApplication.conversationDb
        val tbEntitiesAsyncLoader = teamworkApplication.lifecycleTracker
        chatStorageRecyclerAdapter = ChatStorageRecyclerAdapter(activity, sessionInfo, userManager, contactsManager, groupManager, conversationDatabaseAdapter, tbEntitiesAsyncLoader, tbEntitiesLoaderListener, listItems)
        // The clear row opens the clear menu only outside selection mode. A category row reacts
        // only inside selection mode, where a tap toggles its selection. For example, tapping the
        // single selected row deselects it, the count drops to 0 and the mode is hidden.
        chatStorageRecyclerAdapter.setOnItemClickListener(object : ChatStorageRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val item = chatStorageRecyclerAdapter.getItem(position)
                if (item is ClearStorageItem) {
                    if (!storageActionMode.isActive) {
                        showClearOptionMenu()
                    }
                } else if (item is MessageTypeItem) {
                    if (storageActionMode.isActive) {
                        if (storageActionMode.isItemSelected(item)) {
                            storageActionMode.deselectItem(item)
                            item.isSelected = false
                        } else {
                            storageActionMode.selectItem(item)
                            item.isSelected = true
                        }
                        storageActionMode.refresh()
                        chatStorageRecyclerAdapter.notifyItemChanged(position)
                        if (storageActionMode.selectedItemCount <= 0) {
                            storageActionMode.hide()
                        }
                    }
                }
            }

            // A long press on a category row leaves selection mode if it is active. Otherwise it
            // enters the mode and selects the pressed row, and other row types ignore long
            // presses.
            override fun onItemLongClick(view: View, position: Int) {
                val item = chatStorageRecyclerAdapter.getItem(position)
                if (item is MessageTypeItem) {
                    if (storageActionMode.isActive) {
                        storageActionMode.hide()
                    } else {
                        storageActionMode.show()
                        if (!storageActionMode.isItemSelected(item)) {
                            storageActionMode.selectItem(item)
                            storageActionMode.refresh()
                            item.isSelected = true
                            chatStorageRecyclerAdapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        })
    }

    /**
     * The adapter is attached only if onCreate created it. Change animations are turned off so
     * that the frequent notifyItemChanged and notifyItemRangeChanged calls from the loaders redraw
     * rows in place without a cross-fade.
     */
    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        if (::chatStorageRecyclerAdapter.isInitialized) {
            recyclerView.adapter = chatStorageRecyclerAdapter
        }
        val itemAnimator = recyclerView.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        recyclerView.itemAnimator = itemAnimator
    }

    /**
     * Looks up the group or the contact for tbId on the io thread and turns a missing entity into
     * an error. On success the action bar title becomes the entity's display name.
     */
    private fun refreshParticipant() {
        rxDisposables.add(Observable.create(ObservableOnSubscribe<ChatEntity> { subscriber ->
            try {
                val entity = if (isGroup) {
                    teamworkApplication.groupStore.getGroup(sessionInfo.getTbId(), tbId)
                } else {
                    teamworkApplication.userStore.getContactMap(sessionInfo.getTbId())[tbId]
                }
                if (entity != null) {
                    subscriber.onNext(entity)
                    subscriber.onComplete()
                } else {
                    throw Exception()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ChatEntity> { entity ->
            val title = if (entity is Contact) {
                entity.displayName
            } else {
                (entity as Group).name
            }
            val bar = actionBar
            bar?.title = title
        }, Consumer<Throwable> { error -> error.printStackTrace() }))
    }

    /**
     * Opens a menu with two choices, and each choice asks for confirmation in a second dialog
     * before it acts.
     */
    private fun showClearOptionMenu() {
        val context = activity as Context
        val dialog = StorageClearDialogFragment(context)
        dialog.setListener(object : StorageClearDialogFragment.Listener {
            override fun onClearStorage() {
                AlertDialog.Builder(activity!!)
                        .setTitle(R.string.title_clear_all_storage)
                        .setMessage(R.string.msg_clear_all_storage)
                        .setPositiveButton(R.string.action_ok, DialogInterface.OnClickListener { dialog, id ->
                            clearAllStorage()
                        }).setNegativeButton(R.string.action_cancel, DialogInterface.OnClickListener { dialog, id ->
                            dialog.dismiss()
                        }).show()
            }

            // After confirmation this clears the conversation folder, starts the asynchronous
            // deletion, returns tbId as the activity result and finishes the activity without
            // waiting for either background job.
            override fun onClearAll() {
                AlertDialog.Builder(activity!!)
                        .setTitle(R.string.title_delete_conversation)
                        .setMessage(getString(R.string.msg_delete_conversation))
                        .setPositiveButton(R.string.action_ok, DialogInterface.OnClickListener { dialog, id ->
                            clearAllStorage()
                            deleteConversation()
                            val intent = Intent()
                            intent.putExtra(EXTRA_RESULT_DELETED_CONVERSATION, tbId)
                            activity!!.setResult(Activity.RESULT_OK, intent)
                            activity!!.finish()
                        }).setNegativeButton(R.string.action_cancel, DialogInterface.OnClickListener { dialog, id ->
                            dialog.dismiss()
                        }).show()
            }
        })
        dialog.show(activity!!.supportFragmentManager, "ClearMenu")
    }

    private fun showLoadingView() {
        loadingView.visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        loadingView.visibility = View.GONE
    }

    /**
     * Builds the rows on the io thread: one conversation row, one clear row, then one labelled row
     * per entry in messageTypes. Each of the 11 types has a label, so an existing conversation
     * gives 13 rows. A missing conversation gives an empty list.
     */
    private fun loadList() {
        rxDisposables.add(Observable.create(ObservableOnSubscribe<ArrayList<StorageItem>> { subscriber ->
            try {
                val items = ArrayList<StorageItem>()
                val conversation = teamworkApplication.conversationDb.getConversation(tbId, isGroup)
                if (conversation != null) {
                    items.add(ConversationStorageItem(conversation))
                    items.add(ClearStorageItem())
                    for (typeId in messageTypes) {
                        val item = when (typeId) {
                            MessageTypeItem.Type.TEXT -> MessageTypeItem(typeId, getString(R.string.title_text))
                            MessageTypeItem.Type.STICKER -> MessageTypeItem(typeId, getString(R.string.title_stickers))
                            MessageTypeItem.Type.IMAGE -> MessageTypeItem(typeId, getString(R.string.title_images))
                            MessageTypeItem.Type.VIDEO -> MessageTypeItem(typeId, getString(R.string.title_videos))
                            MessageTypeItem.Type.OTHER -> MessageTypeItem(typeId, getString(R.string.title_others))
                            MessageTypeItem.Type.VCARD -> MessageTypeItem(typeId, getString(R.string.title_vcards))
                            MessageTypeItem.Type.REPLY -> MessageTypeItem(typeId, getString(R.string.title_replies))
                            MessageTypeItem.Type.FORWARDED_TAPP -> MessageTypeItem(typeId, getString(R.string.title_forwarded_1))
                            MessageTypeItem.Type.FORWARDED_MESSAGE -> MessageTypeItem(typeId, getString(R.string.title_forwarded_2))
                            MessageTypeItem.Type.LINK -> MessageTypeItem(typeId, getString(R.string.title_links))
                            MessageTypeItem.Type.EVENT -> MessageTypeItem(typeId, getString(R.string.title_events))
                            else -> null
                        }
                        if (item != null) {
                            items.add(item)
                        }
                    }
                }
                subscriber.onNext(items)
                subscriber.onComplete()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }).subscribeOn(Schedulers.io()).doOnSubscribe {
            if (isFirstLoad) {
                showLoadingView()
                isFirstLoad = false
            }
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<StorageItem>> { result ->
            hideLoadingView()
            // An empty result leaves the current list in place. Only a non-empty list replaces it
            // and triggers the size and count loads, which read the new items.
            if (result.size > 0) {
                listItems = result
                chatStorageRecyclerAdapter.setData(listItems)
                chatStorageRecyclerAdapter.notifyDataSetChanged()
                loadStorage()
                loadMessageCount()
            }
        }, Consumer<Throwable> { error ->
            hideLoadingView()
        }))
    }

    /**
     * For each category row this resolves its folder and stores the folder size and path. A
     * category without a folder gets size 0 and keeps its path. The conversation row gets the size
     * of the whole conversation folder and the total message count.
     */
    private fun loadStorage() {
        rxDisposables.add(Observable.create(ObservableOnSubscribe<Boolean> { subscriber ->
            try {
                val conversation = teamworkApplication.conversationDb.getConversation(tbId, isGroup)
                for (item in listItems) {
                    if (item is MessageTypeItem) {
                        val folder = getMessageTypeFolder(item)
                        if (folder != null) {
                            val size = FileUtils.getDirectorySize(folder)
                            item.size = size
                            item.path = folder.path
                        } else {
                            item.size = 0L
                        }
                    } else if (item is ConversationStorageItem) {
                        val f = File(FilePaths.getConversationPath(activity!!.applicationContext, sessionInfo.getTbId(), conversation!!.version, conversation.isActive))
                        val size = FileUtils.getDirectorySize(f)
                        item.size = size
                        val count = teamworkApplication.conversationDb.countMessages(chatSession)
                        item.messageCount = count
                    }
                }
                subscriber.onNext(true)
                subscriber.onComplete()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Boolean> { isSuccess ->
            if (isSuccess) {
                // A single range redraw after the loop updates all rows at once.
                chatStorageRecyclerAdapter.notifyItemRangeChanged(0, listItems.size)
            }
        }, Consumer<Throwable> { error -> error.printStackTrace() }))
    }

    /**
     * This can run at the same time as loadStorage on the io scheduler. It writes only the count
     * field of category rows, while loadStorage writes size and path.
     */
    private fun loadMessageCount() {
        rxDisposables.add(Observable.create(ObservableOnSubscribe<Boolean> { subscriber ->
            try {
                for (item in listItems) {
                    if (item is MessageTypeItem) {
                        val count = getMessageCountByDataType(chatSession, item)
                        item.count = count
                    }
                }
                subscriber.onNext(true)
                subscriber.onComplete()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Boolean> { isSuccess ->
            if (isSuccess) {
                chatStorageRecyclerAdapter.notifyItemRangeChanged(0, listItems.size)
            }
        }, Consumer<Throwable> { error -> error.printStackTrace() }))
    }

    /**
     * Sets the backup dialog to 0% and blocks both dismissal and the back key, so it stays until
     * onPostExecute closes it.
     */
    private fun onPreExecute() {
        mProgressDialog.setTitle(getString(R.string.title_backup))
        mProgressDialog.storeMessage(getString(R.string.format_backup_progress, 0))
        mProgressDialog.setDismissableFlag(false)
        mProgressDialog.isCancelable = false//disable back key
        mProgressDialog.show(activity!!.supportFragmentManager, "ProgressDialogFragment")
    }

    /**
     * Targets the whole conversation folder rather than single category folders.
     */
    private fun clearAllStorage() {
        val targetList = ArrayList<String>()
        targetList.add(FilePaths.getConversationPath(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup))
        clearStorage(targetList)
    }

    /**
     * Called with the rows chosen in selection mode. Rows whose path loadStorage never set, such
     * as a category with no folder, are skipped. After the deletion starts, selection mode is
     * hidden.
     */
    fun clearTargetStorage(items: ArrayList<MessageTypeItem>) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.title_clear_this_storage)
                .setMessage(R.string.msg_selected_clear_msg)
                .setPositiveButton(R.string.action_ok, DialogInterface.OnClickListener { dialog, id ->
                    val targetList = ArrayList<String>()
                    for (item in items) {
                        val path = item.path
                        if (path != null) {
                            targetList.add(path)
                        }
                    }
                    clearStorage(targetList)
                    storageActionMode.hide()
                }).setNegativeButton(R.string.action_cancel, DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                })
                .show()
    }

    /**
     * Deletes the given paths on the io thread. On success the sizes are measured again, and on
     * failure a message is shown.
     */
    private fun clearStorage(list: ArrayList<String>) {
        rxDisposables.add(Observable.create(StorageDetailsFragment.DeleteFilesOnSubscribe(list)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Boolean> { isSuccess ->
            if (isSuccess) {
                loadStorage()
            } else {
                (activity as BaseActivity).showMessage(getString(R.string.msg_clear_failed), 0)
            }
        }))
    }

    /**
     * Looks up the conversation on the io thread and removes it through dataBridge on the main
     * thread. A missing conversation is only logged.
     */
    private fun deleteConversation() {
        rxDisposables.add(Observable.create(ObservableOnSubscribe<VersionedState> { subscriber ->
            val conversation = teamworkApplication.conversationDb.getConversation(tbId, isGroup)
            if (conversation != null) {
                subscriber.onNext(conversation)
                subscriber.onComplete()
            } else {
                subscriber.onError(Exception())
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<VersionedState> { recentConversation ->
            teamworkApplication.dataBridge.removeSession(recentConversation)
        }, Consumer<Throwable> { error -> error.printStackTrace() }))
    }

    /**
     * The dialog asks the user to confirm, and only the positive button starts the backup.
     */
    private fun backup() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(R.string.msg_delete_this_conversation)
                .setPositiveButton(R.string.action_ok, DialogInterface.OnClickListener { dialog, id ->
                    backupInternal()
                }).setNegativeButton(R.string.action_cancel, DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()
                }).show()
    }

    /**
     * Observable.just(1).map runs doInBackground on the io thread. doOnSubscribe runs on the
     * subscribing main thread before that work, so the dialog is shown first.
     */
    private fun backupInternal() {
        totalSize = 0L
        progress = 0L
        rxDisposables.add(Observable.just(1)
                .map { doInBackground() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    onPreExecute()
                }
                .subscribe(Consumer<Boolean> { isSuccess -> onPostExecute(isSuccess) }))
    }

    /**
     * Measures the source folder into totalSize before zipping so that zipFile can turn bytes into
     * a percentage. Any exception, or a false result from zip, yields false.
     */
    private fun doInBackground(): Boolean {
        try {
            val backupZipPath = File(StoragePaths.getBackupFilePath(activity!!.applicationContext)).absolutePath
            val sourcePath = FilePaths.getConversationPath(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            totalSize = FileUtils.getDirectorySize(File(sourcePath))
            if (!zip(sourcePath, backupZipPath)) return false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * On success the dialog shows 100% for 1000 ms before it closes. Then a message gives the
     * backup path and a View action that opens the backup folder. On failure the dialog closes at
     * once.
     */
    private fun onPostExecute(isSuccess: Boolean) {
        if (isSuccess) {
            mProgressDialog.updateMessage(getString(R.string.format_backup_progress, 100))
            handler.postDelayed({
                mProgressDialog.dismiss()
                (activity as BaseActivity).showActionMessage(getString(R.string.format_backup_finished) + StoragePaths.getBackupFilePath(activity!!.applicationContext), 0, getString(R.string.action_view), object : BaseActivity.ActionCallback {
                    override fun onAction() {
                        UrlOpener.openFolder(activity, StoragePaths.getBackupDir(activity))
                    }
                })
            }, 1000L)
        } else {
            mProgressDialog.dismiss()
        }
    }

    /**
     * zipFile runs on the io thread, so the dialog text is changed through runOnUiThread.
     */
    private fun onProgressUpdate(percent: Int) {
        activity!!.runOnUiThread { mProgressDialog.updateMessage(getString(R.string.format_backup_progress, percent)) }
    }

    /**
     * For a folder, entry names are cut at the length of the parent path. For example, with source
     * /a/b/conv (parent /a/b, length 4), the file /a/b/conv/img/x.jpg is stored as
     * /conv/img/x.jpg. A single file is stored under its last path segment.
     */
    private fun zip(sourcePath: String, destPath: String): Boolean {
        try {
            val f = File(sourcePath)
            var cp: File
            val fos = FileOutputStream(destPath)
            val zos = ZipOutputStream(BufferedOutputStream(fos))
            if (f.isDirectory) {
                cp = f
                zipSubFolder(zos, cp, cp.parent.length)
            } else {
                // The suffix is the text from the first '.' in the full path, and a suffix equal
                // to .nomedia means the file is not added.
                val extensionIndex = sourcePath.indexOf('.')
                val ext = sourcePath.substring(extensionIndex)
                if (ext != ".nomedia") {
                    val name = getLastPathComponent(sourcePath)
                    zipFile(zos, sourcePath, name)
                }
            }
            zos.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Walks the tree depth-first and always passes the same basePathLength, so entry names stay
     * relative to the top folder's parent. A file that fails is logged and skipped, and the rest
     * of the archive goes on.
     */
    private fun zipSubFolder(zos: ZipOutputStream, folder: File, basePathLength: Int) {
        val fileList = folder.listFiles()
        for (f in fileList!!) {
            val unmodifiedFilePath = f.path
            val relativePath = unmodifiedFilePath.substring(basePathLength)
            if (f.isDirectory) {
                zipSubFolder(zos, f, basePathLength)
            } else {
                val extensionIndex = unmodifiedFilePath.indexOf('.')
                val ext = unmodifiedFilePath.substring(extensionIndex)
                if (ext != ".nomedia") {
                    try {
                        zipFile(zos, unmodifiedFilePath, relativePath)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Decrypts the stored file while writing it into the archive.
    @Throws(IOException::class)
    private fun zipFile(zos: ZipOutputStream, path: String, relativePath: String) {
        // Each call opens a new entry, which makes putNextEntry close the previous one. The bytes
        // are copied in BUFFER-sized chunks while progress is counted, and the percentage is
        // reported once per file. For example, progress 2500 of totalSize 10000 gives 25. A
        // totalSize of 0 makes the float division give NaN or Infinity, which toInt turns into 0
        // or Int.MAX_VALUE.
        val fis = FileInputStream(path)
        val key = SecureFileCrypto.getMasterKey()
        val cipher = SecureFileCrypto.createCipher(key, Cipher.DECRYPT_MODE)
        val cis = CipherInputStream(fis, cipher)
        val origin = BufferedInputStream(cis)
        val data = ByteArray(BUFFER)
        val entry = ZipEntry(relativePath)
        zos.putNextEntry(entry)
        while (true) {
            val count = origin.read(data, 0, BUFFER)
            if (count == -1) {
                break
            }
            zos.write(data, 0, count)
            progress += count.toLong()
        }
        origin.close()
        onProgressUpdate(((progress.toFloat() / totalSize) * 100).toInt())
    }

    /**
     * Splits on '/' and drops trailing empty segments, so dir/file.txt/ gives file.txt. An empty
     * string gives an empty result.
     */
    private fun getLastPathComponent(filePath: String): String {
        val segments = filePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (segments.isEmpty()) {
            ""
        } else segments[segments.size - 1]
    }

    /**
     * Each folder path is built from the account id, the conversation id and the group flag. LINK
     * has no branch here, so it returns null, which loadStorage treats as size 0.
     */
    private fun getMessageTypeFolder(item: MessageTypeItem): File? {
        val path: String
        when (item.type) {
            MessageTypeItem.Type.TEXT -> path = FilePaths.getFolderText(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.STICKER -> path = FilePaths.getFolderSticker(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.IMAGE -> path = FilePaths.getFolderImage(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.VIDEO -> path = FilePaths.getFolderVideo(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.OTHER -> path = FilePaths.getFolderOther(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.VCARD -> path = FilePaths.getFolderVcard(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.REPLY -> path = FilePaths.getFolderReply(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.FORWARDED_TAPP -> path = FilePaths.getFolderForwardedTapp(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.FORWARDED_MESSAGE -> path = FilePaths.getFolderForwardedMessage(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            MessageTypeItem.Type.EVENT -> path = FilePaths.getFolderEvent(activity!!.applicationContext, sessionInfo.getTbId(), tbId, isGroup)
            else -> return null
        }
        return File(path)
    }

    /**
     * Each category is counted with a numeric message type code. The four file-like categories
     * share one query through fileMap. Both forwarded categories read the same type-7 messages and
     * split them on the form meta type: for 5 messages of which 2 have meta type 2, the counts are
     * 2 forwarded messages and 3 of the other kind. EVENT has no branch and stays 0.
     */
    private fun getMessageCountByDataType(chatSession: ChatSession?, item: MessageTypeItem): Int {
        var count = 0
        val type = item.type
        if (type == MessageTypeItem.Type.TEXT) {
            count = teamworkApplication.conversationDb.countMessagesByType(chatSession, 1)
        } else if (type == MessageTypeItem.Type.STICKER) {
            count = teamworkApplication.conversationDb.countMessagesByType(chatSession, 2)
        } else if (type == MessageTypeItem.Type.IMAGE || type == MessageTypeItem.Type.VIDEO || type == MessageTypeItem.Type.OTHER || type == MessageTypeItem.Type.VCARD) {
            if (fileMap == null) {
                val chatMessages = teamworkApplication.conversationDb.getMessagesByType(chatSession, 3)
                fileMap = getMessageCountByFileType(chatMessages)
            }
            count = fileMap!![type] ?: 0
        } else if (type == MessageTypeItem.Type.REPLY) {
            count = teamworkApplication.conversationDb.countMessagesByType(chatSession, 6)
        } else if (type == MessageTypeItem.Type.FORWARDED_TAPP) {
            val messages = teamworkApplication.conversationDb.getMessagesByType(chatSession, 7)
            val metas: List<MetaDataForm> = messages.map { message -> message.getMeta() as MetaDataForm }
            count = metas.count { m -> m.getType() != 2 }
        } else if (type == MessageTypeItem.Type.FORWARDED_MESSAGE) {
            val messages = teamworkApplication.conversationDb.getMessagesByType(chatSession, 7)
            val metas: List<MetaDataForm> = messages.map { message -> message.getMeta() as MetaDataForm }
            count = metas.count { m -> m.getType() == 2 }
        } else if (type == MessageTypeItem.Type.LINK) {
            count = teamworkApplication.conversationDb.countMessagesByType(chatSession, 5)
        }

        return count
    }

    /**
     * Sorts each message by the MIME type of the first item in its meta, and messages with no
     * items are skipped. For example, image/png, video/mp4, application/pdf and image/jpeg give
     * IMAGE 2, VIDEO 1 and OTHER 1, while text/vcard counts as VCARD.
     */
    private fun getMessageCountByFileType(messages: ArrayList<ChatMessage>): HashMap<Int, Int> {
        val fileTypeMap = HashMap<Int, Int>()
        if (messages.size > 0) {
            val fileMetas = messages.map { message -> message.getMeta() as MetaDataFile }
            val metas = fileMetas.filter { meta -> meta.getItems() != null && meta.getItems().size > 0 }
            for (meta in metas) {
                val mimeType = meta.getItems().get(0).getMimeType()
                val type = when {
                    mimeType.startsWith("image") -> MessageTypeItem.Type.IMAGE
                    mimeType.startsWith("video") -> MessageTypeItem.Type.VIDEO
                    mimeType.startsWith("text/vcard") -> MessageTypeItem.Type.VCARD
                    else -> MessageTypeItem.Type.OTHER
                }
                // Increments the count for this category, starting from 0 for a category not seen
                // yet.
                var count = fileTypeMap.get(type) ?: 0
                count++
                fileTypeMap.put(type, count)
            }
        }
        return fileTypeMap
    }
}
