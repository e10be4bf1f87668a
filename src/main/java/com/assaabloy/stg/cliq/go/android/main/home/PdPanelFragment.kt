/*
 * Shows a sliding panel describing a connected key container, driven by an activity-scoped
 * PdPanelViewModel. onCreateView inflates the layout and caches its child views. onViewCreated
 * then gets the view model, observes its two LiveData streams, registers it with the
 * connected-device register and the event bus, and feeds it the already connected container ids.
 * View-state changes slide the whole fragment view in or out, and view-state data refills the
 * cached views. onDestroyView undoes each registration made in onViewCreated.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.util.AnimatorUtil
import com.assaabloy.stg.cliq.go.android.main.util.OnAnimationDoneAnimatorListener
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseInvisible

/**
 * Slide-in takes 1000 ms, twice the 500 ms slide-out.
 */
private const val SLIDE_IN_DURATION_MILLIS = 1_000L
private const val SLIDE_OUT_DURATION_MILLIS = 500L

/**
 * The only constructor parameter has a default, so Kotlin also emits a no-argument constructor the
 * framework can use to recreate the fragment; that path takes the register from the
 * AvailableKeyService singleton.
 */
class PdPanelFragment(
    private val connectedDeviceRegister: ConnectedDeviceRegister =
    AvailableKeyService.getInstance().connectedDeviceRegister
) : Fragment() {

    companion object {
        const val TAG = "PdPanelFragment"
    }

    private val logger = Logger(this, TAG)
    /**
     * Set in onViewCreated and read in onDestroyView. Its activity scope lets it outlive this
     * fragment's view, so its listener registrations must follow the view lifecycle.
     */
    private lateinit var viewModel: PdPanelViewModel

    /**
     * Kept after starting so that updateViewState can tell whether a slide is still running and
     * skip restarting it.
     */
    lateinit var slideInAnimator: ObjectAnimator
    lateinit var slideOutAnimator: ObjectAnimator

    lateinit var typeIcon: ImageView

    lateinit var statusText: TextView

    lateinit var progressIndicatorIcon: ProgressBar

    lateinit var keyName: TextView

    lateinit var keyMarking: TextView

    lateinit var batteryIcon: ImageView

    lateinit var batteryText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.debug("""onCreateView(inflater=[$inflater], container=[$container], savedInstanceState=[$savedInstanceState])""")
        val layoutView = inflater.inflate(R.layout.fragment_pd_panel, container, false)

        typeIcon = layoutView.findViewById(R.id.imageView_fragmentPdPanel_typeIcon)
        progressIndicatorIcon =
            layoutView.findViewById(R.id.progressBar_fragmentPdPanel_updating)
        statusText = layoutView.findViewById(R.id.textView_fragmentPdPanel_status)
        keyName = layoutView.findViewById(R.id.textView_fragmentPdPanel_keyName)
        keyMarking = layoutView.findViewById(R.id.textView_fragmentPdPanel_keyMarking)
        batteryText = layoutView.findViewById(R.id.textView_fragmentPdPanel_battery)
        batteryIcon = layoutView.findViewById(R.id.imageView_fragmentPdPanel_battery)

        return layoutView
    }

    override fun onDestroyView() {
        EventBusProvider.unregisterIfRegistered(viewModel)
        // The listener key must equal the one used in onViewCreated, or the view model stays
        // registered after the view is gone.
        connectedDeviceRegister.keyContainerStatusRegister.unregisterListener("PdPanelViewModel")
        connectedDeviceRegister.unregisterKeyContainerListener("PdPanelViewModel")
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to the activity means the same view model instance is returned when the view is
        // recreated.
        viewModel = ViewModelProvider(requireActivity()).get(PdPanelViewModel::class.java)
        viewModel.viewStateDataLiveData.observe(viewLifecycleOwner) {
            updateViewStateData(it)
        }
        viewModel.viewStateLiveData.observe(viewLifecycleOwner) {
            updateViewState(it)
        }
        connectedDeviceRegister.keyContainerStatusRegister.registerListener("PdPanelViewModel", viewModel)
        connectedDeviceRegister.registerKeyContainerListener("PdPanelViewModel", viewModel)
        EventBusProvider.registerIfNotRegistered(viewModel)
        // Containers already connected at this point are passed to the view model one by one, so
        // the panel can reflect them without waiting for a new connection; an empty list does
        // nothing.
        connectedDeviceRegister.getConnectedKeyContainerIds().forEach {
            viewModel.onKeyContainerConnected(it)
        }
    }

    private fun updateViewState(viewState: PdPanelViewModel.ViewState) {
        val view = requireView()
        when (viewState) {
            PdPanelViewModel.ViewState.VISIBLE -> {
                // A slide-in starts on the first VISIBLE or once the previous slide-in has
                // finished; a VISIBLE that arrives mid-animation is ignored.
                if (!this::slideInAnimator.isInitialized || !slideInAnimator.isRunning) {
                    slideInAnimator =
                        AnimatorUtil.startAndGetSlideInFromAboveAnimator(
                            view,
                            SLIDE_IN_DURATION_MILLIS
                        )
                } else {
                    logger.debug("Looks like the PD panel is already showing. Ignoring...")
                }
            }
            PdPanelViewModel.ViewState.HIDDEN -> {
                // Same guard as above: a HIDDEN that arrives while a slide-out is still running
                // does not restart it.
                if (!this::slideOutAnimator.isInitialized || !slideOutAnimator.isRunning) {
                    slideOutAnimator =
                        AnimatorUtil.startAndGetSlideOutFromAboveAnimator(
                            view,
                            SLIDE_OUT_DURATION_MILLIS,
                            object : OnAnimationDoneAnimatorListener() {
                                // The view is set to GONE only after the slide-out completes, so
                                // the animation plays before the panel leaves the layout.
                                override fun onAnimationDone(animation: Animator) {
                                    logger.verbose("About to hide PD panel...")
                                    view.visibility = View.GONE
                                }
                            }
                        )
                } else {
                    logger.debug("Looks like the PD panel is already hidden. Ignoring...")
                }
            }
            else -> throw IllegalArgumentException("Unknown view state: ${viewState.name}")
        }
    }

    private fun updateViewStateData(data: PdPanelViewStateData) {
        typeIcon.setImageResource(data.typeIconResId)
        // The type icon is always tinted with the secondary text colour, whatever icon the data
        // supplies.
        typeIcon.setColorFilter(getColor(R.color.text_secondary))
        keyName.text = data.keyName
        keyMarking.text = data.keyMarking
        // A null battery level leaves the text empty, while a level of 80 shows "80". The same
        // colour resource then tints both the battery text and its icon.
        batteryText.text = data.getBatteryLevel()?.toString() ?: ""
        batteryText.setTextColor(getColor(data.batteryColorResId))
        batteryIcon.setImageResource(data.batteryIconResId)
        batteryIcon.setColorFilter(getColor(data.batteryColorResId))
        statusText.text = data.statusText
        statusText.setTextColor(getColor(data.statusTextColorResId))
        progressIndicatorIcon.showIfElseInvisible(data.isProgressBarVisible)
    }

}
