/*
 * Names the generic DiffCallback typed for AgendaTabItem.
 */
package app.event

import app.agenda.AgendaTabItem
import diff.DiffCallback

typealias AgendaTabItemDiffCallback = DiffCallback<AgendaTabItem>
