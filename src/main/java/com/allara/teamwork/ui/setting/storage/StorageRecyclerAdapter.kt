/*
 * Builds the rows of a storage-usage list in a RecyclerView from a list of StorageItem objects,
 * with one row layout for each item class. getItemViewType maps each item's class to a view type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder casts the
 * holder back and hands the item to that holder's own bind method, so these three mappings must
 * stay in step. While binding, holders read the adapter's managers, loader, listener and
 * placeholders. A row whose group or contact is not cached asks the shared loader to fetch it.
 * Taps on clickable rows go to the one listener set on the adapter and are reported by adapter
 * position.
 */
package com.allara.teamwork.ui.setting.storage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.allara.teamwork.R
import com.allara.teamwork.ui.view.CircularImageView

import java.util.ArrayList

import unnamed.StorageHeaderItem as AllConversationItem
import unnamed.ChatEntity
import unnamed.ClearStorageItem
import unnamed.ContactManager
import unnamed.ConversationDatabaseAdapter
import unnamed.FileUtils
import unnamed.GroupManager
import unnamed.ImageLoader
import unnamed.OtherStorageItem as OtherItem
import unnamed.ConversationStorageItem as RecentItem
import unnamed.AccountInfo as SessionInfo
import unnamed.UserStorageItem as StorageHeaderItem
import unnamed.StorageItemMeta as StorageItem
import unnamed.EntityLoader as TBEntitiesAsyncLoader
import unnamed.UIUtils
import unnamed.UserSyncHandler as UserManager

/**
 * The rows come from data in list order. Because data is a var, callers can replace the whole
 * list, and RecyclerView then has to be notified of the change before it shows the new rows.
 */
