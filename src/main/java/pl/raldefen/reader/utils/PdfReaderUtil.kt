/*
 * Opens PDF bytes as a radaee Document and pairs it with the OpenMem result code; the two-input
 * variant first merges both inputs through PdfMerger.
 */
package pl.raldefen.reader.utils

import com.radaee.pdf.Document

object PdfReaderUtil {

    fun getDocumentFromPageBytes(byteArray: ByteArray): Pair<Document, Int> {
        val newDoc = Document()
        return newDoc to newDoc.OpenMem(byteArray, null)
    }

    fun getDocumentFromPagesBytes(byteArrayPageFirst: ByteArray, byteArrayPageSecond: ByteArray): Pair<Document, Int> {
        val newDoc = Document()
        return newDoc to newDoc.OpenMem(PdfMerger.getMergedPages(byteArrayPageFirst, byteArrayPageSecond), null)
    }
}
