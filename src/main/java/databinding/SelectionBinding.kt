package databinding

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.norrovan.core.platformutils.views.SearchView
import com.norrovan.plugins.SegmentedControlPluginSelection

/** The regular panel of the plugin selection (layout_plugin_selection_regular). */
class SelectionBinding(
    val root: ConstraintLayout,
    val clSelectionFilterApplyContainer: ConstraintLayout,
    val clSelectionFilterBottomContainer: ConstraintLayout,
    val rlPluginSelectionOptions: RecyclerView,
    val rlPluginsSelectionEmptyContainer: RelativeLayout,
    val sgTabs: SegmentedControlPluginSelection,
    val svPlugins: SearchView,
    val tbPluginsSelection: ConstraintLayout,
    val tvActionCancel: TextView,
    val tvLabel: TextView,
    val tvSelectionFilterScreenSelectedFilterCount: MaterialTextView,
    val tvSelectionsFilterApply: TextView,
    val tvSelectionsFilterClearAll: TextView,
    val vDividerVertical: AppCompatImageView,
)
