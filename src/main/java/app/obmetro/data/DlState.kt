/*
 * Five states; each DlItem carries exactly one of them in its state field.
 */
package app.obmetro.data

enum class DlState { QUEUED, RUNNING, PAUSED, DONE, FAILED }
