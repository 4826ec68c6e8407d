/*
 * Holds a report's start and end dates as one value with structural equality.
 */
package app.obmetro.data

import java.time.LocalDate

data class ReportRange(val from: LocalDate, val to: LocalDate)
