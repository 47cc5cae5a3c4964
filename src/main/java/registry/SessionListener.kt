/*
 * Receives session events; as a fun interface it can be passed as a lambda.
 */
package registry

import events.SessionEvent

fun interface SessionListener {
    fun onSessionEvent(event: SessionEvent)
}
