/*
 * Checks PluginRepository against the running backend under Robolectric: install progress and
 * recorded state, update by swapping the served APK, opening, uninstalling, start reporting and
 * failure messages. Each repository call goes through awaitOnMainLooper, and the rule gives every
 * test a fresh copy of the served files.
 */
package com.meldatia.data

import android.content.pm.PackageManager
import com.meldatia.TestBackend
import com.meldatia.awaitOnMainLooper
import com.meldatia.model.*
import java.io.File
import java.io.IOException
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginRepositoryTest {
    @get:Rule
    val backend = TestBackend()

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = HostPreferences(context)
    private val backendUrl = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData.getString("backend_url")!!
    private val repository = PluginRepository(context, BackendApi(backendUrl), preferences)
    private val hello = RemotePlugin("hello", "你好", "1.0.0", recommended = true, stable = true)

    private fun install() = awaitOnMainLooper { repository.installOrUpdate(hello) {} }

    @Test
    fun installsWithProgressAndRecordsTheInstall() {
        val progress = mutableListOf<PluginInstallProgress>()
        val state = awaitOnMainLooper { repository.installOrUpdate(hello) { progress += it } }

        // distinct keeps first occurrences, so every stage must be reported, and the stages must
        // first appear in declaration order.
        assertEquals(PluginInstallStage.values().toList(), progress.map { it.stage }.distinct())
        val downloaded = progress.last { it.stage == PluginInstallStage.DOWNLOADING }
        // The final download report must count the whole served file.
        assertEquals(File("stubs/plugins/hello-1.apk").length(), downloaded.downloadedBytes)
        assertEquals(InstalledPluginState("com.meldatia.plugin.hello", 1L, "1.0.0"), state)
        assertEquals(state, awaitOnMainLooper { repository.getInstalledState(hello) })
    }

    @Test
    fun updatesAnInstalledPluginThroughReplace() {
        install()
        // Overwrites the file the backend serves as hello-1.apk with hello-2.apk, so the second
        // install receives the package with versionCode 2.
        File("stubs/plugins/hello-2.apk").copyTo(File(backend.folder, "hello-1.apk"), overwrite = true)

        assertEquals(2L, install().versionCode)
    }

    @Test
    fun opensAnInstalledPlugin() {
        install()
        awaitOnMainLooper { repository.openPlugin(hello) }

        assertEquals("com.meldatia.plugin.hello.MainActivity", shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun uninstallsAnInstalledPlugin() {
        install()
        awaitOnMainLooper { repository.uninstall(hello) }

        assertNull(awaitOnMainLooper { repository.getInstalledState(hello) })
    }

    @Test
    fun reportsTheStartWithTheDeviceId() {
        awaitOnMainLooper { repository.reportAppStart() }

        // preferences is the instance the repository holds, so its id is the one the repository
        // sent and the backend logged.
        assertTrue("start device ${preferences.deviceId}" in backend.log.readText())
    }

    @Test
    fun failuresAreIOExceptionsWithTheirMessages() {
        fun failure(block: suspend () -> Unit) = assertThrows(IOException::class.java) { awaitOnMainLooper(block) }.message

        // Nothing is installed here, so open and uninstall fail on the missing package name, and
        // the slug missing makes the backend answer 404.
        assertEquals("找不到该插件的包名，无法启动", failure { repository.openPlugin(hello) })
        assertEquals("找不到该插件的包名，无法卸载", failure { repository.uninstall(hello) })
        assertEquals("服务器请求失败（HTTP 404）", failure { repository.installOrUpdate(hello.copy(slug = "missing")) {} })
    }
}
