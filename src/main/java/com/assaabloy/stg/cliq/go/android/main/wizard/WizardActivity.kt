/*
 * A base activity for multi-step wizards. Subclasses supply the step fragment classes and what
 * happens on completion. This class hosts the current step in one container and owns the header,
 * the button bar, the cancel dialog and an optional search field. Data shared between steps lives
 * in wizardStateHandler, which is cleared on a fresh start or rebuilt from the saved Bundle.
 * Navigation goes to wizardStepsHandler, which receives the back, previous and next presses. Steps
 * reach both handlers through WizardHandler and call back into the header and button setters to
 * show where the wizard stands.
 */
package com.assaabloy.stg.cliq.go.android.main.wizard

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import com.assaabloy.stg.cliq.go.android.main.CancelDialogFragment
import com.assaabloy.stg.cliq.go.android.main.ExpandableSearchView
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible

abstract class WizardActivity protected constructor() : BaseActivity(), WizardHandler {
    /**
     * This is a var because recreation swaps in a new instance parsed from the Bundle. Steps read
     * it through WizardHandler on every access, so they see the replacement.
     */
    override var wizardStateHandler: WizardStateHandler = WizardStateHandler()

    internal open val viewModel: ViewModel? = null

    /**
     * The step fragment classes each subclass must declare; nothing in this class reads the list
     * directly.
     */
    abstract val wizardSteps: List<Class<out WizardStepFragment>>

    /**
     * Subclasses override this to restrict navigation; nothing in this class reads the value.
     */
    open val wizardNavigationType: WizardNavigationType
        get() = WizardNavigationType.BIDIRECTIONAL

    /**
     * Used by replaceFragment: LEFT slides the new step in from the right, RIGHT slides it in from
     * the left, and NONE sets no custom animation.
     */
    enum class FragmentAnimationDirection {
        LEFT,
        RIGHT,
        NONE
    }

    /**
     * Built with this activity during construction, before onCreate, but the button presses only
     * reach it once onCreate has wired the listeners.
     */
    override val wizardStepsHandler: WizardStepsHandler = WizardStepsHandler(this)

