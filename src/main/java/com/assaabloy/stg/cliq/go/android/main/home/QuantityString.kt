/*
 * Pairs a plurals resource id with the count used to pick its form.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import androidx.annotation.PluralsRes

data class QuantityString(@PluralsRes val stringRes: Int, val quantity: Int)
