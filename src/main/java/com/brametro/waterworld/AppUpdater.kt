package com.brametro.waterworld

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object AppUpdater {
    private const val MAX_REDIRECTS = 5
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    fun normalizeUpdateUrl(raw: String): String {
        val u = raw.trim()
        if (!u.startsWith("https://", ignoreCase = true)) {
            throw IllegalArgumentException("Link cập nhật phải bắt đầu bằng https://")
        }
        val ghRepo = Regex("""^https://github\.com/([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+?)(?:\.git)?(?:/(?:releases(?:/latest)?)?)?/?$""", RegexOption.IGNORE_CASE)
            .matchEntire(u)
        if (ghRepo != null) {
            val owner = ghRepo.groupValues[1]
            val repo = ghRepo.groupValues[2]
            return "https://api.github.com/repos/$owner/$repo/releases/latest"
        }
        return u
    }

    internal fun openHttpsConnection(urlStr: String): HttpURLConnection {
        if (!urlStr.startsWith("https://", ignoreCase = true)) throw IllegalArgumentException("")
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("User-Agent", "TheGioiNuocTool/${BuildConfig.VERSION_NAME}")
        conn.setRequestProperty("Accept", "application/vnd.github+json, application/json")
        return conn
    }

    internal fun fetchStringFollowingRedirects(startUrl: String): String {
        var url = startUrl
        repeat(MAX_REDIRECTS + 1) {
            val conn = openHttpsConnection(url)
            val code: Int
            try {
                code = conn.responseCode
                when (code) {
                    in 300..399 -> {
                        val loc = conn.getHeaderField("Location") ?: throw IllegalStateException("Lỗi chuyển hướng (HTTP $code)")
                        url = URL(URL(url), loc).toString()
                        return@repeat
                    }
                    in 200..299 -> {
                        return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    }
                    else -> throw IllegalStateException("$code")
                }
            } finally {
                conn.disconnect()
            }
        }
        throw IllegalStateException("Quá nhiều lần chuyển hướng HTTP.")
    }

    internal fun compareSemVer(remote: String, current: String): Int {
        fun parts(s: String, vararg delimiters: Char): List<Int> {
            return s.trim().split(*delimiters).map { seg ->
                seg.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
            }
        }
        val r = parts(remote, '.')
        val c = parts(current, '.')
        val n = maxOf(r.size, c.size)
        for (i in 0 until n) {
            val a = r.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return 0
    }

    suspend fun checkForUpdate(rawUrl: String, currentVersionCode: Int, currentVersionName: String): UpdateInfo? = withContext(Dispatchers.IO) {
        val url = normalizeUpdateUrl(rawUrl)
        val body = fetchStringFollowingRedirects(url)
        val json = JSONObject(body)

        if (json.has("tag_name") && json.has("assets")) {
            val tag = json.optString("tag_name", "").trim().trimStart('v', 'V').ifEmpty { "0.0.0" }
            val bodyText = json.optString("body", "").trim()

            val codeFromBody = Regex("""versionCode\s*[:=]\s*(\d+)""", RegexOption.IGNORE_CASE)
                .find(bodyText)?.groupValues?.get(1)?.toIntOrNull() ?: 0

            val remoteNewerByCode = codeFromBody > 0 && codeFromBody > currentVersionCode
            val remoteNewerBySemVer = compareSemVer(tag, currentVersionName) > 0

            if (!(if (codeFromBody > 0) remoteNewerByCode else remoteNewerBySemVer)) {
                return@withContext null
            }

            val assets = json.getJSONArray("assets")
            var apkUrl = ""
            for (i in 0 until assets.length()) {
                val asset = assets.getJSONObject(i)
                val name = asset.optString("name", "")
                if (name.endsWith(".apk", ignoreCase = true)) {
                    apkUrl = asset.optString("browser_download_url", "").trim()
                    break
                }
            }
            if (!apkUrl.startsWith("https://", ignoreCase = true)) {
                throw IllegalStateException("Release trên GitHub chưa đính kèm file .apk HTTPS hợp lệ.")
            }

            val sha256Pattern = Regex("""sha256\s*[:=]\s*([0-9a-f]{64})""", RegexOption.IGNORE_CASE)
            val sha256 = sha256Pattern.find(bodyText)?.groupValues?.get(1)?.lowercase() ?: ""
            val versionCode = codeFromBody.takeIf { it > 0 } ?: (currentVersionCode + 1)

            return@withContext UpdateInfo(
                versionCode = versionCode,
                versionName = tag,
                apkUrl = apkUrl,
                sha256 = sha256,
                changelog = bodyText.ifBlank { "$tag trên GitHub Releases." },
                forceUpdate = false
            )
        }

        val remoteCode = json.optInt("versionCode", 0)
        val remoteName = json.optString("versionName", "").trim()
        val apkUrl = json.optString("apkUrl", "").trim()
        val sha256 = json.optString("sha256", "").trim().lowercase()
        val changelog = json.optString("changelog", "").trim()
        val forceUpdate = json.optBoolean("forceUpdate", false)

        if (remoteCode <= 0 || remoteName.isEmpty() || apkUrl.isEmpty()) {
            throw IllegalStateException("File version.json thiếu trường versionCode / versionName / apkUrl.")
        }
        if (!apkUrl.startsWith("https://", ignoreCase = true)) {
            throw IllegalStateException("apkUrl trong version.json phải là https://.")
        }
        if (remoteCode <= currentVersionCode) return@withContext null
        UpdateInfo(remoteCode, remoteName, apkUrl, sha256, changelog.ifBlank { "$remoteName." }, forceUpdate)
    }

    suspend fun downloadApk(
        context: Context,
        info: UpdateInfo,
        onProgress: (percent: Int, downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val tmp = File(dir, "update.apk.part")
        val out = File(dir, "update.apk")
        if (tmp.exists()) tmp.delete()

        var conn: HttpURLConnection? = null
        var url = info.apkUrl
        for (attempt in 0..MAX_REDIRECTS) {
            val c = openHttpsConnection(url)
            c.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location")
                c.disconnect()
                if (loc.isNullOrBlank()) throw IllegalStateException("Lỗi chuyển hướng tải APK (HTTP $code)")
                url = URL(URL(url), loc).toString()
                continue
            }
            if (code !in 200..299) {
                c.disconnect()
                throw IllegalStateException("Không tải được APK (HTTP $code)")
            }
            conn = c
            break
        }
        val connection = conn ?: throw IllegalStateException("")

        try {
            val total = connection.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(16 * 1024)
            var downloaded = 0L
            var lastPct = -1

            connection.inputStream.use { input ->
                FileOutputStream(tmp).use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        val pct = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else -1
                        // Report on each percent change; with unknown length, roughly every 128 KiB.
                        if (pct != lastPct || (pct < 0 && downloaded % (128 * 1024) < buffer.size)) {
                            lastPct = pct
                            onProgress(pct, downloaded, total)
                        }
                    }
                }
            }

            if (info.sha256.isNotBlank()) {
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                if (!hash.equals(info.sha256, ignoreCase = true)) {
                    tmp.delete()
                    throw IllegalStateException("Mã SHA-256 không khớp — file tải về có thể bị hỏng!")
                }
            }

            if (out.exists()) out.delete()
            if (!tmp.renameTo(out)) {
                tmp.copyTo(out, overwrite = true)
                tmp.delete()
            }
            onProgress(100, downloaded, total.coerceAtLeast(downloaded))
            out
        } finally {
            connection.disconnect()
        }
    }

    fun installApk(context: Context, apkFile: File): Boolean {
        val pm = context.packageManager
        if (!pm.canRequestPackageInstalls()) return false
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return true
    }
}
