/*
 * Acts as a small HTTP client for the plugin backend. Every call goes through request, which joins
 * the path to baseUrl, sends a GET, or a POST when a body is given, and returns the response text.
 * The public methods parse that text with org.json into model objects. Missing required fields
 * make getString or getBoolean throw JSONException, while optString and optLong fill in defaults.
 */
package com.meldatia.data

import com.meldatia.model.AppUpdateInfo
import com.meldatia.model.PluginDownloadInfo
import com.meldatia.model.RemotePlugin
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BackendApi(private val baseUrl: String) {
    suspend fun fetchPlugins(): List<RemotePlugin> {
        val items = JSONArray(request("plugins"))
        return List(items.length()) { index ->
            with(items.getJSONObject(index)) {
                RemotePlugin(getString("slug"), getString("name"), getString("version"), getBoolean("recommended"), getBoolean("stable"))
            }
        }
    }

    suspend fun resolvePluginDownload(slug: String, deviceId: String) =
        with(JSONObject(request("plugins/$slug/download?deviceId=$deviceId"))) {
            PluginDownloadInfo(getString("url"), optString("fileHash"), optLong("fileSize"), getString("releaseVersion"))
        }

    suspend fun reportAppStart(deviceId: String) {
        request("app/start", JSONObject().put("deviceId", deviceId).toString())
    }

    suspend fun fetchAppUpdate(versionCode: Int) =
        with(JSONObject(request("app/update?versionCode=$versionCode"))) { AppUpdateInfo(getBoolean("hasUpdate"), optString("versionName")) }

    /**
     * Runs on Dispatchers.IO so callers may suspend from the main thread; any status outside
     * 200..299 becomes an IOException carrying the code, e.g. 404 gives 服务器请求失败（HTTP 404）.
     */
    private suspend fun request(path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("服务器请求失败（HTTP $status）")
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
