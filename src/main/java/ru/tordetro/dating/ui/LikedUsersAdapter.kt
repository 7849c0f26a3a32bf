/*
 * Shows users as rows with a round avatar, name and age, city and an online marker, and passes the
 * tapped user to a callback. The same file builds the Intent that opens ProfileActivity for a
 * user, which both liked-users screens use from openProfile.
 */
package ru.tordetro.dating.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import ru.tordetro.dating.ProfileActivity
import ru.tordetro.dating.R
import ru.tordetro.dating.model.User

/**
 * One list for both "liked users" and "incoming likes".
 */
class LikedUsersAdapter(
    private val users: List<User>,
    private val onItemClickListener: (User) -> Unit
) : RecyclerView.Adapter<LikedUsersAdapter.LikedUserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LikedUserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_liked_user, parent, false)
        return LikedUserViewHolder(view)
    }

    override fun onBindViewHolder(holder: LikedUserViewHolder, position: Int) {
        holder.bind(users[position])
    }

    override fun getItemCount(): Int = users.size

    inner class LikedUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvCity: TextView = itemView.findViewById(R.id.tvCity)
        private val ivOnlineStatus: ImageView = itemView.findViewById(R.id.ivOnlineStatus)

        fun bind(user: User) {
            // The row title joins name and age with a comma, so a 25-year-old user reads as
            // "<name>, 25".
            tvName.text = "${user.name}, ${user.age}"
            // An empty string rather than no update, so a recycled row does not keep the previous
            // user's city.
            tvCity.text = user.city ?: ""
            ivOnlineStatus.visibility = if (user.isOnline) View.VISIBLE else View.GONE

            // Circle-cropped avatar, with the launcher foreground as placeholder while the main
            // photo loads.
            Glide.with(itemView.context)
                .load(user.mainPhoto)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_launcher_foreground)
                .into(ivAvatar)

            // Rebound on every bind so a recycled row reports the user it now shows.
            itemView.setOnClickListener { onItemClickListener(user) }
        }
    }
}

/**
 * The profile screen with the same extras UsersActivity passes; isLiked overrides the user's flag
 * (the liked-users list knows every user in it is liked).
 */
fun profileIntent(context: Context, user: User, isLiked: Boolean = user.isLiked): Intent =
    Intent(context, ProfileActivity::class.java).apply {
        putExtra("user_id", user.id)
        putExtra("user_name", user.name)
        putExtra("user_age", user.age)
        putExtra("user_city", user.city)
        putExtra("user_bio", user.bio)
        putExtra("user_photo", user.mainPhoto)
        putExtra("is_match", user.isMatch)
        // A user without a match id is passed as 0.
        putExtra("match_id", user.matchId ?: 0)
        putExtra("is_online", user.isOnline)
        putExtra("is_liked", isLiked)
        putExtra("height", user.height)
        putExtra("weight", user.weight)
        putExtra("body_type", user.bodyType)
        putExtra("relationship_goal", user.relationshipGoal)
        putExtra("marital_status", user.maritalStatus)
        putExtra("education", user.education)
        putExtra("occupation", user.occupation)
        // Interests and photos are added only when present; each is copied into an ArrayList, the
        // type putStringArrayListExtra takes.
        user.interests?.let { putStringArrayListExtra("interests", ArrayList(it)) }
        user.photos?.let { putStringArrayListExtra("photos", ArrayList(it)) }
    }
