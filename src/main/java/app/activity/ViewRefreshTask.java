/*
 * Runs deferred view updates on a target chosen by kind: redrawing an activity's menu, starting an
 * EmojiCompat load, opening a chips bottom sheet, resetting and showing a selection list, or
 * refreshing a dots indicator. Each case reads the views it needs when it runs, not when the task
 * is built.
 */
package app.activity;

import androidx.activity.ComponentActivity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.chips.ChipsFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.shoptalk.eu.mobile.R;

import formselect.SelectionOptionsFragment;

import app.views.ViewVisibility;

/**
 * kind picks the action and target must have the type that case casts to, or the run throws
 * ClassCastException.
 */
public final class ViewRefreshTask implements Runnable {
   public final int kind;
   public final Object target;

   public ViewRefreshTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            ((ComponentActivity)this.target).invalidateMenu();
            return;
         case 1:
            ((androidx.emoji2.text.EmojiCompat)this.target).load();
            return;
         case 2:
            {
               ChipsFragment fragment = (ChipsFragment)this.target;
               // requireView throws IllegalStateException if the fragment has no view yet. The
               // sheet is found by design_bottom_sheet on the root view, not inside the fragment's
               // own view.
               BottomSheetBehavior behavior = BottomSheetBehavior.from(fragment.requireView().getRootView()
                       .findViewById(R.id.design_bottom_sheet));
               // The callback is added before the state changes, so it also receives the move to
               // expanded.
               behavior.addBottomSheetCallback(new ChipsFragment.SheetCallback(fragment));
               behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
               // A peek height of 0 means the collapsed state shows no part of the sheet.
               behavior.setPeekHeight(0);
               return;
            }
         case 3:
            {
               SelectionOptionsFragment fragment = (SelectionOptionsFragment)this.target;
               RecyclerView.LayoutManager layoutManager = fragment.getBinding().recyclerOptions.getLayoutManager();
               LinearLayoutManager manager;
               // Only a LinearLayoutManager is scrolled back to the first item. A null or other
               // manager skips the scroll, but the list is still shown.
               if (layoutManager instanceof LinearLayoutManager) {
                  manager = (LinearLayoutManager)layoutManager;
               } else {
                  manager = null;
               }
               if (manager != null) {
                  manager.scrollToPosition(0);
               }
               RecyclerView options = fragment.getBinding().recyclerOptions;
               ViewVisibility.show(options);
               return;
            }
         // Every kind outside 0 to 3 lands here.
         default:
            {
               com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator indicator = (com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator)this.target;
               indicator.refreshDots();
               return;
            }
      }
   }
}
