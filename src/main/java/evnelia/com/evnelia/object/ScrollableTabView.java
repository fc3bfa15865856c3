/*
 * A horizontal scroll view holding one LinearLayout row of TextView tabs built from a title list.
 * Each tab's click calls setSelectedIndex with its own index and notify on. setSelectedIndex marks
 * and bolds that tab, centres it by a scroll posted to run after layout, and calls the listener.
 */
package evnelia.com.evnelia.object;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A horizontally scrolling row of text tabs, one selected at a time (shown bold and scrolled
 * into view). Tapping a tab selects it and tells the listener its index.
 */
public class ScrollableTabView extends HorizontalScrollView {

    /**
     * Receives the index of a tab selected by a tap, or by setSelectedIndex with notify true.
     */
    public interface TabListener {
        void onClick(int index);
    }

    private LinearLayout tabs;
    private TabListener tabListener;

    public ScrollableTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTabTitles(List<String> titles) {
        // Rebuilding drops the earlier tabs and selection; nothing is selected until
        // setSelectedIndex is called. Padding is 12 dp on each side, e.g. 24 px at density 2.
        tabs.removeAllViews();
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            // A final copy so each click listener keeps its own position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index, true);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setTabListener(TabListener tabListener) {
        this.tabListener = tabListener;
    }

    /**
     * Selects the tab at index; with notify the listener is told. An index with no tab selects
     * nothing.
     */
    public void setSelectedIndex(int index, boolean notify) {
        if (index < 0 || index >= tabs.getChildCount()) {
            return;
        }
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setSelected(i == index);
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        final View selected = tabs.getChildAt(index);
        // Posted so the tab's left and width are read after layout. The scroll centres the tab:
        // left 500, width 100 and view width 400 give 500 - 150 = 350.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
            }
        });
        // The listener runs at once, before the posted scroll; notify false selects a tab without
        // a callback.
        if (notify && tabListener != null) {
            tabListener.onClick(index);
        }
    }
}
