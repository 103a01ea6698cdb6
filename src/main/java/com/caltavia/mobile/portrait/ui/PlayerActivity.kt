package com.caltavia.mobile.portrait.ui

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog

/**
 * The input is numeric and masked. A matching PIN clears the system UI flags and finishes the
 * activity. Any other entry only shows a toast.
 */
fun showExitPinDialog(context: Context) {
    val input = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    AlertDialog.Builder(context)
        .setTitle("Admin Exit")
        .setMessage("Enter PIN to exit kiosk mode")
        .setView(input)
        .setPositiveButton("Unlock") { dialog, _ ->
            if (input.text.toString() == "1234") { // HARD-CODED PIN
                // Disable kiosk mode
                val activity = context as ComponentActivity
                // Setting this to 0 clears every systemUiVisibility flag, so hidden system bars
                // can show again.
                activity.window.decorView.systemUiVisibility = 0

                Toast.makeText(context, "Kiosk mode disabled", Toast.LENGTH_SHORT).show()
                activity.finish() // close the app
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        .setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}
