/*
 * Picks the top-level screen from the session, progress and pending-update flows, lays a splash
 * over cold starts and opens an update dialog when one is pending. Once the session is ready and
 * the splash has finished, it marks the intro done and starts the post-login work in the app
 * scope. In the game, one NavHost maps string routes to screens; their path segments carry grade,
 * subject, unit, topic and index. Lesson routes show a closed-module screen when lessons are
 * disabled, and screens that need a grade wait behind a gate that loads that grade pack first.
 * Live sync runs only while the root is resumed.
 */
package app.obmetro.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.obmetro.ObmetroApp
import app.obmetro.data.LESSONS
import app.obmetro.data.child
import app.obmetro.data.disabled
import app.obmetro.domain.topicsOf
import app.obmetro.ui.booklet.BookletScreen
import app.obmetro.ui.booklet.bookletItems
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Gezinme geçişlerinin süresi (ms).
private const val NAV_MS = 340

// Geride kalan ekranın geçiş sırasında soluklaştığı saydamlık.
private const val BEHIND_ALPHA = 0.72f

// Süreç ömrü boyunca bir kez: splash yeniden gösterilmez.
private var splashShown = false

@Composable
fun ObmetroRoot(app: ObmetroApp) {
    val session by app.session.state.collectAsStateWithLifecycle()
    val progressReady by app.progressReady.collectAsStateWithLifecycle()
    val progress by app.progress.state.collectAsStateWithLifecycle()
    val pendingUpdate by app.update.collectAsStateWithLifecycle()
    // Live sync starts on each resume and stops on pause or when the root leaves composition, so
    // it does not keep running while the screen is paused.
    LifecycleResumeEffect(Unit) {
        app.startLiveSync()
        onPauseOrDispose { app.stopLiveSync() }
    }
    var introDone by rememberSaveable { mutableStateOf(false) }
    // Saved so that a configuration change after the splash keeps the value from the first
    // composition instead of rereading the flag, which the splash sets to true when it finishes.
    val cold = rememberSaveable { !splashShown }
    // Keyed on cold: on a warm start the value begins as true, so the intro effect does not wait
    // for a splash callback that will never come.
    var splashDone by rememberSaveable(cold) { mutableStateOf(!cold) }

    val currentSession = session
    // True once the next screen needs nothing more to load: not onboarded, or no account, or
    // progress is ready. A null session gives null, and null == true is false. For example,
    // onboarded with an account but progressReady false gives false.
    val authReady = currentSession?.let { !it.onboarded || it.account == null || progressReady } == true
    // Reruns whenever either key changes. The introDone check makes the start-up work run at most
    // once per saved state.
    LaunchedEffect(authReady, splashDone) {
        if (authReady && splashDone && !introDone) {
            // Splash görünmeyen açılışta başlangıç işleri biraz ertelenir.
            if (!cold) delay(900)
            // Setting this also hides the splash, because its visibility is cold && !introDone.
            introDone = true
            // Launched in the app scope, not the effect's scope, so the work is not cancelled when
            // the effect restarts or leaves composition.
            app.scope.launch { loadRootSync(app) }
        }
    }

    // Falls back to the system theme until the session has loaded.
    ObmetroTheme(session?.theme ?: "system") {
        Box(
            Modifier.fillMaxSize().background(softBg),
            contentAlignment = Alignment.TopStart,
        ) {
            // The branch order matters. The child check reads progress, so it is only reached once
            // progressReady is true.
            when {
                // With no session yet, nothing is drawn under the splash.
                currentSession == null -> Unit
                !currentSession.onboarded -> OnboardingScreen(app)
                currentSession.account == null -> AuthScreen(app)
                !progressReady -> LoadingScreen()
                progress.child == null -> ChildSetupScreen(app)
                else -> Game(app)
            }

            // Soğuk açılışta giriş tamamlanana dek splash en üstte kalır.
            AnimatedVisibility(
                visible = cold && !introDone,
                enter = fadeIn(tween(0)),
                exit = fadeOut(tween(280)),
            ) {
                // The global flag stops later roots in the same process from showing the splash
                // again, and splashDone lets the intro effect go on.
                AnimatedSplash(onFinished = {
                    splashShown = true
                    splashDone = true
                })
            }
            // Drawn last so it sits above both the screens and the splash. Closing clears
            // app.update, so the dialog does not come back on recomposition.
            pendingUpdate?.let { v ->
                UpdateDialog(v.version, onClose = { app.update.value = null })
            }
        }
    }
}

