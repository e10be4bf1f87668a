/*
 * Runs the login screen: it observes LoginViewModel's view state and dialog state and redraws the
 * primary button, input fields and logo for each certificate case, moves on to HomeActivity when
 * login finishes, and shows error, version-failure or system-selection dialogs. A login attempt
 * checks that the password is not empty, shows a progress dialog and starts a login service with
 * the password and the selected certificate's fields. The fragment never reads a reply from that
 * service; it only reacts to the view model's states. onResume makes the view model choose between
 * enrollment and login and registers its listeners, and onPause unregisters them. A certificate
 * picked in CertificateListActivity comes back through an activity result and is stored in the
 * view model.
 */
package com.assaabloy.stg.cliq.go.android.main.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.about.AboutActivity
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationActivity
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationActivityIntent
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity
import com.assaabloy.stg.cliq.go.android.main.login.certificate.CertificateEntry
import com.assaabloy.stg.cliq.go.android.main.login.certificate.CertificateListActivity
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.OnEditorSubmitListener
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.util.requireDrawable
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Each certificate state rewires the same views, so every update method must set visibility for
 * all views it touches, or a view keeps its look from the previous state.
 */
internal class LoginFragment : Fragment(R.layout.fragment_login) {

    companion object {
        const val TAG = "LoginFragment"
    }

    private val logger = Logger(this, TAG)

    private val viewModel: LoginViewModel by viewModels()

    /**
     * Created on the first tap on the forgot-password text, with the listener attached at
     * creation.
     */
    private val forgotPasswordDialog: ForgotPasswordDialogFragment by lazy {
        ForgotPasswordDialogFragment().apply { setListener(forgotPasswordListener) }
    }

    /**
     * Shared by the newly created dialog and by one the system restores, so both reach
     * redirectToEnrollmentFromForgotPasswordDialog.
     */
    private val forgotPasswordListener = object : ForgotPasswordDialogFragment.DialogListener {
        override fun onPositiveClick() {
            redirectToEnrollmentFromForgotPasswordDialog()
        }
    }

