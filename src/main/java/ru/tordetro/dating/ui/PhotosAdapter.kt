/*
 * Lists the user's photos from item_photo rows and hands taps on "set main" and delete to the two
 * callbacks given at construction, passing the Photo itself. The list is fixed for the adapter's
 * life, since it has no method to replace it. A new state from the server needs a new adapter.
 */
package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.tordetro.dating.R
import ru.tordetro.dating.model.Photo

/**
 * Grid of my photos; the main one (is_main == 1) gets the badge and no "set main" button.
 */
class PhotosAdapter(
    private val photos: List<Photo>,
    private val onSetMain: (Photo) -> Unit,
    private val onDelete: (Photo) -> Unit
) : RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.bind(photos[position])
    }

    override fun getItemCount(): Int = photos.size

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        private val ivMainBadge: ImageView = itemView.findViewById(R.id.ivMainBadge)
        private val btnSetMain: Button = itemView.findViewById(R.id.btnSetMain)
        private val btnDelete: ImageButton = itemView.findViewById(R.id.btnDelete)

        fun bind(photo: Photo) {
            // Any value other than 1, including 0, counts as not main.
            val isMain = photo.is_main == 1
            // Both visibilities are set on every bind because holders are reused; skipping one
            // would leave a badge or hidden button from the earlier photo.
            ivMainBadge.visibility = if (isMain) View.VISIBLE else View.GONE
            btnSetMain.visibility = if (isMain) View.GONE else View.VISIBLE

            // centerCrop fills the cell; the placeholder shows until the image arrives.
            Glide.with(itemView.context)
                .load(photo.photo_url)
                .centerCrop()
                .placeholder(R.drawable.ic_launcher_foreground)
                .into(ivPhoto)

            // Replaced on each bind so the callbacks get the photo now in this holder, not one
            // from an earlier position.
            btnSetMain.setOnClickListener { onSetMain(photo) }
            btnDelete.setOnClickListener { onDelete(photo) }
        }
    }
}
