package app.copy

/** Copy keys of the schedule rows' labels. */
enum class CopyKey { ELAPSED, LIVE, NEXT, CONFLICT, REPRESENTATIVE }
