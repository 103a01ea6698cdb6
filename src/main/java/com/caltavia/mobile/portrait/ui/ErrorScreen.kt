/*
 * Shows the error message and a retry notice centred on screen, and calls onRetry every five
 * seconds for as long as this composable stays in composition.
 */
package com.caltavia.mobile.portrait.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ErrorScreen(message: String, onRetry: () -> Unit) {
    // Keyed on Unit, so the loop starts once on entering composition and is cancelled on leaving;
    // a new onRetry lambda passed later does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(5000)
            onRetry()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("❌ $message")
        Spacer(Modifier.height(12.dp))
        Text("⏳ Retrying...")
    }
}
