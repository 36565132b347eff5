/*
 * One progress report; byte counts default to 0 of -1.
 */
package com.meldatia.model

data class PluginInstallProgress(
    val stage: PluginInstallStage,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
)
