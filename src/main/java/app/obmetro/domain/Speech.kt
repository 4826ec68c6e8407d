package app.obmetro.domain

/** Text to speak and its language tag. */
data class Speech(val text: String, val lang: String = "tr-TR")
