/*
 * Runs a full-screen activity and offers a PIN dialog that leaves it. onCreate sets the legacy
 * system-UI flags before installing the Compose content. showExitPinDialog compares the typed
 * digits with the "exit_pin" value in the "kiosk" preferences; on a match it clears those flags
 * and finishes the activity passed in as context.
 */
package com.caltavia.mobile.portrait.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog

/** The launcher activity: a full-screen kiosk that shows [kioskContent]. */
class PlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system bars stay hidden until the exit PIN clears these flags.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            // IMMERSIVE_STICKY lets an edge swipe show the bars briefly before they hide again.
            // The LAYOUT_* flags lay the content out as if the bars were absent, so it does not
            // resize when they appear.
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContent(content = kioskContent)
    }
}

/**
 * context must be the running ComponentActivity: the cast in the Unlock handler throws
 * ClassCastException for any other context.
 */
fun showExitPinDialog(context: Context) {
    val input = EditText(context).apply {
        // This gives a numeric keypad and masks the digits as they are typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    AlertDialog.Builder(context)
        .setTitle("Admin Exit")
        .setMessage("Enter PIN to exit kiosk mode")
        .setView(input)
        .setPositiveButton("Unlock") { dialog, _ ->
            // The device's "exit_pin" setting, 1234 until one is stored.
            val pin = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).getString("exit_pin", "1234")
            // This is an exact string comparison, so leading zeros count: "01234" does not match
            // "1234".
            if (input.text.toString() == pin) {
                // Disable kiosk mode
                val activity = context as ComponentActivity
                // Setting 0 clears every flag set in onCreate, bringing the system bars back
                // before the activity closes.
                activity.window.decorView.systemUiVisibility = 0

                Toast.makeText(context, "Kiosk mode disabled", Toast.LENGTH_SHORT).show()
                // finish ends only this activity, not the whole process.
                activity.finish() // close the app
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            // The dialog closes after a wrong PIN too, so another attempt needs a new call to this
            // function.
            dialog.dismiss()
        }
        .setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}