class StorageRecyclerAdapter(
        private val mContext: Context,
        val sessionInfo: SessionInfo,
        val userManager: UserManager,
        val contactManager: ContactManager,
        val groupManager: GroupManager,
        val conversationDatabaseAdapter: ConversationDatabaseAdapter,
        val tbEntitiesAsyncLoader: TBEntitiesAsyncLoader,
        val tbEntitiesLoaderListener: TBEntitiesAsyncLoader.Listener,
        var data: ArrayList<StorageItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives taps on rows. The position is the holder's current adapter position, so a caller
     * can pass it to getItem to find the tapped entry.
     */
    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    /**
     * These codes are returned by getItemViewType and tested in onCreateViewHolder, so they only
     * have to differ from one another. The header code 0 is also the value the base adapter
     * returns by default.
     */
    private val ITEM_VIEW_TYPE_HEADER = 0
    private val ITEM_VIEW_TYPE_CLEAR = 1
    private val ITEM_VIEW_TYPE_RECENT = 2
    private val ITEM_VIEW_TYPE_ALL_CONVERSATION = 3
    private val ITEM_VIEW_TYPE_OTHER = 4

    /**
     * The inflater and both placeholders are created once from the constructor context, and every
     * holder this adapter creates shares them.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(mContext)
    val avatarPlaceholder: Drawable = UIUtils.getAvatarPlaceholder(mContext.resources)
    val groupLogoPlaceholder: Drawable = UIUtils.getGroupLogoPlaceholder(mContext.resources)

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Each holder copies the listener when it is constructed. Holders that already exist keep
     * whatever listener was set before, so set it before the list is first laid out.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Returns null when viewType matches none of the five codes. Each clickable holder receives
     * the listener value current at this moment.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        var holder: RecyclerView.ViewHolder? = null

        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            val v = layoutInflater.inflate(R.layout.storage_header_item, parent, false)
            holder = HeaderItemHolder(v, onItemClickListener)

        } else if (viewType == ITEM_VIEW_TYPE_CLEAR) {
            val v = layoutInflater.inflate(R.layout.storage_clear_item, parent, false)
            holder = ClearItemHolder(v, onItemClickListener)

        } else if (viewType == ITEM_VIEW_TYPE_RECENT) {
            val v = layoutInflater.inflate(R.layout.row_conversation_storage, parent, false)
            holder = RecentItemHolder(v, onItemClickListener)

        } else if (viewType == ITEM_VIEW_TYPE_ALL_CONVERSATION) {
            val v = layoutInflater.inflate(R.layout.all_conversation_item, parent, false)
            holder = AllConversationItemHolder(v)

        } else if (viewType == ITEM_VIEW_TYPE_OTHER) {
            val v = layoutInflater.inflate(R.layout.other_storage_item, parent, false)
            holder = OtherItemHolder(v, onItemClickListener)
        }

        return holder
    }


    /**
     * Only conversation, header and other items are bound here. Clear and all-conversation rows
     * show their inflated layout unchanged. Each cast is correct only because getItemViewType
     * picked the holder for this same item class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]

        if (item is RecentItem) {
            val viewHolder = holder as RecentItemHolder
            viewHolder.onBindViewHolder(this, item)

        } else if (item is StorageHeaderItem) {
            val viewHolder = holder as HeaderItemHolder
            viewHolder.onBindViewHolder(this, item)

        } else if (item is OtherItem) {
            val viewHolder = holder as OtherItemHolder
            viewHolder.onBindViewHolder(this, item)
        }
    }

    /**
     * Classes are checked in a fixed order, so an item matching more than one check takes the
     * first type listed. An item of any other class falls through to the base default of 0, which
     * equals ITEM_VIEW_TYPE_HEADER, so it gets a header holder that onBindViewHolder then leaves
     * unbound.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        if (item is RecentItem)
            return ITEM_VIEW_TYPE_RECENT
        else if (item is StorageHeaderItem)
            return ITEM_VIEW_TYPE_HEADER
        else if (item is ClearStorageItem)
            return ITEM_VIEW_TYPE_CLEAR
        else if (item is AllConversationItem)
            return ITEM_VIEW_TYPE_ALL_CONVERSATION
        else if (item is OtherItem)
            return ITEM_VIEW_TYPE_OTHER
        else
            return super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Maps a clicked position back to its entry. A position outside the list throws, as ArrayList
     * indexing does.
     */
    fun getItem(position: Int): StorageItem {
        return data[position]
    }

    /**
     * Row for one conversation: an avatar, a name, a size, and a divider whose inset depends on
     * whether the row is the last one.
     */
    inner class RecentItemHolder(
            itemView: View,
            private val onItemClickListener: OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val context: Context = itemView.context
        private val avatarView = itemView.findViewById<View>(R.id.avatarView) as CircularImageView
        private val displayNameView = itemView.findViewById<View>(R.id.displayNameView) as TextView
        private val sizeView = itemView.findViewById<View>(R.id.sizeView) as TextView
        private val dividerView = itemView.findViewById<View>(R.id.dividerView)

        init {
            // adapterPosition is NO_POSITION while a row is being removed or before layout has
            // settled. The tap is dropped in that case instead of reporting -1.
            itemView.setOnClickListener(View.OnClickListener { v ->
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, adapterPosition)
            })
        }

        /**
         * Reads sessionInfo from the enclosing adapter instance, because this is an inner class.
         * Reads the managers, loader and listener from the adapter argument.
         */
        fun onBindViewHolder(adapter: StorageRecyclerAdapter, item: RecentItem) {
            val conversation = item.conversation
            val contactManager = adapter.contactManager
            val groupManager = adapter.groupManager
            val tbEntitiesAsyncLoader = adapter.tbEntitiesAsyncLoader
            val tbEntitiesLoaderListener = adapter.tbEntitiesLoaderListener

            // Active conversations are resolved as groups and the others as contacts. Both lookups
            // are keyed by conversation.version under sessionInfo.tbId.
            if (conversation.isActive) {
                val group = groupManager.getGroup(sessionInfo.tbId, conversation.version)

                ImageLoader.display(
                        group,
                        context,
                        avatarView,
                        adapter.groupLogoPlaceholder,
                        context.resources.getDimensionPixelSize(R.dimen.avatarSizeMedium)
                )

                if (group != null)
                    displayNameView.text = group.name
                else {
                    // When the group is not available yet, the row shows the unknown-user text and
                    // hands this item and the adapter's listener to the loader. Every rebind
                    // before the group arrives sends another load request.
                    displayNameView.text = context.getString(R.string.unknown_user)
                    tbEntitiesAsyncLoader.load(
                            item,
                            tbEntitiesLoaderListener,
                            sessionInfo,
                            conversation.version,
                            ChatEntity.EntityType.Group,
                            true
                    )
                }
            } else {
                // Fetches the contact map for the account and then indexes it by version. A
                // missing key yields null and is handled below.
                val contact = contactManager.getContactMap(sessionInfo.tbId)[conversation.version]

                ImageLoader.display(
                        contact,
                        context,
                        avatarView,
                        adapter.groupLogoPlaceholder,
                        context.resources.getDimensionPixelSize(R.dimen.avatarSizeMedium)
                )

                if (contact != null)
                    displayNameView.text = contact.displayName
                else {
                    displayNameView.text = context.getString(R.string.unknown_user)
                    tbEntitiesAsyncLoader.load(
                            item,
                            tbEntitiesLoaderListener,
                            sessionInfo,
                            conversation.version,
                            ChatEntity.EntityType.Contact,
                            true
                    )
                }
            }

            // A negative size marks a size that has not been computed yet. For example, -1 shows
            // the wait text, while 2048 is formatted by FileUtils.formatByteSize.
            if (item.size >= 0)
                sizeView.text = FileUtils.formatByteSize(item.size)
            else
                sizeView.text = context.getString(R.string.wait)

            // The divider's layout params are edited in place. Both branches assign the margin
            // because a recycled holder keeps whatever margin its previous row set. The last row's
            // divider starts at the left edge, and the others start at the conversation inset.
            val dividerLayoutParams = dividerView.layoutParams as LinearLayout.LayoutParams

            if (item.isLast)
                dividerLayoutParams.leftMargin = 0
            else
                dividerLayoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.conversations_divider_margin_start)
        }
    }

    /**
     * Row for the user, with an avatar, the display name and a size.
     */
    inner class HeaderItemHolder(
            itemView: View,
            private val onItemClickListener: OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val context: Context = itemView.context

        private val avatarView = itemView.findViewById<View>(R.id.avatarView) as CircularImageView
        private val titleView = itemView.findViewById<View>(R.id.titleView) as TextView
        private val sizeView = itemView.findViewById<View>(R.id.sizeView) as TextView

        init {
            itemView.setOnClickListener(View.OnClickListener { v ->
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, adapterPosition)
            })
        }

        fun onBindViewHolder(adapter: StorageRecyclerAdapter, item: StorageHeaderItem) {
            val user = item.user

            ImageLoader.display(
                    user,
                    context,
                    avatarView,
                    adapter.avatarPlaceholder,
                    context.resources.getDimensionPixelSize(R.dimen.avatarSizeMedium)
            )

            titleView.text = user.displayName

            // Both branches set the text color as well as the text. Otherwise a recycled header
            // would keep the color from its previous binding, for example the fixed color on a row
            // that is still waiting.
            if (item.size >= 0) {
                sizeView.text = FileUtils.formatByteSize(item.size)

                sizeView.setTextColor(Color.parseColor("#00897B"))

            } else {
                sizeView.text = context.getString(R.string.wait)
                sizeView.setTextColor(ContextCompat.getColor(context, R.color.text_color_light))
            }
        }
    }

    /**
     * Only connects taps to the listener. This holder has no bind method, so its row shows the
     * inflated layout as it is.
     */
    inner class ClearItemHolder(
            itemView: View,
            private val onItemClickListener: OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val context: Context = itemView.context

        init {
            itemView.setOnClickListener(View.OnClickListener { v ->
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, adapterPosition)
            })
        }
    }

    /**
     * Takes no listener and sets no click handler, so taps on this row are never reported.
     */
    inner class AllConversationItemHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Row for an entry outside the conversations, with a name, a size and an optional description.
     */
    inner class OtherItemHolder(
            itemView: View,
            private val onItemClickListener: OnItemClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val context: Context = itemView.context
        private val displayNameView = itemView.findViewById<TextView>(R.id.displayNameView)
        private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionView)
        private val sizeView = itemView.findViewById<TextView>(R.id.sizeView)

        init {
            itemView.setOnClickListener(View.OnClickListener { v ->
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(v, adapterPosition)
            })
        }

        /**
         * The adapter argument is not read. Everything shown comes from the item itself.
         */
        fun onBindViewHolder(adapter: StorageRecyclerAdapter, item: OtherItem) {
            displayNameView.text = item.displayName

            if (item.size >= 0) {
                sizeView.text = FileUtils.formatByteSize(item.size)
            } else {
                sizeView.text = context.getString(R.string.wait)
            }


            // isNullOrEmpty treats a null description and a zero-length description alike and
            // hides the view with GONE, so it takes no space. VISIBLE is set again in the other
            // branch because a recycled holder may have been hidden by an earlier item.
            if (item.description.isNullOrEmpty()) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.text = item.description
                descriptionView.visibility = View.VISIBLE
            }
        }
    }
}
