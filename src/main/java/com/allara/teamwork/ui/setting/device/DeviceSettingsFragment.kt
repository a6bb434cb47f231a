/*
 * Shows the signed-in account's devices as a list whose first row is a header for the current
 * user. The list is fetched from the device list endpoint on an IO thread and delivered on the
 * main thread. onCreate sets the session, the user and the adapter only when both stored values
 * exist; onViewCreated attaches the adapter and the first onStart loads the data. Tapping a device
 * row opens a detail screen, and a successful result from it reloads the list after a delay;
 * tapping logout asks for confirmation first. A local broadcast refreshes the header while the
 * fragment is started, and any pending load is disposed in onDestroy.
 */
package com.allara.teamwork.ui.setting.device

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.Date
import android.support.v7.widget.RecyclerView
import unnamed.AccountInfo
import unnamed.ApiEndpoints
import unnamed.ApiClient
import unnamed.ApiJsonParser2
import unnamed.DeviceInfo
import com.allara.teamwork.R
import unnamed.ServiceLocator
import unnamed.SessionPreferences
import unnamed.User

class DeviceSettingsFragment : BaseFragment() {
    /**
     * Looks the view up again on each access and needs the fragment's view to exist, so it can
     * only be used between onCreateView and the view's destruction.
     */
    private val deviceRecyclerView: RecyclerView get() = view!!.findViewById(R.id.deviceRecyclerView)

