package app.obmetro.ui

/** Verilen cevabın sonucu: doğru mu ve seçilen şık. */
internal class Feedback(val ok: Boolean, val picked: Int)
