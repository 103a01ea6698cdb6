/*
 * Runs ScreenRepository under Robolectric against the fixture's server and checks that playlists
 * and downloaded files are stored in the database and still come back after the server is stopped.
 */
package com.caltavia.mobile.portrait

import com.caltavia.mobile.portrait.data.ScreenRepository
import com.caltavia.mobile.portrait.network.ApiService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenRepositoryTest : KioskFixture() {
    private val repository = ScreenRepository(app, ApiService, db.screenDao(), db.playlistItemDao())

    /**
     * Creates one screen and replaces its playlist; both tests then read it as screen 1.
     */
    private fun screenWith(playlist: String) {
        operator("POST", "api/screens", """{"name":"Lobby"}""")
        operator("PUT", "api/screens/1/playlist", playlist)
    }

    @Test
    fun failedDownloadKeepsNoLocalPathAndADownloadedFileIsKept() = runBlocking {
        // The test expects intro.mp4 to download and gone.png to fail.
        screenWith("""[{"type":"video","file":"intro.mp4"},{"type":"image","file":"gone.png"}]""")
        val progress = mutableListOf<Int>()
        val cached = repository.cacheItems(repository.getPlaylist(1)) { progress += it }
        assertTrue(File(cached[0].localPath!!).exists())
        assertNull(cached[1].localPath)
        // Progress is expected once per item, including the failed one: 1 of 2 gives 50, then 2 of
        // 2 gives 100.
        assertEquals(listOf(50, 100), progress)
        assertEquals(cached, db.playlistItemDao().getAll())

        server.stop()
        // Offline, the playlist comes from the database, and the cached paths must survive a
        // second cacheItems call.
        assertEquals(cached, repository.cacheItems(repository.getPlaylist(1)) {})
    }

    @Test
    fun savedPlaylistComesBackWhenTheServerCantGiveIt() = runBlocking {
        // Nothing is saved yet, so an empty list is expected.
        assertEquals(emptyList<Any>(), repository.getPlaylist(1))
        screenWith("""[{"name":"B","type":"image"},{"name":"A","type":"image"}]""")
        val saved = repository.getPlaylist(1)
        // Items keep the server's order, not name order.
        assertEquals(listOf("B", "A"), saved.map { it.name })
        // Screen 2 was never created, so the saved list is expected instead.
        assertEquals(saved, repository.getPlaylist(2))
        server.stop()
        assertEquals(saved, repository.getPlaylist(1))
    }
}
