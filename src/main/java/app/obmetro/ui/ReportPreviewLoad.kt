/*
 * Builds a report preview for a range, returning any thrown failure as a Result.
 */
package app.obmetro.ui

import app.obmetro.ObmetroApp
import app.obmetro.data.ReportPreview
import app.obmetro.data.ReportRange
import app.obmetro.data.reportPreview
import kotlinx.serialization.json.JsonObject

/**
 * runCatching also catches CancellationException, so a cancelled coroutine yields a failure
 * Result.
 */
internal suspend fun loadReportPreview(
    app: ObmetroApp,
    progress: JsonObject,
    range: ReportRange,
): Result<ReportPreview> =
    runCatching { reportPreview(app, progress, range) }
