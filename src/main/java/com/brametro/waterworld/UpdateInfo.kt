/*
 * Version, APK link, SHA-256 checksum, changelog and force flag for an update.
 */
package com.brametro.waterworld

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val changelog: String,
    val forceUpdate: Boolean
)
