/*
 * A View that hosts a dual-page PDF view. PDFOpen creates and sizes that view, the drawing,
 * scrolling, resizing and touch callbacks forward to it, and it reports back through the
 * PDFViewListener methods. When link highlighting is enabled, page 0 draws links and other pages
 * draw links2, each scaled onto the screen with its position stored on the Link. Single taps are
 * then matched against those stored rectangles and sent to the PDFReaderListener as URL or page
 * jumps. PDFOpen must run before the zoom and tap paths, and PDFClose releases both the view and
 * the document.
 */
package pl.raldefen.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewDual;

import java.util.ArrayList;

import pl.raldefen.reader.model.Link;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.PrefUtils;

public class ReaderView extends View implements PDFView.PDFViewListener {
    private PDFView m_view = null;
    private Document m_doc = null;
    /**
     * A negative value means no pending scale. PDFSetScale parks a scale here while the window has
     * no size, and onSizeChanged applies it once and resets it to -1.
     */
    private float m_scale = -1;
    private ArrayList<Link> links2;
    private ArrayList<Link> links;
    private PDFReaderListener m_listener;
    /**
     * The scale recorded after the last resize, which isScaled uses as its baseline.
     */
    private float init_scale;

    /**
     * Reference page size that link coordinates are measured in. It must be set through
     * setPageSize before links are drawn, or drawLink fails unboxing null.
     */
    private Integer pageWidth;
    private Integer pageHeight;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinks(ArrayList<Link> links) {
        if (links != null) {
            this.links = links;
        } else {
            this.links = new ArrayList<>();
        }
    }

    /**
     * The height comes first and the width second.
     */
    public void setPageSize(Integer h, Integer w) {
        pageHeight = h;
        pageWidth = w;
    }

    public void setLinks2(ArrayList<Link> links) {
        if (links != null) {
            this.links2 = links;
        } else {
            this.links2 = new ArrayList<>();
        }
    }


    /**
     * onSizeChanged does nothing before this has run or after PDFClose, so this sizes the new view
     * itself.
     */
    public void PDFOpen(Document doc, boolean continuous, PDFReaderListener listener) {
        m_listener = listener;
        m_doc = doc;
        PDFViewDual view = new PDFViewDual(getContext());
        view.vSetLayoutPara(null, null, continuous, false);
        m_view = view;
        m_view.vOpen(m_doc, 4, 0xFFCCCCCC, this);
        // Before layout, getWidth and getHeight are 0. The later onSizeChanged resizes the view
        // properly because m_view is set by then.
        m_view.vResize(getWidth(), getHeight());
    }

    /**
     * The view is closed before the document it displays. Both fields are nulled, so a second call
     * only invalidates.
     */
    public void PDFClose() {
        if (m_view != null) {
            m_view.vClose();
            m_view = null;
        }
        if (m_doc != null) {
            m_doc.Close();
            m_doc = null;
        }
        invalidate();
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        // Each double tap adds Global.zoomStep to the current scale around the tapped point. This
        // requires PDFOpen to have run.
        float scale = m_view.vGetScale();
        m_view.vSetScale(scale + Global.zoomStep, x, y);
        return true;
    }

