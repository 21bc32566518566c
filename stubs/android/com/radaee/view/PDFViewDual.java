/*
 * Stand-in for com.radaee.view.PDFViewDual of the Radaee PDF reader library (not available from
 * any package registry). Pages are laid out left to right in cells of one or two pages, one cell
 * per screen width; each cell is centred in its screen, and the two pages of a cell touch. This
 * stand-in draws page-sized placeholders (see PDFView) instead of rendering the PDF.
 */
package com.radaee.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PDFViewDual extends PDFView {
    private boolean[] m_verts = null;
    private boolean[] m_horzs = null;
    private boolean m_rtol = false;
    private boolean m_align_top = false;

    public PDFViewDual(Context context) {
        super(context);
    }

    /**
     * verts: for a portrait window, whether each cell holds two pages (null: one page per cell).
     * horzs: the same for a landscape window (null: two pages per cell). rtol: cells and the two
     * pages of a cell run right to left. page_align_top: pages sit at the top instead of being
     * centred vertically.
     */
    public void vSetLayoutPara(boolean[] verts, boolean[] horzs, boolean rtol, boolean page_align_top) {
        m_verts = verts;
        m_horzs = horzs;
        m_rtol = rtol;
        m_align_top = page_align_top;
        vRelayout();
    }

    private List<PDFVPage[]> vCells() {
        boolean landscape = m_w > m_h;
        boolean[] dual = landscape ? m_horzs : m_verts;
        List<PDFVPage[]> cells = new ArrayList<>();
        int page = 0;
        while (page < m_pages.length) {
            int cell = cells.size();
            boolean pair = page + 1 < m_pages.length
                    && (dual == null ? landscape : cell < dual.length && dual[cell]);
            if (pair) {
                cells.add(m_rtol
                        ? new PDFVPage[]{m_pages[page + 1], m_pages[page]}
                        : new PDFVPage[]{m_pages[page], m_pages[page + 1]});
                page += 2;
            } else {
                cells.add(new PDFVPage[]{m_pages[page]});
                page++;
            }
        }
        return cells;
    }

    @Override
    protected float vFitScale() {
        float fit = Float.MAX_VALUE;
        int winw = Math.max(1, m_w - m_page_gap);
        int winh = Math.max(1, m_h - m_page_gap);
        for (PDFVPage[] cell : vCells()) {
            float cellw = 0;
            float cellh = 0;
            for (PDFVPage page : cell) {
                cellw += page.GetPDFWidth();
                cellh = Math.max(cellh, page.GetPDFHeight());
            }
            fit = Math.min(fit, Math.min(winw / cellw, winh / cellh));
        }
        return fit;
    }

    @Override
    protected void vLayout() {
        List<PDFVPage[]> cells = vCells();
        int contenth = 0;
        for (PDFVPage page : m_pages) {
            page.vSetScale(m_scale);
            contenth = Math.max(contenth, page.GetHeight());
        }
        int doch = Math.max(m_h, contenth + m_page_gap);
        int x = 0;
        for (int c = 0; c < cells.size(); c++) {
            PDFVPage[] cell = cells.get(m_rtol ? cells.size() - 1 - c : c);
            int contentw = 0;
            for (PDFVPage page : cell) {
                contentw += page.GetWidth();
            }
            int cellw = Math.max(m_w, contentw + m_page_gap);
            int left = x + (cellw - contentw) / 2;
            for (PDFVPage page : cell) {
                int top = m_align_top ? m_page_gap / 2 : (doch - page.GetHeight()) / 2;
                page.vSetPos(left, top);
                left += page.GetWidth();
            }
            x += cellw;
        }
        m_docw = x;
        m_doch = doch;
    }
}
