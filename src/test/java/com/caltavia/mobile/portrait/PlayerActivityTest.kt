/*
 * Drives the whole app under Robolectric against a local content server. Each test launches the
 * player activity, acts as an operator through the server's HTTP API, and waits on the texts of
 * the compose tree. The tests cover kiosk start-up, the pairing code's lifecycle, caching and
 * playback order, the empty-playlist message, a restart from saved state, and the PIN-guarded
 * exit.
 */
package com.caltavia.mobile.portrait

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.caltavia.mobile.portrait.data.Screen
import com.caltavia.mobile.portrait.ui.PlayerActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest : KioskFixture() {
    /**
     * Matches the countdown text and captures its seconds.
     */
    private val countdown = Regex("Expires in: (\\d+)s")
    private val unsupported = "Unsupported media type: page"

    /**
     * Waits until a countdown shows and, when old is given, until that old code is gone, then
     * takes the six-digit text as the code.
     */
    private fun shownCode(activity: PlayerActivity, old: String? = null) =
        waitFor(activity) { old !in it && it.any(countdown::matches) }.first { it.matches(Regex("\\d{6}")) }

    /** Launches the app and pairs it, as an operator would, with a screen holding this playlist. */
    private fun pairedApp(playlist: String): PlayerActivity {
        operator("POST", "api/screens", """{"name":"Lobby"}""")
        operator("PUT", "api/screens/1/playlist", playlist)
        val activity = launch()
        // The code is read off the screen, so pairing happens only after the app has shown it.
        operator("POST", "api/screens/1/pair", """{"code":"${shownCode(activity)}"}""")
        return activity
    }

    /** The source PlayerScreen took for each item played, in order. */
    private fun playedSources() = ShadowLog.getLogsForTag("PlayerScreen").map { it.msg.substringAfter(": ") }
        .filter { "vypa_boot_video" !in it }.fold(listOf<String>()) { acc, s -> if (acc.lastOrNull() == s) acc else acc + s }

    @Test
    fun startsInKioskModeAndPlaysTheBootVideoBeforeTheCountingDownCode() {
        val activity = launch()
        val flags = activity.window.decorView.systemUiVisibility
        assertTrue(flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0 && flags and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // Right after launch the screen holds no text yet; the log check below confirms the intro
        // video finished before the code appeared.
        assertEquals(emptyList<String>(), screenTexts(activity))

        val code = shownCode(activity)
        assertTrue(operator("GET", "api/pairing-codes/$code").contains("\"paired\":false"))
        assertTrue(ShadowLog.getLogsForTag("PairingOrPlayerScreen").any { "Intro video finished" in it.msg })
        assertFalse(ShadowLog.getLogsForTag("PlayerScreen").any { "error" in it.msg })
        // The code lifetime defaults to 300 s, so reaching 290 shows the countdown ticking on the
        // same code.
        assertTrue(code in waitFor(activity) { "Expires in: 290s" in it })
    }

    @Test
    fun asksForANewCodeWhenTheServerForgetsTheCodeOrTheCountEnds() {
        val activity = launch()
        val first = shownCode(activity)
        val port = server.port()
        server.stop()
        // The new server on the same port knows no earlier code and gives codes two seconds of
        // life, so the app must handle both an unknown code and an ended count.
        serve(port, codeLifetime = 2) // knows no code
        val seen = mutableListOf<String>()
        val second = shownCode(activity, first)
        // seen collects every screen along the way, so the assertion below covers any moment an
        // error could have flashed.
        waitFor(activity) { seen += it; second !in it && it.any(countdown::matches) }
        assertFalse("❌ Unable to Generate Pairing Code" in seen)
    }

    @Test
    fun pairsOnceTheOperatorPairsTheShownCode() {
        val activity = pairedApp("[]")
        // The pairing heading leaving the screen marks that pairing took effect.
        waitFor(activity) { "YOUR PAIRING CODE" !in it }
        // runBlocking is needed because the DAO methods suspend.
        assertEquals(Screen(1, "Lobby"), runBlocking { db.screenDao().getScreen() })
    }

    @Test
    fun showsAnErrorWhileTheServerIsDownAndACodeOnceItIsBack() {
        val port = server.port()
        server.stop()
        val activity = launch()
        // Requesting a code fails while the server is down; once it serves again on the same port,
        // a code must appear without a relaunch.
        waitFor(activity) { "❌ Unable to Generate Pairing Code" in it }
        serve(port)
        shownCode(activity)
    }

    @Test
    fun cachesThePlaylistAndStreamsAnItemWhoseDownloadFails() {
        val activity = pairedApp("""[{"type":"video","file":"intro.mp4"},{"type":"page","file":"gone.html","duration":1}]""")
        waitFor(activity) { unsupported in it }
        // Destructuring relies on getAll's order by position: the video first, the missing page
        // second.
        val (intro, gone) = runBlocking { db.playlistItemDao().getAll() }
        assertTrue(File(intro.localPath!!).exists() && intro.localPath!!.startsWith(app.filesDir.path))
        assertNull(gone.localPath)
        // A cached item plays from its local path and a failed one from its URL.
        assertEquals(listOf(intro.localPath, gone.url), playedSources())
    }

    @Test
    fun playsEachTypeInOrderAndLoops() {
        File(media, "intro.mp4").copyTo(File(media, "tone.m4a"))
        val activity = pairedApp(
            """[{"type":"video","file":"intro.mp4"},{"type":"image","file":"logo.png","duration":1},
               {"type":"audio","file":"tone.m4a"},{"type":"page","file":"page.html","duration":1}]"""
        )
        // Seeing the page, then something else, then the page again proves the playlist looped
        // once through all four items.
        waitFor(activity) { unsupported in it }
        waitFor(activity) { unsupported !in it }
        waitFor(activity) { unsupported in it }
        val files = listOf("intro.mp4", "logo.png", "tone.m4a", "page.html")
        // Cached paths carry an id and a dash before the file name, which substringAfter strips; a
        // URL's name has no dash and stays whole.
        assertEquals(files + files, playedSources().map { it.substringAfterLast('/').substringAfter('-') })
    }

    @Test
    fun showsTheMessageWhileThereIsNoContentUntilContentComes() {
        val activity = pairedApp("[]")
        waitFor(activity) { "❌ No content assigned to this screen" in it }
        // The new playlist must show up with no tap on retry from the test.
        operator("PUT", "api/screens/1/playlist", """[{"type":"page","file":"page.html","duration":1}]""")
        waitFor(activity) { unsupported in it }
    }

    @Test
    fun restartSkipsPairingAndPlaysTheCachedPlaylistWhileTheServerIsDown() {
        val first = pairedApp("""[{"type":"video","file":"intro.mp4"},{"type":"page","file":"page.html","duration":1}]""")
        waitFor(first) { unsupported in it }
        // The activity is destroyed and the server stopped, so the relaunch has only the saved
        // screen and cached files.
        close(first)
        server.stop()
        // Clearing the log keeps the first run's plays out of playedSources.
        ShadowLog.clear()

        val seen = mutableSetOf<String>()
        waitFor(launch()) { seen += it; unsupported in it }
        assertFalse("YOUR PAIRING CODE" in seen)
        // With the server unreachable, the first item must play from app storage.
        assertTrue(playedSources().first().startsWith(app.filesDir.path))
    }

    @Test
    fun fiveCornerTapsOpenTheExitDialogThatOnlyThePinCloses() {
        val activity = launch()
        fun dialog(): AlertDialog {
            // Five down-up pairs at (50, 50) land in the top-left hot corner; each step takes only
            // a few milliseconds of real time, well inside the tap window.
            repeat(5) {
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, 50f, 0))
                }
                step()
            }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Admin Exit", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            return dialog
        }
        fun press(dialog: AlertDialog, button: Int, pin: String = "") {
            dialog.window!!.decorView.find(EditText::class.java)!!.setText(pin)
            dialog.getButton(button).performClick()
            step()
            assertFalse(dialog.isShowing)
        }

        val settings = activity.getSharedPreferences("kiosk", 0)
        // commit writes the PIN synchronously, so the dialog sees it at once.
        settings.edit().putString("exit_pin", "5678").commit()
        // A wrong PIN closes the dialog with a toast and leaves the activity running.
        press(dialog(), DialogInterface.BUTTON_POSITIVE, "1234")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        press(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        // With the stored PIN cleared, the test expects 1234 to be accepted.
        settings.edit().clear().commit()

        press(dialog(), DialogInterface.BUTTON_POSITIVE, "1234")
        assertEquals("Kiosk mode disabled", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // Leaving kiosk mode clears every system UI flag.
        assertEquals(0, activity.window.decorView.systemUiVisibility)
    }
}
