/*
 * A ViewPager whose page swiping depends on the zoom state of the current page. Both touch
 * handlers look up the current PageFragment through the PDFReaderFragment adapter and ask it
 * isScaled. When there is no fragment, the stock pager behaviour is used. An
 * IllegalArgumentException during touch handling is swallowed and reported as consumed.
 */
package pl.raldefen.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import pl.raldefen.reader.fragment.pagefragment.PageFragment;
import pl.raldefen.reader.fragment.readerfragment.PDFReaderFragment;

public class DeactivableViewPager extends ViewPager {

    public DeactivableViewPager(Context context) {
        super(context);
    }

    public DeactivableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            PageFragment fragment = getCurrentPageFragment();

            // Never allow swiping to switch between pages when view is scaled
            if (fragment != null) {
                boolean fragmentScaled = fragment.isScaled();
                // The expression reduces to fragmentScaled || super.onTouchEvent(event). When the
                // page is scaled, it returns true without ever calling super, so the pager
                // consumes the event without paging.
                return !fragmentScaled && !super.onTouchEvent(event) ? false : true;
            }
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            PageFragment fragment = getCurrentPageFragment();
            // Never allow swiping to switch between pages when view is scaled
            if (fragment != null) {
                boolean fragmentScaled = fragment.isScaled();
                // When the page is scaled, this returns false without calling super, so the pager
                // never intercepts and the child gets the whole gesture. Otherwise it returns the
                // pager's own decision.
                return fragmentScaled || !super.onInterceptTouchEvent(event) ? false : true;
            }
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    /**
     * The adapter must be a PageFragmentPagerAdapter. Any other adapter throws ClassCastException
     * and a null one NullPointerException, and neither is caught. A null result from
     * getExistingItem sends callers to the default pager handling.
     */
    private PageFragment getCurrentPageFragment() {
        int currentItemPos = this.getCurrentItem();
        PDFReaderFragment.PageFragmentPagerAdapter adapter = (PDFReaderFragment.PageFragmentPagerAdapter) getAdapter();
        return adapter.getExistingItem(currentItemPos);
    }

}
