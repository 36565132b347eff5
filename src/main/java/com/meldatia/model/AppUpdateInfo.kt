/*
 * Update check result; MainActivity shows versionName only when hasUpdate is true.
 */
package com.meldatia.model

data class AppUpdateInfo(
    val hasUpdate: Boolean,
    val versionName: String,
)
