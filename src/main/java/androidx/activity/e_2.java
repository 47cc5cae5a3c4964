package androidx.activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.chips.ChipsFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.shoptalk.eu.mobile.R;

import formselect.SelectionOptionsFragment;

import app.views.ViewVisibility;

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
            ((androidx.emoji2.text.EmojiCompat)this.y).load();
            return;
         case 2:
            {
               ChipsFragment fragment = (ChipsFragment)this.y;
               // Reading the companion initialises the fragment class.
               ChipsFragment.Companion companion = ChipsFragment.Companion;
               // BottomSheetBehavior.from throws if the found view has no BottomSheetBehavior in
               // CoordinatorLayout params.
               BottomSheetBehavior behavior = BottomSheetBehavior.from(fragment.requireView().getRootView()
                       .findViewById(R.id.design_bottom_sheet));
               behavior.addBottomSheetCallback(new ChipsFragment.SheetCallback(fragment));
               behavior.setState(3);
               behavior.setPeekHeight(0);
               return;
            }
         case 3:
            {
               SelectionOptionsFragment fragment = (SelectionOptionsFragment)this.y;
               // Reading the companion initialises the fragment class.
               SelectionOptionsFragment.Companion companion = SelectionOptionsFragment.Companion;
               RecyclerView.LayoutManager layoutManager = fragment.getBinding().recyclerOptions.getLayoutManager();
               LinearLayoutManager manager;
               // Only a LinearLayoutManager is scrolled. Any other manager, or none, skips the
               // scroll, but visibility is still applied.
               if (layoutManager instanceof LinearLayoutManager) {
                  manager = (LinearLayoutManager)layoutManager;
               } else {
                  manager = null;
               }
               if (manager != null) {
                  manager.scrollToPosition(0);
               }
               RecyclerView options = fragment.getBinding().recyclerOptions;
               ViewVisibility.apply(options);
               return;
            }
         // Every x outside 0 to 3 lands here.
         default:
            {
               com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator indicator = (com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator)this.y;
               int i = com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator.DEFAULT_POINT_COLOR;
               indicator.refreshDots();
               return;
            }
      }
   }
}
