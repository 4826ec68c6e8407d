package app.obmetro.data

import java.io.IOException

/** Signals rejected credentials so [SyncWorker] can tell "stop retrying" apart from
 *  "try again later". */
class Unauthorized : IOException()
