package com.caltavia.mobile.portrait.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A playlist item; duration in seconds, localPath the cached file, position the playlist order. */
@Entity(tableName = "playlist_items")
data class PlaylistItemUI(
    @PrimaryKey val id: Int,
    val name: String,
    val type: String,
    val url: String,
    val duration: Int,
    val localPath: String? = null,
    val position: Int = 0
)
