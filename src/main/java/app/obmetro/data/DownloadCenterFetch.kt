/*
 * Downloads one item's part file, resuming from the part's current length with a Range header. The
 * in-flight call is kept in calls under the item id until it ends. Progress is reported as base
 * plus the bytes in this part.
 */
package app.obmetro.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

private suspend fun DownloadCenter.fetchPart(part: File, url: String, id: String, expected: Long, base: Long) {
    var have = part.length()
    val req = Request.Builder().url(url).apply {
        // The bearer token is added only for HTTPS URLs on the one fixed host, so other hosts
        // never receive it.
        if (url.toHttpUrlOrNull()?.let { it.isHttps && it.host == "obmetro.example" } == true) {
            app.session.state.value?.account?.token?.let { header("Authorization", "Bearer $it") }
        }
        if (have > 0) header("Range", "bytes=$have-")
    }.build()
    val call = http.newCall(req)
    calls[id] = call
    try {
        call.execute().use { r ->
            // Range not satisfiable: accepted only when the partial file is already complete
            if (r.code == 416) {
                // A 416 is accepted only when expected is known and equals the part length
                // (expected 500, have 500); otherwise the part is deleted so the next attempt
                // starts from zero.
                if (expected <= 0 || have != expected) { part.delete(); throw IOException("Devam edilemedi") }
                return@use
            }
            if (r.code == 401 || r.code == 403) throw HttpFail("Erişim reddedildi (${r.code})")
            if (r.code in 400..499) throw HttpFail("Dosya bulunamadı (${r.code})")
            if (!r.isSuccessful) throw IOException("Sunucu hatası ${r.code}")
            val cont = r.code == 206
            // Any success other than 206 means the server ignored Range, so counting restarts at 0
            // and the stream opens without append, overwriting the part.
            if (!cont) have = 0L
            var got = have
            var lastPulse = 0L
            val fos = FileOutputStream(part, cont)
            fos.use { out ->
                r.body.byteStream().use { ins ->
                    val buf = ByteArray(32_768)
                    while (true) {
                        val n = ins.read(buf); if (n < 0) break
                        out.write(buf, 0, n); got += n
                        // progress updates are throttled to one per 150 ms
                        val now = System.nanoTime()
                        if (now - lastPulse > 150_000_000L) { lastPulse = now
                            update(id) { it.copy(bytesDone = base + got) } }
                    }
                }
            }
            // A final update keeps bytesDone exact even when the last chunk fell inside the
            // throttle window.
            update(id) { it.copy(bytesDone = base + got) }
        }
    } finally { calls.remove(id, call) }
}
