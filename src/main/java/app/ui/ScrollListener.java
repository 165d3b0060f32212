package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * scroll listener 代理（回调）
 */
public class ScrollListener extends RecyclerView.OnScrollListener {
    public ScrollCallback callback;

    public interface ScrollCallback {

        /**
         * 停止调用
         */
        void pause();

        /**
         * 开始调用
         */
        void resume();
    }

    /**
     * Not null-checked; a null listener throws on the first settle or idle.
     */
    public ScrollListener(ScrollCallback listener) {
        callback = listener;
    }


    /**
     * 状态为2时调用resume，状态为0时调用pause
     *
     * @param recyclerView 列表
     * @param newState     滚动状态
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Dragging calls neither, so work paused at idle stays paused while a finger moves the list.
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            callback.resume();
        }

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            callback.pause();
        }

    }

    /**
     * @param recyclerView 当前 recycle view
     * @param dx           偏移量x
     * @param dy           偏移量y
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
