/*
 * One catalog entry; slug is the key BackendApi and HostPreferences take.
 */
package com.meldatia.model

data class RemotePlugin(
    val slug: String,
    val name: String,
    val version: String,
    val recommended: Boolean,
    val stable: Boolean,
)
