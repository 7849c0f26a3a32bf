/*
 * Shows matches as rows with the partner's round photo, name, last message, that message's time
 * and an online marker, and passes the tapped match to a callback, which MatchesActivity uses to
 * open the chat.
 */
package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.tordetro.dating.R
import ru.tordetro.dating.model.Match

class MatchesAdapter(
    private val matches: List<Match>,
    private val onItemClickListener: (Match) -> Unit
) : RecyclerView.Adapter<MatchesAdapter.MatchViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_match, parent, false)
        return MatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        holder.bind(matches[position])
    }

    override fun getItemCount(): Int = matches.size

    /**
     * Inner so that bind can call the adapter's click callback.
     */
    inner class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvLastMessage: TextView = itemView.findViewById(R.id.tvLastMessage)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val ivOnlineStatus: ImageView = itemView.findViewById(R.id.ivOnlineStatus)

        fun bind(match: Match) {
            tvName.text = match.partnerName
            // A match with no messages yet shows the placeholder text instead of an empty line.
            tvLastMessage.text = match.lastMessage ?: "Нет сообщений"
            // Время приходит строкой с сервера и показывается как есть
            tvTime.text = match.lastMessageTime ?: ""
            // The marker is hidden with GONE, not INVISIBLE, so it takes no space when the partner
            // is offline.
            ivOnlineStatus.visibility = if (match.partnerOnline) View.VISIBLE else View.GONE

            Glide.with(itemView.context)
                .load(match.partnerPhoto)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_launcher_foreground)
                .into(ivAvatar)

            // Set anew on each bind so a recycled row opens the match it now shows.
            itemView.setOnClickListener { onItemClickListener(match) }
        }
    }
}
