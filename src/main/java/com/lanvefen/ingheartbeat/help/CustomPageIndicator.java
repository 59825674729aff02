/*
 * Draws a horizontal row of page dots for a ViewPager. Nothing appears until setViewPager attaches
 * a pager that has an adapter. That call moves the pager to a start page, records that page and
 * adds a listener. The listener stores each newly selected page and asks for a redraw. onDraw then
 * reads the adapter's count and currentPage on every pass, so the dots always follow the pager.
 */
package com.lanvefen.ingheartbeat.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of a ViewPager, with the current page's dot filled.
 */
public class CustomPageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * Index of the filled dot; it changes only in setViewPager and in its page listener.
     */
    private int currentPage;

    public CustomPageIndicator(Context context) {
        super(context);
    }

    public CustomPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager, int initialPosition) {
        viewPager = pager;
        // The pager is moved before the listener is added, so this jump is recorded directly on
        // the next line rather than through onPageSelected.
        pager.setCurrentItem(initialPosition);
        currentPage = initialPosition;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) return;

        int count = viewPager.getAdapter().getCount();
        // Dot size comes only from the view height. With height 40 and width 200 and 4 pages:
        // radius 10, spacing 40, first centre (200 - 120) / 2 = 40, giving centres 40, 80, 120 and
        // 160, symmetric about 100. With 0 pages the loop draws nothing.
        float radius = getHeight() / 4f;
        float spacing = radius * 4;
        float x = (getWidth() - spacing * (count - 1)) / 2;
        for (int i = 0; i < count; i++, x += spacing) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == currentPage ? Color.DKGRAY : Color.GRAY);
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
