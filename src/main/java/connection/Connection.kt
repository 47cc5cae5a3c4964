/*
 * Declares a lambda-implementable interface that submits a Runnable, possibly throwing
 * ConnectionException.
 */
package connection

import failures.ConnectionException

fun interface Connection {
    @Throws(ConnectionException::class)
    fun submit(task: Runnable)
}
