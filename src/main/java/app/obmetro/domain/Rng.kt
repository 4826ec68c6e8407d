package app.obmetro.domain

import kotlin.math.floor

// ─────────────────────────────────────────────────────────────────────────────
// Seeded PRNG (mulberry32) and helpers for random picks and shuffles.
// ─────────────────────────────────────────────────────────────────────────────

/** Pseudo-random source: each call returns a value in [0, 1). */
fun interface Rng {
    fun next(): Double
}

/** Seeded mulberry32 generator. */
fun seeded(seed: Int): Rng {
    var t = seed
    return Rng {
        t += 0x6D2B79F5
        var r = (t xor (t ushr 15)) * (t or 1)
        r = r xor (r + (r xor (r ushr 7)) * (r or 61))
        // Masking to the low 32 bits reads r as unsigned, so dividing by 2^32 gives [0, 1).
        val u = ((r xor (r ushr 14)).toLong() and 0xFFFFFFFFL)
        u / 4294967296.0
    }
}

fun randInt(rng: Rng, min: Int, max: Int): Int {
    // Both bounds are inclusive: min 1, max 6 spans six values.
    return floor(rng.next() * (max - min + 1)).toInt() + min
}

fun <T> pick(rng: Rng, list: List<T>): T {
    return list[floor(rng.next() * list.size).toInt()]
}

fun <T> shuffle(rng: Rng, list: List<T>): List<T> {
    // Shuffles a copy, so the input list is never modified.
    val a = list.toMutableList()
    for (i in a.lastIndex downTo 1) {
        val j = floor(rng.next() * (i + 1)).toInt()
        val tmp = a[i]; a[i] = a[j]; a[j] = tmp
    }
    return a
}

// The same helpers in receiver form, as the question generators call them (r.randInt(1, 6)).
@JvmName("randIntOf") fun Rng.randInt(min: Int, max: Int): Int = randInt(this, min, max)
@JvmName("pickOf") fun <T> Rng.pick(list: List<T>): T = pick(this, list)
@JvmName("shuffleOf") fun <T> Rng.shuffle(list: List<T>): List<T> = shuffle(this, list)
