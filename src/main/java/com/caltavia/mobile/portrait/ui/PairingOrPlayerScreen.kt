/*
 * Chooses what the app shows: a bundled startup video first, then a loading, error, pairing-code
 * or player screen. One database and repository are built and shared by both view models. The
 * screen view model also receives the pairing view model. Their observed state feeds a when-chain
 * in which the first true branch wins.
 */
package com.caltavia.mobile.portrait.ui

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavia.mobile.portrait.data.AppDatabase
import com.caltavia.mobile.portrait.data.PlaylistItemUI
import com.caltavia.mobile.portrait.data.ScreenRepository
import com.caltavia.mobile.portrait.network.ApiService
import com.caltavia.mobile.portrait.viewmodel.PairingViewModel
import com.caltavia.mobile.portrait.viewmodel.PairingViewModelFactory
import com.caltavia.mobile.portrait.viewmodel.ScreenViewModel
import com.caltavia.mobile.portrait.viewmodel.ScreenViewModelFactory

@Composable
fun PairingOrPlayerScreen() {
    val context = LocalContext.current
    // remember keeps the database and repository across recompositions, so they are not rebuilt on
    // every state change.
    val db = remember { AppDatabase.getDatabase(context) }
    val repository = remember {
        ScreenRepository(context, ApiService, db.screenDao(), db.playlistItemDao())
    }

    // viewModel returns the existing instance for this owner, so the factory is used only when the
    // view model is first created.
    val pairingViewModel: PairingViewModel = viewModel(
        factory = PairingViewModelFactory(repository)
    )
    // The pairing view model must exist before this point because the screen view model's factory
    // takes it.
    val screenViewModel: ScreenViewModel = viewModel(
        factory = ScreenViewModelFactory(LocalContext.current.applicationContext, repository, pairingViewModel)
    )

    val pairingCode by pairingViewModel.pairingCode
    val isPaired by pairingViewModel.isPaired
    val remainingTime by pairingViewModel.remainingTime
    val error by pairingViewModel.errorMessage
    val localScreen by pairingViewModel.localScreen.collectAsState()

    val screen by screenViewModel.screen.collectAsState()
    val playlistItems by screenViewModel.playlistItems.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    val loading by screenViewModel.isLoading.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()

    // Held with plain remember, so the boot video plays again whenever this composable re-enters
    // composition, such as after activity recreation.
    var bootPlaybackFinished by remember { mutableStateOf(false) }

    when {
        // Checked first, so loading, errors and pairing stay hidden until the video's
        // onPlaybackEnded sets the flag.
        !bootPlaybackFinished -> {
            val bootUri = Uri.parse("asset:///vypa_boot_video.mp4")
            // Both url and localPath point at the bundled asset.
            val bootItem = PlaylistItemUI(
                id = -1,
                name = "Startup Video",
                type = "video",
                url = bootUri.toString(),
                duration = 0,
                localPath = bootUri.toString()
            )
            PlayerScreen(
                item = bootItem,
                onPlaybackEnded = {
                    bootPlaybackFinished = true
                    Log.d("PairingOrPlayerScreen", "✅ Intro video finished — proceeding to playback")
                }
            )
        }

        loading -> LoadingScreen()

        // The same heading is shown for every error message, and the retry action resets pairing.
        error != null -> ErrorScreen("Unable to Generate Pairing Code") {
            pairingViewModel.resetPairing()
        }

        !isPaired -> PairingScreen(pairingCode, remainingTime)

        else -> {
            // The locally stored screen is preferred over the view model's screen. If both are
            // null, loading shows until one arrives.
            val currentScreen = localScreen ?: screen
            if (currentScreen != null) {
                PlayerContainer(
                    screenViewModel = screenViewModel,
                    screenId = currentScreen.id
                )
            } else {
                LoadingScreen()
            }
        }
    }
}
