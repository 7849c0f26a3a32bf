/*
 * Describes one home menu entry by resource ids, defaulting its background colour.
 */
package ru.tordetro.dating.model

import ru.tordetro.dating.R

data class HomeMenuItem(
    val id: Int,
    val titleResId: Int,
    val iconResId: Int,
    val backgroundColor: Int = R.color.mint_fresh
)
