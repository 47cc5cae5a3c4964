package androidx.activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.chips.ChipsFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.shoptalk.eu.mobile.R;

import selection.SelectionFragment;

import views.ViewVisibility;

/**
 * x picks the action and y must have the type that case casts to, or the run throws
 * ClassCastException.
 */
public final class e_2 implements Runnable {
   public final int x;
   public final Object y;

   public e_2(int i, Object obj) {
      this.x = i;
      this.y = obj;
   }

   @Override
   public final void run() {
      switch (this.x) {
         case 0:
            ((ComponentActivity)this.y).invalidateMenu();
            return;
         case 1:
            ((androidx.emoji2.text.n_2.b_2)this.y).c();
            return;
         case 2:
            {
               ChipsFragment fragment = (ChipsFragment)this.y;
               // Reading the companion initialises the fragment class.
               ChipsFragment.Companion companion = ChipsFragment.Companion;
               // BottomSheetBehavior.from throws if the found view has no BottomSheetBehavior in
               // CoordinatorLayout params.
               BottomSheetBehavior behavior = BottomSheetBehavior.from(fragment.n1().getRootView()
                       .findViewById(R.id.design_bottom_sheet));
               behavior.v(new ChipsFragment.SheetCallback(fragment));
               behavior.G(3);
               behavior.F(0);
               return;
            }
         case 3:
            {
               SelectionFragment fragment = (SelectionFragment)this.y;
               // Reading the companion initialises the fragment class.
               SelectionFragment.Companion companion = SelectionFragment.Companion;
               RecyclerView.LayoutManager layoutManager = fragment.getBinding().rvSelectionSectionOptions.getLayoutManager();
               LinearLayoutManager manager;
               // Only a LinearLayoutManager is scrolled. Any other manager, or none, skips the
               // scroll, but visibility is still applied.
               if (layoutManager instanceof LinearLayoutManager) {
                  manager = (LinearLayoutManager)layoutManager;
               } else {
                  manager = null;
               }
               if (manager != null) {
                  manager.E0(0);
               }
               RecyclerView options = fragment.getBinding().rvSelectionSectionOptions;
               ViewVisibility.apply(options);
               return;
            }
         // Every x outside 0 to 3 lands here.
         default:
            {
               com.tbuonomo.viewpagerdotsindicator.a_2 indicator = (com.tbuonomo.viewpagerdotsindicator.a_2)this.y;
               int i = com.tbuonomo.viewpagerdotsindicator.a_2.E;
               indicator.d();
               return;
            }
      }
   }
}
