/*
 * Entry activity that shows the splash screen, draws edge to edge and hosts the Compose root,
 * handing it the app's ObmetroApp instance.
 */
package app.obmetro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.obmetro.ui.ObmetroRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as that API requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ObmetroRoot(application as ObmetroApp) }
    }
}
