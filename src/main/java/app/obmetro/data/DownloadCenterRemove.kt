/*
 * Deletes an item's destination, its .part sibling and, for voice packs, index entries under it.
 */
package app.obmetro.data

import java.io.File

internal fun DownloadCenter.removeFiles(spec: DlSpec) {
    dest(spec).deleteRecursively()
    File(dest(spec).path + ".part").delete()
    if (spec.kind == DlKind.VOICE_PACK) {
        voiceIndex.entries.removeIf { it.value.startsWith(dest(spec)) }
    }
}
