package copies

/** A key of a UI text (an enum constant, looked up by its name). */
interface CopyText
