/*
 * An Exception subclass whose only data is the message passed to its constructor.
 */
package com.drasarix.connect

class ConnectionException(message: String): Exception(message)
