/*
 * Wraps every subclass screen in one shared layout: a toolbar with back button, title, search icon
 * and expandable search view, plus a content frame. The setContentView overrides and setFragment
 * put subclass content into that frame. onCreate must run first, because it assigns the lateinit
 * view fields that the toolbar, title and content methods use. While resumed, the activity is
 * registered on the event bus: a Bluetooth restart suggestion opens a dialog, and a
 * Bluetooth-enabled event is turned into a scan request. The toolbar is hidden by setting the app
 * bar height to zero and shown again by restoring the theme's action bar height.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService
import com.assaabloy.stg.cliq.go.android.main.messages.SuggestRestartBluetooth
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothEnabled
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.permission.LocationPermissionManager
import com.google.android.material.appbar.AppBarLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Provides basic and shared functionality for the internal activity.
 */
abstract class BaseActivity : AppCompatActivity(), LocationPermissionManager.Delegate {

    /**
     * Switches the search view between shown and hidden. shouldShow holds the state to switch to,
     * so the first click shows the search and the second hides it. The view is made visible on
     * every click, before the animation runs.
     */
    private inner class SearchClickListener : View.OnClickListener {
        /**
         * showToolbar resets this to false, so the next click expands the search again.
         */
        var shouldShow: Boolean = false

        override fun onClick(v: View) {
            logger.verbose("onClick(v=[%s]".format(v))
            findViewById<ExpandableSearchView>(R.id.expandableSearchView_toolbarActivityBase).visibility = View.VISIBLE
            shouldShow = !shouldShow
            if (shouldShow) {
                showSearchView()
            } else {
                hideSearchView()
            }
        }
    }

    companion object {

        const val TAG = "BaseActivity"
    }

    private val logger = Logger(this, TAG)

    private lateinit var backButton: ImageView
    private lateinit var titleTextView: TextView

    /**
     * A zero height means hidden, which is the value hideToolbar sets.
     */
    private fun isToolbarHidden(): Boolean {
        return appbarLayout.layoutParams.height == 0
    }

    private lateinit var appbarLayout: AppBarLayout

    private var searchClickListener: SearchClickListener? = null

    private lateinit var contentFrame: ViewGroup

    private fun setTitleWithFont(t: String) {
        titleTextView.text = t
    }

    fun enableBackButton() {
        backButton.visible()
        backButton.setOnClickListener { onBackPressed() }
    }

    private var searchCallback: Observer<String>? = null

    /**
     * Each call installs a new click listener, so any earlier toggle state is dropped. The
     * previous observer is removed first, so only the latest callback gets queries. The observer
     * is tied to this activity's lifecycle.
     */
    open fun enableSearch(callback: Observer<String>) {
        logger.debug("enableSearch(callback=[%s])".format(callback))

        findViewById<ImageView>(R.id.imageView_toolbarActivityBase_search).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.imageView_toolbarActivityBase_search).setOnClickListener(
                SearchClickListener().also { searchClickListener = it })

