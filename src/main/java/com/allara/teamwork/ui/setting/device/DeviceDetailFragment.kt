/*
 * Shows one device's details and lets the user disconnect, unlink, block, unblock or wipe it.
 * newInstance stores the device as JSON in the arguments, onCreate reads the session and decodes
 * the device into lateinit fields, and setupUI, run from onViewCreated, binds buttons and text
 * from both. Each action first asks for confirmation, then POSTs a form on the io scheduler and
 * handles the result on the main thread. A success toasts and finishes the host activity with
 * RESULT_OK, a failure shows a generic error, and every request subscription is held in
 * rxDisposables until onDestroy.
 */
package com.allara.teamwork.ui.setting.device

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import android.widget.ImageView
import android.widget.TextView
import unnamed.ApiClient
import unnamed.ApiEndpoints
import unnamed.HttpResponse
import com.allara.teamwork.R
import unnamed.ServiceLocator
import unnamed.AccountInfo
import unnamed.SessionPreferences

class DeviceDetailFragment : BaseFragment() {
    /**
     * Each of these getters calls findViewById again on every access and dereferences view with
     * !!, so they work only between onCreateView and the view's destruction.
     */
    private val deviceIconView: ImageView get() = view!!.findViewById(R.id.deviceIconView)
    private val deviceNameView: TextView get() = view!!.findViewById(R.id.deviceNameView)
    private val deviceStatusView: TextView get() = view!!.findViewById(R.id.deviceStatusView)
    private val deviceSinceDateView: TextView get() = view!!.findViewById(R.id.deviceSinceDateView)
    private val deviceLastActivityDateView: TextView get() = view!!.findViewById(R.id.deviceLastActivityDateView)
    private val deviceDisconnectButton: View get() = view!!.findViewById(R.id.deviceDisconnectButton)
    private val deviceUnlinkButton: View get() = view!!.findViewById(R.id.deviceUnlinkButton)
    private val deviceBlockButton: View get() = view!!.findViewById(R.id.deviceBlockButton)
    private val deviceBlockTitleView: TextView get() = view!!.findViewById(R.id.deviceBlockTitleView)
    private val deviceBlockDescriptionView: TextView get() = view!!.findViewById(R.id.deviceBlockDescriptionView)
    private val deviceWipeButton: View get() = view!!.findViewById(R.id.deviceWipeButton)

