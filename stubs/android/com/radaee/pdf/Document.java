/*
 * Stand-in for com.radaee.pdf.Document of the Radaee PDF reader library (not available from any
 * package registry). It does not render: it opens the PDF bytes with OpenPDF only to learn the
 * page count and the size of each page, which the view stand-in (com.radaee.view) lays out as
 * plain placeholders. Members: the ones the app calls (constructor, OpenMem, Close) and the three
 * the view stand-in reads (GetPageCount, GetPageWidth, GetPageHeight).
 */
package com.radaee.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Document {
    private float[] m_widths = new float[0];
    private float[] m_heights = new float[0];

    public Document() {
    }

    /**
     * Opens a PDF held in memory. Returns 0 on success, -1 when a password is needed (or the one
     * given is wrong) and -3 when the data is not a readable PDF. A failed open leaves the
     * document empty, with no pages.
     */
    public int OpenMem(byte[] data, String password) {
        Close();
        try {
            PdfReader reader = password == null
                    ? new PdfReader(data)
                    : new PdfReader(data, password.getBytes(StandardCharsets.ISO_8859_1));
            int count = reader.getNumberOfPages();
            float[] widths = new float[count];
            float[] heights = new float[count];
            for (int i = 0; i < count; i++) {
                // OpenPDF counts pages from 1; rotation is applied, as a viewer shows the page.
                Rectangle size = reader.getPageSizeWithRotation(i + 1);
                widths[i] = size.getWidth();
                heights[i] = size.getHeight();
            }
            reader.close();
            m_widths = widths;
            m_heights = heights;
            return 0;
        } catch (BadPasswordException e) {
            return -1;
        } catch (IOException | RuntimeException e) {
            return -3;
        }
    }

    /**
     * Releases the pages. Closing twice, or closing a document never opened, does nothing more.
     */
    public void Close() {
        m_widths = new float[0];
        m_heights = new float[0];
    }

    public int GetPageCount() {
        return m_widths.length;
    }

    /**
     * Page width in PDF points (1/72 inch).
     */
    public float GetPageWidth(int pageno) {
        return m_widths[pageno];
    }

    /**
     * Page height in PDF points (1/72 inch).
     */
    public float GetPageHeight(int pageno) {
        return m_heights[pageno];
    }
}
