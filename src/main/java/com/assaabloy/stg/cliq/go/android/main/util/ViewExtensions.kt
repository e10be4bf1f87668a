/*
 * Kotlin shortcuts for view visibility, image tinting and cylinder display names, each handing off
 * to one platform setter or a shared util. A Flow turns an EditText's text changes into emitted
 * strings.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.showIfElseGone(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

fun View.showIfElseInvisible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.INVISIBLE
}

/**
 * Tints the image with a colour resource; see AndroidUtil.setDrawableColor.
 */
fun ImageView.setDrawableColor(color: Int) {
    AndroidUtil.setDrawableColor(this, color)
}

@JvmName("setDrawableColorOf")
fun setDrawableColor(icon: ImageView, color: Int) {
    AndroidUtil.setDrawableColor(icon, color)
}

fun CylinderDto.getDisplayName(): String {
    return CylinderUtil.getDisplayName(this)
}

/**
 * Emits the text after each change, for as long as the flow is collected.
 */
fun EditText.addAfterTextChangedListenerFlow(): Flow<String> = callbackFlow {
    val watcher = object : AfterTextChangedWatcher() {
        override fun afterTextChanged(s: Editable?) {
            // trySend never suspends, so the watcher callback isn't blocked; if the channel buffer
            // is full, the value is dropped.
            trySend(s.toString())
        }
    }
    addTextChangedListener(watcher)
    // awaitClose keeps the producer open until collection stops, then removes the watcher so the
    // EditText no longer holds it.
    awaitClose { removeTextChangedListener(watcher) }
}
