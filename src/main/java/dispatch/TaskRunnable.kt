package dispatch

import service.ServiceHost

/** Runs the host's task of [kind]. */
class TaskRunnable(private val kind: Int, private val host: ServiceHost) : Runnable {
    override fun run() = host.onTask(kind)
}
