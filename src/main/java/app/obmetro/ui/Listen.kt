package app.obmetro.ui

import android.content.Context
import android.content.SharedPreferences

/** "Sesli dinle" çekirdeği: hangi dile/sınıfa sesli soru açık + tercih kalıcılığı. */
object Listen {
    private val langs = setOf("tr", "en")
    private val grades = setOf("ana", "1", "2", "3", "4")

    /**
     * Both must match exactly, case included; "TR" or grade "5" gives false.
     */
    fun supported(lang: String, grade: String): Boolean = lang in langs && grade in grades

    private fun prefs(c: Context) = c.getSharedPreferences("listen", Context.MODE_PRIVATE)

    /** Kullanıcının sesli dinle tercihi (varsayılan: KAPALI). */
    fun saved(c: Context): Boolean = prefs(c).getBoolean("on", false)
    /**
     * apply() writes to disk in the background, but saved() sees the new value at once in this
     * process.
     */
    fun save(c: Context, on: Boolean) = prefs(c).edit().putBoolean("on", on).apply()

    /**
     * Sesli modda şık gizli mi? Aktif soru yanıtlanmamışsa ve bu soru ('index')
     * henüz açılmamışsa ('revealed') şıklar gizli.
     */
    fun hidden(listen: Boolean, active: Boolean, picked: String?, revealed: Int, index: Int): Boolean =
        listen && active && picked == null && revealed != index
}
