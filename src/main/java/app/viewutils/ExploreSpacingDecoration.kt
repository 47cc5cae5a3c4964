/*
 * Gives app.ui.SpacingDecoration a second name, ExploreSpacingDecoration, with no behaviour of its
 * own.
 */
package app.viewutils

typealias ExploreSpacingDecoration = app.ui.SpacingDecoration
