/*
 * Supplies page contents as a Single<PageData> and keeps a copy of each page on disk, keyed by the
 * device id. A page missing from disk is downloaded through the web service, run through Decoder's
 * cryptInputStream and written to its page file, then read back through Encoder's decrypt. A page
 * already on disk skips the download. getPageFile gives the location, so the existence check, the
 * write and the read all target the same path.
 */
package pl.raldefen.reader.newarchitecture

import io.reactivex.Single
import okhttp3.ResponseBody
import org.apache.commons.io.FileUtils
import pl.raldefen.reader.ReaderApplication
import pl.raldefen.reader.model.Page
import pl.raldefen.reader.retrofit.ConnectionTool
import pl.raldefen.reader.utils.ApplicationUtils
import pl.raldefen.reader.utils.Decoder
import pl.raldefen.reader.utils.Encoder
import retrofit2.Response
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.InputStream

class PagePdfRepository {

    fun getPage(page: Page, idIssue: Long, idTitle: Long, isSample: Boolean): Single<PageData> {
        // The existence check runs when getPage is called, not on subscription, so a file written
        // between the call and subscribing still triggers a download.
        return if (!isPageSaved(page, idIssue, idTitle, isSample)) {
            getPageFromWeb(idIssue, page.pagePdfFileName)
                .map { response: Response<ResponseBody> ->
                    val inputStream: InputStream? = ConnectionTool.getResponseBodyInputStream(response)
                    // With a null body stream the save is skipped, but the read below still runs
                    // against the page file.
                    inputStream?.let {
                        savePage(cryptStream(it), getPageFile(page, idIssue, idTitle, isSample))
                        it.close()
                    }

                    // Reading back from the file, not the response, sends downloaded and cached
                    // pages through the same decrypt step.
                    decryptStream(file = getPageFile(page, idIssue, idTitle, isSample))
                }.map { PageData(pageBytes = it, pageType = PageData.PageType.OK) }
        } else {
            // fromCallable runs decryptStream when the Single is subscribed, on its scheduler, and
            // a failure reaches onError.
            Single.fromCallable { decryptStream(file = getPageFile(page, idIssue, idTitle, isSample)) }
                .map { PageData(pageBytes = it, pageType = PageData.PageType.OK) }
        }
    }

    private fun getPageFile(page: Page, idIssue: Long, idTitle: Long, isSample: Boolean): File {
        return File(page.getPagePath(idTitle, idIssue, isSample, ReaderApplication.context))
    }

    private fun isPageSaved(page: Page, idIssue: Long, idTitle: Long, isSample: Boolean): Boolean {
        return getPageFile(page, idIssue, idTitle, isSample).exists()
    }

    private fun savePage(pageStream: InputStream, file: File) {
        try {
            // A write failure is logged and the partly written file removed, so it is not taken
            // as cached; the read that follows decides the outcome.
            FileUtils.copyInputStreamToFile(pageStream, file)
        } catch (e: IOException) {
            Timber.e(e, "Problem with saving file on disc")
            file.delete()
        }
    }

    private fun getPageFromWeb(idIssue: Long, pageFileName: String): Single<Response<ResponseBody>> {
        return ReaderApplication.webService.getPdfPage(idIssue, pageFileName)!!
    }

    private fun cryptStream(stream: InputStream): InputStream {
        val encryption = Decoder.getInstance(ApplicationUtils.getDeviceId(ReaderApplication.context.contentResolver))
        return encryption.cryptInputStream(stream)!!
    }

    private fun decryptStream(file: File): ByteArray {
        val encryption = Encoder.getInstance(ApplicationUtils.getDeviceId(ReaderApplication.context.contentResolver))
        return encryption.decrypt(file)!!
    }

}
