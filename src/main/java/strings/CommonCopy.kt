/*
 * Copy key enum with a single constant, RETRY.
 */
package strings

enum class CommonCopy { RETRY }
