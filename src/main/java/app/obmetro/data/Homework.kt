package app.obmetro.data

import app.obmetro.domain.Catalog
import app.obmetro.domain.GENERATORS
import app.obmetro.domain.testSize
import app.obmetro.domain.testsOf
import app.obmetro.domain.topicKey
import app.obmetro.domain.topicsOf
import app.obmetro.domain.unitKey
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/* HTTP kodu → Delivery. 2xx: OK. 4xx kalıcı sayılır (DROP);
   istisnalar: 429 ve 401 yeniden denenir. Sunucu hataları (5xx) ve
   yanıt yokluğu da RETRY. */
fun deliveryOf(status: Int?): Delivery = when {
    status == null -> Delivery.RETRY
    status in 200..299 -> Delivery.OK
    status == 429 || status == 401 || status >= 500 -> Delivery.RETRY
    else -> Delivery.DROP
}

/* Gönderim sonucunun kullanıcıya tek cümlelik açıklaması. */
fun hwMessage(r: HwReply): String = when {
    r.delivery == Delivery.OK && r.passed == true -> "Ödev sonucu kaydedildi: geçtin"
    r.delivery == Delivery.OK -> "Ödev sonucu kaydedildi: geçme yüzdesine ulaşamadın"
    r.delivery == Delivery.RETRY -> "Ödev sonucu: bağlantı yok, saklandı. İnternet gelince gönderilecek."
    else -> "Ödev sonucu kaydedilemedi: ödev artık açık değil."
}

/* Aynı ödevin tekrar denemesi mi? aid, konu ve test birlikte eşleşmeli. */
private fun same(a: QueuedResult, b: QueuedResult): Boolean =
    a.aid == b.aid && a.topic == b.topic && a.test == b.test

/* Kuyruğa ekle: aynı ödev varsa yalnız daha iyi sonuç kalır.
   Kuyruk sınırı aşılırsa en eskiler atılır. */
fun enqueue(queue: List<QueuedResult>, item: QueuedResult): List<QueuedResult> {
    val i = queue.indexOfFirst { same(it, item) }
    val next = when {
        i < 0 -> queue + item
        // A retake with an equal score keeps the queued one.
        item.correct > queue[i].correct -> queue.toMutableList().also { it[i] = item }
        else -> queue
    }
    // When the queue exceeds the cap, the oldest entries are dropped. A replaced entry keeps its
    // old position, so a better retake does not move to the back.
    return next.takeLast(MAX_QUEUE)
}

private const val MAX_QUEUE = 50

/* FIFO: baştan gönder; RETRY görünce kuyruğun kalanıyla dur.
   Dönüş: henüz gönderilemeyen kalan. */
suspend fun flushQueue(
    queue: List<QueuedResult>,
    send: suspend (QueuedResult) -> Delivery,
): List<QueuedResult> {
    var i = 0
    for (q in queue) {
        // A DROP result counts as handled and leaves the queue. Only RETRY stops the loop, and
        // that item stays at the head of the returned rest.
        if (send(q) == Delivery.RETRY) break
        i++
    }
    return queue.drop(i)
}

/* Hedef çözücü: atamadaki (topic, test) bu cihazda hâlâ açılabilir mi?
   Bulunamazsa ya da uyuşmazsa null. */
fun resolveHomework(catalog: Catalog, topic: String, test: Int, size: Int = 0): HwTarget? {
    val p = topic.split('/')
    if (p.size !in 3..4) return null
    val g = catalog.grades.firstOrNull { it.id == p[0] } ?: return null
    val s = g.subjects.firstOrNull { it.id == p[1] } ?: return null
    val u = s.units.firstOrNull { it.id == p[2] } ?: return null
    val i = when {
        // A four-part path is required here. With three parts, getOrNull gives null, no id
        // matches, and the -1 is rejected below.
        u.topics.isNotEmpty() -> u.topics.indexOfFirst { it.id == p.getOrNull(3) }
        // Alt konusu olmayan birimde yol üç parçalı olmalı; konu indeksi 0.
        p.size == 3 -> 0
        else -> return null
    }
    if (i < 0) return null
    val t = topicsOf(u)[i]
    val key = topicKey(unitKey(p[0], p[1], p[2]), u, t)
    // The key is rebuilt from the catalog, so any topic string that topicKey would not produce is
    // rejected, even if every part matched.
    if (key != topic) return null
    if (test !in 0 until testsOf(t)) return null
    // Üretilen konu, bu cihazda üreteci yoksa açılamaz.
    if (t.generated && topic !in GENERATORS) return null
    // Verilen test büyüklüğü yereldekiyle uyuşmazsa hedef geçersiz.
    if (size > 0 && testSize(t, test) != size) return null
    return HwTarget(p[0], p[1], p[2], i, test)
}

/**
 * Overdue assignments count as pending.
 */
fun pendingCount(list: List<Assignment>?): Int = list?.count { it.status != "done" } ?: 0

fun sectionOf(a: Assignment): HwSection = when (a.status) {
    "done" -> HwSection.Done
    "overdue" -> HwSection.Overdue
    else -> HwSection.Open
}

/* Teslime kalan takvim günü. dueAt boş/bozuksa etiket de yok. */
fun dueLabel(dueAt: String, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    val due = try { Instant.parse(dueAt) } catch (e: Exception) { return "" }
    if (due.isBefore(now)) return "Geçti"
    // This counts calendar days in the zone, not 24-hour spans. For example, now 23:00 and due
    // 00:30 the next day gives "Yarın".
    return when (val d = ChronoUnit.DAYS.between(now.atZone(zone).toLocalDate(),
                                                 due.atZone(zone).toLocalDate())) {
        0L -> "Bugün"
        1L -> "Yarın"
        else -> "$d gün"
    }
}

/* Satır sonucu: yapılmadı / yüzde · geçilemedi / ✓ yüzde. */
fun itemResult(i: HwItem): String {
    val d = i.done ?: return "Yapılmadı"
    // Integer division truncates, so 2 of 3 shows 66.
    val pct = if (d.total > 0) d.correct * 100 / d.total else 0
    return if (i.passed) "✓ %$pct" else "%$pct · geçilemedi"
}
