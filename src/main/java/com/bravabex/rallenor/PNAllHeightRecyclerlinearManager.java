/*
 * Linear layout manager that sizes its RecyclerView to fit every item. When the state reports
 * items, it measures each item view and reports the sum of their heights, with the width taken
 * from the width spec. It keeps that sum in the public height field. With no items it falls back
 * to the normal LinearLayoutManager measure.
 */
package com.bravabex.rallenor;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

public class PNAllHeightRecyclerlinearManager extends LinearLayoutManager {
    public Context context;
    public int height=0;
    public PNAllHeightRecyclerlinearManager(Context context) {
        super(context);
        this.context=context;
        height= PNUtils.dp2px(context,260);
    }



    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {

        final int itemCount = state.getItemCount();
        // 避免计算出itemCount= -1的情况
        if (itemCount > 0) {
            height=PNUtils.dp2px(context,260);
            int width = 0;
            // This local shadows the field, so the sum starts from zero. The field set just above
            // is overwritten with the sum at the end.
            int height = 0;
            for (int i = 0; i < itemCount; i++) {

                View view= recycler.getViewForPosition(i);
                if(view!=null)
                {
                    measureChild(view,widthSpec,heightSpec);
                    int widthLimit = View.MeasureSpec.getSize(widthSpec);
                    int measureHeight = view.getMeasuredHeight();
                    // Width starts at 0 and the spec size is never negative, so this always takes
                    // the spec size whatever the child widths are.
                    if(width<=widthLimit)
                    {
                        width=widthLimit;
                    }
                    // For example, items measuring 100, 120 and 80 px give a reported height of
                    // 300 px.
                    height+=measureHeight;
                }

                setMeasuredDimension(width,height);
            }
            this.height=height;
        } else {

            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }



}
