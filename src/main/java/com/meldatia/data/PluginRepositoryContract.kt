/*
 * Declares the suspend operations MainActivity drives: listing, installing with progress
 * callbacks, opening and removing plugins, plus start reporting and update checks. MainActivity
 * treats a null from getInstalledState as not installed.
 */
package com.meldatia.data

import com.meldatia.model.AppUpdateInfo
import com.meldatia.model.InstalledPluginState
import com.meldatia.model.PluginInstallProgress
import com.meldatia.model.RemotePlugin

interface PluginRepositoryContract {
    suspend fun restoreInstalledPlugins(): Unit?
    suspend fun fetchPlugins(): List<RemotePlugin>
    suspend fun getInstalledState(plugin: RemotePlugin): InstalledPluginState?
    suspend fun installOrUpdate(plugin: RemotePlugin, onProgress: (PluginInstallProgress) -> Unit): InstalledPluginState
    suspend fun uninstall(plugin: RemotePlugin)
    suspend fun openPlugin(plugin: RemotePlugin)
    suspend fun reportAppStart()
    suspend fun checkAppUpdate(versionCode: Int): AppUpdateInfo
}
