/*
 * Shows the saved accounts as a list for the settings screen: a header row, then the current
 * session's account, then the other accounts, then an add-account row. onCreate reads the current
 * session and the saved accounts, builds the item list, and creates an adapter. The adapter's
 * event listener either opens login to add an account or opens an action sheet offering logout or
 * switching. onViewCreated attaches that adapter to the list, and onLogoutResponse rebuilds the
 * items after a logout.
 */
package com.allara.teamwork.ui.setting.account

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment
import com.allara.teamwork.ui.landing.CcListFragment
import com.allara.teamwork.ui.landing.LoginActivity
import android.support.v7.widget.RecyclerView
import unnamed.BottomActionSheet
import unnamed.ServiceLocator
import unnamed.AccountInfo
import unnamed.SessionPreferences
import unnamed.Account
import unnamed.StateListener

class AccountsFragment : BaseFragment() {
    /**
     * Uses view!!, so it throws if read before onCreateView or after the view is gone; only
     * onViewCreated reads it.
     */
    private val accountsRecyclerView: RecyclerView get() = view!!.findViewById(R.id.accountsRecyclerView)

    /**
     * Set only when a current session exists; otherwise onCreate returns early, and both this and
     * the adapter stay uninitialized.
     */
    private lateinit var sessionInfo: AccountInfo
    private var accountItems: ArrayList<AccountsItem> = ArrayList()
    private lateinit var accountsRecyclerViewAdapter: AccountsRecyclerViewAdapter

    private val handler = Handler()
    /**
     * Never reassigned, so both the login launch and the check in onActivityResult use 0.
     */
    private var addAccountRequestCode: Int = 0

    companion object {
        /**
         * The title is set straight on the fragment; the arguments bundle stays empty.
         */
        fun newInstance(mActionBarTitle: String): AccountsFragment {
            val fragment = AccountsFragment()
            val args = Bundle()
            fragment.title = mActionBarTitle
            fragment.setArguments(args)
            return fragment
        }
    }

    fun onLogoutResponse() {
        // Guards against running after the fragment is detached, since the rebuild needs activity.
        if (!isAdded) return

        handler.post(object : Runnable {
            override fun run() {
                // A new list replaces the field, and the item-click listener reads this field, so
                // later click positions index into the rebuilt list.
                accountItems = ArrayList()
                val accounts = SessionPreferences.getAccounts(activity.applicationContext)
                for (account in accounts) {
                    if (account.getAccountInfo().tbId == sessionInfo.tbId) {
                        accountItems.add(0, AccountsListItem(account))
                    } else {
                        accountItems.add(AccountsListItem(account))
                    }
                }
                accountItems.add(AddAccountItem())

                // The adapter is handed the new list and then told that everything changed.
                accountsRecyclerViewAdapter.setData(accountItems)
                accountsRecyclerViewAdapter.notifyDataSetChanged()
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reconnects whatever the resultCode, resuming the connection paused before LoginActivity
        // was launched.
        if (requestCode == addAccountRequestCode) {
            // The host activity must implement StateListener, or this cast throws.
            getTeamworkApplication().reconnect(activity as StateListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val currentSession = SessionPreferences.getCurrentSessionInfo(activity.applicationContext)
        if (currentSession != null) {
            sessionInfo = currentSession
        } else {
            return
        }

        val accounts = SessionPreferences.getAccounts(activity.applicationContext)
        for (account in accounts) {
            if (account.getAccountInfo().tbId == sessionInfo.tbId) {
                accountItems.add(0, AccountsListItem(account))
            } else {
                accountItems.add(AccountsListItem(account))
            }
        }
        accountItems.add(AddAccountItem())

        // The header goes in last at index 0, so adapter positions map directly onto accountItems.
        accountItems.add(0, HeaderItem())
        accountsRecyclerViewAdapter = AccountsRecyclerViewAdapter(activity, sessionInfo, accountItems)
        accountsRecyclerViewAdapter.setOnItemEventListener(object : AccountsRecyclerViewAdapter.OnItemEventListener {
            override fun onItemEvent(view: View, position: Int, event: String) {
                if (event == AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.getEventAddButtonClick()) {
                    // The connection is paused while the login screen is open and resumed in
                    // onActivityResult.
                    getTeamworkApplication().pauseConnection()
                    val loginIntent = Intent(activity, LoginActivity::class.java)
                    // Marks the login as a switch/add flow rather than a first login.
                    loginIntent.putExtra("EXTRA_IS_SWITCH_ACCOUNT", true)
                    val ccList = CcListFragment.loadCache(activity.applicationContext)
                    // The cached company entry whose id matches the session's comId is passed as
                    // JSON. This happens only when the cache is non-empty and a match exists.
                    if (ccList != null && ccList.size > 0) {
                        val ccItem = ccList.firstOrNull(){

                           return@firstOrNull it.id == sessionInfo.comId

                        }
                        if (ccItem != null) {
                            loginIntent.putExtra("EXTRA_SELECTED_CC", ServiceLocator.getJsonHelper().toJson(ccItem))
                        }
                    }
                    startActivityForResult(loginIntent, addAccountRequestCode)
                } else if (event == AccountsRecyclerViewAdapter.AccountsListItemViewHolder.getEventOnAccountItemClick()) {
                    // Only account rows raise this event, so the item at position is expected to
                    // be an AccountsListItem.
                    val account = (accountItems.get(position) as AccountsListItem).tbAccount

                    val bottomActionSheetFragment = BottomActionSheet()
                    // The current account cannot be switched to, so its sheet shows only the first
                    // (logout) button.
                    if(account.user.tbId == sessionInfo.tbId){
                        bottomActionSheetFragment.setSecondButtonVisibility(View.GONE)
                    }
                    bottomActionSheetFragment.setListener(object : BottomActionSheet.ActionListener {
                        override fun onFirstClick() {
                            showLogoutDialog(account)
                        }

                        override fun onSecondClick() {
                            switchAccount(account)
                        }
                    })
                    // The first button opens the logout confirmation and the second switches to
                    // this account.
                    bottomActionSheetFragment.show(fragmentManager, bottomActionSheetFragment.getTag())
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_accounts_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        accountsRecyclerView.setLayoutManager(LinearLayoutManager(activity))

        val animator = accountsRecyclerView.getItemAnimator()
        if (animator is SimpleItemAnimator) {
            // disable the animation of changing item content
            ((animator as SimpleItemAnimator)).setSupportsChangeAnimations(false)
        }
        accountsRecyclerView.setItemAnimator(animator)
        // The adapter exists only if onCreate found a current session; otherwise the list stays
        // without an adapter.
        if (::accountsRecyclerViewAdapter.isInitialized) {
            accountsRecyclerView.setAdapter(accountsRecyclerViewAdapter)
        }
    }

    private fun showLogoutDialog(account: Account) {
        AlertDialog.Builder(activity)
            .setMessage(getString(R.string.logout_bold_black_alert_dialog_message, account.user.displayName))
            .setPositiveButton(R.string.button_logout, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    (activity as BaseActivity).showProgress()
                    val accountInfo = account.getAccountInfo()
                    // Logs out by the chosen account's tbId and appKey, which may be an account
                    // other than the current one.
                    getTeamworkApplication().logout(accountInfo.tbId, accountInfo.appKey, null)
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun switchAccount(account: Account) {
        val args = Bundle()
        // The account travels as JSON, with action code 2, to the session-inactive screen, which
        // performs the switch.
        args.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getJsonHelper().toJson(account))
        args.putInt("EXTRA_ACTION", 2)

        (activity as BaseActivity).startSessionInactiveActivity(true, args, null)
    }


}
