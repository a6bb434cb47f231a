/*
 * Shows how much disk space the signed-in account uses and lets the user clear parts of it or
 * export it to an archive. onStart builds the row list on an IO thread: an account row, a clear
 * row, an optional header with one row per conversation, and an "others" row. The rows are shown
 * first; a second IO pass then measures each directory and refreshes the rows. Row taps open a
 * conversation's detail screen or a confirmation dialog whose deletion re-measures sizes
 * afterwards. The backup path zips the account directory, decrypting each file and reporting
 * progress. rxDisposables holds all of this work, and its subscriptions are cleared when the view
 * is destroyed.
 */
package com.allara.teamwork.ui.setting.storage

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.crypto.Cipher
import javax.crypto.CipherInputStream

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment

import unnamed.ChatEntity
import unnamed.ClearStorageItem
import unnamed.ConversationStorageItem
import unnamed.FilePaths
import unnamed.FileUtils
import unnamed.OtherStorageItem
import unnamed.ProgressDialogFragment
import unnamed.SecureFileCrypto
import unnamed.AccountInfo as SessionInfo
import unnamed.SessionPreferences
import unnamed.StorageHeaderItem
import unnamed.StorageItemMeta as StorageItem
import unnamed.StoragePaths
import unnamed.EntityLoader
import unnamed.UrlOpener
import unnamed.User
import unnamed.UserStorageItem

class StorageDetailsFragment : BaseFragment() {
    private lateinit var sessionInfo: SessionInfo
    private lateinit var user: User

    private lateinit var storageRecyclerAdapter: StorageRecyclerAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Set from the detail screen's result. loadStorage leaves out the conversation whose version
     * equals this value, so a conversation deleted there disappears before the database list is
     * re-read. It starts at 0 and becomes -1 when the result carries no extra.
     */
    private var deletedConversationId: Int = 0

    /**
     * Request code that ties the conversation detail launch to its result in onActivityResult.
     */
    private val requestViewConversation = 1

    /**
     * Registered in onStart and removed in onStop. Each callback is posted through handler, and
     * only the row whose key is still in listItems (found by indexOf, so by equals) is redrawn;
     * keys that are not conversation rows are ignored.
     */
    private val tbEntitiesLoaderListener = object: EntityLoader.Listener {
        override fun onResult(key: Any?, entity: ChatEntity?) {
            handler.post(Runnable {
                if (key is ConversationStorageItem) {
                    val index = listItems.indexOf(key)
                    if (index >= 0) {
                        storageRecyclerAdapter.notifyItemChanged(index)
                    }
                }
            })
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * tbEntitiesLoaderListener posts adapter updates through it.
     */
    private val handler = Handler()

    /**
     * The list the adapter displays. loadStorage replaces it with a new list and hands the same
     * reference to the adapter; calculateSizes walks it on an IO thread and mutates its items in
     * place.
     */
    private var listItems: ArrayList<StorageItem> = arrayListOf()

    /**
     * Cleared rather than disposed in onDestroyView, so it stays usable if the view is created
     * again.
     */
    private val rxDisposables = CompositeDisposable()

    /**
     * Limits the full-screen loading view to the first load; later reloads from onStart keep the
     * current list visible while they run.
     */
    private var isFirstLoad = true


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result is only taken when the detail screen returned RESULT_OK with data.
        if (requestCode == requestViewConversation && resultCode == Activity.RESULT_OK && data != null) {
            deletedConversationId = data.getIntExtra(ChatStorageDetailsFragment.EXTRA_RESULT_DELETED_CONVERSATION, -1)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_storage, menu)
    }


    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)

