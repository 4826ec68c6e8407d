package app.obmetro.ui

import androidx.compose.ui.graphics.Color

/** Giriş kartı: başlık, metin ve başlangıç/bitiş renkleri. */
internal data class Intro(val title: String, val text: String, val from: Color, val to: Color)
