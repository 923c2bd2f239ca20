/*
 * A GridLayoutManager that, once attached to a RecyclerView, adjusts its span count on large
 * screens so that item widths come out close to a target tile size. computeSpanCount needs the
 * view's measured width; before the first layout it registers a one-shot SpanCountUpdater that
 * runs the computation again afterwards. setSpanCount stores each value in columnCount, which is
 * the starting point for the next computation.
 */
package com.bradara.dzilstudi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
protected int columnCount;
/**
 * Weak so the manager does not keep a detached RecyclerView alive; onDetachedFromWindow resets it
 * to empty.
 */
protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

public ColumnGridLayoutManager(Context context, int spanCount)
    {super(context, spanCount);}

protected final int computeSpanCount(int desiredColumnCount)
{
    final RecyclerView rv = this.recyclerViewRef.get();
    if (rv == null)
    {
        return desiredColumnCount;
    }
    if (rv.getWidth() == 0)
    {
        //not measured yet; recompute once layout is complete
        final ViewTreeObserver vto = rv.getViewTreeObserver();
        final SpanCountUpdater updater = new SpanCountUpdater(rv);
        vto.addOnGlobalLayoutListener(updater);
        return desiredColumnCount;
    }
    final Context context = rv.getContext();
    if (ScreenUtils.isLargeScreen(context))
    {
        final int width = rv.getWidth();

        // The target tile width is the full screen width divided among the desired columns.
        final int maxTileSize = ScreenUtils.getScreenWidth(context) / desiredColumnCount;

        int bestCount = desiredColumnCount;
        int smallestDiff = Integer.MAX_VALUE;
        int lastDiff = Integer.MAX_VALUE;
        // Counts from desired through desired+8 are tried. Example: desired 2, screen 1600, tile
        // 800, view 1200: 2 columns give 600 (diff 200), 3 give 400 (diff 400 > 200), so 2 is
        // returned.
        for (int i = 0; i < 9; i++)
        {
            //Try increasing column counts, keeping the one whose item width is closest to the tile size.
            final int columnCount = desiredColumnCount + i;
            final int itemWidth = width / columnCount;
            final int diff = Math.abs(itemWidth - maxTileSize);
            if (diff < smallestDiff)
            {
                smallestDiff = diff;
                bestCount = columnCount;
            }
            else if (diff > lastDiff)
            {
                //we've passed the minimum difference, and are starting to diverge.
                return bestCount;
            }
            lastDiff = diff; //update state
        }
        return bestCount;
    }

    return desiredColumnCount;
}

@Override public void onAttachedToWindow(RecyclerView recyclerView)
{
    super.onAttachedToWindow(recyclerView);
    this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    // The count is computed again on every attach, starting from the last span count set.
    this.setSpanCount(this.computeSpanCount(this.columnCount));
}

@Override public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
{
    super.onDetachedFromWindow(recyclerView, recycler);
    this.recyclerViewRef = new WeakReference<RecyclerView>(null);
}

@Override public void setSpanCount(int spanCount)
{
    super.setSpanCount(spanCount);
    this.columnCount = spanCount;
}

final protected class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
{
    private RecyclerView recyclerView;
    public SpanCountUpdater(RecyclerView recyclerView)
        {this.recyclerView = recyclerView;}

    @Override public final void onGlobalLayout()
        {final RecyclerView view = this.recyclerView;
        // The listener removes itself first so it runs only once per registration; below API 16
        // only the older method name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) //JELLY_BEAN = 16
            {view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {view.getViewTreeObserver().removeOnGlobalLayoutListener(this);}
        final GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
        // Starts from the outer manager's columnCount; if the view is no longer attached, that
        // count comes back unchanged.
        layoutManager.setSpanCount(computeSpanCount(columnCount));}
}
}
