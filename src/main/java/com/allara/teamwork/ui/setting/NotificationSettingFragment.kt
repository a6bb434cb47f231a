/*
 * Notification settings screen: switches for popups, vibration, screen wake, text preview and
 * push, three sound pickers, a push-service status row and a battery-optimization alert.
 * onViewCreated loads each stored value from SessionData into its view and wires row clicks that
 * flip the switch and write the new value back. Sound rows open the system ringtone picker with
 * their own request code, and onActivityResult uses that code to decide which preference to save
 * and which title to redraw. onStart re-reads push status and battery exemption every time the
 * screen shows, because both can change outside the app. refreshGcmSetting and refreshDozeAlert
 * dereference view!!, so they only work once the view exists.
 */
package com.allara.teamwork.ui.setting

import android.annotation.TargetApi
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.common.GoogleApiAvailability
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseFragment
import com.allara.teamwork.R.id as ViewIds
import unnamed.DeviceInfo as DeviceIdProvider
import unnamed.GcmManager
import unnamed.SessionPreferences as SessionData

class NotificationSettingFragment : BaseFragment() {

    /**
     * Request codes tell onActivityResult which picker or dialog returned; the four values must
     * stay distinct from each other.
     */
    private val newMessageSoundRequestCode = 0
    private val groupMessageSoundRequestCode = 1
    private val systemMessageSoundRequestCode = 2
    private val gcmErrorRequestCode = 3

