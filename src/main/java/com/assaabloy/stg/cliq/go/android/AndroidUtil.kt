/*
 * Tints an ImageView's drawable with a color resource using SRC_IN, which keeps the drawable's
 * shape.
 */
package com.assaabloy.stg.cliq.go.android

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import androidx.core.content.ContextCompat

object AndroidUtil {

    fun setDrawableColor(icon: ImageView, color: Int) {
        // mutate() stops the filter from changing other views that share this drawable's state.
        val drawable = icon.drawable.mutate()
        val colorFilter = PorterDuffColorFilter(ContextCompat.getColor(icon.context, color), PorterDuff.Mode.SRC_IN)
        drawable.colorFilter = colorFilter
    }
}
