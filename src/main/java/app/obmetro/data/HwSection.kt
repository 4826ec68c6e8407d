package app.obmetro.data

/** Ödev bölümleri; [title] bölümün ekranda gösterilen adıdır. */
enum class HwSection(val title: String) {
    /**
     * Declaration order sets ordinals and entries order: Open, Done, then Overdue.
     */
    Open("Bekleyen"),
    Done("Tamamlanan"),
    Overdue("Süresi geçen"),
}
