package app.strings

/** Copy keys of the schedule rows' texts (SCHEDULE_TABLETALK_PARTICIPANT_COUNT is "one|other"). */
enum class StringKey { MARKED_AS_NO_SHOW, ADDED_AS_ASSOCIATE_BY, SCHEDULE_TABLETALK_PARTICIPANT_COUNT, TOPIC }
