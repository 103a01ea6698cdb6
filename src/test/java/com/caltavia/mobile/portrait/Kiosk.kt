package com.caltavia.mobile.portrait

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.caltavia.mobile.portrait.data.AppDatabase
import com.caltavia.mobile.portrait.network.ApiService
import com.caltavia.mobile.portrait.ui.PlayerActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ContentServer

fun <T> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** The texts on the activity's screen, in the order of its compose semantics tree. */
fun screenTexts(activity: Activity): List<String> =
    activity.window.decorView.find(ViewRootForTest::class.java)?.semanticsOwner?.getAllSemanticsNodes(false).orEmpty()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

/** Moves the main looper's clock on by 50 ms, then lets background threads catch up. */
fun step(pauseMs: Long = 10) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(pauseMs)
}

/** Each test starts from an empty database and its own stand-in server and media folder. */
open class KioskFixture {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val db = AppDatabase.getDatabase(app)
    val media: File = Files.createTempDirectory("media").toFile()
    lateinit var server: ContentServer
    private val launched = mutableListOf<ActivityController<PlayerActivity>>()

    @Before
    fun startServer() {
        thread { db.clearAllTables() }.join()
        File("src/main/assets/vypa_boot_video.mp4").copyTo(File(media, "intro.mp4"))
        File("src/main/res/drawable/vypa_logo.png").copyTo(File(media, "logo.png"))
        serve(0)
    }

    @After
    fun stopAll() {
        launched.filter { !it.get().isDestroyed }.forEach { close(it.get()) }
        repeat(5) { step() } // the closed app's last frame, which the next test's app would wait on
        server.stop()
    }

    fun serve(port: Int, codeLifetime: Int = 300) {
        server = ContentServer(port, media.toPath(), codeLifetime)
        ApiService.baseUrl = "http://localhost:${server.port()}/"
    }

    fun launch(): PlayerActivity = Robolectric.buildActivity(PlayerActivity::class.java).setup().also { launched += it }.get()

    /** Closes the app for good, as when its process ends. */
    fun close(activity: PlayerActivity) = launched.first { it.get() == activity }.pause().stop().destroy()

    /** An operator's call, as curl would make it. */
    fun operator(method: String, path: String, body: String? = null): String {
        val request = Request.Builder().url(ApiService.baseUrl + path).method(method, body?.toRequestBody()).build()
        return OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }

    /** Runs the app until its screen's texts meet the condition, for 30 s of real time at most. */
    fun waitFor(activity: Activity, condition: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            val texts = screenTexts(activity)
            if (condition(texts)) return texts
            check(System.currentTimeMillis() < end) { "timed out on screen $texts" }
            step()
        }
    }
}
