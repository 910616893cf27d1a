/*
 * Keeps a grid's column count matched to its RecyclerView's width on tablets. The count given to
 * setSpanCount is kept as the base. Each attach derives the applied count from it in
 * calculateSpanCount. If the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout.
 */
package com.obterio.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Held weakly, so the manager does not keep the view reachable. It is cleared on detach, after
   * which calculateSpanCount returns its argument unchanged.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  /**
   * Always the requested base count. Derived counts are applied through super.setSpanCount, so
   * they never overwrite it.
   */
  protected int spanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    super.setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  /**
   * On tablets the target cell width is screen width divided by the base. The loop tries base to
   * base+8 columns, keeps the one whose cell width is closest to the target, and stops once the
   * gap grows past the previous step's. Example: screen 800, base 2 gives a target of 400; at
   * width 1200, 2 columns give 600 (off 200), 3 give 400 (off 0), 4 give 300 (off 100, worse than
   * 0), so it stops and returns 3. The result is never below the base.
   */
  protected final int calculateSpanCount(int spanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if(recyclerView == null) {
      return(spanCount);
    }
    if(recyclerView.getWidth() == 0) {
      // Not laid out yet: recalculate once the width is known
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new ColumnSpanLayoutListener(recyclerView));
      return(spanCount);
    }
    Context context = recyclerView.getContext();
    if(DisplayUtils.isTablet(context)) {
      int width = recyclerView.getWidth();
      int fraction;
      fraction = (DisplayUtils.getScreenWidth(context) / spanCount);
      int bestSpanCount = spanCount;
      int bestDelta = Integer.MAX_VALUE;
      int relativeThreshold = Integer.MAX_VALUE;
      for(int delta = 0; delta < 9; ++delta) {
        int newSpanCount = spanCount + delta;
        int cell = (width / newSpanCount);
        int relativeDelta = Math.abs(cell - fraction);
        if(relativeDelta < bestDelta) {
          bestDelta = relativeDelta;
          bestSpanCount = newSpanCount;
        } else {
          if(relativeDelta > relativeThreshold) {
            break;
          }
        }
        relativeThreshold = relativeDelta;
      }
      return(bestSpanCount);
    }
    return(spanCount);
  }

  protected final class ColumnSpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public ColumnSpanLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      // removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same removal.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        observer.removeGlobalOnLayoutListener(this);
      }
      else {
        observer.removeOnGlobalLayoutListener(this);
      }
      // The listener removes itself first so it runs once. If the width is still zero,
      // calculateSpanCount registers a new one.
      ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
