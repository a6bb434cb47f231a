/*
 * Runs a second login step in a dialog that back presses and outside touches cannot close. It
 * reads a TwoStepVerification from its arguments and, when no request has been sent yet, goes
 * straight to waiting or to passcode entry; otherwise the user first picks a delivery method. A
 * ViewFlipper holds the pages, and one of children 1 and 2 is removed before showNext, so the
 * flipper moves from its first page to whichever page stays. Requests are Observables subscribed
 * on the io scheduler, observed on the main thread and held in rxDisposables. A final result or
 * failure reaches the OnLoginListener as a LoginResponse together with loginInfo.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import unnamed.AuthCredential as LoginInfo
import unnamed.HttpResponse as BaseAPIResponse
import unnamed.LoginResult as LoginResponse
import com.allara.teamwork.R

/**
 * Meant to be built through newInstance, which puts the verification in the arguments and sets
 * loginInfo before the fragment is shown.
 */
class TwoStepVerificationDialog : DialogFragment() {
    /**
     * Success, failure carrying a LoginSession built from the server error, and failure with no
     * session all arrive through this single callback.
     */
    interface OnLoginListener {
        fun onLoginResponse(loginInfo: LoginInfo, response: LoginResponse)
    }

    /**
     * Filled in onCreate from the arguments Bundle; reading it before then, or after creation with
     * null arguments, throws UninitializedPropertyAccessException.
     */
    lateinit var verification: TwoStepVerification
    /**
     * Set directly by newInstance rather than through the arguments, and passed back unchanged
     * with every listener call.
     */
    lateinit var loginInfo: LoginInfo
    /**
     * Every call site uses a safe call, so with no listener set the results are dropped silently.
     */
    private var mLoginListener: TwoStepVerificationDialog.OnLoginListener? = null
    /**
     * Replaced each time requestVerification builds a request without a passcode; requests with a
     * passcode pass whatever client is held here, which may still be null.
     */
    var blockingHttpClient: OkHttpClient? = null

    val handler = Handler()
    val rxDisposables = CompositeDisposable()
    /**
     * Limits onStart's page change and first request to one run, so a later onStart does not
     * remove a second flipper child or resend the request.
     */
    var isFirstStart = true

    fun setLoginListener(listener: TwoStepVerificationDialog.OnLoginListener) {
        this.mLoginListener = listener
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the host has saved its state,
     * where a plain commit would throw IllegalStateException.
     */
    override fun show(manager: FragmentManager, tag: String) {
        manager.beginTransaction().let {
            it.add(this, tag)
            it.commitAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val verification = it.getParcelable<TwoStepVerification>(EXTRA_VERIFICATION)
            this.verification = verification as TwoStepVerification
        }
        // Closing is left to the cancel buttons and the request callbacks, which call
        // dismissAllowingStateLoss.
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()

        Logger.debug("2FactorDebug", "onStart")

        // Window sizing runs here only on the first start; onResume repeats it on every resume.
        if (isFirstStart) {
            val dialog = dialog
            if (dialog != null) {
                val window = dialog.window
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }

            // When a request was already sent, the flipper stays on its first page so the user can
            // choose a method.
            if (!verification.requestSent) {

                // With children 0, 1 and 2, removing 1 leaves 0 and the old 2, so showNext
                // displays the former child 2; the else branch removes 2 and lands on child 1.
                if (verification.isPasscodeRequired) {
                    requireView().findViewById<ViewFlipper>(R.id.viewFlipper).removeViewAt(1)
                    requireView().findViewById<ViewFlipper>(R.id.viewFlipper).showNext()
                } else {
                    requireView().findViewById<ViewFlipper>(R.id.viewFlipper).removeViewAt(2)
                    requireView().findViewById<ViewFlipper>(R.id.viewFlipper).showNext()

                    val verificationToken = verification.verificationToken
                    // A null passcode makes requestVerification build a client whose timeouts
                    // equal waitSeconds; no overlay is shown and the retry count starts at 0.
                    confirmVerification(verificationToken, null, verification.waitSeconds, false, 0)
                }

            }

            isFirstStart = false
        }
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancel any blocking verification call still in flight
        val dispatcher = blockingHttpClient?.dispatcher()
        dispatcher?.cancelAll()
        // Disposing stops main-thread callbacks from running after the fragment is gone; a
        // disposed CompositeDisposable also disposes anything added to it afterwards.
        rxDisposables.dispose()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        hideKeyboard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_two_factor_auth, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // serviceName fills the placeholder of both hint strings set below; only the duo mode gets
        // its own name.
        val serviceName = when (verification.modeType) {
            TwoStepVerification.ModeType.duo -> getString(R.string.Duo_App)
            else -> getString(R.string.Two_Factor_Service_Default)
        }

        // The loading overlay swallows touches
        requireView().findViewById<FrameLayout>(R.id.loadingView).setOnTouchListener(View.OnTouchListener { _, _ -> true })

        requireView().findViewById<ProgressBar>(R.id.loadingViewProgress).indeterminateDrawable.setColorFilter(ContextCompat.getColor(requireContext(), R.color.light_text), PorterDuff.Mode.SRC_IN)

        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).setInAnimation(requireContext(), R.anim.slide_in_right)
        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).setOutAnimation(requireContext(), R.anim.slide_out_left)

