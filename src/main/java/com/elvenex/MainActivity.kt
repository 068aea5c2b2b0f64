/*
 * Wraps a fixed home page in a WebView and links it to Firebase Cloud Messaging. onCreate sets up
 * the WebView, subscribes to topics and installs a WebViewClient that sends certain schemes to
 * other apps. MyWebChromeClient watches the page console for a "userId:" line, saves the id in the
 * "fast" preferences and calls getToken, which posts the id and the FCM token through Volley. File
 * uploads go through uploadMessage: onShowFileChooser stores the WebView callback and starts a
 * chooser with REQUEST_SELECT_FILE, then onActivityResult delivers the result and clears it. Back
 * presses step through the WebView history before leaving the activity.
 */
package com.elvenex

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {
    val homeUrl="https://app-host.example/app"
    private lateinit var mywebview:WebView
    private lateinit var swip:SwipeRefreshLayout
    /**
     * Pending file-chooser callback from the WebView. It is set in onShowFileChooser and cleared
     * once a value is delivered, so at most one is outstanding.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Request code shared by startActivityForResult in onShowFileChooser and the check in
     * onActivityResult.
     */
    val  REQUEST_SELECT_FILE = 100

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mywebview=findViewById(R.id.webview)
        swip=findViewById(R.id.swipto)
        val settings = mywebview.settings
        settings.javaScriptEnabled = true
        settings.setAllowContentAccess(true)
        settings.allowFileAccessFromFileURLs
        settings.setDomStorageEnabled(true)
        // The chrome client gets the activity itself so it can reach uploadMessage,
        // getSharedPreferences and getToken.
        mywebview.setWebChromeClient(MyWebChromeClient(this))

        // WebView in dark mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true)
            }
        } else {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_AUTO)
            }
        }
        mywebview.loadUrl(homeUrl)
        // Pulling to refresh reloads the home page, not the current page. The spinner is stopped
        // in onPageFinished.
        swip.setOnRefreshListener {initiateRefresh() }
        FirebaseMessaging.getInstance().subscribeToTopic("weather")
        // Only the "notify" subscription logs its outcome; the "weather" subscription is not
        // checked.
        FirebaseMessaging.getInstance().subscribeToTopic("notify").addOnCompleteListener { task ->
            var msg = "subscribed"
            if (!task.isSuccessful) {
                msg = "faild"
            }
            Log.d("applog", msg)
        }

        mywebview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Stops the refresh spinner after any finished load, including navigation that was
                // not started by a swipe.
                swip.isRefreshing=false
            }

            override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
                // Returning true keeps these URLs out of the WebView. Any other URL returns false
                // and loads in place.
                if(url.startsWith("tel:")|| url.startsWith("whatsapp:")||url.startsWith("intent://")||url.startsWith("http://")){
                    val intent = if (url.startsWith("intent://")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).apply { selector = null }
                        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        this@MainActivity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "Cannot open link", Toast.LENGTH_LONG).show()
                    }
                    return true
                }

                return false
            }
        }
    }
    private fun initiateRefresh(){mywebview.loadUrl(homeUrl)}
    override fun onActivityResult(requestCode: Int, resultCode: Int,data: Intent?) {
        // A result with no pending callback is ignored. Otherwise parseResult turns the chooser
        // result into a Uri array, or null when cancelled. The callback is then cleared because
        // each one may be answered only once.
        if (requestCode == REQUEST_SELECT_FILE){

            if (uploadMessage == null)
                return

            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Chrome client that gets console messages and file-chooser requests from the page and acts on
     * them through the owning MainActivity.
     */
    class MyWebChromeClient(var context: MainActivity) : WebChromeClient() {

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Access console message from JavaScript
            val message = consoleMessage!!.message()
            Log.i("applog", message)
            // The id is everything after the first seven characters, so "userId:42" stores "42".
            // It is saved before getToken runs so the token request can read it back from
            // preferences.
            if(message.contains("userId:")) {
                val userId =message.substring(7)
                Log.i("applog", "ConseolContainMessageIdm$userId")
                val prefmessage =context.getSharedPreferences("fast", Context.MODE_PRIVATE)
                val editor = prefmessage.edit()
                editor.putString("user_id",  message.substring(7))
                editor.apply()
                context.getToken(context)
            }
            return super.onConsoleMessage(consoleMessage)
        }
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            // A callback still pending from an earlier chooser is answered with null before it is
            // replaced, since the WebView expects every callback to receive a value.
            if(context.uploadMessage != null) {
                context.uploadMessage!!.onReceiveValue(null)
                context.uploadMessage = null
            }

            context.uploadMessage = filePathCallback

            val intent = fileChooserParams.createIntent()
            try
            {
                context.startActivityForResult(intent, context.REQUEST_SELECT_FILE)
            }
            catch (e:ActivityNotFoundException)
            {
                // If no activity can show the chooser, the callback is dropped and false tells the
                // WebView that no chooser was opened.
                context.uploadMessage = null
                Toast.makeText(context, "Cannot open file chooser", Toast.LENGTH_LONG).show()
                return false
            }

            return true
        }
    }
    /**
     * Fetches the current FCM token asynchronously and, on success, sends it with the stored user
     * id. A failure is only logged.
     */
    fun getToken(context: Context){
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->

            if (!task.isSuccessful) {
                Log.w("Applog", "FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            sendRegistrationToServer(token, context)


        }
    }
    /**
     * Posts the token as form parameters using a new Volley queue on each call; both listeners
     * stop the queue once the single request ends. getParams runs when the request is sent, so it
     * reads whatever user_id is stored at that moment, or "0" if none has been saved.
     */
    private fun sendRegistrationToServer(token: String, context: Context) {
        val prefmessage =context.getSharedPreferences("fast", Context.MODE_PRIVATE)
        val queue = Volley.newRequestQueue(context)
        val url = "https://app-host.example/api/save_token"
        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener<String?> { response -> queue.stop() },
            Response.ErrorListener { error -> error.printStackTrace(); queue.stop() }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["user_id"] = prefmessage.getString("user_id", "0")!!
                params["token"] = token
                return params
            }
        }
        queue.add(stringRequest)

    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(mywebview.canGoBack()){
                mywebview.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
