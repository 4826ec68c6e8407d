/*
 * Builds one fixed Turkish and one fixed English UiStrings set, and uiStrings picks between them
 * by language code. Both sets are top-level values built once, so every call for the same language
 * returns the same shared object. The JvmName annotation makes Java callers see the top-level
 * function as UiStringsKt.uiStrings instead of under a name taken from this file's name.
 */
@file:JvmName("UiStringsKt")

package app.obmetro.ui

/**
 * Turkish set and the fallback for every code other than "en". In Turkish the percent sign comes
 * before the number, so scoreFmt(80) gives "%80 başarı" and todayWeakFmt(40) gives "%40 doğru,
 * tekrar edelim". The clearedFmt text does not change with the count, so n = 1 and n = 3 use the
 * same wording. resultFmt(10, 7) gives "10 sorudan 7 doğru · +35 puan", since 7 × 5 = 35.
 * reportReasons has five entries, listed in the same order as the English list.
 */
private val TR = UiStrings(
    language = "Dil",
    test = "Test",
    step = "Adım",
    placementTitle = "Seviye testi",
    placementDone = "Başlangıç üniten hazır",
    toUnits = "Ünitelere dön",
    examTitle = "Deneme Sınavı",
    mistakesTitle = "Hatalarım",
    correctAnswer = "Doğru cevap",
    howToSolve = "Nasıl çözülür?",
    next = "Devam",
    voiceOn = "Sesli",
    voiceOff = "Sessiz",
    voiceOnLabel = "Sesli okumayı aç",
    voiceOffLabel = "Sesli okumayı kapat",
    readQuestion = "Soruyu sesli oku",
    listenSolve = "Dinleyerek çöz",
    listenHint = "Soruyu ekranda okumadan dinle, sonra şıklardan seç.",
    listenVoiceOff = "Dinleyerek çözmek için sesi aç.",
    listenAgain = "Tekrar dinle",
    listenPlaceholder = "Dinle, sonra seç",
    showText = "Metni göster",
    readSolution = "Çözümü sesli oku",
    correctCount = "Doğru sayısı",
    correct = "Doğru",
    wrong = "Yanlış",
    great = "Harika iş çıkardın!",
    well = "Aferin, böyle devam!",
    fine = "Aferin!",
    goodTry = "Bir daha deneyelim!",
    nextTest = "Sonraki test",
    backToTests = "Testlere dön",
    again = "Tekrar oyna",
    back = "Geri dön",
    allGood = "Tüm ünitelerde iyisin!",
    todayTitle = "Bugün için öneri",
    todayNew = "Yeni konu, başlayalım!",
    fixedAll = "Hepsini düzelttin!",
    fixed = "Düzeltilen",
    left = "Kalan",
    noMistakes = "Tekrar edilecek hatan kalmadı!",
    noContent = "Bu sınıf için İngilizce ders henüz yok. Türkçeye geçebilirsin.",
    reportLink = "Hatalı soru bildir",
    reportTitle = "Bu soruda ne yanlış?",
    reportReasons = listOf(
        "Cevap yanlış",
        "Soru anlaşılmıyor",
        "Yazım hatası",
        "Şık eksik",
        "Diğer",
    ),
    reportNote = "İstersen kısaca yaz (isteğe bağlı)",
    reportSend = "Gönder",
    reportCancel = "Vazgeç",
    reportSending = "Gönderiliyor…",
    reportThanks = "Teşekkürler, bildirimin bize ulaştı.",
    reportQueued = "İnternet gelince bildirimin gönderilecek.",
    reportFailed = "Bildirim gönderilemedi. Sonra tekrar dene.",
    scoreFmt = { p -> "%$p başarı" },
    weakFmt = { u -> "Çalışılacak ünite: $u" },
    todayWeakFmt = { p -> "%$p doğru, tekrar edelim" },
    clearedFmt = { n -> "$n hata listeden silindi." },
    // 5 points per correct answer
    resultFmt = { t, c -> "$t sorudan $c doğru · +${c * 5} puan" },
)

/**
 * English set. The number comes before the percent sign, so scoreFmt(80) gives "80% score".
 * clearedFmt checks for n == 1, so 1 gives "1 mistake was removed from the list." while 0 or 2
 * take the plural "mistakes were". resultFmt(10, 7) puts the correct count first: "7 of 10 correct
 * · +35 points". toUnits, backToTests and back all show the same text, "Menu", and great and fine
 * share "Well done!" with well.
 */
private val EN = UiStrings(
    language = "Language",
    test = "Test",
    step = "Step",
    placementTitle = "Find My Level",
    placementDone = "Your starting point is ready!",
    toUnits = "Menu",
    examTitle = "Practice Exam",
    mistakesTitle = "My Mistakes",
    correctAnswer = "Correct answer",
    howToSolve = "How to solve it",
    next = "Continue",
    voiceOn = "Sound on",
    voiceOff = "Muted",
    voiceOnLabel = "Turn read-aloud on",
    voiceOffLabel = "Turn read-aloud off",
    readQuestion = "Read the question aloud",
    listenSolve = "Listen and answer",
    listenHint = "Listen to the question without reading it, then pick an answer.",
    listenVoiceOff = "Turn the sound on to use listening mode.",
    listenAgain = "Listen again",
    listenPlaceholder = "Listen, then choose",
    showText = "Show text",
    readSolution = "Read the solution aloud",
    correctCount = "Correct",
    correct = "Correct",
    wrong = "Wrong",
    great = "Amazing!",
    well = "Well done!",
    fine = "Well done!",
    goodTry = "Good try!",
    nextTest = "Next test",
    backToTests = "Menu",
    again = "Play again",
    back = "Menu",
    allGood = "You are doing well in every unit!",
    todayTitle = "Suggested for today",
    todayNew = "A new topic, let us start!",
    fixedAll = "You fixed them all!",
    fixed = "Fixed",
    left = "Left",
    noMistakes = "You have no mistakes left to review!",
    noContent = "There are no English lessons for this grade yet. You can switch to Turkish.",
    reportLink = "Report a wrong question",
    reportTitle = "What is wrong with this question?",
    reportReasons = listOf(
        "Answer is wrong",
        "Question is unclear",
        "Typo",
        "A choice is missing",
        "Other",
    ),
    reportNote = "Add a short note (optional)",
    reportSend = "Send",
    reportCancel = "Cancel",
    reportSending = "Sending…",
    reportThanks = "Thank you, your report reached us.",
    reportQueued = "Your report will be sent when you are back online.",
    reportFailed = "The report could not be sent. Try again later.",
    scoreFmt = { p -> "$p% score" },
    weakFmt = { u -> "Units to practice: $u" },
    todayWeakFmt = { p -> "$p% correct, let us review" },
    clearedFmt = { n -> "$n ${if (n == 1) "mistake was" else "mistakes were"} removed from the list." },
    // 5 points per correct answer
    resultFmt = { t, c -> "$c of $t correct · +${c * 5} points" },
)

/**
 * The check is an exact, case-sensitive match. Only "en" gives English, so "EN", "en-US" or an
 * empty string all fall back to Turkish without any error.
 */
fun uiStrings(lang: String): UiStrings = if (lang == "en") EN else TR
