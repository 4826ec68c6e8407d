/*
 * Lists exactly three outcome values, OK, RETRY and DROP, as an enum.
 */
package app.obmetro.data

enum class Delivery { OK, RETRY, DROP }
