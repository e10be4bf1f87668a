/*
 * A wizard step that gets an activation code, either typed into a text field or read from a QR
 * code through the back-camera preview, checks it, and hands it to a background service. Pressing
 * Next stores a valid code in the shared view model and starts ActivationIntentService. The
 * outcome comes back through viewModel.activationCodeViewState: Success saves account details into
 * the wizard state and moves on, and Error shows a failure dialog. The scan button switches the
 * camera on and off. While the camera runs, a coroutine loop captures preview bitmaps and feeds
 * them to qrCodeAnalyzer, whose callback fills in the field and stops the camera.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import client.backend.HttpResponseCode
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.hideSoftKeyboard
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showGenericDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSoftKeyboard
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationCodeFragment :
    WizardStepFragment(TAG, R.layout.fragment_enrollment_activate) {

    /**
     * activityViewModels scopes the view model to the hosting activity, so the code stored here
     * and the state observed below are shared with the other fragments of that activity.
     */
    private val viewModel: ActivationViewModel by activityViewModels()

    override val stepTitleResourceId = R.string.enrolment_activation_code_header

    companion object {
        const val TAG = "ActivationCodeFragment"
        private const val BEHAVIOUR_TRACKER_EVENT_NAME = "Activation :: Activation Code"
    }

    private fun setUpLiveDataListeners() {
        // Observing with viewLifecycleOwner ties the observer to the view, so a recreated view
        // registers a fresh one instead of stacking observers.
        viewModel.activationCodeViewState.observe(viewLifecycleOwner, { activationCodeViewState ->
            when (activationCodeViewState) {
                is ActivationViewModel.ActivationCodeViewState.Success -> {
                    // Closes the progress dialog that wantsToGoToNextStep opened before the
                    // service was started.
                    getProgressDialog()?.dismiss()

                    // The wizard state uses plain string keys, so any reader of these values must
                    // spell the keys exactly the same way.
                    wizardStateHandler!!["ARGS_ACCOUNT_ID"] = activationCodeViewState.accountId
                    wizardStateHandler!!["ARGS_MKS_ID"] = activationCodeViewState.mksId
                    wizardStateHandler!!["ARGS_AVAILABLE_AUTHENTICATION_METHODS"] = activationCodeViewState.authenticationMethods
                    wizardStepsHandler!!.goToNextStep()
                }
                is ActivationViewModel.ActivationCodeViewState.Error -> {
                    var errorMessage = ""

                    // Handle invalid activation code a bit differently. Perhaps we should add some custom handling of that error in ActivationErrorCode
                    if (HttpResponseCode.FORBIDDEN == activationCodeViewState.httpResponseCode) {
                        errorMessage = getString(R.string.enrolment_activation_code_error_invalid)
                    }
                    else {
                        // Responses other than FORBIDDEN are turned into text from their errorCode
                        // by ErrorMessageCreator.
                        errorMessage = ErrorMessageCreator().getErrorMessage(requireContext(), activationCodeViewState.errorCode)
                    }

                    showFailureDialog(errorMessage)
                }
            }
        })
    }

    // Everything for the camera-thing in this fragment!
    private val cameraProviderFuture by lazy { ProcessCameraProvider.getInstance(requireContext()) }
    /**
     * Assigned asynchronously inside a coroutine started by startCamera, so stopCamera checks
     * isInitialized before cancelling; it holds the polling job returned by analyzePreviewView.
     */
    lateinit var qrCodeAnalyzerJob: Job

    private fun startCamera() {
        // Change the button to say 'Stop camera'
        requireView().findViewById<Button>(R.id.button_fragmentEnrollmentActivate_scanQr).setText(R.string.enrolment_activation_code_qr_scanning_stop_button_title)

        // Collapse softkeyboard
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).hideSoftKeyboard()

        // Make the card-view for the preview window visible
        requireView().findViewById<CardView>(R.id.cardView_fragmentEnrollmentActivate_container).visible()

        // Start the analyzer-job
        lifecycleScope.launch {
            // analyzePreviewView launches its own job in lifecycleScope and returns it at once, so
            // this coroutine only stores the handle; the loop ends when that job or the lifecycle
            // scope is cancelled.
            qrCodeAnalyzerJob = analyzePreviewView()
        }

        // The listener runs on the main executor after the provider future has completed, so get()
        // inside it returns without waiting.
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            val previewView = requireView().findViewById<PreviewView>(R.id.previewView_fragmentEnrollmentActivate)
            preview.setSurfaceProvider(previewView.surfaceProvider)

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Binding stuff
            try {
                // Unbinding first keeps repeated starts from stacking use cases; binding to the
                // fragment's own lifecycle lets CameraX stop the camera when the fragment stops.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview)
            } catch(exception: Exception) {
                logger.error("Use case binding failed", exception)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun startCameraWithPermissionCheck() {
        val activationActivity = requireActivity()

        // Only an ActivationActivity host offers the permission manager; under any other host a
        // tap on the scan button does nothing.
        if (activationActivity is ActivationActivity) {
            activationActivity.cameraPermissionManager.requestPermission(
                onGranted = {
                    startCamera()
                },
                onDenied = {
                    showGenericDialog(
                        R.string.enrolment_error_permission_required,
                            R.string.enrolment_activation_code_qr_camera_error_permission_dialog,
                        R.string.action_go_to_settings, { _, _ ->
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activationActivity.packageName}")
                            ).apply {
                                addCategory(Intent.CATEGORY_DEFAULT)
                                // NEW_TASK opens the system app-details screen in its own task,
                                // from which the user can grant the camera permission.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            requireContext().startActivity(intent)
                        },
                        R.string.action_cancel, { dialog, _ -> dialog.cancel() }
                    )
                },
                onShowRationale = {
                    val errorMessage = getString(R.string.enrolment_activation_code_qr_camera_error_permission)
                    showFailureDialog(errorMessage)
                }
            )
        }
    }

    internal fun stopCamera() {
        // Cancelling the job ends the polling loop at its next suspension point, the main-thread
        // hop or the 200 ms delay.
        if (this::qrCodeAnalyzerJob.isInitialized) {
            qrCodeAnalyzerJob.cancel()
        }

        // Change the button to say 'Start camera'
        requireView().findViewById<Button>(R.id.button_fragmentEnrollmentActivate_scanQr).setText(R.string.enrolment_activation_code_qr_scanning_start_button_title)

        // Make the card-view for the preview window invisible
        requireView().findViewById<CardView>(R.id.cardView_fragmentEnrollmentActivate_container).gone()

        // Unbind everything
        val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
        // Unbinding removes the preview use case; a failure is only logged, so the view is still
        // hidden even if the camera could not be released.
        try {
            cameraProvider.unbindAll()
        } catch (exception: Exception) {
            logger.error("Use case unbinding failed", exception)
        }
    }

    /** Called when the activation code text-view is finished. */
    private fun submitActivationCodeToService() {
        // This only runs after validation has stored an ActivationCodeDto in
        // viewModel.activationCode; the action and extra-key strings must match the ones the
        // service reads.
        val intent = Intent(requireContext(), ActivationIntentService::class.java).apply {
            action = "ActivationIntentService.ACTION_ACTIVATE"
            putExtra("ActivationIntentService.EXTRA_ACTIVATION_CODE", viewModel.activationCode)
        }
        requireContext().startService(intent)
    }

    /** Method is used to error-check the activation code before sending it in. */
    private fun validateActivationCodeWithErrorHandling(code: String): Boolean {
        // An empty input or any IllegalArgumentException from the ActivationCodeDto constructor
        // becomes an inline error on the field and returns false. Only a successful parse stores
        // the DTO in the view model.
        if (code.isEmpty()) {
            requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).error = "You have to enter an activation code"
            return false
        }

        return try {
            viewModel.activationCode = ActivationCodeDto(code)
            true
        } catch (ile: IllegalArgumentException) {
            logger.warning("Illegal format on activation code.", ile)
            requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).error = ile.message
            false
        }
    }

    // the QR code analyzer, which will be used to analyze all of the preview-views

    internal val qrCodeAnalyzer: MksActivationQRCodeReader by lazy {
        // analyze is called from the Dispatchers.Default loop, so the callback moves to Main
        // before it touches views. Stopping the camera here ends scanning after the first code
        // that is read.
        MksActivationQRCodeReader(requireContext()) { activationCode ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Apply the activation code to the text-view
                requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).setText(activationCode.toString())

                // Apply a 'click' when the QR code has been understood
                requireView().findViewById<PreviewView>(R.id.previewView_fragmentEnrollmentActivate).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)

                // Stop the camera
                stopCamera()
            }
        }
    }

    /** Executed on a loop as long as the job is active, need to be careful about changes to anything that isn't thread-safe! */
    internal suspend fun analyzePreviewView() = lifecycleScope.launch(Dispatchers.Default) {
        // Each pass reads PreviewView.bitmap on the main thread, analyzes it on Default and waits
        // 200 ms, which caps scanning at about five frames per second. The bitmap is null while no
        // frame is available yet, and that pass is skipped.
        while (this.isActive) {
            val bitmap =            withContext(Dispatchers.Main) {
                requireView().findViewById<PreviewView>(R.id.previewView_fragmentEnrollmentActivate).bitmap
            }
            bitmap?.let {
                qrCodeAnalyzer.analyze(it)
            }

            delay(200)
        }
    }

    override fun isStepReadyForNext(): Boolean {
        // Next is enabled for any non-empty text, including whitespace only. For example, "   "
        // enables Next but trims to "" in wantsToGoToNextStep, which then shows the empty-code
        // error.
        return requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode)?.text?.isNotEmpty()
            ?: false
    }

    override fun onPause() {
        logger.debug("onPause()")
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).hideSoftKeyboard()
        // Pairs with registerEventBusListener in onResume, so the view model's listener is
        // registered only between onResume and onPause.
        viewModel.unregisterEventBusListener()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).showSoftKeyboard()
        viewModel.registerEventBusListener()
        BehaviourTracker.trackScreen(BEHAVIOUR_TRACKER_EVENT_NAME)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Clearing the field each time the view is created means a recreated view always starts
        // with no code.
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).setText("")
        requireView().findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode).let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable) {
                    // Every edit asks the wizard to refresh Next, so the button follows
                    // isStepReadyForNext as the user types.
                    wizardStepsHandler!!.refreshNextButton()
                }
            })
        }

        // Register a listener for the 'scan QR code'-button
        requireView().findViewById<Button>(R.id.button_fragmentEnrollmentActivate_scanQr).setOnClickListener {
            // The card's visibility doubles as the camera state: visible means startCamera ran and
            // the preview is showing.
            val cameraPreviewVisible = (requireView().findViewById<CardView>(R.id.cardView_fragmentEnrollmentActivate_container).visibility == View.VISIBLE)
            if (cameraPreviewVisible) {
                stopCamera()
            }
            else {
                startCameraWithPermissionCheck()
            }
        }

        wizardStepsHandler!!.refreshNextButton()           // Needed to enable/disable the 'Next' button when the activation code is empty
        setUpLiveDataListeners()

        super.onViewCreated(view, savedInstanceState)
    }

    override fun wantsToGoToNextStep() {
        val activationCode = requireView()
            .findViewById<EditText>(R.id.editText_fragmentEnrollmentActivate_activationCode)
            ?.text?.toString()?.trim { it <= ' ' } ?: ""

        if (validateActivationCodeWithErrorHandling(activationCode)) {
            showProgressDialog()
            submitActivationCodeToService()
        }
        else {
            // After a failed validation the Next button is refreshed so that its state matches the
            // field again.
            wizardStepsHandler!!.refreshNextButton()
        }
    }
}
