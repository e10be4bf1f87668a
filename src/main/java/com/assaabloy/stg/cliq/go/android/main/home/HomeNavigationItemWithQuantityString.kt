/*
 * Holds a home navigation entry whose title and subtitle are quantity strings, plus the activity
 * it opens, an icon resource and an analytics name.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

data class HomeNavigationItemWithQuantityString(
    val quantityStringTitle: QuantityString,
    val quantityStringSubtitle: QuantityString,
    val activityClass: Class<*>,
    val iconId: Int,
    val analyticsName: String
) : AdapterItem {

    override fun isContentTheSame(item: AdapterItem): Boolean {
        return super.isContentTheSame(item)
    }

}
