package service

import connection.Connection

/** Runs its tasks over [connection] while one is open. */
open class ServiceHost {
    @JvmField var connection: Connection? = null

    open fun onTask(kind: Int) {}
}