        searchCallback?.let { findViewById<ExpandableSearchView>(R.id.expandableSearchView_toolbarActivityBase).searchQueryLiveData.removeObserver(it) }
        searchCallback = callback
        findViewById<ExpandableSearchView>(R.id.expandableSearchView_toolbarActivityBase).searchQueryLiveData
                .observe(this, callback)
    }

    fun getSearchQuery(): String {
        return findViewById<ExpandableSearchView>(R.id.expandableSearchView_toolbarActivityBase).getSearchQuery()
    }

    protected open fun hideSearchView() {
        findViewById<ImageView>(R.id.imageView_toolbarActivityBase_search).setImageResource(R.drawable.ic_search)

        findViewById<ExpandableSearchView>(R.id.expandableSearchView_toolbarActivityBase).hideWithAnimation()
    }

    /**
     * The cast only works when the app bar's parent is a CoordinatorLayout. Assigning the same
     * params back makes the view request a new layout, so the height change takes effect.
     */
    fun hideToolbar() {
        (appbarLayout.layoutParams as CoordinatorLayout.LayoutParams).height = 0
        appbarLayout.layoutParams = appbarLayout.layoutParams
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.debug("onCreate()")

        // Calls the superclass version, because this class's own setContentView adds to
        // contentFrame, which is not assigned yet at this point.
        super.setContentView(R.layout.activity_base)

        // After this line supportActionBar is set, which requireSupportActionBar relies on.
        setSupportActionBar(findViewById(R.id.toolbar_activityBase))

        contentFrame = findViewById(R.id.frameLayout_activityBase_content)
        titleTextView = findViewById(R.id.textView_toolbarActivityBase_title)
        backButton = findViewById(R.id.imageView_toolbarActivityBase_back)
        appbarLayout = findViewById(R.id.appBarLayout_activityBase)
    }

    override fun onDestroy() {
        logger.debug("onDestroy()")

        // onPause already unregisters, and this covers any registration that is still active when
        // the activity is destroyed.
        EventBusProvider.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on the main thread because it shows a dialog fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SuggestRestartBluetooth) {
        logger.debug("onEvent(event=[%s])".format(event))

        SuggestBleRestartDialogFragment().show(supportFragmentManager, "SuggestBleRestartDialog")
    }

    /**
     * Runs off the main thread and only forwards a scan request on the bus.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: SystemBluetoothEnabled) {
        logger.debug("onEvent(event=[%s])".format(event))

        EventBusProvider.post(RequestStartScanningIfNotBusy())
    }

    override fun onPause() {
        logger.debug("onPause()")

        // Pairs with registerIfNotRegistered in onResume, so events arrive only while the activity
        // is resumed.
        EventBusProvider.unregisterIfRegistered(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Passes the results to the shared LocationPermissionManager; the spread operators pass
        // the arrays in the form its signature takes.
        LocationPermissionManager.getInstance().onRequestPermissionsResult(
                requestCode,
                arrayOf(*permissions),
                *grantResults)
    }

    override fun onResume() {
        super.onResume()

        logger.debug("onResume()")

        // The "if not registered" guard keeps repeated resumes from registering twice.
        EventBusProvider.registerIfNotRegistered(this)

        startAvailableKeyService()
    }

    /**
     * Throws if called before onCreate has set the support action bar.
     */
    fun requireSupportActionBar(): ActionBar {
        return supportActionBar!!
    }

    override fun setContentView(resId: Int) {
        // Inflates with contentFrame as parent so the root gets the frame's layout params, but
        // without attaching. The view is then added through the overload below.
        val view = layoutInflater.inflate(resId, contentFrame, false)
        setContentView(view)
    }

    override fun setContentView(view: View) {
        // Adds rather than replaces, so repeated calls stack views in the frame.
        contentFrame.addView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        contentFrame.addView(view, params)
    }

    protected fun setFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction().apply {
            // Uses the same frame as setContentView. commit() is not immediate; the transaction
            // runs later.
            replace(R.id.frameLayout_activityBase_content, fragment, tag)
            commit()
        }
    }

    override fun setTitle(resId: Int) {
        // Assigning title goes through setTitle(CharSequence) below, so resource titles also end
        // up in the custom text view.
        title = getString(resId)
    }

    override fun setTitle(titleSequence: CharSequence) {
        setTitleWithFont(titleSequence.toString())
    }

    protected open fun showSearchView() {
        findViewById<ImageView>(R.id.imageView_toolbarActivityBase_search).setImageResource(R.drawable.ic_close)

        findViewById<ExpandableSearchView>(R.id.expandableSearchView_toolbarActivityBase).showWithAnimation()
    }

    /**
     * Does nothing when the toolbar is already visible, and then the colour is not applied either.
     * When it does show the toolbar, it collapses the search and resets the toggle, so the icon
     * and the next click match.
     */
    fun showToolbar(@ColorRes backgroundColor: Int) {
        if (isToolbarHidden()) {
            hideSearchView()
            searchClickListener?.shouldShow = false
            // Resolve the theme's action bar height attribute to pixels
            val typedValue = TypedValue()
            theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
            // Converts the resolved dimension to pixels for this display; for example, 56dp at
            // density 3.0 gives 168 px.
            val actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            (appbarLayout.layoutParams as CoordinatorLayout.LayoutParams).height = actionBarSize
            appbarLayout.layoutParams = appbarLayout.layoutParams

            appbarLayout.setBackgroundColor(ContextCompat.getColor(this, backgroundColor))
        }
    }

    fun startAvailableKeyService() {
        // Only gets the singleton; any start-up work happens inside getInstance.
        AvailableKeyService.getInstance()
    }
}
