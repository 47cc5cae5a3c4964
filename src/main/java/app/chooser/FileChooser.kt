package app.chooser

/** Picks files for an upload screen that has its own chooser. */
interface FileChooser
