/*
 * Shows the hand-in options as single-choice radio rows. selectedItemIndex is the one piece of
 * shared state. Each bind derives a row's checked state from it, and a click moves it and rebinds
 * the old and new rows. Position DONT_RESET (0) gets a bookmark icon and RESET (1) gets a delete
 * icon; any other position only logs a warning.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import java.util.Locale

class KeyHandInOptionsAdapter : Adapter<KeyHandInOptionsAdapter.SelectionViewHolder>() {

    companion object {
        const val TAG = "KeyHandInOptionsAdapter"
    }

    /**
     * Assigning a new list redraws every row, so the list should be replaced rather than changed
     * in place.
     */
    var items: List<String> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Index of the checked row. It is read by the options fragment and is not checked against the
     * size of items.
     */
    var selectedItemIndex = 0

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SelectionViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectionViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_handin, parent, false)

        return SelectionViewHolder(view)
    }

    inner class SelectionViewHolder(itemView: View) : ViewHolder(itemView) {

        private fun populateAssignedToField(view: View) {
            val radioButton = view.findViewById<RadioButton>(R.id.radioButton_listItemHandin)
            // Checked state is recomputed from selectedItemIndex on each bind, so a recycled row
            // never keeps a stale check.
            radioButton.isChecked = selectedItemIndex == adapterPosition
        }

        private fun populateIcons(view: View) {
            val image: AppCompatImageView
            val iconResId: Int

            // The icon follows position, not text. For example, position 1 gets ic_delete whatever
            // label the item has.
            when (adapterPosition) {
                DONT_RESET -> {
                    image = view.findViewById(R.id.imageView_listItemHandin_icon)
                    iconResId = R.drawable.ic_bookmark
                }
                RESET -> {
                    image = view.findViewById(R.id.imageView_listItemHandin_icon)
                    iconResId = R.drawable.ic_delete
                }
                else -> {
                    Logger.warning(
                        TAG,
                        String.format(
                            Locale.ROOT,
                            "Unknown position: %d. Ignoring...",
                            adapterPosition
                        )
                    )
                    return
                }
            }

            image.setImageResource(iconResId)
        }

        fun bindItem(text: String) {
            itemView.apply {
                val textView = findViewById<TextView>(R.id.textView_listItemHandin_keyRowName)
                textView.text = text

                populateAssignedToField(itemView)
                populateIcons(itemView)

                // Rebinds the old row first to clear its check, then the new one. For example,
                // with 0 selected, tapping row 1 redraws row 0 unchecked and row 1 checked.
                setOnClickListener {
                    notifyItemChanged(selectedItemIndex)
                    selectedItemIndex = adapterPosition
                    notifyItemChanged(selectedItemIndex)
                }
            }
        }
    }
}

/**
 * These must match the row positions of the reset options.
 */
private const val DONT_RESET = 0
private const val RESET = 1