    companion object {
        private val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        // The device is passed as a JSON string because a Bundle cannot hold the object directly.
        // onCreate decodes it back with the same JSON helper, so both sides must agree on the
        // format.
        fun newInstance(mActionBarTitle: String, device: Device): DeviceDetailFragment {
            val fragment = DeviceDetailFragment()
            val args = Bundle()
            args.putString(ARGUMENT_DEVICE, ServiceLocator.getJsonHelper().toJson(device))
            fragment.title = mActionBarTitle
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both fields are set only in onCreate, and setupUI reads both. The screen therefore needs a
     * current session and a decodable ARGUMENT_DEVICE; otherwise Kotlin throws
     * UninitializedPropertyAccessException on first read.
     */
    private lateinit var sessionInfo: AccountInfo
    private lateinit var device: Device

    /**
     * Collects the subscriptions of all four requests so that onDestroy can dispose them together.
     * Once a CompositeDisposable is disposed, anything added to it later is disposed at once.
     */
    private val rxDisposables = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This local shadows the field. Returning here leaves both sessionInfo and device
        // unassigned.
        val sessionInfo = SessionPreferences.getCurrentSessionInfo(activity)
        if (sessionInfo == null) {
            return
        }
        this.sessionInfo = sessionInfo

        if (arguments != null) {
            val argDeviceString = arguments.getString(ARGUMENT_DEVICE)
            // A null or empty string skips decoding, and a null fromJson result returns early;
            // either way device stays unassigned.
            if (!argDeviceString.isNullOrEmpty()) {
                val devicePojo = ServiceLocator.getJsonHelper().fromJson(argDeviceString, Device::class.java) ?: return
                device = devicePojo
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_device_detail, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupUI must run only after the view exists, because every view getter goes through
        // view!!.
        setupUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops result callbacks from reaching a fragment that is gone, so they no
        // longer touch its activity after destruction.
        rxDisposables.dispose()
    }

    private fun setupUI() {

        deviceDisconnectButton.setOnClickListener {
            disconnectDevice(sessionInfo, device)
        }
        // Disconnect is offered only while the device is connected.
        deviceDisconnectButton.isEnabled = device.isConnected

        deviceUnlinkButton.setOnClickListener {
            unlinkDevice(sessionInfo, device)
        }
        // Unlink is disabled for a blocked device and for the device the app is running on.
        deviceUnlinkButton.isEnabled = !device.isBlocked && !device.isCurrentDevice

        deviceBlockButton.setOnClickListener {
            // The same button either blocks or unblocks, depending on the device state captured at
            // launch. The device field is never refreshed, because every successful action
            // finishes the activity.
            if (device.isBlocked) {
                unblockDevice(sessionInfo, device)
            } else {
                blockDevice(sessionInfo, device, false)
            }
        }
        // The title and description follow the same isBlocked check as the click handler, so the
        // label always matches the action taken.
        if (device.isBlocked) {
            deviceBlockTitleView.setText(R.string.device_unblock_title)
            deviceBlockDescriptionView.setText(R.string.device_unblock_description)
        } else {
            deviceBlockTitleView.setText(R.string.device_block_title)
            deviceBlockDescriptionView.setText(R.string.device_block_description)
        }

        deviceWipeButton.setOnClickListener {
            blockDevice(sessionInfo, device, true)
        }
        // Wipe reuses the block flow with wipe set to true and is disabled for the current device.
        deviceWipeButton.isEnabled = !device.isCurrentDevice

        // Icon depends on the device's client type
        when (device.deviceClientType) {
            0 -> {
                deviceIconView.setImageResource(R.drawable.ic_device_browser)
            }
            1 -> {
                deviceIconView.setImageResource(R.drawable.ic_device_android)
            }
            2 -> {
                deviceIconView.setImageResource(R.drawable.ic_device_iphone)
            }
            10, 17 -> {
                deviceIconView.setImageResource(R.drawable.ic_device_mac)
            }
            11, 18 -> {
                deviceIconView.setImageResource(R.drawable.ic_device_windows)
            }
            else -> {
                // Any code not listed above, including negative values, gets the unknown icon.
                deviceIconView.setImageResource(R.drawable.ic_device_unknown)
            }
        }

        deviceNameView.text = device.deviceName

        // The status is built as comma-separated parts, each followed by ", ". It is never empty,
        // because exactly one of the online or offline branches always appends, so substring(0, 1)
        // below always has a character.
        var status = ""
        if (device.isDefault) {
            status += context.getString(R.string.device_status_authorized) + ", "
        }

        if (device.isConnected) {
            status += context.getString(R.string.device_status_online) + ", "
        } else {
            status += context.getString(R.string.device_status_offline) + ", "
        }

        if (device.isBlocked) {
            status += context.getString(R.string.device_status_blocked) + ", "
        }

        // Trace with parts "authorized" and "online": "authorized, online, " becomes "Authorized,
        // online, ", the trim gives "Authorized, online,", and the endsWith check drops the last
        // comma to leave "Authorized, online". Every part after the first is lowercased, whatever
        // its case in the string resources.
        status = status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase()
        status = status.trim { it <= ' ' }
        if (status.endsWith(",")) {
            status = status.substring(0, status.length - 1)
        }

        deviceStatusView.text = status

        // Day/month/year order is fixed by the pattern; only month and day names would follow the
        // default locale.
        val formatterSinceDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val sinceDateText = formatterSinceDate.format(device.sinceTime)
        deviceSinceDateView.text = sinceDateText

        // The hh and aa fields give a 12-hour clock with an AM/PM marker.
        val formatterLastActivityDate = SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.getDefault())
        val lastActivityDateText = formatterLastActivityDate.format(device.lastActivityTime)
        deviceLastActivityDateView.text = lastActivityDateText
    }

    private fun disconnectDevice(sessionInfo: AccountInfo, device: Device) {

        // Only the positive button starts the request; cancel passes a null listener, so it just
        // dismisses the dialog.
        AlertDialog.Builder(activity).setMessage(R.string.device_disconnect_confirm)
                .setPositiveButton(R.string.button_ok, { dialog, _ ->
                    disconnectDeviceInternal(sessionInfo, device)
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show()

    }

    private fun disconnectDeviceInternal(sessionInfo: AccountInfo, device: Device) {
        // The blocking ApiClient.post runs inside the subscription, and subscribeOn moves it to
        // the io scheduler. doOnSubscribe sits below subscribeOn, so showProgress runs on the
        // thread that calls subscribe, which is the main thread from the dialog click. clientType
        // is always sent as "1", whatever the device's own deviceClientType.
        val apiDisconnectDevice = Observable.create(ObservableOnSubscribe<HttpResponse> { subscriber ->
            val formData = hashMapOf(
                    Pair("appKey", sessionInfo.appKey),
                    Pair("token", sessionInfo.accessTokenValue),
                    Pair("clientType", Integer.toString(1)),
                    Pair("udId", device.udId),
                    Pair("deviceClientType", Integer.toString(device.deviceClientType))
            )

            val url = ApiEndpoints.buildUrl("api/device/disconnect")
            val response = ApiClient.post(url, formData)
            // A null response and a non-success response both become a plain Exception, so the
            // error handler cannot tell them apart and shows error_unknown for both.
            if (response != null && response.isSuccess()) {
                subscriber.onNext(response)
                subscriber.onComplete()
            } else {
                subscriber.onError(Exception())
            }

        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    (activity as BaseActivity).showProgress()
                }
                .observeOn(AndroidSchedulers.mainThread())
        // Both callbacks hide the progress first, so it is cleared on either outcome. On success,
        // RESULT_OK lets the starting activity tell that the device list changed.
        apiDisconnectDevice.subscribe({

            (activity as BaseActivity).hideProgress()

            Toast.makeText(activity, (R.string.device_disconnect_success), Toast.LENGTH_LONG).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()

        }, {
            (activity as BaseActivity).hideProgress()

            // The dialog only informs the user; the screen stays open, so they can retry.
            AlertDialog.Builder(activity).setMessage(R.string.error_unknown)
                    .setPositiveButton(R.string.button_ok, null)
                    .show()
        }).addTo(rxDisposables)
    }

    private fun blockDevice(sessionInfo: AccountInfo, device: Device, wipe: Boolean) {

        // The wipe flag chooses only the confirmation text here and is passed on unchanged to the
        // request.
        AlertDialog.Builder(activity).setMessage(if (wipe) (R.string.device_wipe_confirm) else (R.string.device_block_confirm))
                .setPositiveButton(R.string.button_ok, { dialog, _ ->
                    blockDeviceInternal(sessionInfo, device, wipe)
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show()

    }

    private fun blockDeviceInternal(sessionInfo: AccountInfo, device: Device, wipe: Boolean) {
        // Same form as disconnect plus "wipe", sent as the string "true" or "false", to
        // api/device/block. Blocking and wiping share this one endpoint.
        val apiBlockDevice = Observable.create(ObservableOnSubscribe<HttpResponse> { subscriber ->
            val formData = hashMapOf(
                    Pair("appKey", sessionInfo.appKey),
                    Pair("token", sessionInfo.accessTokenValue),
                    Pair("clientType", Integer.toString(1)),
                    Pair("udId", device.udId),
                    Pair("deviceClientType", Integer.toString(device.deviceClientType)),
                    Pair("wipe", wipe.toString())
            )
            val url = ApiEndpoints.buildUrl("api/device/block")
            val response = ApiClient.post(url, formData)
            if (response != null && response.isSuccess()) {
                subscriber.onNext(response)
                subscriber.onComplete()
            } else {
                subscriber.onError(Exception())
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    (activity as BaseActivity).showProgress()
                }
                .observeOn(AndroidSchedulers.mainThread())

        apiBlockDevice.subscribe({

            (activity as BaseActivity).hideProgress()
            // The success toast follows the same wipe flag that chose the confirmation message.
            if (wipe) {
                Toast.makeText(activity, (R.string.device_wipe_success), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, (R.string.device_block_success), Toast.LENGTH_LONG).show()
            }

            activity.setResult(Activity.RESULT_OK)
            activity.finish()

        }, {
            (activity as BaseActivity).hideProgress()

            AlertDialog.Builder(activity).setMessage(R.string.error_unknown)
                    .setPositiveButton(R.string.button_ok, null)
                    .show()
        }).addTo(rxDisposables)
    }

    private fun unlinkDevice(sessionInfo: AccountInfo, device: Device) {

        // The unlink action is carried out by logoutDeviceInternal, which posts to the logout
        // endpoint.
        AlertDialog.Builder(activity).setMessage(R.string.device_unlink_confirm)
                .setPositiveButton(R.string.button_ok, { dialog, _ ->
                    logoutDeviceInternal(sessionInfo, device)
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show()

    }

    private fun unblockDevice(sessionInfo: AccountInfo, device: Device) {
        AlertDialog.Builder(activity).setMessage(R.string.device_unblock_confirm)
                .setPositiveButton(R.string.button_ok, { dialog, _ ->
                    unblockDeviceInternal(sessionInfo, device)
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show()
    }

    private fun unblockDeviceInternal(sessionInfo: AccountInfo, device: Device) {
        // The same request pattern as disconnect, posted to api/device/unblock, with showProgress
        // on subscribe and results handled on the main thread.
        val apiUnblockDevice = Observable.create(ObservableOnSubscribe<HttpResponse> { subscriber ->
            val formData = hashMapOf(
                    Pair("appKey", sessionInfo.appKey),
                    Pair("token", sessionInfo.accessTokenValue),
                    Pair("clientType", Integer.toString(1)),
                    Pair("udId", device.udId),
                    Pair("deviceClientType", Integer.toString(device.deviceClientType))
            )

            val url = ApiEndpoints.buildUrl("api/device/unblock")
            val response = ApiClient.post(url, formData)

            if (response != null && response.isSuccess()) {
                subscriber.onNext(response)
                subscriber.onComplete()
            } else {
                subscriber.onError(Exception())
            }

        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    (activity as BaseActivity).showProgress()
                }
                .observeOn(AndroidSchedulers.mainThread())

        apiUnblockDevice.subscribe({

            (activity as BaseActivity).hideProgress()
            // After a successful unblock the activity closes with RESULT_OK, so the block button
            // is never shown again with its stale labels.
            Toast.makeText(activity, (R.string.device_unblock_success), Toast.LENGTH_LONG).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()

        }, {
            (activity as BaseActivity).hideProgress()

            AlertDialog.Builder(activity).setMessage(R.string.error_unknown)
                    .setPositiveButton(R.string.button_ok, null)
                    .show()
        }).addTo(rxDisposables)
    }

    private fun logoutDeviceInternal(sessionInfo: AccountInfo, device: Device) {
        // Posts the shared form fields to api/device/logout. Its success toast uses the unlink
        // string, because it is reached only through unlinkDevice.
        val apiLogoutDevice = Observable.create(ObservableOnSubscribe<HttpResponse> { subscriber ->
            val formData = hashMapOf(
                    Pair("appKey", sessionInfo.appKey),
                    Pair("token", sessionInfo.accessTokenValue),
                    Pair("clientType", Integer.toString(1)),
                    Pair("udId", device.udId),
                    Pair("deviceClientType", Integer.toString(device.deviceClientType))
            )

            val url = ApiEndpoints.buildUrl("api/device/logout")
            val response = ApiClient.post(url, formData)

            if (response != null && response.isSuccess()) {
                subscriber.onNext(response)
                subscriber.onComplete()
            } else {
                subscriber.onError(Exception())
            }

        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    (activity as BaseActivity).showProgress()
                }
                .observeOn(AndroidSchedulers.mainThread())

        apiLogoutDevice.subscribe({

            (activity as BaseActivity).hideProgress()
            Toast.makeText(activity, (R.string.device_unlink_success), Toast.LENGTH_LONG).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()

        }, {
            (activity as BaseActivity).hideProgress()

            // As in the other requests, any failure shows error_unknown and leaves the screen
            // open.
            AlertDialog.Builder(activity).setMessage(R.string.error_unknown)
                    .setPositiveButton(R.string.button_ok, null)
                    .show()
        }).addTo(rxDisposables)
    }
}
