/*
 * Reads the issue's base.xml from the path FileTools resolves and deserializes it into a Pdf with
 * Simple XML's Persister. Any exception, such as a missing file or malformed XML, is logged and
 * turned into a null result.
 */
package pl.raldefen.reader.newarchitecture

import android.content.Context
import org.simpleframework.xml.core.Persister
import pl.raldefen.reader.model.Pdf
import pl.raldefen.reader.utils.FileTools
import timber.log.Timber
import java.io.File

class BaseXmlRepository {

    fun getBaseXml(context: Context, titleId: Long, issueId: Long, isSample: Boolean): Pdf? {
        var pdf: Pdf? = null
        try {
            val file = File(FileTools.getBaseXmlPath(context, titleId, issueId, isSample))
            pdf = Persister().read(Pdf::class.java, file)
        } catch (e: Exception) {
            Timber.e(e, "Problem with preparing PDF from base.xml")
        }

        return pdf
    }

}
