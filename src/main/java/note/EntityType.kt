package note

/** The kinds of entity that notes are kept on. */
enum class EntityType { CONTACT }
