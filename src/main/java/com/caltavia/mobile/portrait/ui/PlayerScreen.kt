/*
 * Shows one playlist item full-screen in Compose, preferring a cached local file that exists and
 * otherwise the remote URL, then picking a video, image or audio composable by the item's type, or
 * a message for any other type. Video and audio each build an ExoPlayer remembered per source
 * string, which starts playing at once. A listener, added inside a DisposableEffect, copies the
 * player state into Compose state and calls onPlaybackEnded when playback ends or fails. Disposing
 * the effect releases the player. A source beginning with "/" becomes a file URI, and any other
 * source is parsed as a URI string.
 */
package com.caltavia.mobile.portrait.ui

import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import com.caltavia.mobile.portrait.R
import com.caltavia.mobile.portrait.data.PlaylistItemUI
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val TAG = "PlayerScreen"

@Composable
fun PlayerScreen(
    item: PlaylistItemUI,
    onPlaybackEnded: () -> Unit
) {
    // 🔹 Decide what source to use
    val mediaSource = if (!item.localPath.isNullOrEmpty() && File(item.localPath).exists()) {
        // The file check runs on every recomposition, so a localPath that is set but whose file is
        // gone falls back to item.url.
        Log.d(TAG, "🎵 Using cached file: ${item.localPath}")
        item.localPath
    } else {
        Log.d(TAG, "🌐 Streaming from remote: ${item.url}")
        item.url
    }

    // Matching is case-insensitive, so "Video" or "VIDEO" reaches VideoPlayer, while the else
    // branch shows the type with its original casing.
    when (item.type.lowercase()) {
        "video" -> VideoPlayer(mediaSource, onPlaybackEnded)
        "image" -> ImagePlayer(mediaSource)
        "audio" -> AudioPlayer(mediaSource, onPlaybackEnded)
        else -> UnsupportedTypeScreen(type = item.type)
    }
}

@Composable
fun ImagePlayer(source: String) {
    val painter = rememberAsyncImagePainter(
        model = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)
    )
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun VideoPlayer(source: String, onPlaybackEnded: () -> Unit) {
    val context = LocalContext.current

    // Convert to Uri (file or remote)
    val mediaUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)

    // Resize mode of the player view, chosen from the video orientation
    var resizeMode by remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    // This starts true so the spinner shows before the first state callback arrives, and after
    // that it is true only while the player is in STATE_BUFFERING.
    var isLoading by remember { mutableStateOf(true) }

    // Build custom data source factory (supports both local and remote)
    val dataSourceFactory = DefaultDataSource.Factory(context)

    // Build ExoPlayer with media source factory
    val exoPlayer = remember(source) {
        // The player is keyed on source, so a new source string builds a new player. A new player
        // changes the DisposableEffect key, whose disposal releases the old player.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(mediaUri))
                prepare()
                playWhenReady = true
            }
    }

    // Keying on the player attaches a fresh listener to each new player. onDispose detaches the
    // listener before release, so no callbacks reach Compose state from a released player.
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // IDLE, READY and ENDED all clear isLoading.
                isLoading = (state == Player.STATE_BUFFERING)
                if (state == Player.STATE_ENDED) {
                    onPlaybackEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "🎥 Video error: ${error.message}")
                // A playback error is reported as an end, so the caller moves on instead of
                // waiting forever.
                onPlaybackEnded()
            }
        }
        exoPlayer.addListener(listener)

        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    // Wait for the video format, then fit landscape and fill portrait videos
    LaunchedEffect(exoPlayer) {
        // This polls every 50 ms until the player reports a video format. If none ever arrives,
        // the loop runs until the effect is cancelled, for example when the player changes or
        // leaves composition.
        while (exoPlayer.videoFormat == null && isActive) {
            delay(50)
        }
        exoPlayer.videoFormat?.let { format ->
            val width = format.width
            val height = format.height
            // For example, 1920x1080 or a square 1080x1080 gets FIT, while 1080x1920 gets FILL,
            // which stretches the video to the view and ignores its aspect ratio.
            resizeMode = if (width >= height) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator()
        }

        // The factory runs once per view, so a later player or resizeMode reaches the view only
        // through update.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exoPlayer
                    // With the controller off, the view shows no transport controls, and playback
                    // is driven only by the player set up above.
                    useController = false
                    this.resizeMode = resizeMode
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.player = exoPlayer
                view.resizeMode = resizeMode
            }
        )
    }
}

@Composable
fun AudioPlayer(source: String, onPlaybackEnded: () -> Unit) {
    val context = LocalContext.current
    val mediaUri = if (source.startsWith("/")) Uri.fromFile(File(source)) else Uri.parse(source)

    // States to track loading and playing
    var isLoading by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(false) }

    // Initialize ExoPlayer for audio-only
    val exoPlayer = remember(source) {
        // No media source factory is given here, so the builder's default one handles both file
        // and remote URIs.
        ExoPlayer.Builder(context)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(mediaUri))
                prepare()
                playWhenReady = true
            }
    }

    // Listen for player state changes
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                isLoading = state == Player.STATE_BUFFERING
                // This derives isPlaying from the state, and onIsPlayingChanged then overwrites it
                // with the player's own isPlaying whenever that changes.
                isPlaying = (state == Player.STATE_READY && exoPlayer.playWhenReady)
                if (state == Player.STATE_ENDED) onPlaybackEnded()
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlayerError(error: PlaybackException) {
                // This logs under its own tag rather than TAG.
                Log.e("AudioPlayer", "🎵 Audio error: ${error.message}")
                onPlaybackEnded()
            }
        }
        exoPlayer.addListener(listener)

        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Order matters, because buffering shows the spinner even while audio is mid-play, and
        // only a non-buffering playing player shows the GIF.
        when {
            // 🌀 Loading spinner while buffering
            isLoading -> {
                CircularProgressIndicator()
            }

            // 🎚️ Show GIF animation while playing
            isPlaying -> {
                AudioGifAnimation()
            }

            // ⏸️ Show paused state
            else -> {
                // This shows whenever the player is neither buffering nor playing, such as idle,
                // ended, or ready with playWhenReady off.
                Text("Audio paused", textAlign = TextAlign.Center)
            }
        }
    }
}
@Composable
fun AudioGifAnimation() {
    val context = LocalContext.current
    // The loader is built once per composition of this composable, and the GIF decoder lets Coil
    // decode and animate the GIF frames.
    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components {
                add(GifDecoder.Factory()) // .gif decoder
            }
            .build()
    }

    // An android.resource URI with the package name and raw resource id lets Coil load the bundled
    // file like any other URI.
    val gifUri = Uri.parse("android.resource://${context.packageName}/${R.raw.audio_mix}")
    Log.d("AudioGifAnimation", "Loading centered GIF: $gifUri")

    val painter = rememberAsyncImagePainter(
        model = gifUri,
        imageLoader = imageLoader
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(0.dp)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The animation takes 80% of the width and height of the black box, and Fit keeps its
        // aspect ratio within that area.
        Image(
            painter = painter,
            contentDescription = "Playing animation",
            modifier = Modifier
                .fillMaxWidth(0.8f) // relative to the panel
                .fillMaxHeight(0.8f)
                       ,
            contentScale = ContentScale.Fit
        )
    }
}




@Composable
fun UnsupportedTypeScreen(type: String) {
    // This screen has no callback, so it never calls onPlaybackEnded.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text("Unsupported media type: $type")
    }
}
