/*
 * Fills the screen with the pairing-or-player content and watches raw touches for a hidden gesture
 * that opens the exit PIN dialog. The gesture is five touch-downs inside the 200-pixel top-left
 * square, each within 1500 ms of the last. Tap count and last tap time are remembered state, so
 * they persist across recompositions.
 */
package com.caltavia.mobile.portrait.ui

import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext

@OptIn(ExperimentalComposeUiApi::class)
internal val kioskContent: @Composable () -> Unit = {
    val context = LocalContext.current
    val tapCount = remember { mutableStateOf(0) }
    val lastTapTime = remember { mutableStateOf(0L) }

    Box(
        Modifier
            .fillMaxSize()
            // Five quick taps in the top-left corner open the exit PIN dialog.
            .pointerInteropFilter { event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_DOWN && event.x < 200 && event.y < 200) {
                    val now = System.currentTimeMillis()
                    // Touches at 0, 1000 and 2400 ms keep counting because each gap is under 1500;
                    // a gap of 1500 or more restarts at 1.
                    if (now - lastTapTime.value < 1500) {
                        tapCount.value++
                    } else {
                        tapCount.value = 1
                    }
                    lastTapTime.value = now
                    if (tapCount.value >= 5) {
                        // Reset before opening the dialog so that the next opening needs five
                        // fresh taps.
                        tapCount.value = 0
                        showExitPinDialog(context)
                    }
                }
                // Every event is reported as handled, including touches outside the corner.
                true
            },
        contentAlignment = Alignment.TopStart
    ) {
        PairingOrPlayerScreen()
    }
}
