package app.obmetro.data

import java.io.IOException

/** Thrown when another device is active. */
class OtherDeviceActive : IOException()
