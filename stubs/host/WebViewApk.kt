// Stand-in for the WebView APK, a host program that Robolectric lacks: Robolectric shadows that record
// the algorithmic darkening setting of each WebSettings and parse a file chooser's result Intent.
// Registered in src/test/resources/robolectric.properties.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.WeakHashMap

@Implements(WebSettingsCompat::class)
class ShadowWebSettingsCompat {
    companion object {
        private val darkening = WeakHashMap<WebSettings, Boolean>()

        @JvmStatic
        @Implementation
        fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) {
            darkening[settings] = allow
        }

        @JvmStatic
        @Implementation
        fun isAlgorithmicDarkeningAllowed(settings: WebSettings) = darkening[settings] ?: false
    }
}

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
