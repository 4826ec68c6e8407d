package app.obmetro.domain

import kotlinx.serialization.Serializable

/**
 * Preschool rounds domain.
 * Pure data-in / data-out; the seeded RNG owns all the randomness.
 */

const val PRESCHOOL_ROUNDS = 5

/**
 * No field has a default, so decoding needs every list.
 */
@Serializable
data class Preschool(
    val colors: List<PreColor>,
    val shapes: List<PreShape>,
    val animals: List<PreAnimal>,
    val countThings: List<String>,
    val numberWords: List<String>,
)

/**
 * Level 1 or below gives 2 options, 2–3 give 3, higher 4.
 */
fun optionCount(level: Int): Int = when {
    level <= 1 -> 2
    level <= 3 -> 3
    else -> 4
}

/** Color round: one item of the target color among n choices. */
fun colorRound(rng: Rng, p: Preschool, n: Int): ChoiceRound {
    val target = pick(rng, p.colors)
    // Excluding the target keeps the answer unique; each distractor is from a different color.
    val others = shuffle(rng, p.colors.filter { it.id != target.id })
        .take(n - 1).map { pick(rng, it.items) }
    val right = pick(rng, target.items)
    return ChoiceRound(
        prompt = "${target.name} olanı bul!",
        say = "${target.name} olanı bul!",
        items = shuffle(rng, listOf(right) + others),
        answer = right,
        swatch = target.hex
    )
}

/** Animal round: pick the animal that makes the given sound. */
fun animalRound(rng: Rng, p: Preschool, n: Int): ChoiceRound {
    val target = pick(rng, p.animals)
    // Filtering by emoji keeps the answer from appearing twice.
    val others = shuffle(rng, p.animals.filter { it.emoji != target.emoji })
        .take(n - 1).map { it.emoji }
    return ChoiceRound(
        prompt = "${target.sound}!",
        say = "${target.sound}! Bu sesi kim çıkarıyor?",
        items = shuffle(rng, listOf(target.emoji) + others),
        answer = target.emoji
    )
}

/**
 * "Kaç tane var?" – 1..10, magnitude grows with level. Distractors
 * are the numbers nearest to the correct count.
 */
fun countRound(rng: Rng, p: Preschool, n: Int, level: Int): CountRound {
    // Level 1 gives 1..5; level 4 and up reaches 10.
    val max = minOf(10, 3 + level * 2)
    val correct = randInt(rng, 1, max)
    // Shuffling before the stable sort breaks distance ties randomly; distractors may exceed max.
    val near = shuffle(rng, (1..10).filter { it != correct })
        .sortedBy { kotlin.math.abs(it - correct) }
        .take(n - 1)
    return CountRound(
        count = correct,
        thing = pick(rng, p.countThings),
        items = shuffle(rng, listOf(correct) + near).map { it.toString() }
    )
}

/** Tiny memory: how many pairs for n. */
fun memoryPairs(n: Int): Int = if (n <= 2) 3 else if (n == 3) 4 else 6

/**
 * Each animal appears twice; fewer animals than pairs yields fewer pairs.
 */
fun memoryDeck(rng: Rng, p: Preschool, pairs: Int): List<String> =
    shuffle(rng, p.animals).take(pairs).flatMap { listOf(it.emoji, it.emoji) }.let { shuffle(rng, it) }

/** Shape round: 2..4 shapes plus the same shapes in shuffled order. */
fun shapeRound(rng: Rng, p: Preschool, n: Int): ShapeRound {
    val shapes = shuffle(rng, p.shapes).take(n.coerceIn(2, 4))
    return ShapeRound(shapes, shuffle(rng, shapes))
}