/** Girişten sonra bir kez çalışan başlangıç işleri: yeni sürüm denetimi (bulunursa güncelleme penceresi açılır). */
suspend fun loadRootSync(app: ObmetroApp) {
    checkForUpdate(app)
}

@Composable
fun UpdateDialog(version: String, onClose: () -> Unit, url: String = "https://downloads.example/indir") {
    val uriHandler = LocalUriHandler.current
    // Confirm closes the dialog before it opens the download page through the platform URI
    // handler. Tapping outside or pressing "Sonra" only closes the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Yeni sürüm var!") },
        text = { Text("ObmeTro $version hazır. Yenilikleri almak için indirme sayfasından güncelle.") },
        confirmButton = { TextButton(onClick = { onClose(); uriHandler.openUri(url) }) { Text("İndir") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Sonra") } },
    )
}

/**
 * Generic so that one duration and easing serves both the slide specs (IntOffset) and the fade
 * specs (Float).
 */
private fun <T> navTween(): TweenSpec<T> = tween(NAV_MS, easing = FastOutSlowInEasing)

private fun NavGraphBuilder.screen(
    route: String,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) = composable(route) { entry ->
    // NavHost'un arka planı siyah; her ekran kendi opak yüzeyini çizer.
    Box(Modifier.fillMaxSize().background(softBg), contentAlignment = Alignment.TopStart) {
        // Passes the destination's AnimatedContentScope through, so screens can still use it
        // inside the wrapping Box.
        content(this@composable, entry)
    }
}

// Dersler kapatıldıysa içerik yerine kapalı modül ekranı gösterilir.
private fun NavGraphBuilder.lessonScreen(
    route: String,
    app: ObmetroApp,
    nav: NavController,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
) = screen(route) { entry ->
    val progress by app.progress.state.collectAsStateWithLifecycle()
    // Progress is collected inside each lesson destination, so disabling lessons swaps an open
    // screen at once, and the closed screen's action pops back.
    if (progress.disabled.contains(LESSONS)) ClosedModule(nav::popBackStack) else content(entry)
}

/** Sınıf paketi yüklenmemişse önce yükler; o sırada bekleme göstergesi çizilir, sonra içerik açılır. */
@Composable
private fun GradeGate(app: ObmetroApp, gradeId: String, content: @Composable () -> Unit) {
    // Starts from gradeLoaded, so a grade that is already loaded shows its content on the first
    // frame with no spinner. The remember is keyed on gradeId, so a new grade resets it to that
    // grade's loaded state.
    var ready by remember(gradeId) { mutableStateOf(app.gradeLoaded(gradeId)) }
    if (ready) return content()
    // Keyed on gradeId, like the state above: a new grade restarts loading, and ready turns true
    // only after loadGrade returns.
    LaunchedEffect(gradeId) {
        app.loadGrade(gradeId)
        ready = true
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = trustBlue)
    }
}

