package app.obmetro.ui

/** Stages of a send: idle, open, sending, sent, queued for later, or failed. */
internal enum class Phase { Idle, Open, Sending, Sent, Queued, Failed }
