/*
 * Plain tile data with no count, bound by HomeNavigationAdapter with its description hidden.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

data class HomeNavigationItem(
    val title: Int,
    val iconId: Int,
    val activityClass: Class<*>,
    val analyticsName: String
) :
    AdapterItem
