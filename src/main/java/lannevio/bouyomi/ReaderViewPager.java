package lannevio.bouyomi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import lannevio.bouyomi.adapter.PageAdapter;

// Provides a touch gesture aware ViewPager that pauses swiping when scrolling
public class ReaderViewPager extends ViewPager {

  private boolean swipeEnabled = true;                // Enable scrolling by swiping left/right

  public ReaderViewPager(Context context) { this(context, null); }

  public ReaderViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setOverScrollMode(OVER_SCROLL_NEVER);    // Remove glow effect when scrolling past the edge
  }
  
  // Determine whether or not to capture touch events for moving image
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // The swipe state is refreshed only on moves. It is kept for later events, including those
    // reaching onTouchEvent.
    if (ev.getAction() == MotionEvent.ACTION_MOVE) {
      PageAdapter pageAdapter = (PageAdapter)this.getAdapter();
      if (pageAdapter != null) {
        PageView pageView = pageAdapter.currentPageView();
        if (pageView != null) { swipeEnabled = pageView.canScrollPage(); }
      }
    }
    // While the page view is zoomed, the pager neither intercepts nor handles touches, so drags
    // reach the page view instead.
    return swipeEnabled && super.onInterceptTouchEvent(ev);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return swipeEnabled && super.onTouchEvent(ev);
  }
}
