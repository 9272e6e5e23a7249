/*
 * Hosts the Compose app, laying it out edge-to-edge and restyling the system bars from the app's
 * dark-theme reports so bar icons contrast with the current theme.
 */
package com.example

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.EdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        // Without the callback below, the bars would keep the default style from the first
        // enableEdgeToEdge call regardless of the app's theme.
        setContent {
            // Update the system bar styles whenever the app's dark theme changes.
            VeloCodeApp(onDarkThemeChange = { dark ->
                val style = if (dark) {
                    // Transparent scrim; light icons on a dark UI.
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    // Transparent scrims; dark icons on a light UI.
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            })
        }
    }
}
