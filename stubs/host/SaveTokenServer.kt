// Stand-in for the site's save_token API (https://app-host.example/api/save_token), which can't be had here:
// an HTTPS server on 127.0.0.1:443 that takes the form fields user_id and token and keeps the token for that user.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object SaveTokenServer {
    val tokens = ConcurrentHashMap<String, String>()

    init {
        val password = "app-host".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/app-host.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            createContext("/api/save_token") { exchange ->
                val form = String(exchange.requestBody.readBytes()).split("&").filter { "=" in it }
                    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                tokens[form.getValue("user_id")] = form.getValue("token")
                val answer = "saved".toByteArray()
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            start()
        }
    }
}
