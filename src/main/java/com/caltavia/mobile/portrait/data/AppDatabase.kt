/*
 * Stores the paired screen and its ordered playlist in one Room database per process; the
 * repository works through the two DAOs, which getDatabase hands out after building the database
 * on first use.
 */
package com.caltavia.mobile.portrait.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

@Dao
interface ScreenDao {
    /**
     * Null on an empty table; with no ORDER BY, any one row comes back if several exist.
     */
    @Query("SELECT * FROM screens LIMIT 1")
    suspend fun getScreen(): Screen?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(screen: Screen)
}

@Dao
interface PlaylistItemDao {
    /**
     * Sorted by position, the index the repository writes when it saves a fetched playlist.
     */
    @Query("SELECT * FROM playlist_items ORDER BY position")
    suspend fun getAll(): List<PlaylistItemUI>

    @Query("DELETE FROM playlist_items")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<PlaylistItemUI>)

    @Query("UPDATE playlist_items SET localPath = :localPath WHERE id = :id")
    suspend fun setLocalPath(id: Int, localPath: String?)
}

@Database(entities = [Screen::class, PlaylistItemUI::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun screenDao(): ScreenDao
    abstract fun playlistItemDao(): PlaylistItemDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, opened on the application context. */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again under the lock so two threads that pass the first check still build
            // only one database.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "player.db")
                .build().also { instance = it }
        }
    }
}
