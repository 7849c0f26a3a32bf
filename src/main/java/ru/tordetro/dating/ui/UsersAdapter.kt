/*
 * Shows a list of users as cards in a RecyclerView, filling each card with name and age, city, bio
 * and a photo loaded by Glide. Tapping a card passes that card's user to the callback given to the
 * constructor. updateData replaces the whole list at once.
 */
package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.tordetro.dating.R
import ru.tordetro.dating.model.User

class UsersAdapter(
    private var users: List<User>,
    private val onItemClickListener: (User) -> Unit  // Обработчик клика на карточку
) : RecyclerView.Adapter<UsersAdapter.UserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_card, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(users[position])
    }

    override fun getItemCount(): Int = users.size

    /**
     * The list is replaced by reference, not diffed, so every visible row rebinds after
     * notifyDataSetChanged.
     */
    fun updateData(newUsers: List<User>) {
        users = newUsers
        notifyDataSetChanged()
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        private val tvNameAge: TextView = itemView.findViewById(R.id.tvNameAge)
        private val tvCity: TextView = itemView.findViewById(R.id.tvCity)
        private val tvBio: TextView = itemView.findViewById(R.id.tvBio)

        fun bind(user: User) {
            // Устанавливаем имя, возраст, город и bio
            tvNameAge.text = "${user.name}, ${user.age}"
            // A null city or bio sets empty text, so a recycled card never keeps the previous
            // user's values.
            tvCity.text = user.city ?: ""
            tvBio.text = user.bio ?: ""

            // Загрузка фото через Glide
            Glide.with(itemView.context)
                .load(user.mainPhoto)
                .centerCrop()
                .placeholder(R.drawable.ic_launcher_foreground)
                .into(ivPhoto)

            // Обработчик клика на карточку пользователя
            itemView.setOnClickListener {
                // The listener is set again on every bind, so a recycled holder reports the user
                // it shows now.
                onItemClickListener(user)
            }
        }
    }
}
