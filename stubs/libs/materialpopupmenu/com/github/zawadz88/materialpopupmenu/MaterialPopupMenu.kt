// Stand-in for MaterialPopupMenu (com.github.zawadz88.materialpopupmenu, not served here): only what the
// app uses. A popup window over an anchor with sections of items (label, icon, a callback once the
// item's view is made, a callback on tap); the item's icon view has the id mpm_popup_menu_item_icon.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.shoptalk.eu.mobile.R

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit) = MaterialPopupMenu(MaterialPopupMenuBuilder().apply(init).sections)

class MaterialPopupMenuBuilder {
    val sections = mutableListOf<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections += SectionHolder().apply(init)
    }

    class SectionHolder {
        val items = mutableListOf<ItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            items += ItemHolder().apply(init)
        }
    }

    class ItemHolder {
        var label: String? = null
        var icon: Int = 0
        var viewBoundCallback: (View) -> Unit = {}
        var callback: () -> Unit = {}
    }
}

class MaterialPopupMenu(private val sections: List<MaterialPopupMenuBuilder.SectionHolder>) {
    /** Sections follow each other, parted by a line. */
    fun show(context: Context, anchor: View) {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(-1) }
        val window = PopupWindow(list, -2, -2, true)
        sections.forEachIndexed { index, section ->
            if (index > 0) list.addView(View(context).apply { setBackgroundColor(0xFFDDDDDD.toInt()) }, -1, 1)
            section.items.forEach { item ->
                val view = LayoutInflater.from(context).inflate(R.layout.mpm_popup_menu_item, list, false)
                view.findViewById<TextView>(R.id.mpm_popup_menu_item_label).text = item.label
                view.findViewById<ImageView>(R.id.mpm_popup_menu_item_icon).setImageResource(item.icon)
                item.viewBoundCallback(view)
                view.setOnClickListener { window.dismiss(); item.callback() }
                list.addView(view)
            }
        }
        window.showAsDropDown(anchor)
    }
}
