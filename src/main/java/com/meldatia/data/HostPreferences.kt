/*
 * Stores the device id and, for each plugin slug, the installed package name and release version
 * in the private host preferences file; the two install keys are written and removed together.
 */
package com.meldatia.data

import android.content.Context
import java.util.UUID

class HostPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("host", Context.MODE_PRIVATE)

    /**
     * Created on first read and saved; apply updates the in-memory value at once, so later reads
     * return the same id.
     */
    val deviceId: String
        get() = prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    fun installedPackageName(slug: String): String? = prefs.getString("package.$slug", null)

    fun installedReleaseVersion(slug: String): String? = prefs.getString("release.$slug", null)

    fun recordInstalled(slug: String, packageName: String, releaseVersion: String) {
        prefs.edit().putString("package.$slug", packageName).putString("release.$slug", releaseVersion).apply()
    }

    fun clearInstalled(slug: String) {
        prefs.edit().remove("package.$slug").remove("release.$slug").apply()
    }
}
