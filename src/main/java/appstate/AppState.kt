/*
 * Two states the app can be in: in the foreground or in the background.
 */
package appstate

enum class AppState { FOREGROUND, BACKGROUND }
