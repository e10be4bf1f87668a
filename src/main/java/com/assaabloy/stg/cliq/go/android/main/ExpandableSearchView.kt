/*
 * Provides a search field that grows its parent view when shown, shrinks it back when hidden, and
 * publishes the typed text after a 250 ms pause through searchQueryLiveData. On attach it records
 * the parent and creates a Job. The parent's height is read in a post, once layout has run.
 * showWithAnimation starts collecting text in a scope built on that Job and grows the parent by a
 * dimension resource. Detaching cancels the Job. showWithAnimation needs the view to be attached
 * first, because job is lateinit until onAttachedToWindow.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.util.AnimatorUtil
import com.assaabloy.stg.cliq.go.android.main.util.addAfterTextChangedListenerFlow
import com.assaabloy.stg.cliq.go.android.main.util.hideSoftKeyboard
import com.assaabloy.stg.cliq.go.android.main.util.showSoftKeyboard
import kotlinx.android.synthetic.main.view_expandable_search.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Used for both the expand and the collapse animation.
 */
private const val SEARCH_ANIMATION_DURATION_IN_MILLIS = 250

class ExpandableSearchView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // Set on the main dispatcher with the field's text once typing has stopped for 250 ms.
    val searchQueryLiveData: MutableLiveData<String> = MutableLiveData()
    private var parentOriginalHeight: Int = 0
    // The setter reads the height inside post, so it takes the measured height and not the zero a
    // view has before layout.
    private var parentView: View? = null
        set(value) {
            field = value
            post {
                parentOriginalHeight = parentView!!.height
            }
        }
    // region Deferred Initialization Members
    private lateinit var job: Job
    // Kept so that repeated show calls do not start a second collector while one is still running.
    private var searchJob: Job? = null
    // endregion
    // region Lazy Initialization Members
    private val viewScope: CoroutineScope get() = CoroutineScope(job + Dispatchers.Main)
    // endregion

    // region Construction
    init {
        inflate(context, R.layout.view_expandable_search, this)
    }

    // endregion
    // region Accessors
    fun getSearchQuery() = editText_expandableSearchView.text.toString()

    // endregion

    fun hideWithAnimation() {
        // Restores the recorded height. Clearing the text while a collector runs also publishes an
        // empty query after the debounce.
        parentView?.let { AnimatorUtil.animateHeight(it, parentOriginalHeight, SEARCH_ANIMATION_DURATION_IN_MILLIS) }
        if (editText_expandableSearchView.text.toString().isNotEmpty()) {
            editText_expandableSearchView.setText("")
        }
        editText_expandableSearchView.hideSoftKeyboard()
    }

    override fun onAttachedToWindow() {
        // A fresh Job is created on each attach, because the previous one was cancelled on detach.
        parentView = parent as View
        job = Job()
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Cancelling the job ends searchJob, so the next showWithAnimation finds it inactive and
        // starts a new collector.
        viewScope.cancel()
        super.onDetachedFromWindow()
    }

    fun setSearchQuery(value: String) {
        editText_expandableSearchView.setText(value)
    }

    fun showWithAnimation() {
        if (searchJob?.isActive != true) {
            searchJob = editText_expandableSearchView.addAfterTextChangedListenerFlow()
                .debounce(250)
                .onEach {
                    searchQueryLiveData.value = it
                }.launchIn(viewScope)
        }
        parentView?.let {
            // Example: if the parent measured 100 px and the dimension resolves to 48 px, the
            // parent animates to 148 px.
            AnimatorUtil.animateHeight(
                it,
                parentOriginalHeight + resources.getDimensionPixelSize(R.dimen.assa_abloy_size_16),
                SEARCH_ANIMATION_DURATION_IN_MILLIS
            )
        }
        editText_expandableSearchView.requestFocus()
        editText_expandableSearchView.showSoftKeyboard()
    }
}
