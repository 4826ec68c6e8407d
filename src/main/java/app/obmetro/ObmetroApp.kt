package app.obmetro

/**
 * Live-sync cadence (ms).
 */
private const val LIVE_SYNC_MS = 20_000L
