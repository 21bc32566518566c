/*
 * Concatenates the pages of two in-memory PDFs into one PDF byte array using PdfCopy.
 * getMergedPages binds a Document to a PdfCopy that writes into a buffer, appends every page of
 * the first input and then the second, and closes the document to finish the output. Failures are
 * logged rather than thrown, so the caller can get partial or empty bytes back.
 */
package pl.raldefen.reader.utils

import com.lowagie.text.Document
import com.lowagie.text.DocumentException
import com.lowagie.text.pdf.BadPdfFormatException
import com.lowagie.text.pdf.PdfCopy
import com.lowagie.text.pdf.PdfReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import timber.log.Timber

object PdfMerger {

    private const val TAG = "FreeMerger"

    fun getMergedPages(
        decryptedPage: ByteArray,
        decryptedPage2: ByteArray
    ): ByteArray {
        val document = Document()
        val outputStream = ByteArrayOutputStream()
        try {
            preparePdfCopy(document, outputStream).apply {
                addPage(decryptedPage, this)
                addPage(decryptedPage2, this)
            }
            // Closing the document writes the finished PDF into the stream; an earlier exception
            // skips this step.
            document.close()
        } catch (e: Exception) {
            Timber.e(e, "Problem with merging PDF")
        }
        return outputStream.toByteArray()
    }

    private fun addPage(decryptedPage: ByteArray, copy: PdfCopy?) {
        try {
            val pdfReader = PdfReader(decryptedPage)
            (0 until pdfReader.numberOfPages)
                .forEach {
                    // Imported page numbers are 1-based, hence it + 1.
                    copy!!.addPage(copy.getImportedPage(pdfReader, it + 1))
                }
            // Detaches the reader from the copy before the reader is closed.
            copy!!.freeReader(pdfReader)
            pdfReader.close()
        } catch (e: IOException) {
            Timber.e("problem with adding page")
        } catch (e: BadPdfFormatException) {
            Timber.e(e, "problem with adding page")
        }
    }

    /**
     * Returns null when the PdfCopy cannot be created, and the error is only logged.
     */
    private fun preparePdfCopy(document: Document, byteArrayOutputStream: ByteArrayOutputStream?): PdfCopy? {
        var copy: PdfCopy? = null
        try {
            copy = PdfCopy(document, byteArrayOutputStream)
            // The document is opened only after the PdfCopy is attached, so the copy writes into
            // the given stream.
            document.open()
        } catch (e: DocumentException) {
            Timber.e(e, "problem with preparing pdf copy")
        }
        return copy
    }
}
