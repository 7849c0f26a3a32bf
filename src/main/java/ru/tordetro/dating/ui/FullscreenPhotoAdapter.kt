/*
 * Pages through a list of photo URLs, one full-size image per item loaded with Glide, and reports
 * any tap on a photo through a callback that receives no position.
 */
package ru.tordetro.dating.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.tordetro.dating.R

class FullscreenPhotoAdapter(
    private val photos: List<String>,
    private val onPhotoClick: () -> Unit
) : RecyclerView.Adapter<FullscreenPhotoAdapter.PhotoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fullscreen_photo, parent, false)
        // The tap listener is attached once per created holder, not on each bind, since it does
        // not depend on the item.
        return PhotoViewHolder(view).apply { photoView.setOnClickListener { onPhotoClick() } }
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        Glide.with(holder.itemView.context)
            .load(photos[position])
            .into(holder.photoView)
    }

    override fun getItemCount(): Int = photos.size

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView: ImageView = itemView.findViewById(R.id.photoView)
    }
}