    /** Set again on a dialog restored after recreation, so that its confirmation still works. */
    private val cancelListener = object : CancelDialogFragment.CancelDialogListener {
        override
        fun onCancelDialogPositiveClick() {
            // Confirming the dialog finishes the activity directly, so onWizardDone is not called
            // on this path.
            this@WizardActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate restores fragments, so a cancel dialog left over from before recreation
        // already exists when it is looked up by tag on the next line.
        super.onCreate(savedInstanceState)
        (supportFragmentManager.findFragmentByTag(CancelDialogFragment.TAG) as CancelDialogFragment?)?.setListener(cancelListener)

        setContentView(R.layout.activity_wizard)

        // The arrow goes through the overridden onBackPressed, so it behaves exactly like the
        // system back key.
        findViewById<ImageView>(R.id.imageView_wizardActivity_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_negative).setOnClickListener {
            wizardStepsHandler.onPreviousButtonClick()
        }
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).setOnClickListener {
            wizardStepsHandler.onNextButtonClick()
        }
        // This runs before wizardStepsHandler.create, so by the time create runs the handler the
        // steps reach is already the restored one.
        loadWizardStateHandlerFromBundle(savedInstanceState)
        wizardStepsHandler.create(savedInstanceState)
        initWizardHeader()

        // Entry animation for the whole wizard: it slides in from the right while the previous
        // screen fades out.
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out)
    }

    override
    fun onSaveInstanceState(outState: Bundle) {
        // The state goes in as a HashMap copy under ARG_STATE, which is what
        // loadWizardStateHandlerFromBundle reads back.
        saveWizardStateHandlerToBundle(outState, wizardStateHandler)
        wizardStepsHandler.saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * super is never called, so back never closes the activity by itself; wizardStepsHandler
     * decides what a back press does.
     */
    override fun onBackPressed() {
        wizardStepsHandler.onBackPressed()
    }

    /**
     * A null Bundle means a fresh start, so leftover data is cleared. If the Bundle has no
     * ARG_STATE entry, parseFromSerializable returns an empty handler.
     */
    private fun loadWizardStateHandlerFromBundle(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            wizardStateHandler.clear()
        } else {
            wizardStateHandler = WizardStateHandler.parseFromSerializable(savedInstanceState.getSerializable(ARG_STATE))
        }
    }

    /**
     * This toggles the search field. shouldShow starts false, so the first click shows it and the
     * second hides it. enableSearch installs a new instance each time, which resets the toggle.
     */
    private inner class SearchClickListener : View.OnClickListener {
        var shouldShow: Boolean = false

        override fun onClick(v: View) {
            // The view is made visible before either animation runs, so a view that was hidden
            // earlier can animate in.
            findViewById<ExpandableSearchView>(R.id.expandableSearchView_wizardActivity).visible()

            shouldShow = !shouldShow
            if (shouldShow) {
                showSearchView()
            } else {
                hideSearchView()
            }
        }
    }

    /**
     * Hides the search icon, detaches its toggle listener and closes the field. The observer
     * registered by enableSearch stays attached.
     */
    fun disableSearch() {
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).gone()
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).setOnClickListener(null)
        findViewById<ExpandableSearchView>(R.id.expandableSearchView_wizardActivity).hideWithAnimation()
    }

    override fun showSearchView() {
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).setImageResource(R.drawable.ic_close)
        findViewById<ExpandableSearchView>(R.id.expandableSearchView_wizardActivity).showWithAnimation()
    }

    /**
     * Holds the last observer passed to enableSearch, so the next call can remove it before adding
     * a new one.
     */
    private var searchCallback: Observer<String>? = null

    /**
     * Each call replaces the previous observer on searchQueryLiveData; observers are tied to this
     * activity's lifecycle.
     */
    override fun enableSearch(callback: Observer<String>) {
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).setImageResource(R.drawable.ic_search)
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).setOnClickListener(SearchClickListener())
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).visible()
        searchCallback?.let { findViewById<ExpandableSearchView>(R.id.expandableSearchView_wizardActivity).searchQueryLiveData.removeObserver(it) }
        searchCallback = callback
        findViewById<ExpandableSearchView>(R.id.expandableSearchView_wizardActivity).searchQueryLiveData.observe(this, callback)
    }

    override fun hideSearchView() {
        findViewById<ImageView>(R.id.imageView_wizardActivity_search).setImageResource(R.drawable.ic_search)
        findViewById<ExpandableSearchView>(R.id.expandableSearchView_wizardActivity).hideWithAnimation()
    }

    /**
     * Only asks for confirmation. The activity finishes only if the dialog's positive button is
     * clicked, through cancelListener.
     */
    open fun onWizardCancelled() {
        val cancelDialog = CancelDialogFragment()
        cancelDialog.setListener(cancelListener)
        cancelDialog.show(this.supportFragmentManager, "CancelDialogFragment")
    }

    abstract fun onWizardDone()

    /**
     * Inflates one circle per step into the row, and only when there is more than one step. Each
     * call appends totalSteps more circles, so it must run once per view hierarchy.
     */
    private fun initWizardHeader() {
        val totalSteps = wizardStepsHandler.totalSteps
        if (totalSteps > 1) {
            findViewById<TextView>(R.id.textView_activityWizard_stepCount).visible()
            findViewById<LinearLayout>(R.id.linearLayout_activityWizard_stepCircles).visible()

            for (i in 0 until totalSteps) {
                View.inflate(this, R.layout.view_wizard_circle, findViewById<LinearLayout>(R.id.linearLayout_activityWizard_stepCircles))
            }
        } else {
            findViewById<TextView>(R.id.textView_activityWizard_stepCount).gone()
            findViewById<LinearLayout>(R.id.linearLayout_activityWizard_stepCircles).gone()
        }
    }

    /**
     * circles with index below currentStep get the filled drawable. For example, currentStep 2 of
     * 4 shows the formatted "2", "4" text, fills circles 0 and 1, and leaves circles 2 and 3 dark.
     * totalSteps must not exceed the number of circles initWizardHeader inflated, because
     * getChildAt returns null past the last child.
     */
    open fun refreshWizardHeader(titleResourceId: Int, currentStep: Int, totalSteps: Int) {
        findViewById<AppCompatTextView>(R.id.textView_activityWizard_stepTitle).setText(titleResourceId)
        if (totalSteps > 1) {
            findViewById<TextView>(R.id.textView_activityWizard_stepCount).text = getString(R.string.generic_step_k_of_n, currentStep.toString(), totalSteps.toString())
            var i = 0
            while (i < totalSteps) {
                val bullet = findViewById<LinearLayout>(R.id.linearLayout_activityWizard_stepCircles).getChildAt(i)
                bullet.setBackgroundResource(if (i < currentStep) R.drawable.dot_round_white_white else R.drawable.dot_round_white_dark_blue)
                i++
            }
        }
    }

    /**
     * The fragment must be non-null, or the !! throws. Its handler is set before the transaction
     * so the step can reach the wizard even before onAttach sets it again. commit() is
     * asynchronous, so the swap happens on a later frame.
     */
    open fun replaceFragment(fragment: WizardStepFragment?, fragmentTag: String?, animation: FragmentAnimationDirection) {
        fragment!!.wizardHandler = this

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        if (FragmentAnimationDirection.LEFT == animation) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        } else if (FragmentAnimationDirection.RIGHT == animation) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
        }

        fragmentTransaction.replace(R.id.frameLayout_activityWizard_stepContainer, fragment, fragmentTag)
        fragmentTransaction.commit()
    }

    open fun setNextButtonEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).isEnabled = enabled
    }

    /**
     * Turns the positive button into the final confirm action with a check icon. setNextButtonNext
     * and setNextButtonSkip put the arrow icon back.
     */
    open fun setNextButtonDone() {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).setText(R.string.action_confirm)
        findViewById<AppCompatImageView>(R.id.imageView_buttonbarPositiveNegative_next).setImageResource(R.drawable.ic_check_circle)
    }

    open fun setNextButtonNext() {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).setText(R.string.action_next)
        findViewById<AppCompatImageView>(R.id.imageView_buttonbarPositiveNegative_next).setImageResource(R.drawable.ic_arrow_next)
    }

    open fun setNextButtonSkip() {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_positive).setText(R.string.action_skip)
        findViewById<AppCompatImageView>(R.id.imageView_buttonbarPositiveNegative_next).setImageResource(R.drawable.ic_arrow_next)
    }

    open fun setPreviousButtonEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_negative).isEnabled = enabled
    }

    /**
     * Labels the negative button as cancel. Its click still goes to
     * wizardStepsHandler.onPreviousButtonClick.
     */
    open fun setPreviousButtonCancel() {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_negative).setText(R.string.action_cancel)
        findViewById<AppCompatImageView>(R.id.imageView_buttonbarPositiveNegative_previousIcon).setImageResource(R.drawable.ic_close_circle)
    }

    open fun setPreviousButtonPrevious() {
        findViewById<Button>(R.id.button_buttonbarPositiveNegative_negative).setText(R.string.action_previous)
        findViewById<AppCompatImageView>(R.id.imageView_buttonbarPositiveNegative_previousIcon).setImageResource(R.drawable.ic_arrow_prev)
    }

    /**
     * Exposes the private save routine so tests can build a Bundle in the same format onCreate
     * reads.
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun saveWizardStateHandlerToBundle(bundle: Bundle, wizardStateHandler: WizardStateHandler) {
            WizardActivity.saveWizardStateHandlerToBundle(bundle, wizardStateHandler)
        }
    }

    companion object {
        /**
         * The Bundle key under which the state map is saved and restored.
         */
        private const val ARG_STATE = "WizardActivity.ARG_STATE"
        const val TAG = "WizardActivity"

        @JvmStatic
        private fun saveWizardStateHandlerToBundle(bundle: Bundle, wizardStateHandler: WizardStateHandler) {
            bundle.putSerializable(ARG_STATE, wizardStateHandler.toSerializable())
        }
    }
}
