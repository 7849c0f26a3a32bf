/*
 * Renders a chat thread, picking one of four layouts per message from two facts: whether
 * from_user_id equals currentUserId, and whether attachment_url is non-blank. getItemViewType
 * returns the layout resource id, and onCreateViewHolder inflates that id directly, so each holder
 * holds exactly the views of the kind it was made for. The holder binds only the views its layout
 * has. updateMessages swaps the whole list. The long-press callback is optional and receives the
 * image URL.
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
import ru.tordetro.dating.model.Message

/**
 * Mine (from_user_id == currentUserId) on the right, the partner's on the left; a message with
 * attachment_url shows the image instead of text.
 */
class MessagesAdapter(
    private var messages: List<Message>,
    private val currentUserId: Int
) : RecyclerView.Adapter<MessagesAdapter.MessageViewHolder>() {

    /**
     * Read when the long press happens, not at bind time, so a listener set after rows were bound
     * still receives later presses.
     */
    private var onImageLongClick: ((String) -> Unit)? = null

    fun setOnImageLongClickListener(listener: (String) -> Unit) {
        onImageLongClick = listener
    }

    fun updateMessages(newMessages: List<Message>) {
        messages = newMessages
        // Every row is rebound; there is no diffing, so no per-item insert animations run.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        val mine = message.from_user_id == currentUserId
        // A null, empty or whitespace-only URL counts as a text message; " " picks a text layout.
        val image = !message.attachment_url.isNullOrBlank()
        return when {
            mine && image -> R.layout.item_message_out_image
            mine -> R.layout.item_message_out
            // Example: a partner's message with a URL has mine false and image true, so the third
            // branch gives item_message_in_image.
            image -> R.layout.item_message_in_image
            else -> R.layout.item_message_in
        }
    }

    // The view type is the layout id itself
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int = messages.size

    inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Each layout has only some of these views
        private val tvMessage: TextView? = itemView.findViewById(R.id.tvMessage)
        private val ivPhoto: ImageView? = itemView.findViewById(R.id.ivPhoto)
        /**
         * Declared non-null, so all four layouts must contain tvTime, or creating the holder
         * fails.
         */
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val ivStatus: ImageView? = itemView.findViewById(R.id.ivStatus)

        fun bind(message: Message) {
            // Image layouts have no tvMessage, so the text is skipped there.
            tvMessage?.text = message.message
            ivPhoto?.let { iv ->
                val url = message.attachment_url ?: ""
                Glide.with(itemView.context)
                    .load(url)
                    .placeholder(R.drawable.ic_photo)
                    .into(iv)
                // Set again on every bind so the recycled view reports this message's URL;
                // returning true consumes the press.
                iv.setOnLongClickListener {
                    onImageLongClick?.invoke(url)
                    true
                }
            }
            // created_at is "yyyy-MM-dd HH:mm:ss"; only HH:mm is shown
            tvTime.text = message.created_at.substringAfter(' ', "").take(5).ifEmpty { message.created_at }
            // Only is_read == 1 gives the double tick; any other value gives the single one.
            ivStatus?.setImageResource(if (message.is_read == 1) R.drawable.ic_done_all else R.drawable.ic_done)
        }
    }
}
