package app.agenda

/** A tab of a tab strip: its title and whether it is the selected one. */
data class AgendaTabItem(val title: CharSequence, val selected: Boolean)
