package com.caltavia.mobile.portrait.data

import android.content.Context
import android.util.Log
import com.caltavia.mobile.portrait.network.ApiService
import com.caltavia.mobile.portrait.network.PairingCode
import com.caltavia.mobile.portrait.network.PairingStatus
import java.io.File
import java.io.IOException
import retrofit2.HttpException

private const val TAG = "ScreenRepository"

/** Pairing, the paired screen and its playlist, from the server and the local database. */
class ScreenRepository(
    context: Context,
    private val api: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao
) {
    private val mediaDir = File(context.filesDir, "media")

    suspend fun requestPairingCode(): PairingCode = api.createPairingCode()

    suspend fun getPairingStatus(code: String): PairingStatus? = api.getPairingStatus(code)

    suspend fun getSavedScreen(): Screen? = screenDao.getScreen()

    suspend fun saveScreen(screen: Screen) = screenDao.insert(screen)

    /**
     * The screen's playlist, fetched and saved in order; when the server can't give it, the
     * playlist saved before.
     */
    suspend fun getPlaylist(screenId: Int): List<PlaylistItemUI> {
        try {
            val items = api.getPlaylist(screenId).mapIndexed { index, item -> item.copy(position = index) }
            playlistItemDao.deleteAll()
            playlistItemDao.insertAll(items)
        } catch (e: IOException) {
            Log.w(TAG, "Playlist fetch failed, using the saved one: $e")
        } catch (e: HttpException) {
            Log.w(TAG, "Playlist fetch failed, using the saved one: $e")
        }
        return playlistItemDao.getAll()
    }

    /**
     * Downloads each item's file into app storage, keeping a file downloaded before, and reports
     * the percentage of items done. An item whose download fails keeps no local path.
     */
    suspend fun cacheItems(items: List<PlaylistItemUI>, onProgress: (Int) -> Unit): List<PlaylistItemUI> {
        mediaDir.mkdirs()
        return items.mapIndexed { index, item ->
            val file = File(mediaDir, "${item.id}-${item.url.substringAfterLast('/')}")
            val localPath = if (file.exists() || download(item.url, file)) file.path else null
            playlistItemDao.setLocalPath(item.id, localPath)
            onProgress((index + 1) * 100 / items.size)
            item.copy(localPath = localPath)
        }
    }

    /** A failed download leaves no file behind, so that it is not taken as cached. */
    private suspend fun download(url: String, file: File): Boolean = try {
        api.download(url, file)
        true
    } catch (e: IOException) {
        Log.w(TAG, "Download failed, the item streams from $url: $e")
        file.delete()
        false
    }
}
