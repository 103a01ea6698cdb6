package com.caltavia.mobile.portrait.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The screen this player is paired with on the content server; one row at most. */
@Entity(tableName = "screens")
data class Screen(
    @PrimaryKey val id: Int,
    val name: String
)
