/*
 * Runs a callback once a vertical RecyclerView comes to rest at the end of its list. onScrolled
 * records the last visible adapter position from the layout manager. onScrollStateChanged, on
 * reaching idle, fires the callback only when that position is the final item and the scroll
 * offset reaches the full range.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

//滑动到列表底部
public class BottomScrollListener extends RecyclerView.OnScrollListener {
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    public int lastVisiblePosition;
    public Runnable bottomCallback;
    public LinearLayoutManager layoutManager;
    public BottomScrollListener(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, LinearLayoutManager layoutManager, Runnable callback){
        this.adapter=adapter;
        bottomCallback=callback;
        this.layoutManager=layoutManager;
    }
    public boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        // At the bottom, extent plus offset covers the whole range: range 2000, extent 800 and
        // offset 1200 give 2000 >= 2000.
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
            >= recyclerView.computeVerticalScrollRange())
            return true;
        return false;
    }
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The position comes from the latest onScrolled call and starts at 0, so a one-item list
        // passes this check before any scroll.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
            if (isSlideToBottom(recyclerView) == false) return;
            if(bottomCallback!=null){
                bottomCallback.run();
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        lastVisiblePosition = this.layoutManager.findLastVisibleItemPosition();
    }
}