    @Override
    public void OnPDFInvalidate(boolean isBackground) {
        // postInvalidate works from any thread, so the redraw is requested correctly whether or
        // not the callback arrives on the UI thread.
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (m_view == null) return;
        m_view.vComputeScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_view == null) return;
        m_view.vDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (m_view == null) return;
        // A non-positive new size falls back to the view's current dimensions.
        if (w <= 0 || h <= 0) {
            w = getWidth();
            h = getHeight();
        }
        // The document position under the centre is captured before the resize and restored
        // afterwards. Between the two, the scale is reset by passing 0, so the content under the
        // centre stays put across a resize or rotation.
        PDFView.PDFPos pos = m_view.vGetPos(w / 2, h / 2);
        m_view.vResize(w, h);
        m_view.vSetScale(0, 0, 0);
        if (pos != null)
            m_view.vSetPos(pos, w / 2, h / 2);
        // A scale left pending by PDFSetScale is applied here once, after the reset, and then
        // cleared.
        if (m_scale >= 0) {
            m_view.vSetScale(m_scale, 0, 0);
            m_scale = -1;
        }
        // A pending scale applied above becomes the baseline. For example, with a baseline of 1.5,
        // zooming to 2.0 makes isScaled true, and returning to 1.5 makes it false.
        init_scale = m_view.vGetScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (m_view == null) return false;
        return m_view.vTouchEvent(e);
    }

    public void PDFSetScale(float scale) {
        int sw = m_view.vGetWinW();
        // A window size of 0 means the view has not been sized yet, so the scale is kept for
        // onSizeChanged instead of being applied.
        int sh = m_view.vGetWinH();
        if (sw > 0 && sh > 0)
            m_view.vSetScale(scale, 0, 0);
        else
            m_scale = scale;
    }

    public Document PDFGetDoc() {
        return m_doc;
    }

    public void PDFGotoPage(int page_no) {

    }

    @Override
    public void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2) {
    }

    @Override
    public void OnPDFSelectEnd() {
    }

    public void PDFFindStart(String text, boolean match_case, boolean whole_word) {
    }

    public void PDFFind(int options) {
    }

    @Override
    public void OnPDFFound(boolean found) {
    }

    @Override
    public void OnPDFPageChanged(int pageno) {
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
        // The preference is read again for every displayed page, so toggling it takes effect on
        // the next redraw.
        boolean highlightLinks = PrefUtils.getFromPrefs(getContext(), PrefUtils.PREFS_HIGHLIGHT_LINK, false);

        if (highlightLinks) {
            highlightLinks(canvas, vpage);
        }

    }

    private void highlightLinks(Canvas canvas, PDFVPage vpage) {
        // Page 0 uses links and every other page uses links2. links is not null-checked, so
        // setLinks must run before page 0 is highlighted.
        if (vpage.GetPageNo() == 0) {
            drawFirstPageLinks(canvas, vpage);
        } else {
            if (links2 != null) {
                drawSecondPageLinks(canvas, vpage);
            }
        }
    }

    private void drawFirstPageLinks(Canvas canvas, PDFVPage vpage) {

        Paint paint = getPaint();

        // move to actual position (scrolled)
        PDFView.PDFPos pos = m_view.vGetPos(vpage.GetX(), vpage.GetY());
        // Each offset combines the page's on-screen origin with the scrolled document position
        // returned by vGetPos. It is then added to every scaled link corner.
        int offsetX = (int) -vpage.ToDIBX(pos.x) + vpage.GetX();
        int offsetY = (int) -vpage.ToDIBY(pos.y) + vpage.GetY();
        for (Link link : links) {
            drawLink(canvas, vpage, paint, offsetX, offsetY, link);
        }
    }

    private void drawSecondPageLinks(Canvas canvas, PDFVPage vpage) {

        Paint paint = getPaint();

        // move to actual position (scrolled)
        PDFView.PDFPos pos = m_view.vGetPos(vpage.GetX(), vpage.GetY());
        int offsetX = (int) -vpage.ToDIBX(pos.x) + vpage.GetX();
        int offsetY = (int) -vpage.ToDIBY(pos.y) + vpage.GetY();

        // if not scaled add offset -> one after the other
        if (!isScaled()) {
            // Example: with a page width of 500 and no zoom, a second-page link at x 0 is drawn
            // 500 pixels to the right, beside the first page.
            offsetX = (int) -vpage.ToDIBX(pos.x) + vpage.GetX() + vpage.GetWidth();
        }

        for (Link link : links2) {
            drawLink(canvas, vpage, paint, offsetX, offsetY, link);
        }
    }

    private void drawLink(Canvas canvas, PDFVPage vpage, Paint paint, int offsetX, int offsetY, Link link) {
        // Link coordinates are scaled from the reference page to the rendered page. Example: x1
        // 100, pageWidth 1000, page width 500 and offsetX 20 give 100 * 500 / 1000 + 20 = 70.
        int xr1 = (int) (link.getX1() * vpage.GetWidth() / pageWidth) + offsetX;
        int yr1 = (int) (link.getY1() * vpage.GetHeight() / pageHeight) + offsetY;
        int xr2 = (int) (link.getX2() * vpage.GetWidth() / pageWidth) + offsetX;
        int yr2 = (int) (link.getY2() * vpage.GetHeight() / pageHeight) + offsetY;

        // The stored rectangle is what isClicked tests on tap, so a link becomes clickable only
        // after it has been drawn at least once.
        link.setActualPosition(xr1, xr2, yr1, yr2);
        RectF rf = new RectF(xr1, yr1, xr2, yr2);
        canvas.drawRect(rf, paint);

    }

    private Paint getPaint() {
        Paint paint = new Paint();
        // Alpha 96 out of 255 keeps the page content visible under the link box.
        paint.setARGB(96, 0, 0, 128);
        return paint;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean OnPDFSingleTapped(float x, float y) {
        // _handled is never set, so the method returns false in every path. A tap on a link skips
        // OnSingleTap, and any other tap calls it.
        boolean _handled = false;

        boolean highlightLinks = PrefUtils.getFromPrefs(getContext(), PrefUtils.PREFS_HIGHLIGHT_LINK, false);
        if (highlightLinks) {

            // links is checked before links2, so where rectangles overlap, the page 0 link wins.
            boolean firstIsHandled = goToTargetIfLinkClicked(x, y, links, false);
            if (firstIsHandled) {
                return false;
            }

            boolean secondIsHandled = goToTargetIfLinkClicked(x, y, links2, true);
            if (secondIsHandled) {
                return false;
            }

        }
        // m_listener is set only in PDFOpen, so a tap reaching here before PDFOpen throws
        // NullPointerException.
        m_listener.OnSingleTap();
        return _handled;
    }

    /*
     * @param x touched x value
     * @param y touched y value
     * @param secondPage true if link origin from second page
     * @return true, if link has target and it's click is accepted
     */
    private boolean goToTargetIfLinkClicked(float x, float y, ArrayList<Link> listLinks, boolean secondPage) {
        if (listLinks != null) {
            for (Link link : listLinks) {
                if (link.isClicked(x, y)) {
                    String url = link.getUrl();
                    // A non-empty URL takes priority over the target page. Only links without a
                    // URL navigate inside the document.
                    if (url != null && !url.equals("")) {
                        m_listener.GoToUrl(link.getUrl());
                    } else {
                        int target = link.getTargetPage();
                        if (!ApplicationUtils.isPortraitOrientation(getResources())) {
                            // In landscape pager items are spreads: the cover alone, then pages
                            // 2k-1 and 2k together, so for example page 7 is item 4.
                            target = (target + 1) / 2;
                        }
                        m_listener.GoToPage(target);
                    }
                    // The first matching link ends the search, so later overlapping links in the
                    // same list are ignored.
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isScaled() {
        // Returns false before PDFOpen and after PDFClose, and true only while the current scale
        // exceeds the post-resize baseline.
        if (m_view != null && m_view.vGetScale() > init_scale) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void OnPDFPageRendered(int pageno) {
    }

    @Override
    public void OnPDFShowPressed(float x, float y) {
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
    }

    @Override
    public void OnPDFZoomStart() {
    }

    @Override
    public void OnPDFZoomEnd() {
    }

    public interface PDFReaderListener {
        public void OnSingleTap();

        void GoToPage(int pageNumber);

        void GoToUrl(String url);
    }
}
