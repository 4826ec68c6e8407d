/*
 * Declares an internal IOException subtype that carries only a message.
 */
package app.obmetro.data

import java.io.IOException

/**
 * Any code that catches IOException also catches this.
 */
internal class HttpFail(message: String) : IOException(message)
