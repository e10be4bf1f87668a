package com.assaabloy.stg.cliq.go.android.main.dialog.event

/**
 * Base class for dialog fragment dismiss events.
 */
open class DismissDialogEvent(
        tag: String,
        title: String?
) : DialogEvent(tag, title) {

    /**
     * Compares the given [.tag] and [.title] to the one found in [event]
     * and returns whether they match
     */
    open fun matches(event: ShowDialogEvent): Boolean {
        // Compares tag and title only, so this dismisses any shown dialog with that pair.
        return tag == event.tag && title == event.title
    }

    companion object {
        private const val serialVersionUID = 617536967147086693L
    }
}