        menu?.findItem(R.id.action_backup)?.isVisible = false
    }


    /**
     * The backup item opens a confirmation first; the event is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_backup -> {
                confirmBackup()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // If there is no session or user, onCreate stops here and the adapter stays uninitialized;
        // setupRecyclerView checks for that before attaching it.
        sessionInfo = SessionPreferences.getCurrentSessionInfo(teamworkApplication) ?: return

        user = SessionPreferences.getCurrentUser(activity) ?: return

        // The adapter receives the same listItems reference this fragment later replaces and
        // reassigns through adapter.data.
        storageRecyclerAdapter = StorageRecyclerAdapter(
                activity,
                sessionInfo,
                teamworkApplication.messageStore,
                teamworkApplication.userStore,
                teamworkApplication.groupStore,
                teamworkApplication.conversationDb,
                teamworkApplication.lifecycleTracker,
                tbEntitiesLoaderListener,
                listItems)

        // Dispatches on the row's type. Only conversation, clear and "others" rows react; header
        // and account rows do nothing.
        storageRecyclerAdapter.setOnItemClickListener(object : StorageRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val item = storageRecyclerAdapter.getItem(position)
                if (item is ConversationStorageItem) {
                    val conversation = item.conversation
                    // The conversation's isActive and version are passed under the extras keys the
                    // detail activity reads.
                    val intent = Intent(activity, ChatStorageDetailsActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra(ChatStorageDetailsActivity.Extras.getIsGroupKey(), conversation.isActive)
                        putExtra(ChatStorageDetailsActivity.Extras.getTbIdKey(), conversation.version)
                    }

                    // Started for a result so onActivityResult can record which conversation the
                    // detail screen deleted.
                    startActivityForResult(intent, requestViewConversation)

                } else if (item is ClearStorageItem) {
                    confirmClearStorage()
                } else if (item is OtherStorageItem) {
                    confirmClearOtherStorage()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_chat_storage, container, false)
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
    }

    override fun onStart() {
        super.onStart()

        // Loading in onStart rather than onCreate means returning from the detail screen rebuilds
        // the list and the sizes.
        loadStorage()

        // Registration errors are only logged, so a failure here never stops the screen from
        // starting.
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


    override fun onDestroyView() {
        // Cancels pending loads, size passes, deletions and backups before the view goes away, so
        // their main-thread callbacks do not touch views that no longer exist.
        rxDisposables.clear()
        super.onDestroyView()
    }

    private fun setupRecyclerView() {
        linearLayoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Skipped when onCreate returned early without creating the adapter.
        if (::storageRecyclerAdapter.isInitialized) {
            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = storageRecyclerAdapter
        }
        // Turning off change animations stops the rows from cross-fading when notifyItemChanged or
        // notifyItemRangeChanged runs after sizes are computed.
        val animator = view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator

        if (animator is SimpleItemAnimator) {
            animator.supportsChangeAnimations = false
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = animator
    }

    private fun showLoadingView() {
        view!!.findViewById<LinearLayout>(R.id.loadingView).visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        view!!.findViewById<LinearLayout>(R.id.loadingView).visibility = View.GONE
    }

    /**
     * Example: with three conversations and none deleted, the emitted list has seven rows:
     * account, clear, header, three conversations, others. Any exception is logged and sent as an
     * error, which only hides the loading view.
     */
    private fun loadStorage() {
        rxDisposables += Observable
                .create(ObservableOnSubscribe<ArrayList<StorageItem>> { subscriber ->
                    val items = arrayListOf<StorageItem>()

                    try {
                        items.add(UserStorageItem(user))
                        items.add(ClearStorageItem())

                        val conversations = teamworkApplication.conversationDb.getConversations()

                        if (conversations != null && conversations.isNotEmpty()) {
                            items.add(StorageHeaderItem())

                            conversations.indices.forEach {
                                val conv = conversations[it]
                                if (conv.version != deletedConversationId) {
                                    val item = ConversationStorageItem(conv)
                                    items.add(item)

                                    // The flag is tested against the position in the database
                                    // list, not in the built rows.
                                    if (it == conversations.size - 1) {
                                        item.setIsLastConversation(true)
                                    }
                                }
                            }
                        }

                        val others = getString(R.string.Storage_Type_Others)
                        val otherItem = OtherStorageItem(others)
                        otherItem.setDescription(getString(R.string.app_name))
                        items.add(otherItem)

                        subscriber.onNext(items)
                        subscriber.onComplete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        subscriber.onError(e)
                    }
                })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    if (isFirstLoad) {
                        showLoadingView()
                        isFirstLoad = false
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    hideLoadingView()

                    // The new list is shown before sizes are known; calculateSizes then fills them
                    // in with a second pass.
                    if (items.size > 0) {
                        listItems = items
                        storageRecyclerAdapter.data = listItems
                        storageRecyclerAdapter.notifyDataSetChanged()

                        calculateSizes()
                    }
                }, {
                    hideLoadingView()
                })
    }

    /**
     * Runs on an IO thread and fills sizes into the current rows. The account row gets the size of
     * the account directory, each conversation row its own conversation directory, and the
     * "others" row the account cache directory. Header and clear rows are left untouched. When the
     * pass finishes, every row is redrawn at once.
     */
    private fun calculateSizes() {
        rxDisposables += Observable.create(ObservableOnSubscribe<Boolean> { subscriber ->
                    try {
                        for (item in listItems) {
                            if (item is UserStorageItem) {
                                val accountPath = FilePaths.getAccountPath(activity.applicationContext, sessionInfo.tbId)

                                val size = FileUtils.getDirectorySize(File(accountPath))
                                item.setSize(size)
                            } else if (item is ConversationStorageItem) {
                                val c = item.conversation
                                val conversationPath = FilePaths.getConversationPath(activity.applicationContext, sessionInfo.tbId, c.version, c.isActive)

                                val size = FileUtils.getDirectorySize(File(conversationPath))
                                item.setSize(size)
                            } else if (item is OtherStorageItem) {
                                val cacheDir = StoragePaths.getCacheDir(activity.applicationContext, sessionInfo.tbId)
                                val size = FileUtils.getDirectorySize(File(cacheDir))
                                item.setSize(size)
                            }
                        }

                        subscriber.onNext(true)
                        subscriber.onComplete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        subscriber.onError(e)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success ->
                    if (success) {
                        // Redraws rows 0 through size-1; the row objects stay the same, only their
                        // sizes changed.
                        storageRecyclerAdapter.notifyItemRangeChanged(0, listItems.size)
                    }
                }, { error ->
                    error.printStackTrace()
                })
    }

    private fun confirmClearStorage() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.clear_storage)
                .setMessage(R.string.clear_storage_notice)
                .setPositiveButton(R.string.yes,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val filePaths = arrayListOf<String>()
                                // Only the account directory for the current tbId is passed for
                                // deletion.
                                filePaths.add(FilePaths.getAccountPath(activity.applicationContext, sessionInfo.tbId))
                                deleteFiles(filePaths)
                            }
                        }
                )
                .setNegativeButton(R.string.no, ClearCancelListener())
                .show()
    }

    private fun confirmClearOtherStorage() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.delete_files)
                .setMessage(R.string.delete_files_notice)
                .setPositiveButton(R.string.yes,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val filePaths = arrayListOf<String>()
                                // Removes the shared backup directory and the current account's
                                // cache directory. The list is not rebuilt; deleteFiles only
                                // re-measures sizes.
                                filePaths.add(StoragePaths.getBackupDir(activity.applicationContext))
                                filePaths.add(StoragePaths.getCacheDir(activity.applicationContext, sessionInfo.tbId))
                                deleteFiles(filePaths)
                            }
                        }
                )
                .setNegativeButton(R.string.no,
                        ClearOtherCancelListener()
                )
                .show()
    }


    private fun confirmBackup() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.backup_notice)
                .setPositiveButton(R.string.yes,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                backup()
                            }
                        }
                )
                .setNegativeButton(R.string.no,
                        BackupCancelListener()
                )
                .show()
    }

    /**
     * One dialog instance is kept for the fragment's lifetime and reused by every backup run.
     */
    private val progressDialog = ProgressDialogFragment()

    /**
     * The counters are reset first because zipFile adds to them for each file. doOnSubscribe shows
     * the dialog on the subscribing thread, the zip work runs on IO, and the result is delivered
     * on the main thread.
     */
    private fun backup() {
        totalSize = 0
        progress = 0

        rxDisposables += Observable.just(1)
                .map(object : Function<Int, Boolean> {
                    override fun apply(value: Int): Boolean {
                        return backupInternal()
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(disposable: Disposable) {
                        showProgressDialog()
                    }
                })
                .subscribe(object : Consumer<Boolean> {
                    override fun accept(isSuccess: Boolean) {
                        onBackupFinished(isSuccess)
                    }
                })
    }

    private fun showProgressDialog() {
        progressDialog.setTitle(getString(R.string.backup_title))
        progressDialog.storeMessage(getString(R.string.backup_msg, 0))
        // Together with isCancelable = false, the dialog stays up until onBackupFinished dismisses
        // it.
        progressDialog.setDismissableFlag(false)
        progressDialog.isCancelable = false
        progressDialog.show(activity.supportFragmentManager, "ProgressDialogFragment")
    }

    /**
     * totalSize is the sum of all conversation directory sizes and serves as the denominator for
     * the percentage; progress counts decrypted bytes written so far. bufferSize is the size of
     * the read chunk.
     */
    private var totalSize = 0L
    private var progress = 0L
    private val bufferSize = 2048

    /**
     * Returns false instead of throwing: any exception is logged, so the main-thread subscriber
     * always receives a value.
     */
    private fun backupInternal(): Boolean {
        var success = false

        try {
            val appContext = activity.applicationContext
            val zipFile = StoragePaths.getBackupFilePath(appContext)
            val zipFilePath = File(zipFile).absolutePath

            val appContext2 = activity.applicationContext
            val accountPath = FilePaths.getAccountPath(appContext2, sessionInfo.tbId)

            val conversations = teamworkApplication.conversationDb.getConversations()
            if (conversations != null && conversations.isNotEmpty()) {
                // Example: conversation directories of 1000 and 3000 bytes give totalSize 4000;
                // once 2000 decrypted bytes are written, progress is 50%.
                conversations.indices.forEach {
                    val c = conversations[it]
                    val appContext3 = activity.applicationContext
                    val conversationPath = FilePaths.getConversationPath(appContext3, sessionInfo.tbId, c.version, c.isActive)
                    val size = FileUtils.getDirectorySize(File(conversationPath))
                    totalSize += size
                }
            }

            // The archive covers the whole account directory, not only the conversation
            // directories measured above.
            success = zip(accountPath, zipFilePath)
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
        }

        return success
    }

    /**
     * On success the dialog shows 100% for 1000 ms before it closes. A message then shows the
     * archive path with an action that opens the backup folder. On failure the dialog simply
     * closes.
     */
    private fun onBackupFinished(isSuccess: Boolean) {
        if (isSuccess) {
            progressDialog.updateMessage(getString(R.string.backup_msg, 100))
            val delayTime: Long = 1000
            handler.postDelayed(object : Runnable {
                override fun run() {
                    progressDialog.dismiss()

                    (activity as BaseActivity).showActionMessage(getString(R.string.backup_success_notice) + StoragePaths.getBackupFilePath(activity.applicationContext), 0, getString(R.string.open), object : BaseActivity.ActionCallback {
                        override fun onAction() {
                            UrlOpener.openFolder(activity, StoragePaths.getBackupDir(activity))
                        }
                    })
                }
            }, delayTime)
        } else {
            progressDialog.dismiss()
        }
    }

    /**
     * zipFile calls this from the IO thread, so the text update is moved to the UI thread.
     */
    private fun updateProgress(percent: Int) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                progressDialog.updateMessage(getString(R.string.backup_msg, percent))
            }
        })
    }

    /**
     * For a directory, the base length is the length of its parent path, so entry names start with
     * the directory's own name. Example: for source /data/x/acct, the parent "/data/x" has length
     * 7, so /data/x/acct/a/b.dat becomes entry "/acct/a/b.dat". A single file is stored under its
     * last path component.
     */
    private fun zip(sourcePath: String, toLocation: String): Boolean {
        var success = false
        try {
            var sourceFile = File(sourcePath)
            val fos = FileOutputStream(toLocation)
            val zos = ZipOutputStream(BufferedOutputStream(fos))

            if (sourceFile.isDirectory) {
                zipSubFolder(zos, sourceFile, sourceFile.parent.length)
            } else {
                val index = sourcePath.lastIndexOf('.')
                val fileExt = sourcePath.substring(index)
                if (fileExt != ".nomedia") {
                    val zipFile = getLastPathComponent(sourcePath)

                    zipFile(zos, sourcePath, zipFile)
                }
            }
            // Closing the zip stream writes the archive's central directory and closes the wrapped
            // file stream; success is set only after this succeeds.
            zos.close()

            success = true
        } catch (e: Exception) {
            e.printStackTrace()
            success = false
        }

        return success
    }

    /**
     * Recurses with the same basePathLength, so nested entries keep their full path below the
     * source's parent. Each file's exception is caught and logged, so one unreadable file does not
     * stop the rest. Files whose extension is ".nomedia" are left out.
     */
    private fun zipSubFolder(out: ZipOutputStream, folder: File,
                     basePathLength: Int) {
        val fileList = folder.listFiles()
        var file: File
        var filePath: String
        var relativePath: String
        for (i in fileList.indices) {
            file = fileList[i]
            filePath = file.path
            relativePath = filePath.substring(basePathLength)
            if (file.isDirectory) {
                // recursive call
                zipSubFolder(out, file, basePathLength)
            } else {
                val index = filePath.lastIndexOf('.')
                val fileExt = filePath.substring(index)
                if (fileExt != ".nomedia") {
                    try {
                        zipFile(out, filePath, relativePath)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    // Stored files are encrypted; they are decrypted while being written into the archive.
    @Throws(IOException::class)
    private fun zipFile(out: ZipOutputStream, filePath: String,
                relativePath: String) {
        // Reads the file in chunks of up to bufferSize bytes into the current entry, adding each
        // chunk's length to progress. The percentage is updated once per file, after the file is
        // written.
        val fileInputStream = FileInputStream(filePath)
        val cipher = SecureFileCrypto.createCipher(SecureFileCrypto.getMasterKey(), Cipher.DECRYPT_MODE)
        val cipherInputStream = CipherInputStream(fileInputStream, cipher)
        val inputStream = BufferedInputStream(cipherInputStream)

        val data = ByteArray(bufferSize)
        val entry = ZipEntry(relativePath)
        out.putNextEntry(entry)

        var count: Int = inputStream.read(data, 0, bufferSize)
        while (count != -1) {
            out.write(data, 0, count)

            progress += count

            count = inputStream.read(data, 0, bufferSize)
        }

        inputStream.close()

        // Float division before scaling. Example: progress 1500 with totalSize 6000 gives 25.
        val percent = (progress.toFloat() / totalSize * 100).toInt()
        updateProgress(percent)
    }


    // Ignores trailing empty components, e.g. from a path ending in "/".
    private fun getLastPathComponent(filePath: String): String {
        // Example: "a/b/c.txt/" splits into ["a","b","c.txt",""]; the last non-empty index is 2,
        // so the sublist keeps three parts and "c.txt" is returned. For "", the index is -1, the
        // sublist is empty, and "" is returned.
        val allComponents = filePath.split(Regex("/"))
        val validComponents = allComponents.subList(0, allComponents.indexOfLast {
            it.isNotEmpty()
        } + 1)

        return if (validComponents.isEmpty()) {
            ""
        } else {
            validComponents[validComponents.size - 1]
        }
    }


    /**
     * Deletes the paths in order. The first exception stops the remaining deletions and emits
     * false instead of an error, so the subscriber in deleteFiles, which has no error handler,
     * still receives a result.
     */
    class DeleteFilesOnSubscribe(private val filePaths: ArrayList<String>): ObservableOnSubscribe<Boolean> {
        override fun subscribe(subscriber: ObservableEmitter<Boolean>) {
            try {
                filePaths.forEach {
                    FileUtils.deleteDirectory(File(it))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onNext(false)
                subscriber.onComplete()
                return
            }

            subscriber.onNext(true)
            subscriber.onComplete()
        }
    }

    /**
     * On success, sizes are re-measured over the existing rows; on failure, an internal-error
     * message is shown.
     */
    private fun deleteFiles(filePaths: ArrayList<String>) {
        rxDisposables += Observable.create(DeleteFilesOnSubscribe(filePaths))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success ->
                    if (success) {
                        calculateSizes()
                    } else {
                        (activity as BaseActivity).showMessage(getString(R.string.internal_error), 0)
                    }
                })
    }

    /**
     * This and the two classes below only dismiss their dialog; no deletion or backup happens.
     */
    private class ClearCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private class ClearOtherCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private class BackupCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }


    companion object {
        /**
         * The title is assigned directly and the arguments bundle stays empty, so mActionBarTitle
         * is not stored in the arguments.
         */
        fun newInstance(mActionBarTitle: String): StorageDetailsFragment {
            return StorageDetailsFragment().apply {
                val bundle = Bundle()
                title = mActionBarTitle
                arguments = bundle
            }
        }
    }
}
