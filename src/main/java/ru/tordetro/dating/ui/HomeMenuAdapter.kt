/*
 * Renders the home menu items as cards with an icon, a title and a background colour, all taken
 * from resource ids in each HomeMenuItem, and hands the tapped item back through onClick.
 */
package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.tordetro.dating.R
import ru.tordetro.dating.model.HomeMenuItem

class HomeMenuAdapter(
    private val items: List<HomeMenuItem>,
    private val onClick: (HomeMenuItem) -> Unit
) : RecyclerView.Adapter<HomeMenuAdapter.MenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_menu, parent, false)
        return MenuViewHolder(view)
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so that bind can reach the adapter's onClick.
     */
    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        fun bind(item: HomeMenuItem) {
            // backgroundColor is a colour resource id, resolved here
            cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.context, item.backgroundColor))
            ivIcon.setImageResource(item.iconResId)
            // setText with a resource id resolves the title string from resources.
            tvTitle.setText(item.titleResId)
            // The listener is set on the card and rebound on each bind, so a recycled card reports
            // its current item.
            cardView.setOnClickListener { onClick(item) }
        }
    }
}
