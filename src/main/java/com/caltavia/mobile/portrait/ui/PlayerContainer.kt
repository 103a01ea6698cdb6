/*
 * Chooses what the paired player shows from the screen view model's state flows: an error with a
 * retry, download progress, a spinner, or the playlist items one after another. Each item is drawn
 * inside a key on a play counter, so bumping the counter drops the previous item's composition and
 * its timer and starts the next item fresh.
 */
package com.caltavia.mobile.portrait.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltavia.mobile.portrait.viewmodel.ScreenViewModel
import kotlinx.coroutines.delay

/** The caching progress, the message when there is nothing to play, else the items in a loop. */
@Composable
fun PlayerContainer(screenViewModel: ScreenViewModel, screenId: Int) {
    val items by screenViewModel.playlistItems.collectAsState()
    val message by screenViewModel.playlistMessage.collectAsState()
    val cacheState by screenViewModel.cacheState.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()
    // Counts every item played, so a playlist of one item starts again too.
    var played by remember { mutableIntStateOf(0) }

    when {
        // The lambda runs loadPlaylist again for this screen; the message clears only once a fetch
        // returns items.
        message != null -> ErrorScreen(message!!) { screenViewModel.loadPlaylist(screenId) }

        cacheState.isCaching -> Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("Downloading content... ${cacheState.progress}%")
            Spacer(Modifier.height(12.dp))
            // Progress is a whole percentage from 0 to 100, so it is scaled to the 0 to 1 fraction
            // the indicator takes.
            LinearProgressIndicator(progress = { cacheState.progress / 100f })
        }

        !readyToPlay || items.isEmpty() -> LoadingScreen()

        else -> key(played) {
            // The modulo wraps the counter: with three items, plays 0, 1 and 2 show items 0, 1 and
            // 2, and play 3 shows item 0 again.
            val item = items[played % items.size]
            val next: () -> Unit = { played++ }
            // Videos and audio end on their own; images and unknown types last their duration.
            if (item.type.lowercase() !in setOf("video", "audio")) {
                // Keyed on Unit, the delay runs once per key; for an item with duration 5 it waits
                // 5000 ms, then advances.
                LaunchedEffect(Unit) {
                    delay(item.duration * 1000L)
                    next()
                }
            }
            PlayerScreen(item = item, onPlaybackEnded = next)
        }
    }
}
