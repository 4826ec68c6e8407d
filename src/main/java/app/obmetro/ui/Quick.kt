/*
 * Lists date-range presets, each carrying its fixed Turkish display label.
 */
package app.obmetro.ui

/**
 * Quick date-range presets.
 */
internal enum class Quick(val label: String) {
    ThisWeek("Bu hafta"), LastWeek("Geçen hafta"), Last30("Son 30 gün"), Custom("Özel aralık")
}
