/*
 * Manages downloadable plugins for the host app: it lists them from the backend, downloads and
 * verifies plugin APK packages, and installs, replaces, uninstalls, restores and launches them
 * through PluginManager. Installed package names and release versions are written to
 * HostPreferences, and later lookups read them back from there. An install resolves the download
 * info, streams the package into the cache directory with throttled progress callbacks, checks its
 * size and optional SHA-256 hash, then hands the file to PluginManager and deletes it. Plugin
 * loading, installation and removal all run under one mutex, each after ensureInitialized with the
 * plugins directory.
 */
package com.meldatia.data

import android.content.Context
import com.meldatia.model.AppUpdateInfo
import com.meldatia.model.InstalledPluginState
import com.meldatia.model.PluginDownloadInfo
import com.meldatia.model.PluginInstallProgress
import com.meldatia.model.PluginInstallStage
import com.meldatia.model.RemotePlugin
import com.hualuo.plugin.framework.PluginManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PluginRepository(
    context: Context,
    private val api: BackendApi,
    private val preferences: HostPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : PluginRepositoryContract {
    /**
     * Holding the application context keeps the repository from retaining the shorter-lived
     * context it was constructed with.
     */
    private val appContext = context.applicationContext
    /**
     * Installed plugins live under filesDir/hot-plugins, and this directory is passed to every
     * ensureInitialized call.
     */
    private val pluginsDir = File(appContext.filesDir, PLUGINS_DIR_NAME)
    /**
     * Serializes restore, install, uninstall and load work against PluginManager. Kotlin's Mutex
     * is not reentrant, so code inside a withLock block must not call another method here that
     * locks it, or it will suspend forever.
     */
    private val pluginMutex = Mutex()

    override suspend fun restoreInstalledPlugins() = withContext(ioDispatcher) {
        pluginMutex.withLock {
            PluginManager.ensureInitialized(appContext, pluginsDir)
            // Each .apk file is loaded in its own runCatching, so one broken file is skipped
            // without stopping the rest. A missing or unreadable directory makes listFiles return
            // null, and then nothing is loaded.
            pluginsDir.listFiles()
                ?.asSequence()
                ?.filter { it.isPluginFile() }
                ?.forEach { file ->
                    runCatching { PluginManager.loadInstalled(appContext, file.name) }
                }
        }
    }

    override suspend fun fetchPlugins(): List<RemotePlugin> {
        // Recommended plugins come first, then stable ones, then higher versions. For example, a
        // recommended unstable plugin sorts ahead of a stable unrecommended one whatever their
        // versions.
        return api.fetchPlugins().sortedWith(
            compareByDescending<RemotePlugin> { it.recommended }
                .thenByDescending { it.stable }
                .thenByDescending { it.version },
        )
    }

    override suspend fun getInstalledState(plugin: RemotePlugin): InstalledPluginState? = withContext(ioDispatcher) {
        // Returns null when no package name was recorded for the slug, or when PluginManager
        // throws or has no version for that package.
        val packageName = resolvePackageName(plugin) ?: return@withContext null
        val versionCode = runCatching {
            PluginManager.getInstalledVersionCode(appContext, packageName)
        }.getOrNull() ?: return@withContext null

        InstalledPluginState(
            packageName = packageName,
            versionCode = versionCode,
            releaseVersion = preferences.installedReleaseVersion(plugin.slug),
        )
    }

    override suspend fun installOrUpdate(
        plugin: RemotePlugin,
        onProgress: (PluginInstallProgress) -> Unit,
    ): InstalledPluginState {
        // withTimeout throws TimeoutCancellationException after 10 minutes, and the catch below
        // turns it into an IOException, so callers see an ordinary failure rather than a
        // cancellation.
        return try {
            withTimeout(INSTALL_TIMEOUT_MILLIS) {
                // Progress runs RESOLVING_DOWNLOAD, CONNECTING, DOWNLOADING, then VERIFYING only
                // when a hash is given, and finally INSTALLING.
                onProgress(PluginInstallProgress(PluginInstallStage.RESOLVING_DOWNLOAD))
                val download = api.resolvePluginDownload(plugin.slug, preferences.deviceId)
                if (download.url.isBlank()) {
                    throw IOException("下载地址为空，请联系管理员")
                }
                val packageFile = downloadPluginPackage(plugin, download, onProgress)
                try {
                    onProgress(PluginInstallProgress(PluginInstallStage.INSTALLING))
                    withContext(ioDispatcher) {
                        pluginMutex.withLock {
                            PluginManager.ensureInitialized(appContext, pluginsDir)
                            val installedPackageName = resolvePackageName(plugin)
                            // An existing install needs both a recorded package name and a
                            // readable version code. That makes installedPackageName non-null in
                            // the replace branch.
                            val hasExistingInstall = installedPackageName?.let {
                                runCatching { PluginManager.getInstalledVersionCode(appContext, it) }.getOrNull() != null
                            } == true
                            val pluginInfo = if (hasExistingInstall) {
                                PluginManager.replace(appContext, packageFile.absolutePath, installedPackageName!!)
                            } else {
                                PluginManager.install(appContext, packageFile.absolutePath)
                            }
                            // The version is read back from PluginManager, and preferences are
                            // updated only after that succeeds, so a failed install leaves the
                            // previous record intact.
                            val versionCode = PluginManager.getInstalledVersionCode(appContext, pluginInfo.packageName)
                                ?: throw IOException("插件安装完成，但无法读取版本信息")
                            preferences.recordInstalled(plugin.slug, pluginInfo.packageName, download.releaseVersion)
                            InstalledPluginState(
                                packageName = pluginInfo.packageName,
                                versionCode = versionCode,
                                releaseVersion = download.releaseVersion,
                            )
                        }
                    }
                } finally {
                    // The downloaded APK is removed whether installation succeeded, threw or was
                    // cancelled.
                    packageFile.delete()
                }
            }
        } catch (e: TimeoutCancellationException) {
            throw IOException("插件安装超时，请重试", e)
        }
    }

    override suspend fun uninstall(plugin: RemotePlugin) = withContext(ioDispatcher) {
        pluginMutex.withLock {
            PluginManager.ensureInitialized(appContext, pluginsDir)
            val packageName = resolvePackageName(plugin)
                ?: throw IOException("找不到该插件的包名，无法卸载")
            // Preferences are cleared only when PluginManager reports the package removed. A
            // failed uninstall therefore keeps its record.
            val removed = PluginManager.uninstall(packageName)
            if (!removed) {
                throw IOException("插件卸载失败，请重试")
            }
            preferences.clearInstalled(plugin.slug)
        }
    }

    override suspend fun openPlugin(plugin: RemotePlugin) {
        val packageName = resolvePackageName(plugin)
            ?: throw IOException("找不到该插件的包名，无法启动")
        // The plugin is loaded under the mutex on the IO dispatcher before the launch runs on the
        // main dispatcher.
        withContext(ioDispatcher) {
            openPluginOnIo(this@PluginRepository, packageName)
        }
        withContext(mainDispatcher) {
            openPluginOnMain(packageName)
        }
    }

    override suspend fun reportAppStart() = api.reportAppStart(preferences.deviceId)

    override suspend fun checkAppUpdate(versionCode: Int): AppUpdateInfo = api.fetchAppUpdate(versionCode)

    /**
     * Reads the package name recorded in preferences for the slug, or null if none was recorded.
     * It does not take the mutex, so it can be called inside locked blocks.
     */
    private suspend fun resolvePackageName(plugin: RemotePlugin): String? = withContext(ioDispatcher) {
        resolvePackageNameOnIo(plugin, this@PluginRepository)
    }

    private suspend fun downloadPluginPackage(
        plugin: RemotePlugin,
        download: PluginDownloadInfo,
        onProgress: (PluginInstallProgress) -> Unit,
    ): File = withContext(ioDispatcher) {
        // Keeps only letters, digits, '_' and '-' for the file name. For example, "../my plugin"
        // becomes "myplugin".
        val safeSlug = plugin.slug.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        val output = File(appContext.cacheDir, "plugin-$safeSlug-${System.currentTimeMillis()}.apk")
        var connection: HttpURLConnection? = null
        // The output file is deleted in finally unless this flag is cleared. That happens only
        // after size and hash checks pass, so any exception or cancellation removes the partial
        // file.
        var shouldCleanupOutput = true
        var lastProgressBytes = 0L
        onProgress(
            PluginInstallProgress(
                stage = PluginInstallStage.CONNECTING,
                totalBytes = download.fileSize.takeIf { it > 0L } ?: -1L,
            ),
        )
        try {
            connection = openConnection(download.url)
            // A package without a hash is accepted only over an https URL.
            if (download.fileHash.isBlank() && connection.url.protocol != "https") {
                throw IOException("插件包缺少校验信息，请联系管理员")
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("插件下载失败（HTTP $status）")
            }
            // Prefers the response Content-Length, then the size declared by the backend, else -1
            // for unknown. For example, Content-Length -1 with fileSize 2000000 gives 2000000.
            val totalBytes = when {
                connection.contentLengthLong > 0L -> connection.contentLengthLong
                download.fileSize > 0L -> download.fileSize
                else -> -1L
            }
            // The limit is checked up front when a size is known, and again per chunk below,
            // because the declared size may be missing or wrong. 512 MiB is 536870912 bytes.
            if (totalBytes > MAX_APK_BYTES) {
                throw IOException("插件包超过 512 MB 限制")
            }
            onProgress(
                PluginInstallProgress(
                    stage = PluginInstallStage.DOWNLOADING,
                    totalBytes = totalBytes,
                ),
            )
            var downloadedBytes = 0L
            BufferedInputStream(connection.inputStream, DOWNLOAD_BUFFER_BYTES).use { input ->
                BufferedOutputStream(output.outputStream(), DOWNLOAD_BUFFER_BYTES).use { fileOutput ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                    var lastProgressAt = System.currentTimeMillis()
                    while (true) {
                        // Checking for cancellation once per read lets the install timeout or a
                        // cancelled caller stop the loop between chunks. A blocked read can still
                        // wait up to the 60 s read timeout.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        if (downloadedBytes > MAX_APK_BYTES) {
                            throw IOException("插件包超过 512 MB 限制")
                        }
                        fileOutput.write(buffer, 0, read)
                        val now = System.currentTimeMillis()
                        // Throttle progress callbacks by elapsed time and byte count, always reporting completion.
                        if (downloadedBytes == totalBytes ||
                            now - lastProgressAt >= DOWNLOAD_PROGRESS_INTERVAL_MILLIS ||
                            downloadedBytes - lastProgressBytes >= DOWNLOAD_PROGRESS_STEP_BYTES
                        ) {
                            // Both throttle markers reset together, so the next report waits for
                            // another 100 ms or another 64 KiB.
                            lastProgressAt = now
                            lastProgressBytes = downloadedBytes
                            onProgress(
                                PluginInstallProgress(
                                    stage = PluginInstallStage.DOWNLOADING,
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                ),
                            )
                        }
                    }
                    // Always sends the final byte count after the stream ends, even when the total
                    // is unknown (-1) and the equality check above never matched.
                    onProgress(
                        PluginInstallProgress(
                            stage = PluginInstallStage.DOWNLOADING,
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                        ),
                    )
                }
            }
            // Rejects an empty file before hashing.
            if (output.length() <= 0L) {
                throw IOException("下载的插件包为空")
            }
            val expectedHash = download.fileHash
            if (expectedHash.isNotBlank()) {
                onProgress(
                    PluginInstallProgress(
                        stage = PluginInstallStage.VERIFYING,
                        downloadedBytes = output.length(),
                        totalBytes = output.length(),
                    ),
                )
                // The hex digest is compared ignoring case, so an uppercase expected hash still
                // matches.
                if (!expectedHash.equals(output.sha256(), ignoreCase = true)) {
                    throw IOException("插件包校验失败，请重试")
                }
            }
            shouldCleanupOutput = false
            output
        } finally {
            if (shouldCleanupOutput) output.delete()
            connection?.disconnect()
        }
    }

    /**
     * Only http and https URLs are opened; a file: or ftp: URL fails here before any connection is
     * made.
     */
    private fun openConnection(rawUrl: String): HttpURLConnection {
        val url = URL(rawUrl)
        if (url.protocol != "http" && url.protocol != "https") {
            throw IOException("不支持的下载协议")
        }
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
            setRequestProperty("User-Agent", "Meldatia/1.0.1")
        }
    }

    private fun File.isPluginFile(): Boolean = isFile && name.endsWith(".apk")

    private fun openPluginOnMain(packageName: String) = PluginManager.launch(appContext, packageName)

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(inputStream(), 8192).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and written as two hex digits. For example, -1 becomes
        // "ff" and 10 becomes "0a", giving 64 characters for the 32-byte digest.
        return digest.digest().joinToString("") { byte ->
            byte.toInt().and(0xff).toString(16).padStart(2, '0')
        }
    }

    private companion object {
        const val PLUGINS_DIR_NAME = "hot-plugins"
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 60_000
        const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
        const val DOWNLOAD_PROGRESS_STEP_BYTES = 64L * 1024L
        const val DOWNLOAD_PROGRESS_INTERVAL_MILLIS = 100L
        const val MAX_APK_BYTES = 512L * 1024L * 1024L
        /**
         * The install timeout is 600000 ms, that is 10 minutes covering resolve, download, verify
         * and install together.
         */
        const val INSTALL_TIMEOUT_MILLIS = 10 * 60_000L

        fun resolvePackageNameOnIo(plugin: RemotePlugin, repository: PluginRepository): String? =
            repository.preferences.installedPackageName(plugin.slug)

        /**
         * Takes the repository explicitly because the companion can reach its private mutex,
         * context and directory. The lock is held for ensureInitialized and the load, while the
         * launch happens afterwards outside it.
         */
        suspend fun openPluginOnIo(repository: PluginRepository, packageName: String) = with(repository) {
            pluginMutex.withLock {
                PluginManager.ensureInitialized(appContext, pluginsDir)
                PluginManager.loadInstalled(appContext, packageName)
            }
        }
    }
}
