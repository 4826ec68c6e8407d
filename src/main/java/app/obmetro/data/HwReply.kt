/*
 * Wraps a Delivery with a passed flag, which stays null unless the caller supplies a value.
 */
package app.obmetro.data

data class HwReply(val delivery: Delivery, val passed: Boolean? = null)
