/*
 * The theme colours a flavour can choose, each mapped to one theme.
 */
package app.style

enum class ThemeColor { BLUE, BLACK, GREEN }
