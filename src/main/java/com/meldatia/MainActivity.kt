/*
 * Shows one screen that lists the backend's plugins with their install state, and drives install,
 * update, open and uninstall through PluginRepositoryContract. onCreate wires the repository to
 * the backend_url manifest meta-data. A single job then restores installs, reports the start,
 * checks for an app update and draws the list, in that order. All work runs in MainScope via
 * runJob, so views are touched on the main thread.
 */
package com.meldatia

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.meldatia.data.BackendApi
import com.meldatia.data.HostPreferences
import com.meldatia.data.PluginRepository
import com.meldatia.data.PluginRepositoryContract
import com.meldatia.model.RemotePlugin
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * Indexed by PluginInstallStage ordinal, so it needs one label per stage in declaration order;
     * an ordinal past the last label throws IndexOutOfBoundsException.
     */
    private val stageLabels = listOf("获取下载地址", "连接中", "下载中", "校验中", "安装中")
    private lateinit var repository: PluginRepositoryContract
    private lateinit var status: TextView
    private lateinit var page: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        repository = PluginRepository(this, BackendApi(metaData.getString("backend_url").orEmpty()), HostPreferences(this))
        status = TextView(this)
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(status) }
        setContentView(ScrollView(this).apply { addView(page) })
        runJob {
            repository.restoreInstalledPlugins()
            repository.reportAppStart()
            val update = repository.checkAppUpdate(packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt())
            if (update.hasUpdate) status.text = "发现新版本 ${update.versionName}"
            showPlugins()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops running jobs, so none updates views after the activity is
        // destroyed.
        scope.cancel()
        super.onDestroy()
    }

    private fun runJob(job: suspend () -> Unit) = scope.launch {
        // Only an IOException is caught, and its message goes to the status line; cancellation and
        // other exceptions pass through.
        try {
            job()
        } catch (e: IOException) {
            status.text = e.message
        }
    }

    private suspend fun showPlugins() {
        val plugins = repository.fetchPlugins()
        // Keeps child 0, the status line, and drops the old rows; on the first call childCount is
        // 1, so nothing is removed.
        page.removeViews(1, page.childCount - 1)
        for (plugin in plugins) {
            val state = repository.getInstalledState(plugin)
            val row = LinearLayout(this)
            row.addView(TextView(this).apply { text = "${plugin.name} ${plugin.version} " + (state?.let { "已安装 ${it.releaseVersion}" } ?: "未安装") })
            row.addView(button(if (state == null) "安装" else "更新") { install(plugin) })
            if (state != null) {
                row.addView(button("打开") { repository.openPlugin(plugin) })
                row.addView(button("卸载") { repository.uninstall(plugin); showPlugins() })
            }
            page.addView(row)
        }
    }

    private suspend fun install(plugin: RemotePlugin) {
        // The callback goes through runOnUiThread because it may be called off the main thread; a
        // report at ordinal 2 with 512 of 2048 bytes shows the third label and 512/2048, and a
        // default total shows as -1.
        repository.installOrUpdate(plugin) { progress ->
            runOnUiThread { status.text = "${stageLabels[progress.stage.ordinal]} ${progress.downloadedBytes}/${progress.totalBytes}" }
        }
        status.text = "${plugin.name} 安装完成"
        showPlugins()
    }

    private fun button(label: String, job: suspend () -> Unit) = Button(this).apply { text = label; setOnClickListener { runJob(job) } }
}