    /**
     * Only RESULT_OK is acted on, so cancelling a picker keeps the stored sound. A null picked
     * URI, which the picker returns for its silent entry, is stored as an empty string and later
     * shown with the default_message_sound_title text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == newMessageSoundRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val uriText = if (uri != null) uri.toString() else ""
                SessionData.setNotificationNewMessageSoundUri(context, uriText)

                val newMessageSoundTextView = (view!!.findViewById(ViewIds.newMessageSoundTextView) as TextView)
                updateSoundTitle(newMessageSoundTextView, uri)
            }
        } else if (requestCode == groupMessageSoundRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val uriText = if (uri != null) uri.toString() else ""
                SessionData.setNotificationGroupMessageSoundUri(context, uriText)

                val groupMessageSoundTextView = (view!!.findViewById(ViewIds.groupMessageSoundTextView) as TextView)
                updateSoundTitle(groupMessageSoundTextView, uri)
            }
        } else if (requestCode == systemMessageSoundRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val uriText = if (uri != null) uri.toString() else ""
                SessionData.setNotificationSystemMessageSoundUri(context, uriText)

                val systemMessageSoundTextView = (view!!.findViewById(ViewIds.systemMessageSoundTextView) as TextView)
                updateSoundTitle(systemMessageSoundTextView, uri)
            }
        } else if (requestCode == gcmErrorRequestCode) {
            refreshGcmSetting()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Refreshing here rather than once in onViewCreated picks up changes made in system settings
     * while the user was away.
     */
    override fun onStart() {
        super.onStart()
        refreshGcmSetting()
        refreshDozeAlert()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_notification_setting, container, false)
    }

    /**
     * Every toggle row follows one pattern: the click listener sits on the whole LinearLayout, not
     * the switch, inverts the switch's shown state and saves that value, and the switch's initial
     * state is then loaded from SessionData.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view!!.findViewById(ViewIds.popupNotificationButton) as LinearLayout)
                .setOnClickListener {
                    // The new value comes from the switch as displayed, e.g. shown off, so
                    // isChecked becomes true and true is stored.
                    val isChecked = !(view!!.findViewById(ViewIds.popupNotificationSwitch) as SwitchCompat).isChecked
                    (view!!.findViewById(ViewIds.popupNotificationSwitch) as SwitchCompat).isChecked = isChecked
                    SessionData.setNotificationPopup(activity, isChecked)
                }
        (view!!.findViewById(ViewIds.popupNotificationSwitch) as SwitchCompat).isChecked = SessionData.isNotificationPopup(activity)

        (view!!.findViewById(ViewIds.vibrationNotificationButton) as LinearLayout)
                .setOnClickListener {
                    val isChecked = !(view!!.findViewById(ViewIds.vibrationNotificationSwitch) as SwitchCompat).isChecked
                    (view!!.findViewById(ViewIds.vibrationNotificationSwitch) as SwitchCompat).isChecked = isChecked
                    SessionData.setNotificationVibration(activity, isChecked)
                }
        (view!!.findViewById(ViewIds.vibrationNotificationSwitch) as SwitchCompat).isChecked = SessionData.isNotificationVibration(activity)

        (view!!.findViewById(ViewIds.autoScreenOnButton) as LinearLayout)
                .setOnClickListener {
                    val isChecked = !(view!!.findViewById(ViewIds.autoScreenOnSwitch) as SwitchCompat).isChecked
                    (view!!.findViewById(ViewIds.autoScreenOnSwitch) as SwitchCompat).isChecked = isChecked
                    SessionData.setNotificationAutoScreenOn(activity, isChecked)
                }
        (view!!.findViewById(ViewIds.autoScreenOnSwitch) as SwitchCompat).isChecked = SessionData.isNotificationAutoScreenOn(activity)

        (view!!.findViewById(ViewIds.textPreviewSettingButton) as LinearLayout)
                .setOnClickListener {
                    val isChecked = !(view!!.findViewById(ViewIds.textPreviewSettingSwitch) as SwitchCompat).isChecked
                    (view!!.findViewById(ViewIds.textPreviewSettingSwitch) as SwitchCompat).isChecked = isChecked
                    (view!!.findViewById(ViewIds.textPreviewSettingDescription) as TextView).text = if (isChecked) getString(R.string.text_preview_understand_description) else getString(R.string.text_preview_hassle_description)
                    SessionData.setNotificationTextPreview(activity, isChecked)
                }
        (view!!.findViewById(ViewIds.textPreviewSettingSwitch) as SwitchCompat).isChecked = SessionData.isNotificationTextPreview(activity)
        (view!!.findViewById(ViewIds.textPreviewSettingDescription) as TextView).text = if (SessionData.isNotificationTextPreview(activity)) getString(R.string.text_preview_understand_description) else getString(R.string.text_preview_hassle_description)

        (view!!.findViewById(ViewIds.newMessageSoundButton) as LinearLayout)
                .setOnClickListener {
                    val soundTitle = getString(R.string.New_Message)
                    val existingSoundUriPath = SessionData.getNotificationNewMessageSoundUri(context)
                    goPickMessageSound(soundTitle, existingSoundUriPath, newMessageSoundRequestCode)
                }
        // run scopes uriPath and uri so the same names can be reused for the next two sounds. A
        // null or empty stored path gives a null uri, which updateSoundTitle shows as the default
        // title.
        run {
            val uriPath = SessionData.getNotificationNewMessageSoundUri(context)
            val uri = if (!uriPath.isNullOrEmpty()) Uri.parse(uriPath) else null
            updateSoundTitle(view!!.findViewById(ViewIds.newMessageSoundTextView) as TextView, uri)
        }

        (view!!.findViewById(ViewIds.groupMessageSoundButton) as LinearLayout).setOnClickListener {
            val soundTitle = getString(R.string.Group_Message)
            val existingSoundUriPath = SessionData.getNotificationGroupMessageSoundUri(context)
            goPickMessageSound(soundTitle, existingSoundUriPath, groupMessageSoundRequestCode)
        }
        run {
            val uriPath = SessionData.getNotificationGroupMessageSoundUri(context)
            val uri = if (!uriPath.isNullOrEmpty()) Uri.parse(uriPath) else null
            updateSoundTitle(view!!.findViewById(ViewIds.groupMessageSoundTextView) as TextView, uri)
        }

        (view!!.findViewById(ViewIds.systemMessageSoundButton) as LinearLayout).setOnClickListener {
            val soundTitle = getString(R.string.System_Message)
            val existingSoundUriPath = SessionData.getNotificationSystemMessageSoundUri(context)
            goPickMessageSound(soundTitle, existingSoundUriPath, systemMessageSoundRequestCode)
        }
        run {
            val uriPath = SessionData.getNotificationSystemMessageSoundUri(context)
            val uri = if (!uriPath.isNullOrEmpty()) Uri.parse(uriPath) else null
            updateSoundTitle(view!!.findViewById(ViewIds.systemMessageSoundTextView) as TextView, uri)
        }

        (view!!.findViewById(ViewIds.gcmNotificationButton) as LinearLayout)
                .setOnClickListener {
                    // The push switch's initial state is not set here but by refreshGcmSetting in
                    // onStart. refreshGcmSetting disables this row unless status is Enabled, and a
                    // disabled view delivers no clicks.
                    val isChecked = !(view!!.findViewById(ViewIds.gcmNotificationSwitch) as SwitchCompat).isChecked
                    (view!!.findViewById(ViewIds.gcmNotificationSwitch) as SwitchCompat).isChecked = isChecked
                    SessionData.setGcmEnableSetting(activity, isChecked)
                    // The doze alert depends on the push setting, so it is re-evaluated right
                    // after the change.
                    refreshDozeAlert()
                }

        (view!!.findViewById(ViewIds.gcmNotificationStatusButton) as Button).setOnClickListener {
            // This button is only visible in the Disabled state; the dialog's outcome returns
            // through gcmErrorRequestCode to onActivityResult.
            val gcmAvailability = GoogleApiAvailability.getInstance()
            val status = gcmAvailability.isGooglePlayServicesAvailable(context.applicationContext)
            gcmAvailability.getErrorDialog(activity, status, gcmErrorRequestCode).show()
        }

        // doze by pass
        (view!!.findViewById(ViewIds.dozeAlertButton) as LinearLayout)
                .setOnClickListener {
                    goToBatteryOptimizationSetting()
                }
    }

    private fun updateSoundTitle(textView: TextView, uri: Uri?) {
        val title = if (uri == null) {
            getString(R.string.default_message_sound_title)
        } else {
            if (uri.toString().contains("android.resource://" + activity.packageName)) {
                getString(R.string.Default_Notification_Sound)
            } else {
                RingtoneManager.getRingtone(activity, uri).getTitle(activity)
            }
        }
        textView.text = title
    }

    /**
     * The picker offers both a silent entry and a default entry. The current sound is preselected
     * only when a path was stored, since an empty path would parse to a meaningless URI.
     */
    private fun goPickMessageSound(soundTitle: String, existingSoundUriPath: String, requestCode: Int) {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        // The dialog title is ringtone_picker_title formatted with the sound's label, followed by
        // a colon.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "${getString(R.string.ringtone_picker_title, soundTitle)}:")

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
        if (!TextUtils.isEmpty(existingSoundUriPath))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingSoundUriPath))
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
        // The default entry points to the app's bundled raw sound in android.resource form, which
        // is the form updateSoundTitle recognises when it picks the default title.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${activity.packageName}/${R.raw.taker_sample}"))

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)

        startActivityForResult(intent, requestCode)
    }

    /**
     * Each of the three statuses sets whether the push row accepts clicks, what the status text
     * says, and whether the button that opens the services error dialog is shown; only Disabled
     * shows that button.
     */
    private fun refreshGcmSetting() {
        val gcmStatus = GcmManager.getStatus()

        when (gcmStatus) {
            GcmManager.GcmStatus.Enabled -> {
                (view!!.findViewById(ViewIds.gcmNotificationButton) as LinearLayout).isEnabled = true
                (view!!.findViewById(ViewIds.gcmNotificationStatus) as TextView).text = getString(R.string.push_notification_status_enabled)
                (view!!.findViewById(ViewIds.gcmNotificationStatusButton) as Button).visibility = View.GONE
            }
            GcmManager.GcmStatus.Disabled -> {
                (view!!.findViewById(ViewIds.gcmNotificationButton) as LinearLayout).isEnabled = false
                (view!!.findViewById(ViewIds.gcmNotificationStatus) as TextView).text = getString(R.string.push_notification_status_disabled)
                (view!!.findViewById(ViewIds.gcmNotificationStatusButton) as Button).visibility = View.VISIBLE
            }
            GcmManager.GcmStatus.Unsupport -> {
                (view!!.findViewById(ViewIds.gcmNotificationButton) as LinearLayout).isEnabled = false
                (view!!.findViewById(ViewIds.gcmNotificationStatus) as TextView).text = getString(R.string.push_notification_status_unsupport)
                (view!!.findViewById(ViewIds.gcmNotificationStatusButton) as Button).visibility = View.GONE
            }
        }

        // The switch shows on only when the service is Enabled and the user's setting is on. With
        // status Disabled and the setting true, it shows off while the stored setting stays true.
        val checked = gcmStatus == GcmManager.GcmStatus.Enabled && SessionData.isGcmEnableSetting(activity.applicationContext)
        (view!!.findViewById(ViewIds.gcmNotificationSwitch) as SwitchCompat).isChecked = checked
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun refreshDozeAlert() {
        // @TargetApi only silences lint, so the runtime SDK check is what keeps the M-only
        // PowerManager call below from running on older systems.
        if (DeviceIdProvider.getSdkVersion() < Build.VERSION_CODES.M)
            return

        // The alert is hidden when push is active or the app is already exempt from battery
        // optimization. For example, push off and not exempt shows it; push off but exempt hides
        // it.
        val isGcmEnable = GcmManager.getStatus() == GcmManager.GcmStatus.Enabled && SessionData.isGcmEnableSetting(activity.applicationContext)

        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        (view!!.findViewById(ViewIds.dozeAlertLayout) as LinearLayout).visibility = if (isGcmEnable || powerManager.isIgnoringBatteryOptimizations(activity.packageName)) View.GONE else View.VISIBLE
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun goToBatteryOptimizationSetting() {
        // Same runtime guard as refreshDozeAlert, since the settings action below exists only from
        // M onward.
        if (DeviceIdProvider.getSdkVersion() < Build.VERSION_CODES.M)
            return

        val intent = Intent()
        // This action opens the system list of battery optimization exemptions rather than a
        // prompt for this app alone, so the user picks the app from that list.
        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        startActivity(intent)
    }

    companion object {
        /**
         * The action bar title is assigned straight onto the title property from BaseFragment; the
         * arguments bundle is attached with no entries in it.
         */
        fun newInstance(mActionBarTitle: String): NotificationSettingFragment {
            val fragment = NotificationSettingFragment()
            val args = Bundle()

            fragment.title = mActionBarTitle

            fragment.arguments = args
            return fragment
        }
    }
}