        // Each method button sends a fixed method string, and these strings must match the entries
        // checked against availableMethods further down.
        requireView().findViewById<LinearLayout>(R.id.methodDuoPushButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val verificationToken = verification.verificationToken
                val verificationMethod = "push"
                confirmVerificationMethod(verificationToken, verificationMethod)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.methodDuoCodeButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val verificationToken = verification.verificationToken
                val verificationMethod = "code"
                confirmVerificationMethod(verificationToken, verificationMethod)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.methodTextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val verificationToken = verification.verificationToken
                val verificationMethod = "sms"
                confirmVerificationMethod(verificationToken, verificationMethod)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.methodCallButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val verificationToken = verification.verificationToken
                val verificationMethod = "phone"
                confirmVerificationMethod(verificationToken, verificationMethod)
            }
        })

        // In duo mode all four buttons follow availableMethods; in any other mode push and code
        // stay hidden whatever the list holds.
        when (verification.modeType) {
            TwoStepVerification.ModeType.duo -> {
                requireView().findViewById<LinearLayout>(R.id.methodDuoPushButton).visibility = if (verification.availableMethods.contains("push")) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.methodDuoCodeButton).visibility = if (verification.availableMethods.contains("code")) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.methodTextButton).visibility = if (verification.availableMethods.contains("sms")) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.methodCallButton).visibility = if (verification.availableMethods.contains("phone")) View.VISIBLE else View.GONE
            }
            else -> {
                requireView().findViewById<LinearLayout>(R.id.methodTextButton).visibility = if (verification.availableMethods.contains("sms")) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.methodCallButton).visibility = if (verification.availableMethods.contains("phone")) View.VISIBLE else View.GONE

                requireView().findViewById<LinearLayout>(R.id.methodDuoPushButton).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.methodDuoCodeButton).visibility = View.GONE
            }
        }

        // Cancel buttons close the dialog without calling the listener.
        requireView().findViewById<TextView>(R.id.chooseMethodCancelButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismissAllowingStateLoss()
            }
        })

        requireView().findViewById<TextView>(R.id.blockingHintView).text = getString(R.string.Authentication_Method_Blocking_Hint_S, serviceName)

        requireView().findViewById<ProgressBar>(R.id.blockingProgress).indeterminateDrawable.setColorFilter(ContextCompat.getColor(requireContext(), R.color.dialog_two_factor_auth_theme), PorterDuff.Mode.SRC_IN)

        requireView().findViewById<TextView>(R.id.blockingCancelButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismissAllowingStateLoss()
            }
        })

        requireView().findViewById<TextView>(R.id.codeHintView).text = getString(R.string.Authentication_Method_Code_Hint_S, serviceName)

        // The confirm button is dimmed to 0.3 alpha and disabled while the field is null, empty or
        // only whitespace.
        requireView().findViewById<EditText>(R.id.codeField).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (s.isNullOrBlank()) {
                    requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).alpha = 0.3F
                    requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).isEnabled = false
                } else {
                    requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).alpha = 1.0F
                    requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).isEnabled = true
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // A hardware Enter key arrives as IME_NULL with a key event, so only its ACTION_DOWN is
        // taken; the soft keyboard's DONE action is taken as well. Returning true marks the action
        // handled.
        requireView().findViewById<EditText>(R.id.codeField).setOnEditorActionListener { _, actionId, event ->
            val isEnterKey = actionId == EditorInfo.IME_NULL && event != null && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_DONE || isEnterKey) {
                hideKeyboard()
                val passCode = requireView().findViewById<EditText>(R.id.codeField).text.toString()
                confirmVerification(verification.verificationToken, passCode, verification.waitSeconds, true, 0)
                true
            } else {
                false
            }
        }

        // Sets the starting disabled state, because the TextWatcher runs only once the text
        // changes.
        requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).alpha = 0.3F
        requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).isEnabled = false

        requireView().findViewById<FrameLayout>(R.id.codeConfirmButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val passCode = requireView().findViewById<EditText>(R.id.codeField).text.toString()
                // Submits with the overlay shown and a fresh retry count of 0.
                confirmVerification(verification.verificationToken, passCode, verification.waitSeconds, true, 0)
                hideKeyboard()
            }
        })

        requireView().findViewById<TextView>(R.id.codeCancelButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismissAllowingStateLoss()
            }
        })
    }

    /**
     * Asks the server to deliver the challenge by the chosen method, then picks the next page from
     * the reply. The reply must hold a nested data object; without it the overlay is hidden and
     * the flipper stays put. requirePasscode reads as false when absent, which leads to the
     * waiting page and a request without a passcode.
     */
    fun confirmVerificationMethod(verificationToken: String, verificationMethod: String) {
        requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.VISIBLE

        val observable = requestVerificationMethod(verificationToken, verificationMethod)

        rxDisposables.add(observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<BaseAPIResponse> {
                override fun accept(response: BaseAPIResponse) {
                    requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                    response.data?.let {
                        it.optJSONObject("data")?.let { data ->
                            val requirePasscode = data.optBoolean("requirePasscode")
                            if (requirePasscode) {
                                requireView().findViewById<ViewFlipper>(R.id.viewFlipper).removeViewAt(1)
                                requireView().findViewById<ViewFlipper>(R.id.viewFlipper).showNext()
                                // let is inline, so this return leaves accept itself and skips the
                                // removal of child 2 below.
                                return
                            }

                            requireView().findViewById<ViewFlipper>(R.id.viewFlipper).removeViewAt(2)
                            requireView().findViewById<ViewFlipper>(R.id.viewFlipper).showNext()
                            confirmVerification(verificationToken, null, verification.waitSeconds, false, 0)
                        }
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable) {
                    requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                    // Only an ApiException carrying an error yields a LoginSession; any other
                    // throwable is reported with no session. The listener runs first, then the
                    // dialog closes.
                    val apiException = error as? ApiException
                    if (apiException?.error != null) {
                        mLoginListener?.onLoginResponse(loginInfo, LoginResponse(false, null, LoginSession(apiException.error!!)))
                    } else {
                        mLoginListener?.onLoginResponse(loginInfo, LoginResponse(false, null, null))
                    }
                    dismissAllowingStateLoss()
                }
            }))
    }

    /**
     * isShowLoadingView controls only the overlay; retryCount counts resends made after
     * messageCode 244.
     */
    fun confirmVerification(verificationToken: String, passCode: String?, waitSeconds: Long, isShowLoadingView: Boolean, retryCount: Int) {
        if (isShowLoadingView) {
            requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.VISIBLE
        }

        val observable = requestVerification(verificationToken, passCode, waitSeconds)

        rxDisposables.add(observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<LoginResponse> {
                override fun accept(response: LoginResponse) {
                    Logger.debug("2FactorDebug", "confirm verification: response -> $response")

                    requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                    // The dialog closes before the listener hears the result.
                    dismissAllowingStateLoss()
                    mLoginListener?.onLoginResponse(loginInfo, response)
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable) {
                    Logger.debug("2FactorDebug", "confirm verification: error -> $error")

                    requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                    val apiException = error as? ApiException
                    if (apiException?.error != null) {
                        when (apiException.error!!.messageCode) {
                            // Retry up to three times before reporting the failure
                            244 -> {
                                // Example: the first call has retryCount 0, and failures resend
                                // with 1, 2 and 3; a failure at retryCount 3 is reported, so at
                                // most four requests go out. Resends skip the overlay, which was
                                // hidden just above.
                                if (retryCount < 3) {
                                    confirmVerification(verificationToken, passCode, waitSeconds, false, retryCount + 1)
                                } else {
                                    dismissAllowingStateLoss()
                                    mLoginListener?.onLoginResponse(loginInfo, LoginResponse(false, null, LoginSession(apiException.error!!)))
                                }

                            }
                            else -> {
                                dismissAllowingStateLoss()
                                mLoginListener?.onLoginResponse(loginInfo, LoginResponse(false, null, LoginSession(apiException.error!!)))
                            }

                        }
                    } else {
                        dismissAllowingStateLoss()
                        mLoginListener?.onLoginResponse(loginInfo, LoginResponse(false, null, null))
                    }
                }
            }))
    }

    fun requestVerificationMethod(verificationToken: String, verificationMethod: String): Observable<BaseAPIResponse> {
        return Observable.create(VerificationMethodRequest(verificationToken, verificationMethod))
    }

    /**
     * The body runs on the io thread once subscribed, so the blocking post does not hold up the
     * main thread while it waits.
     */
    fun requestVerification(verificationToken: String, passCode: String?, waitSeconds: Long): Observable<LoginResponse> {
        return Observable.create { emitter ->
            val params = hashMapOf(Pair("verificationToken", verificationToken))

            if (passCode != null) {
                params["passcode"] = passCode
            }

            // Without a passcode the request blocks until the user confirms, so allow it to wait
            if (passCode == null) {
                // Example: waitSeconds 120 gives 120 seconds each for connecting and for reading.
                blockingHttpClient = OkHttpClient.Builder()
                    .connectTimeout(waitSeconds, TimeUnit.SECONDS)
                    .readTimeout(waitSeconds, TimeUnit.SECONDS)
                    .build()
            }

            val url = ApiEndpoints.buildUrl("api/login/verification")
            val result = ApiClient.post(url, params, blockingHttpClient)

            // Comparing with true also treats a null result as failure. A successful result may
            // still carry an error, which becomes a LoginSession in the response.
            if (result?.isSuccess == true) {
                val verifyLoginResult = LoginResponse(
                    true,
                    result.data,
                    if (result.error != null) LoginSession(result.error) else null
                )
                emitter.onNext(verifyLoginResult)
                emitter.onComplete()
            } else {
                // Skipping onError after disposal keeps RxJava from passing an undeliverable error
                // to its global error handler.
                if (!emitter.isDisposed) {
                    // result may be null here, so the exception can hold a null error, which the
                    // subscriber reports as failure without a session.
                    emitter.onError(ApiException(result?.error))
                }
            }
        }
    }

    /**
     * Does nothing unless the activity has a focused view and the input method is active;
     * toggleSoftInput flips the keyboard state rather than forcing it hidden.
     */
    fun hideKeyboard() {
        activity?.currentFocus?.let { view ->
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }

    companion object {
        private val EXTRA_VERIFICATION = "EXTRA_VERIFICATION"

        /**
         * verification travels in the arguments Bundle and is read back in onCreate; loginInfo is
         * assigned straight to the field.
         */
        fun newInstance(verification: TwoStepVerification, loginInfo: LoginInfo): TwoStepVerificationDialog {
            return TwoStepVerificationDialog().also {
                val args = Bundle()
                args.putParcelable(EXTRA_VERIFICATION, verification)
                it.loginInfo = loginInfo
                it.arguments = args
            }
        }
    }
}

/**
 * The dialog's own view, which support library 28 has no requireView for.
 */
private fun DialogFragment.requireView(): View = view!!
