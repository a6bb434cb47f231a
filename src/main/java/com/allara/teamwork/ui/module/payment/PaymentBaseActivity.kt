/*
 * Subclasses supply activityTitle, set their content view and call setupToolbar, as
 * AddCardActivity does. They add each Rx subscription to disposables, which onDestroy disposes.
 * Every dialog here is an AlertDialog with an OK button. showError with a Throwable adds the
 * server's code when a PaymentAPIError carries a server error.
 */
package com.allara.teamwork.ui.module.payment

import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.reactivex.disposables.CompositeDisposable
import unnamed.PaymentFormatter

/**
 * Base of the payment screens: the title in the action bar, progress, messages and errors, and the
 * background work that ends with the screen.
 */
abstract class PaymentBaseActivity : BaseActivity() {

    /**
     * Read in setupToolbar, so a subclass's lazy title is first built on that call.
     */
    abstract val activityTitle: String

    /** Background requests of this screen; disposed when it is destroyed. */
    val disposables = CompositeDisposable()

    override fun onDestroy() {
        // Disposing before super.onDestroy stops pending results from reaching a screen that is
        // going away.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The action bar's up arrow acts like the back key.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupToolbar() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        setActivityTitle(activityTitle)
    }

    /**
     * The screen's loading view shows until its first data arrives; its main view is hidden
     * meanwhile.
     */
    fun setupBaseView() {
        findViewById<View>(R.id.loadingView)?.visibility = View.VISIBLE
        findViewById<View>(R.id.mainView)?.visibility = View.GONE
    }

    /**
     * Hooks for subclasses: by default views are looked up on each call and no cache is kept, so
     * clearing has nothing to do.
     */
    open fun findCachedViewById(id: Int): View? = findViewById(id)

    open fun clearCachedViews() {
    }

    fun showProgress(message: String) {
        showProgressMessage(message)
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showConfirmDialog(message: String, onConfirm: () -> Unit) {
        // Only the OK button runs onConfirm; the negative button just closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.label_confirmative_ok) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.negative_response, null)
            .show()
    }

    fun showError(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.label_confirmative_ok, null)
            .show()
    }

    /**
     * Shows message, with the server's error code when the server sent one; with finish, the
     * screen closes when the message is dismissed.
     */
    @JvmOverloads
    fun showError(error: Throwable, message: String, finish: Boolean = false) {
        error.printStackTrace()
        var text = message
        // The message is reformatted with the code only when the server sent an error. A
        // PaymentAPIError built with null keeps the plain message.
        if (error is PaymentAPIError && error.error != null) {
            text = PaymentFormatter.formatErrorMessage(this, message, error.code)
        }
        // A finishing screen gets no dialog, so the finish flag has no effect there; the stack
        // trace is still printed.
        if (isFinishing) {
            return
        }
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(R.string.label_confirmative_ok, null)
            .setOnDismissListener { if (finish) finish() }
            .show()
    }

    /** Whether Google Pay can be offered on this device. */
    fun checkPayWithGoogle(): Boolean {
        // Only checks that Play services are available on the device.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }
}
