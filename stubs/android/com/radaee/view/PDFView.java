/*
 * Stand-in for com.radaee.view.PDFView of the Radaee PDF reader library (not available from any
 * package registry). A renderer is not rebuilt here: each page is drawn as a plain white
 * page-sized placeholder, laid out from the page sizes the Document stand-in read from the PDF.
 * Scale (pixels per PDF point), scrolling, fling, taps, double taps and pinch zoom work and are
 * reported to the listener as the library does, so the code built on the view runs unchanged.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import com.radaee.pdf.Document;

public abstract class PDFView {

    public interface PDFViewListener {
        void OnPDFPageChanged(int pageno);

        boolean OnPDFDoubleTapped(float x, float y);

        boolean OnPDFSingleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFShowPressed(float x, float y);

        void OnPDFSelectEnd();

        void OnPDFFound(boolean found);

        void OnPDFInvalidate(boolean isBackground);

        void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);

        void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        void OnPDFPageRendered(int pageno);
    }

    /**
     * A point on a page: page number and PDF coordinates (points, origin at the bottom left).
     */
    public static class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }

    /**
     * The largest scale is this many times the scale that fits a cell in the window.
     */
    private static final float ZOOM_LEVEL = 3;

    protected PDFVPage[] m_pages = new PDFVPage[0];
    protected int m_w = 0;
    protected int m_h = 0;
    protected int m_docw = 0;
    protected int m_doch = 0;
    protected int m_page_gap = 0;
    protected float m_scale = 0;

    private PDFViewListener m_listener = null;
    private int m_back_color = Color.LTGRAY;
    private float m_scale_min = 0;
    private float m_scale_max = 0;
    private int m_scrollx = 0;
    private int m_scrolly = 0;
    private int m_cur_page = -1;
    private final Scroller m_scroller;
    private final GestureDetector m_gesture;
    private final ScaleGestureDetector m_zoom;
    private final Paint m_paint = new Paint();

    protected PDFView(Context context) {
        m_scroller = new Scroller(context);
        m_gesture = new GestureDetector(context, new Gestures());
        m_zoom = new ScaleGestureDetector(context, new Zoom());
    }

    /**
     * The scale at which every cell fits the window.
     */
    protected abstract float vFitScale();

    /**
     * Places every page at m_scale and sets m_docw and m_doch.
     */
    protected abstract void vLayout();

    public void vOpen(Document doc, int page_gap, int back_color, PDFViewListener listener) {
        m_page_gap = page_gap;
        m_back_color = back_color;
        m_listener = listener;
        int count = doc.GetPageCount();
        m_pages = new PDFVPage[count];
        for (int i = 0; i < count; i++) {
            m_pages[i] = new PDFVPage(i, doc.GetPageWidth(i), doc.GetPageHeight(i));
        }
        m_scale = 0;
        m_scrollx = 0;
        m_scrolly = 0;
        m_cur_page = -1;
        vRelayout();
    }

    /**
     * Drops the pages and the listener. The Document itself is closed by its owner.
     */
    public void vClose() {
        m_scroller.forceFinished(true);
        m_pages = new PDFVPage[0];
        m_listener = null;
        m_docw = 0;
        m_doch = 0;
    }

    public void vResize(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        m_w = w;
        m_h = h;
        vRelayout();
    }

    protected void vRelayout() {
        if (m_pages.length == 0 || m_w <= 0 || m_h <= 0) {
            return;
        }
        m_scale_min = vFitScale();
        m_scale_max = m_scale_min * ZOOM_LEVEL;
        m_scale = Math.max(m_scale_min, Math.min(m_scale_max, m_scale));
        vLayout();
        vClampScroll();
        vPageChanged();
        vInvalidate();
    }

    public float vGetScale() {
        return m_scale;
    }

    /**
     * Sets the scale, kept between the fitting scale and ZOOM_LEVEL times it (so 0 means "fit"),
     * and keeps the document point under (fx, fy) in place.
     */
    public void vSetScale(float scale, float fx, float fy) {
        if (m_pages.length == 0 || m_w <= 0 || m_h <= 0) {
            return;
        }
        PDFPos pos = vGetPos((int) fx, (int) fy);
        m_scale = Math.max(m_scale_min, Math.min(m_scale_max, scale));
        vLayout();
        if (pos != null) {
            vSetPos(pos, (int) fx, (int) fy);
        } else {
            vClampScroll();
            vPageChanged();
            vInvalidate();
        }
    }

    /**
     * The page point shown at window point (vx, vy), or null while nothing is laid out. A point
     * between or beside pages belongs to the nearest page; the shared edge of two touching pages
     * belongs to the lower page number.
     */
    public PDFPos vGetPos(int vx, int vy) {
        if (m_pages.length == 0 || m_w <= 0 || m_h <= 0) {
            return null;
        }
        float docx = vx + m_scrollx;
        float docy = vy + m_scrolly;
        PDFVPage page = vPageAt(docx);
        PDFPos pos = new PDFPos();
        pos.pageno = page.GetPageNo();
        pos.x = page.ToPDFX(docx - page.GetX());
        pos.y = page.ToPDFY(docy - page.GetY());
        return pos;
    }

    /**
     * Scrolls so that the page point pos is shown at window point (vx, vy), as far as the
     * document edges allow.
     */
    public void vSetPos(PDFPos pos, int vx, int vy) {
        if (pos == null || pos.pageno < 0 || pos.pageno >= m_pages.length) {
            return;
        }
        PDFVPage page = m_pages[pos.pageno];
        m_scrollx = Math.round(page.GetX() + page.ToDIBX(pos.x) - vx);
        m_scrolly = Math.round(page.GetY() + page.ToDIBY(pos.y) - vy);
        vClampScroll();
        vPageChanged();
        vInvalidate();
    }

    /**
     * Advances a running fling; call from View.computeScroll.
     */
    public void vComputeScroll() {
        if (m_scroller.computeScrollOffset()) {
            m_scrollx = m_scroller.getCurrX();
            m_scrolly = m_scroller.getCurrY();
            vClampScroll();
            vPageChanged();
            vInvalidate();
        }
    }

    /**
     * Fills the window with the background colour and draws every visible page as a white
     * placeholder with a grey frame, then hands each one to OnPDFPageDisplayed.
     */
    public void vDraw(Canvas canvas) {
        canvas.drawColor(m_back_color);
        for (PDFVPage page : m_pages) {
            int left = page.GetX() - m_scrollx;
            int top = page.GetY() - m_scrolly;
            int right = left + page.GetWidth();
            int bottom = top + page.GetHeight();
            if (right <= 0 || bottom <= 0 || left >= m_w || top >= m_h) {
                continue;
            }
            m_paint.setStyle(Paint.Style.FILL);
            m_paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, right, bottom, m_paint);
            m_paint.setStyle(Paint.Style.STROKE);
            m_paint.setColor(Color.GRAY);
            canvas.drawRect(left, top, right - 1, bottom - 1, m_paint);
            if (m_listener != null) {
                if (!page.m_rendered) {
                    page.m_rendered = true;
                    m_listener.OnPDFPageRendered(page.GetPageNo());
                }
                m_listener.OnPDFPageDisplayed(canvas, page);
            }
        }
    }

    public boolean vTouchEvent(MotionEvent event) {
        if (m_pages.length == 0) {
            return false;
        }
        m_zoom.onTouchEvent(event);
        if (!m_zoom.isInProgress()) {
            m_gesture.onTouchEvent(event);
        }
        return true;
    }

    public int vGetWinW() {
        return m_w;
    }

    public int vGetWinH() {
        return m_h;
    }

    private PDFVPage vPageAt(float docx) {
        PDFVPage nearest = m_pages[0];
        float distance = Float.MAX_VALUE;
        for (PDFVPage page : m_pages) {
            float left = page.GetX();
            float right = left + page.GetWidth();
            if (docx >= left && docx <= right) {
                return page;
            }
            float d = docx < left ? left - docx : docx - right;
            if (d < distance) {
                distance = d;
                nearest = page;
            }
        }
        return nearest;
    }

    private void vClampScroll() {
        m_scrollx = Math.max(0, Math.min(Math.max(0, m_docw - m_w), m_scrollx));
        m_scrolly = Math.max(0, Math.min(Math.max(0, m_doch - m_h), m_scrolly));
    }

    /**
     * Reports the page at the window centre when it differs from the last one reported.
     */
    private void vPageChanged() {
        if (m_pages.length == 0 || m_listener == null) {
            return;
        }
        int pageno = vPageAt(m_scrollx + m_w / 2f).GetPageNo();
        if (pageno != m_cur_page) {
            m_cur_page = pageno;
            m_listener.OnPDFPageChanged(pageno);
        }
    }

    private void vInvalidate() {
        if (m_listener != null) {
            m_listener.OnPDFInvalidate(false);
        }
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            m_scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (m_listener != null) {
                m_listener.OnPDFSingleTapped(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (m_listener != null) {
                m_listener.OnPDFDoubleTapped(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (m_listener != null) {
                m_listener.OnPDFLongPressed(e.getX(), e.getY());
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (m_listener != null) {
                m_listener.OnPDFShowPressed(e.getX(), e.getY());
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            m_scrollx += Math.round(distanceX);
            m_scrolly += Math.round(distanceY);
            vClampScroll();
            vPageChanged();
            vInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            m_scroller.fling(m_scrollx, m_scrolly, (int) -velocityX, (int) -velocityY,
                    0, Math.max(0, m_docw - m_w), 0, Math.max(0, m_doch - m_h));
            vInvalidate();
            return true;
        }
    }

    private class Zoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (m_listener != null) {
                m_listener.OnPDFZoomStart();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            vSetScale(m_scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (m_listener != null) {
                m_listener.OnPDFZoomEnd();
            }
        }
    }
}
