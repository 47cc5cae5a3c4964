package events

/** A change of the app's session. */
class SessionEvent
