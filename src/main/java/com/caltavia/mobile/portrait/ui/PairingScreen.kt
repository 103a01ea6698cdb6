/*
 * Draws the device-pairing screen: a blue full-screen backdrop with one centered column that shows
 * either a loading message or the pairing code with its countdown, then six registration steps and
 * a logo. The composable keeps no state of its own. The caller passes pairingCode and
 * expiresInSeconds and must recompose with new values for the code or countdown on screen to
 * change. A null code picks the loading branch, and both branches are followed by the same steps
 * section and logo. Each step string is split at its first " - " so that the label and the
 * instruction can be styled differently.
 */
package com.caltavia.mobile.portrait.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavia.mobile.portrait.R

/**
 * Both font families are built once, when the file's top-level values are first used, and are
 * reused on every recomposition; being public and top-level, they are visible to other code in the
 * package.
 */
val franklinGothic = FontFamily(Font(R.font.franklin_gothic_heavy))
val arial = FontFamily(Font(R.font.arial_regular))


/**
 * Both parameters have defaults, so calling with no arguments shows the loading text.
 * expiresInSeconds is printed unchanged, so 0 or a negative number appears literally, e.g.
 * "Expires in: 0s".
 */
@Composable
fun PairingScreen(
    pairingCode: String? = null,
    expiresInSeconds: Int = 0
) {
    // This Box only paints the background colour; all layout happens in the Column inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0047FF))
    ) {
        // Arrangement.Center centers the whole stack vertically. The column does not scroll, so
        // every section has to fit within the screen height minus the 24 dp of vertical padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ===== Pairing Code / Loading =====
            if (pairingCode == null) {
                // Shown only while pairingCode is null. This branch has no countdown, so
                // expiresInSeconds is ignored here.
                Text(
                    text = "Generating pairing code...",
                    color = Color.White,
                    fontSize = 30.sp,
                    fontFamily = arial,
                )
            } else {
                // This top gap exists only in the code branch, which shifts the centered stack
                // compared with the loading state.
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = "YOUR PAIRING CODE",
                    color = Color.White,
                    fontSize = 25.sp,
                    fontFamily = franklinGothic,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))

                // The frame is fixed at 250 by 100 dp; a code wider than 250 dp at 35 sp wraps
                // onto more lines inside it.
                Box(
                    modifier = Modifier
                        .width(250.dp)
                        .height(100.dp)
                        .border(BorderStroke(3.dp, Color.White))
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = pairingCode,
                        color = Color(0xFFFCFF00),
                        fontSize = 35.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = franklinGothic,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                // The seconds value is interpolated with an "s" suffix, e.g. 45 renders as
                // "Expires in: 45s".
                Text(
                    text = "Expires in: ${expiresInSeconds}s",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontFamily = arial
                )

            }

            // Separates whichever branch was rendered from the steps section.
            Spacer(modifier = Modifier.height(36.dp))

            // ===== Registration Steps =====
            Text(
                text = "REGISTRATION STEPS",
                color = Color(0xFFFCFF00),
                fontSize = 25.sp,
                fontFamily = franklinGothic,
                textDecoration = TextDecoration.Underline
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The list is rebuilt on every recomposition. Each entry must contain " - " to get the
            // two-tone styling. The "\n\n" in step 6 renders as a blank line inside that step's
            // single Text.
            val steps = listOf(
                "STEP 1 - LOGIN TO YOUR ACCOUNT",
                "STEP 2 - GO TO SCREENS & “ADD (YOUR FIRST) SCREEN”",
                "STEP 3 - TYPE IN YOUR SCREEN NAME & “ADD SCREEN”",
                "STEP 4 - ON THE “SCREENS” LIST, CLICK THE “PAIR” BUTTON",
                "STEP 5 - TYPE IN THE 6-DIGIT REGISTRATION CODE ABOVE",
                "STEP 6 - CLICK ON PAIR DEVICE.\n\nTHE SCREEN SHOULD PAIR SUCCESSFULLY."
            )
            // One Text is emitted per step, so six lines in all, each with 3 dp of vertical
            // padding.
            for (step in steps) {
                // limit = 2 splits only at the first " - ", e.g. "STEP 1 - LOGIN TO YOUR ACCOUNT"
                // gives ["STEP 1", "LOGIN TO YOUR ACCOUNT"]; any later " - " stays inside the
                // second part.
                val parts = step.split(" - ", limit = 2)
                val annotated = buildAnnotatedString {
                    // The label before the separator gets the yellow heading style.
                    withStyle(
                        style = SpanStyle(
                            color = Color(0xFFFCFF00),
                            fontWeight = FontWeight.Normal,
                            fontFamily = franklinGothic
                        )
                    ) { append(parts[0]) }

                    // Splitting removed the separator, so it is added back as its own white span;
                    // this happens even when the string had no separator.
                    withStyle(
                        style = SpanStyle(
                            color = Color.White,
                            fontFamily = arial
                        )
                    ) { append(" - ") }

                    // A string without " - " yields a one-element list, and reading parts[1] would
                    // then throw IndexOutOfBoundsException.
                    if (parts.size > 1) {
                        withStyle(
                            style = SpanStyle(
                                color = Color.White,
                                fontFamily = arial
                            )
                        ) { append(parts[1]) }
                    }
                }
                // The spans set no size, so the 20 sp here applies to the whole step;
                // TextAlign.Center centers each wrapped line.
                Text(
                    text = annotated,
                    modifier = Modifier.padding(vertical = 3.dp),
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Gap between the last step and the logo.
            Spacer(modifier = Modifier.height(32.dp))

            // ===== VYPA Logo =====
            Image(
                painter = painterResource(id = R.drawable.vypa_logo),
                contentDescription = "VYPA logo",
                modifier = Modifier
                    .width(500.dp)
                    .height(200.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