    companion object Factory {
        fun newInstance(mActionBarTitle: String): DeviceSettingsFragment {
            val fragment = DeviceSettingsFragment()
            val args = Bundle()
            // The title is set directly on the fragment; the arguments bundle stays empty.
            fragment.title = mActionBarTitle
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Index 0 holds a DeviceHeaderItem in every path shown: onCreate adds it first, loadDevices
     * inserts it at 0, and the receiver replaces only that slot. All later entries are
     * DeviceListItem rows.
     */
    private var deviceItems = ArrayList<DeviceItem>()
    private lateinit var deviceAdapter: DeviceRecyclerViewAdapter

    private lateinit var user: User
    private lateinit var sessionInfo: AccountInfo

    /**
     * Stays 0 and is used both to start the detail screen and to match its result.
     */
    private var deviceDetailRequestCode: Int = 0

    /**
     * Limits the automatic load to the first onStart, so returning to the foreground does not
     * refetch.
     */
    private var isFirstStart: Boolean = true

    private var handler = Handler()
    
    private val rxDisposables = CompositeDisposable()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == deviceDetailRequestCode && resultCode == Activity.RESULT_OK) {
            // Waits 2000 ms and then reloads with the stored session. This posted runnable is not
            // tracked by rxDisposables.
            handler.postDelayed({
                loadDevices(sessionInfo)
            }, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val currentSessionInfo = SessionPreferences.getCurrentSessionInfo(activity)
        if (currentSessionInfo != null) {
            sessionInfo = currentSessionInfo

            val currentUser = SessionPreferences.getCurrentUser(activity)
            if (currentUser != null) {
                user = currentUser

                deviceItems.add(DeviceHeaderItem(user))

                deviceAdapter = DeviceRecyclerViewAdapter(activity, deviceItems)
                deviceAdapter.setOnItemClickListener(object : DeviceRecyclerViewAdapter.OnItemClickListener {
                    override fun onItemClick(v: View, position: Int, action: String) {
                        if (action == DeviceRecyclerViewAdapter.Event.DETAIL.value()) {
                            // The cast assumes DETAIL comes only from device rows; position 0 is
                            // the header and would fail the cast.
                            val device = (deviceItems[position] as DeviceListItem).device
                            val deviceDetailIntent = Intent(activity, DeviceDetailActivity::class.java)
                            deviceDetailIntent.putExtra(DeviceDetailActivity.deviceExtraKey, ServiceLocator.getJsonHelper().toJson(device))
                            startActivityForResult(deviceDetailIntent, deviceDetailRequestCode)
                        } else if (action == DeviceRecyclerViewAdapter.Action.LOGOUT.value()) {
                            // Reloads the user by tbId so the dialog can show the current display
                            // name.
                            val user = getApp().messageStore.loadUser(sessionInfo.tbId)
                            AlertDialog.Builder(activity)
                                    .setMessage(getString(R.string.ui_setting_device_logout_dialog_message, user.displayName))
                                    .setPositiveButton(R.string.ui_dialog_ok) { _dialog, _which ->
                                        (activity as BaseActivity).showProgress()
                                        // Progress is shown before logout starts, and nothing in
                                        // this fragment hides it again.
                                        getApp().logout(sessionInfo.tbId, sessionInfo.appKey, sessionInfo.accessTokenValue)
                                    }
                                    .setNegativeButton(R.string.ui_dialog_cancel, null)
                                    .show()
                        }
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.ui_setting_devices, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        deviceRecyclerView.layoutManager = LinearLayoutManager(activity)
        val itemAnimator = deviceRecyclerView.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            // With change animations off, notifyItemChanged(0) for a loading flag or a header swap
            // redraws the row in place without a cross-fade.
            itemAnimator.supportsChangeAnimations = false
        }
        deviceRecyclerView.itemAnimator = itemAnimator

        deviceRecyclerView.adapter = deviceAdapter
    }

    override fun onStart() {
        super.onStart()

        if (isFirstStart) {
            loadDevices(sessionInfo)
            isFirstStart = false
        }

        // Registered here and unregistered in onStop, so header updates arrive only while the
        // fragment is started. A failure is printed and the fragment carries on.
        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction("USER_UPDATE_ACTION")
            LocalBroadcastManager.getInstance(activity).registerReceiver(updateReceiver, intentFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onStop() {
        super.onStop()
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing stops a load that is still in flight from delivering its result after destroy.
        rxDisposables.dispose()
    }

    private fun loadDevices(sessionInfo: AccountInfo) {
        // The whole list, header included, is built off the main thread and handed over in one
        // emission.
        Observable.create(ObservableOnSubscribe<ArrayList<DeviceItem>> { subscriber ->
            val resultDeviceItems = ArrayList<DeviceItem>()

            // The client type is sent as the string "1".
            val clientType = 1.toString()
            val appKey = sessionInfo.appKey
            val token = sessionInfo.accessTokenValue

            val postParams = hashMapOf("clientType" to clientType,
                    "appKey" to appKey,
                    "token" to token)

            val response = ApiClient.post(ApiEndpoints.buildUrl("api/device/list"), postParams)
            // If the response is null or not successful, the result holds only the header row.
            if (response != null && response.isSuccess) {
                val devices = ApiJsonParser2.parseDevices(response.data)

                // Most recently active first
                Collections.sort(devices, Comparator<Device> { lhs, rhs ->
                    val lhsLastActiveDate = Date(lhs.lastActiveTime)
                    val rhsLastActiveDate = Date(rhs.lastActiveTime)
                    // Comparing rhs to lhs sorts newest first: with lastActiveTime 200 and 100,
                    // the 200 device comes first.
                    return@Comparator rhsLastActiveDate.compareTo(lhsLastActiveDate)
                })

                for (device in devices) {
                    // This device is moved to the top of the list
                    if (DeviceInfo.getDeviceUuid(activity) == device.deviceUuid) {
                        // The current device goes to index 0 here. The header is inserted ahead of
                        // it afterwards, so it ends up at index 1.
                        resultDeviceItems.add(0, DeviceListItem(device))
                    } else {
                        resultDeviceItems.add(DeviceListItem(device))
                    }
                }
            }

            resultDeviceItems.add(0, DeviceHeaderItem(user))

            subscriber.onNext(resultDeviceItems)
            subscriber.onComplete()
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    // The spinner flag is set only when the header is the sole row, as on the
                    // first load. A reload after the detail screen keeps the old rows visible with
                    // no spinner.
                    if (deviceItems.size == 1 && deviceItems[0] is DeviceHeaderItem) {
                        (deviceItems[0] as DeviceHeaderItem).loading = true
                        deviceAdapter.notifyItemChanged(0)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { resultDeviceItems ->
                    deviceItems = resultDeviceItems

                    // The header stops loading only when devices came back. For example, a failed
                    // request gives a list of size 1, so the header keeps showing its loading
                    // state.
                    if(deviceItems.size>1){
                        (deviceItems[0] as DeviceHeaderItem).loading = false
                    }else{
                        (deviceItems[0] as DeviceHeaderItem).loading = true
                    }

                    deviceAdapter.items = deviceItems
                    deviceAdapter.notifyDataSetChanged()
                }
                .addTo(rxDisposables)

    }

    private val updateReceiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {

                "USER_UPDATE_ACTION" -> {
                    // Posted through the handler so that user and deviceItems are changed on its
                    // thread rather than inside the receiver callback.
                    handler.post {
                        user = getApp().messageStore.loadUser(sessionInfo.tbId)
                        val item = DeviceHeaderItem(user)
                        // Relies on index 0 being the header. Only that row is swapped and
                        // redrawn, so the device rows stay untouched.
                        deviceItems[0] = item
                        deviceAdapter.items = deviceItems
                        deviceAdapter.notifyItemChanged(0)
                    }
                }

            }
        }
    }
}
