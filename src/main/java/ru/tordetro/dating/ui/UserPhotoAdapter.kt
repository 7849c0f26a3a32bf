/*
 * Shows one image URL per page and reports a tap as the page position. The click listener is set
 * once per holder in init, and binding only loads a new image into the same ImageView.
 */
package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.tordetro.dating.R

/**
 * Pages of a user's photos; a tap hands back the page position.
 */
class UserPhotoAdapter(
    private val urls: List<String>,
    private val onPhotoClick: (Int) -> Unit
) : RecyclerView.Adapter<UserPhotoAdapter.PhotoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo_pager, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        Glide.with(holder.itemView.context)
            .load(urls[position])
            .centerCrop()
            .placeholder(R.drawable.ic_launcher_foreground)
            .into(holder.ivPhoto)
    }

    override fun getItemCount(): Int = urls.size

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Public so onBindViewHolder can load into it.
         */
        val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhotoPager)

        init {
            // The position is read at tap time, so it follows moves. It is
            // RecyclerView.NO_POSITION (-1) if the holder is not bound to a position then.
            ivPhoto.setOnClickListener { onPhotoClick(bindingAdapterPosition) }
        }
    }
}