@Composable
private fun Game(app: ObmetroApp) {
    val nav = rememberNavController()
    // Remembered per app and nav so every screen gets the same lambda. The first{} lookups throw
    // if an id is not in the catalog. A unit with three topics goes to "topics/g/s/u", and a unit
    // with one topic goes straight to "tests/g/s/u/0".
    val openUnit = remember(app, nav) { { g: String, s: String, u: String ->
        val subject = app.catalog.grades.first { it.id == g }.subjects.first { it.id == s }
        val unit = subject.units.first { it.id == u }
        // Birden çok konusu olan ünitede önce konu seçilir; tek konulu ünite doğrudan teste gider.
        nav.navigate(
            if (topicsOf(unit).size > 1) "topics/$g/$s/$u"
            else "tests/$g/$s/$u/0",
        )
    } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The {name} segments in each route become string arguments that the destinations read back
    // and convert with toInt where they need it.
    NavHost(
        nav,
        startDestination = "home",
        modifier = Modifier.fillMaxSize().background(Color.Black),
        // İleri gidişte yeni ekran sağdan gelir, eskisi hafifçe sola kayıp solar; geri dönüşte tersi.
        enterTransition = { slideInHorizontally(navTween()) { it } },
        exitTransition = { slideOutHorizontally(navTween()) { -it / 4 } + fadeOut(navTween(), BEHIND_ALPHA) },
        popEnterTransition = { slideInHorizontally(navTween()) { -it / 4 } + fadeIn(navTween(), BEHIND_ALPHA) },
        popExitTransition = { slideOutHorizontally(navTween()) { it } },
    ) {
        // The start destination. Each callback only builds a route string from the ids it
        // receives.
        screen("home") {
            MainScreen(
                app,
                onPickSubject = { g, s -> nav.navigate("units/$g/$s") },
                onPickUnit = openUnit,
                onPickTest = { g, s, u, t -> nav.navigate("tests/$g/$s/$u/$t") },
                onParent = { nav.navigate("parent") },
                onMistakes = { nav.navigate("mistakes") },
                onStories = { nav.navigate("stories") },
                onCards = { nav.navigate("cards") },
                onMathDuel = { nav.navigate("math") },
                onPreschool = { nav.navigate("preschool") },
                onRewards = { nav.navigate("rewards") },
                onHomework = { nav.navigate("homework") },
            )
        }
        screen("stories") { StoriesScreen(app, onBack = nav::popBackStack) }
        screen("cards") { CardsScreen(app, onBack = nav::popBackStack) }
        screen("math") { MathDuelScreen(app, onBack = nav::popBackStack) }
        screen("preschool") { PreschoolScreen(app, onBack = nav::popBackStack) }
        lessonScreen("mistakes", app, nav) { MistakesScreen(app, onBack = nav::popBackStack) }
        lessonScreen("exam/{g}/{s}", app, nav) {
            // The !! calls throw if an argument is missing. The route pattern makes g and s
            // required segments.
            val a = it.arguments!!
            val g = a.getString("g")!!
            GradeGate(app, g) {
                ExamScreen(app, a.getString("g")!!, a.getString("s")!!, onBack = nav::popBackStack)
            }
        }
        screen("rewards") { RewardsScreen(app, onBack = nav::popBackStack) }
        screen("parent") {
            ParentScreen(app, onBack = nav::popBackStack, onTeacher = { nav.navigate("teacher") }, onOffline = { nav.navigate("downloads") })
        }
        screen("downloads") {
            var plans by remember { mutableStateOf(false) }
            DownloadsScreen(app, onBack = nav::popBackStack, onPlan = { plans = true })
            // Remembered inside this destination, so the plan dialog state belongs to this entry
            // and starts closed when the entry is first shown.
            if (plans) PlanDialog { plans = false }
        }
        screen("teacher") { TeacherPanelScreen(app, onBack = nav::popBackStack) }
        screen("homework") {
            // The segment order matches the hwquiz pattern below: assignment id, grade, subject,
            // unit, topic index, test.
            HomeworkScreen(app, onBack = nav::popBackStack) { aid, t ->
                nav.navigate("hwquiz/$aid/${t.gradeId}/${t.subjectId}/${t.unitId}/${t.topicIndex}/${t.test}")
            }
        }
        // Registered with screen, not lessonScreen, so homework quizzes still open when lessons
        // are disabled. onNext does nothing here, and the assignment id goes to the quiz as
        // homework.
        screen("hwquiz/{aid}/{g}/{s}/{u}/{t}/{i}") {
            val a = it.arguments!!
            // Maps the three keys in order and destructures the list, so g, s and u follow the
            // order of the key list.
            val (g, s, u) = listOf("g", "s", "u").map { key -> a.getString(key)!! }
            GradeGate(app, g) {
                QuizScreen(app, g, s,
                    u, a.getString("t")!!.toInt(), a.getString("i")!!.toInt(), onNext = {}, onBack = nav::popBackStack, homework = a.getString("aid")!!)
            }
        }
        lessonScreen("placement/{g}/{s}", app, nav) {
            val a = it.arguments!!
            val g = a.getString("g")!!
            GradeGate(app, g) {
                PlacementScreen(app, a.getString("g")!!, a.getString("s")!!, onBack = nav::popBackStack)
            }
        }
        lessonScreen("units/{g}/{s}", app, nav) {
            val g = it.arguments!!.getString("g")!!
            val s = it.arguments!!.getString("s")!!
            // Picking a unit goes through openUnit, so the topics-or-tests choice above applies
            // here too.
            UnitsScreen(app, g, s, onPickUnit = { u -> openUnit(g, s, u) }, onPlacement = { nav.navigate("placement/$g/$s") }, onExam = { nav.navigate("exam/$g/$s") }, onBack = nav::popBackStack)
        }
        lessonScreen("note/{g}/{s}/{u}/{t}", app, nav) {
            val a = it.arguments!!
            val (g, s, u) = listOf("g", "s", "u").map { key -> a.getString(key)!! }
            NoteScreen(app, g,
                s, u,
                a.getString("t")!!.toInt(), onBack = nav::popBackStack)
        }
        // Each topic goes to its tests screen, with t as the topic's index within topicsOf(unit).
        lessonScreen("topics/{g}/{s}/{u}", app, nav) {
            val a = it.arguments!!
            val (g, s, u) = listOf("g", "s", "u").map { key -> a.getString(key)!! }
            TopicsScreen(app, g,
                s, u,
                onTopic = { t -> nav.navigate("tests/$g/$s/$u/$t") },
                onBack = nav::popBackStack)
        }
        // t is the topic index, and it is passed on unchanged into the note, quiz and booklet
        // routes.
        lessonScreen("tests/{g}/{s}/{u}/{t}", app, nav) {
            val a = it.arguments!!
            val (g, s, u) = listOf("g", "s", "u").map { key -> a.getString(key)!! }
            val t = a.getString("t")!!.toInt()
            TestsScreen(
                app,
                g,
                s,
                u,
                t,
                onNote = {
                    nav.navigate("note/$g/$s/$u/$t")
                },
                onTest = { i ->
                    nav.navigate("quiz/$g/$s/$u/$t/$i")
                },
                onBooklet = { k ->
                    nav.navigate("booklet/$g/$s/$u/$t/$k")
                },
                onBack = nav::popBackStack,
            )
        }
        lessonScreen("booklet/{g}/{s}/{u}/{t}/{k}", app, nav) {
            val a = it.arguments!!
            val (g, sid, u) = listOf("g", "s", "u").map { key -> a.getString(key)!! }
            val t = a.getString("t")!!.toInt()
            val k = a.getString("k")!!.toInt()
            GradeGate(app, g) {
                val grade = app.catalog.grades.first { it.id == g }
                val subject = grade.subjects.first { it.id == sid }
                val unit = subject.units.first { it.id == u }
                // Indexes by the topic position from the route, so a t outside the topic list
                // throws.
                val topic = topicsOf(unit)[t]

                // Remembered per topic and booklet number, so the booklet items are not rebuilt on
                // recomposition. Titles and file names count from one: k = 0 shows "Kitapçık 1".
                val items = remember(topic, k) { bookletItems(topic.bank, k) }
                BookletScreen(
                    title = "${topic.title} · Kitapçık ${k + 1}",
                    subject = subject.title,
                    items = items,
                    fileName = "obmetro-kitapcik-$g-$sid-$u-$t-${k + 1}.pdf",
                    onClose = nav::popBackStack,
                )
            }
        }
        lessonScreen("quiz/{g}/{s}/{u}/{t}/{i}", app, nav) {
            val a = it.arguments!!
            val (g, s, u) = listOf("g", "s", "u").map { key -> a.getString(key)!! }
            val t = a.getString("t")!!.toInt()
            val i = a.getString("i")!!.toInt()
            GradeGate(app, g) {
                // onNext pops the current quiz before it pushes the next index, so the stack keeps
                // one quiz. Going from .../2 to .../3 means back returns to the tests screen, not
                // to quiz 2.
                QuizScreen(
                    app,
                    g,
                    s,
                    u,
                    t,
                    i,
                    onNext = {
                        nav.popBackStack()
                        nav.navigate("quiz/$g/$s/$u/$t/${i + 1}")
                    },
                    onBack = nav::popBackStack,
                )
            }
        }
    }
        // İndirme durumu sağ alt köşede gösterilir.
        DownloadHud(app.downloads, Modifier.align(Alignment.BottomEnd))
    }
}
