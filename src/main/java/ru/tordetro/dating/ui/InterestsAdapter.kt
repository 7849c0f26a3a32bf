package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import ru.tordetro.dating.R

class InterestItem(val name: String, var isSelected: Boolean)

/**
 * Works on the caller's list: checking a box changes the item's isSelected in place.
 */
class InterestsAdapter(
    private val items: List<InterestItem>
) : RecyclerView.Adapter<InterestsAdapter.InterestViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_interest, parent, false)
        return InterestViewHolder(view)
    }

    override fun onBindViewHolder(holder: InterestViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    fun getSelectedInterests(): List<String> = items.filter { it.isSelected }.map { it.name }

    class InterestViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cbInterest: CheckBox = itemView.findViewById(R.id.cbInterest)

        fun bind(item: InterestItem) {
            // The old listener is dropped first, so setting the state does not change the
            // previously bound item
            cbInterest.setOnCheckedChangeListener(null)
            cbInterest.text = item.name
            cbInterest.isChecked = item.isSelected
            cbInterest.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
        }
    }
}
