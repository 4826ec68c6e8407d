/*
 * Labels for the three download tabs: PDFs, tests and booklet, voice packs.
 */
package app.obmetro.ui

/** İndirme sekmeleri. */
internal enum class DlTab(val label: String) {
    Pdf("PDF'ler"),
    Tests("Testler ve kitapçık"),
    Voice("Ses paketleri"),
}
