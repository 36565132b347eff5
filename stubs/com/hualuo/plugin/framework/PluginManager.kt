// Stand-in for the maker's hot-plugin framework: keeps plugin APKs and starts their first activity, running no plugin code.
package com.hualuo.plugin.framework

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException

class PluginInfo(val packageName: String)

object PluginManager {
    private var pluginsDir = File("")
    private val installed = mutableMapOf<String, PackageInfo>()
    private val loaded = mutableSetOf<String>()

    @Synchronized
    fun ensureInitialized(context: Context, dir: File) {
        if (dir != pluginsDir) { installed.clear(); loaded.clear() }
        pluginsDir = dir.apply { mkdirs() }
    }

    @Synchronized
    fun loadInstalled(context: Context, fileName: String) {
        val packageName = fileName.removeSuffix(".apk")
        packageInfo(context, packageName) ?: throw IOException("插件未安装：$packageName")
        loaded += packageName
    }

    @Synchronized
    fun getInstalledVersionCode(context: Context, packageName: String) = packageInfo(context, packageName)?.longVersionCode

    fun install(context: Context, apkPath: String) = put(context, File(apkPath), false)

    fun replace(context: Context, apkPath: String, packageName: String) = put(context, File(apkPath), true)

    @Synchronized
    fun uninstall(packageName: String): Boolean {
        loaded -= packageName
        return File(pluginsDir, "$packageName.apk").delete()
    }

    @Synchronized
    fun launch(context: Context, packageName: String) {
        if (packageName !in loaded) throw IOException("插件未加载：$packageName")
        val activity = packageInfo(context, packageName)?.activities?.firstOrNull() ?: throw IOException("插件没有可启动的页面")
        context.startActivity(Intent().setClassName(packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Synchronized
    private fun put(context: Context, apk: File, replacing: Boolean): PluginInfo {
        val info = readArchive(context, apk) ?: throw IOException("无法解析插件包")
        val target = File(pluginsDir, "${info.packageName}.apk")
        if (!replacing && target.exists()) throw IOException("插件已安装：${info.packageName}")
        apk.copyTo(target, overwrite = true)
        installed[info.packageName] = info
        return PluginInfo(info.packageName)
    }

    // Android caches an archive by its path: what replace parsed from the download is kept.
    private fun packageInfo(context: Context, packageName: String): PackageInfo? {
        val file = File(pluginsDir, "$packageName.apk")
        return if (file.isFile) installed.getOrPut(packageName) { readArchive(context, file) ?: return null } else null
    }

    private fun readArchive(context: Context, file: File) =
        context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_ACTIVITIES)
}
