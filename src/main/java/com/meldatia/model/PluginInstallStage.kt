/*
 * Enumerates the plugin install stages, from resolving the download through installing.
 */
package com.meldatia.model

enum class PluginInstallStage {
    RESOLVING_DOWNLOAD,
    CONNECTING,
    DOWNLOADING,
    VERIFYING,
    INSTALLING
}
