package app.model

/** A participation's status in the program agenda. */
enum class ParticipationStatus { CONFIRMED }
