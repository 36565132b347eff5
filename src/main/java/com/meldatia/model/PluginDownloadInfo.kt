/*
 * Download location, hash and size of one plugin release, as parsed.
 */
package com.meldatia.model

data class PluginDownloadInfo(
    val url: String,
    val fileHash: String,
    val fileSize: Long,
    val releaseVersion: String,
)
