/*
 * Installed plugin record; MainActivity shows releaseVersion, which is nullable.
 */
package com.meldatia.model

data class InstalledPluginState(
    val packageName: String,
    val versionCode: Long,
    val releaseVersion: String?,
)
