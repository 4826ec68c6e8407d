package app.obmetro.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * No defaults here, so decoding fails when any of these four keys is missing.
 */
@Serializable
data class Games(
    val stories: List<Story>,
    val decks: List<Deck>,
    val cards: List<DeckCard>,
    val preschool: Preschool,
)

/** Kutu sayisi: yanlis cevap 1. kutuya, dogru cevap bir ust kutuya (en fazla BOXES). */
const val BOXES = 5
private const val DAY = 24L * 60 * 60 * 1000

/** Kutu numarasina gore bir sonraki tekrara kadar gecen gun sayisi. */
private val INTERVAL_DAYS = listOf(0, 0, 1, 2, 4, 8)

/** Sayisal alan; yoksa ya da sayi degilse 0. */
private fun JsonObject.num(key: String): Long =
    (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

/** Kartin yeni durumu: kutu, bir sonraki tekrar zamani ve kac kez goruldugu. */
fun reviewCard(card: JsonObject?, correct: Boolean, now: Long = System.currentTimeMillis()): JsonObject {
    // Missing card starts at box 1. A card without a numeric box reads as 0, and so becomes box 1
    // either way.
    val box = card?.num("box") ?: 1L
    val seen = card?.num("seen") ?: 0L
    // A correct answer moves up one box, capped at BOXES. A wrong answer goes back to box 1, which
    // has a 0-day interval, so the card is due again at once.
    val next = if (correct) minOf(BOXES.toLong(), box + 1) else 1L
    return JsonObject(mapOf(
        "box" to JsonPrimitive(next),
        "due" to JsonPrimitive(now + INTERVAL_DAYS[next.toInt()] * DAY),
        "seen" to JsonPrimitive(seen + 1),
    ))
}

/**
 * Seans icin kart secimi: once zamani gelenler (kutu, sonra zaman sirasiyla),
 * sonra hic gorulmemisler, en son zamani gelmemisler (kutu sirasiyla).
 */
fun pickSession(ids: List<String>, states: JsonObject, size: Int, now: Long = System.currentTimeMillis()): List<String> {
    fun state(id: String) = states[id] as? JsonObject

    // A state without a numeric due reads as 0 and counts as due.
    val due = ids
        .filter { id -> state(id)?.let { it.num("due") <= now } == true }
        .sortedWith(compareBy({ state(it)!!.num("box") }, { state(it)!!.num("due") }))
    // Ids whose state is missing or not an object count as unseen. They keep their input order.
    val unseen = ids.filter { state(it) == null }
    val fallback = ids
        .filter { id -> state(id)?.let { it.num("due") > now } == true }
        .sortedBy { state(it)!!.num("box") }
    // Duplicate ids are not removed. A negative size makes take throw.
    return (due + unseen + fallback).take(size)
}
