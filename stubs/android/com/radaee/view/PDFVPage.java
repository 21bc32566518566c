/*
 * Stand-in for com.radaee.view.PDFVPage of the Radaee PDF reader library (not available from any
 * package registry): where one page of the document sits in the view's layout. Document
 * coordinates are pixels of the whole laid-out document (before scrolling); PDF coordinates are
 * points with the origin at the page's bottom left corner; DIB coordinates are pixels inside the
 * page from its top left corner.
 */
package com.radaee.view;

public class PDFVPage {
    private final int m_pageno;
    private final float m_page_w;
    private final float m_page_h;
    private int m_x;
    private int m_y;
    private int m_w;
    private int m_h;
    private float m_scale;
    boolean m_rendered = false;

    PDFVPage(int pageno, float pageWidth, float pageHeight) {
        m_pageno = pageno;
        m_page_w = pageWidth;
        m_page_h = pageHeight;
    }

    void vSetScale(float scale) {
        m_scale = scale;
        m_w = (int) (m_page_w * scale);
        m_h = (int) (m_page_h * scale);
    }

    void vSetPos(int x, int y) {
        m_x = x;
        m_y = y;
    }

    float GetPDFWidth() {
        return m_page_w;
    }

    float GetPDFHeight() {
        return m_page_h;
    }

    public int GetPageNo() {
        return m_pageno;
    }

    /**
     * Left edge of the page in document coordinates.
     */
    public int GetX() {
        return m_x;
    }

    /**
     * Top edge of the page in document coordinates.
     */
    public int GetY() {
        return m_y;
    }

    /**
     * Width of the page in pixels at the current scale.
     */
    public int GetWidth() {
        return m_w;
    }

    public int GetHeight() {
        return m_h;
    }

    /**
     * PDF x (points from the left) to pixels from the page's left edge.
     */
    public float ToDIBX(float x) {
        return x * m_scale;
    }

    /**
     * PDF y (points from the bottom) to pixels from the page's top edge.
     */
    public float ToDIBY(float y) {
        return (m_page_h - y) * m_scale;
    }

    float ToPDFX(float dibx) {
        return dibx / m_scale;
    }

    float ToPDFY(float diby) {
        return m_page_h - diby / m_scale;
    }
}