    /**
     * For [CertificateListActivity]
     */
    private val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data!!
            // The chosen certificate travels back under this extra key, which must match the key
            // CertificateListActivity's side uses.
            val extraName = "CertificateListFragment.EXTRA_CERTIFICATE"
            viewModel.setSelectedCertificate(intent.getParcelableExtra(extraName)!!)
            // This clears the error on the edit text and on the enclosing layout.
            requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_password).error =
                null // Remove any previously shown password errors.
            // The error is cleared on both the edit text and its layout, because initLogin sets it
            // on the layout.
            requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup).error = null
        }
    }

    private fun addWarningToAccountField() {
        val icon = DrawableCompat.wrap(requireDrawable(R.drawable.all_alerticon)).apply {
            DrawableCompat.setTint(this, getColor(android.R.color.white))
        }
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_loginAccount)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null)
    }

    /**
     * With an empty password only an error is shown and no service starts; with "abc" the action
     * is tracked, the progress dialog appears and the login service gets "abc" with the selected
     * certificate's mksId, keyStoreAlias and lastValidDate.
     */
    private fun initLogin() {
        val password = requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_password).text.toString()
        if (password.isEmpty()) {
            val layout = requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup)
            val message = getString(R.string.login_error_wrong_password)
            layout.error = message
        } else {
            BehaviourTracker.trackAction("Login :: Init login")
            showProgressDialog()
            // The three certificate fields are read inside apply and go straight into the service
            // intent.
            viewModel.getSelectedCertificate()!!.apply {
                requireContext().startService(
                    LoginServiceIntentFactory.createActionLoginInitIntent(
                        password,
                        mksId,
                        keyStoreAlias,
                        lastValidDate
                    )
                )
            }
        }
    }

    private fun setUpLiveDataListeners() {
        // Each ViewState picks one of the four view layouts; Finished leaves the screen instead.
        viewModel.viewState.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is LoginViewModel.ViewState.NoCertificate -> updateViewNoCertificate()
                is LoginViewModel.ViewState.CertificateValid -> updateViewCertificateValid(viewState.certificate)
                is LoginViewModel.ViewState.CertificateAboutToExpire -> updateViewCertificateAboutToExpire(viewState.certificate)
                is LoginViewModel.ViewState.CertificateExpired -> updateViewCertificateExpired()
                is LoginViewModel.ViewState.Finished -> {
                    BehaviourTracker.trackAction("Login :: Log in")
                    val homeIntent = Intent(requireContext(), HomeActivity::class.java)
                    // The action tells HomeActivity that it was opened by a login.
                    homeIntent.action = "HomeActivity.ACTION_LOGIN"
                    startActivity(homeIntent)
                    // Finishing the activity keeps the login screen out of the back stack once
                    // home is open.
                    requireActivity().finish()
                    // The progress dialog shown by initLogin is dismissed only here, after home is
                    // started.
                    getProgressDialog()?.dismiss()
                }
            }
        }
        viewModel.dialogState.observe(viewLifecycleOwner) { dialogState ->
            when (dialogState) {
                is LoginViewModel.DialogState.Error -> {
                    // A reseller dialog from an earlier SelectSystem may still be open; it is
                    // dismissed so the failure dialog does not appear on top of it.
                    val existingResellerDialog = LoginResellerDialogFragment.findDialogWithDefaultTag(parentFragmentManager)
                    BehaviourTracker.trackAction("Login :: Log Failed")
                    existingResellerDialog?.dismiss()
                    showFailureDialog(getString(dialogState.errorResId))
                }
                LoginViewModel.DialogState.VersionError -> {
                    // The progress dialog is not dismissed here but switched to show the version
                    // failure.
                    getProgressDialog()!!.showVersionFailure()
                }
                is LoginViewModel.DialogState.SelectSystem -> {
                    // The progress dialog is dismissed before the system choice is shown, and the
                    // password from the state is handed to the reseller dialog with the systems
                    // and the certificate's lastValidDate.
                    getProgressDialog()?.dismiss()
                    LoginResellerDialogFragment.showWithDefaultTag(
                        viewModel.getSelectedCertificate()!!.lastValidDate,
                        dialogState.authorizationSystems,
                        dialogState.password,
                        parentFragmentManager
                    )
                }
            }
        }
    }

    /**
     * Shows an expiration dialog when the launching intent asks for it.
     */
    private fun showExpirationDialogIfNeeded(view: View) {
        // Posting waits until the view is attached, so the dialog is shown against a laid-out
        // screen.
        view.post {
            val intent = requireActivity().intent
            intent.extras?.let { extras ->
                if (extras.getBoolean("LoginActivity.EXTRA_SHOW_EXPIRATION_DIALOG")) {
                    // The extra is removed from the activity's intent, so a later view creation
                    // with the same intent does not show the dialog again.
                    intent.removeExtra("LoginActivity.EXTRA_SHOW_EXPIRATION_DIALOG")
                    showFailureDialog(ErrorCode.UNAUTHORIZED, false)
                }
            }
        }
    }

    /**
     * Like the valid state, but it also shows the secondary activation button and marks the
     * account field with the alert icon.
     */
    private fun updateViewCertificateAboutToExpire(certificate: CertificateEntry) {
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setText(R.string.generic_login)
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setOnClickListener(LoginClickListener())
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_secondary).visible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_account).visible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup).visible()
        requireView().findViewById<AppCompatTextView>(R.id.textView_loginFragment_forgotPassword).visible()
        requireView().findViewById<AppCompatImageView>(R.id.constraintLayout_go_logo).invisible()
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_loginAccount).setText(certificate.displayName)
        addWarningToAccountField()
    }

    /**
     * The password group and forgot-password link are hidden, so the only action left is
     * reactivation through ActivationActivity.
     */
    private fun updateViewCertificateExpired() {
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setText(R.string.action_reactivate)
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setOnClickListener {
            val intent = Intent(requireContext(), ActivationActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_secondary).invisible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_account).visible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup).invisible()
        requireView().findViewById<AppCompatTextView>(R.id.textView_loginFragment_forgotPassword).invisible()
        requireView().findViewById<AppCompatImageView>(R.id.constraintLayout_go_logo).invisible()
        addWarningToAccountField()
    }

    /**
     * Removes any alert icon left from an expiring or expired state, since the state can change on
     * each resume.
     */
    private fun updateViewCertificateValid(certificate: CertificateEntry) {
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setText(R.string.generic_login)
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setOnClickListener(LoginClickListener())
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_secondary).invisible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_account).visible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup).visible()
        requireView().findViewById<AppCompatTextView>(R.id.textView_loginFragment_forgotPassword).visible()
        requireView().findViewById<AppCompatImageView>(R.id.constraintLayout_go_logo).invisible()
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_loginAccount).setText(certificate.displayName)
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_loginAccount).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * With no certificate, only the logo and the activate button stay visible.
     */
    private fun updateViewNoCertificate() {
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setText(R.string.action_activate)
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_primary).setOnClickListener {
            val intent = Intent(requireContext(), ActivationActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_secondary).invisible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_account).invisible()
        requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup).invisible()
        requireView().findViewById<AppCompatTextView>(R.id.textView_loginFragment_forgotPassword).invisible()
        requireView().findViewById<AppCompatImageView>(R.id.constraintLayout_go_logo).visible()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerListeners in onResume, so view-model listeners are active only while
        // the fragment is resumed.
        viewModel.unregisterListeners()
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Login")
        // Runs on every resume, so a return from ActivationActivity or CertificateListActivity
        // makes the view model check the certificates again.
        viewModel.toggleEnrollmentOrLogin()
        viewModel.registerListeners()
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The secondary button is wired once here and is always used for activation, whatever the
        // state; only its visibility changes.
        requireView().findViewById<AppCompatButton>(R.id.button_loginFragment_secondary).setOnClickListener {
            val intent = Intent(requireContext(), ActivationActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_password)
            .setOnEditorActionListener(object : OnEditorSubmitListener() {
                override fun onSubmit(v: TextView) {
                    // Submitting from the keyboard calls initLogin directly, without the click
                    // delay used by the button.
                    initLogin()
                }
            })
        // Each new view starts with an empty password field.
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_password).setText("")
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_password).apply {
            addTextChangedListener(object : TextWatcher {
                // Any edit to the password clears the layout error set by initLogin.
                override fun afterTextChanged(p0: Editable?) {
                    // When the password changes, remove the error from the password field.
                    requireView().findViewById<TextInputLayout>(R.id.textInputLayout_loginFragment_passwordGroup).error = null
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            })
        }
        // Tapping the account field opens the certificate list; its result is handled by
        // startForResult.
        requireView().findViewById<TextInputEditText>(R.id.editText_loginFragment_loginAccount).setOnClickListener {
            logger.debug("onClick(v=[%s])".format(it))
            startForResult.launch(Intent(context, CertificateListActivity::class.java))
        }
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentLogin_about).setOnClickListener {
            val intent = Intent(context, AboutActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<AppCompatTextView>(R.id.textView_loginFragment_forgotPassword).setOnClickListener {
            forgotPasswordDialog.show(requireActivity().supportFragmentManager, "ForgotPasswordDialogFra")
        }
        // A dialog the system restored after a turn of the phone gets its listener again.
        (requireActivity().supportFragmentManager.findFragmentByTag("ForgotPasswordDialogFra") as ForgotPasswordDialogFragment?)
            ?.setListener(forgotPasswordListener)

        // The observers are set before the expiration check so state updates reach the views from
        // the start.
        setUpLiveDataListeners()
        // Only on first creation; after recreation the saved state is not null and the dialog is
        // not shown again.
        if (savedInstanceState == null) showExpirationDialogIfNeeded(view)
    }

    /**
     * Called from the dialog listener on a positive click.
     */
    fun redirectToEnrollmentFromForgotPasswordDialog() {
        val fragment: DialogFragment? =
            (requireActivity().supportFragmentManager.findFragmentByTag("ForgotPasswordDialogFra") as DialogFragment)
        // The dialog is dismissed before ActivationActivity starts.
        fragment?.dialog?.dismiss()
        startActivity(ActivationActivityIntent())
    }

    /**
     * Ignores taps that come too close together. A tap at 1000 ms passes because 0 + 250 < 1000;
     * one at 1200 is dropped since 1250 is not below 1200; one at 1251 passes. Each state update
     * sets a new instance, which starts again from zero.
     */
    private inner class LoginClickListener : View.OnClickListener {
        /**
         * Starting at zero lets the first tap through.
         */
        private var lastClick: Long = 0
        private val clickDelayMillis = 250

        override fun onClick(v: View) {
            val nowClick = System.currentTimeMillis()
            if (lastClick + clickDelayMillis < nowClick) {
                lastClick = nowClick
                initLogin()
            }
        }
    }
}
