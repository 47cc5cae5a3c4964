package app.copies

/** Keys of texts that many screens share. */
enum class CommonCopyKey { RETRY, YES, NO, ADD_MORE, REQUIRED, UNSAVED_CHANGES_LOST_CONFIRMATION }
