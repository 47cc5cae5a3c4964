/*
 * An exception for connection failures, whose message may be null.
 */
package failures

class ConnectionException(message: String? = null) : Exception(message)
