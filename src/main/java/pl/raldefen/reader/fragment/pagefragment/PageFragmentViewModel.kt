/*
 * Loads page bytes from PagePdfRepository, builds a PDF Document from them and publishes it
 * through pageDataState for PageFragment to display. A single load turns one page's bytes into a
 * Document. A double load waits for both pages and builds one Document from the pair. Both loads
 * run on the shared single scheduler and deliver on the main thread. Errors are only logged, so
 * pageDataState keeps its previous value. Subscriptions are collected here and disposed in
 * onCleared.
 */
package pl.raldefen.reader.fragment.pagefragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.radaee.pdf.Document
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import pl.raldefen.reader.model.Page
import pl.raldefen.reader.newarchitecture.PagePdfRepository
import pl.raldefen.reader.utils.PdfReaderUtil
import timber.log.Timber

class PageFragmentViewModel : ViewModel() {

    /**
     * Collects the subscriptions of both load methods so onCleared can cancel them together.
     */
    private val compositeDisposable = CompositeDisposable()
    private val repository = PagePdfRepository()

    /**
     * Holds the last built Document; PageFragment sets it to null after closing that document.
     */
    var pageDataState: MutableLiveData<Document> = MutableLiveData()

    fun loadSinglePage(page: Page, idIssue: Long, idTitle: Long, isSample: Boolean) {
        // The destructuring takes the first component of the repository result as the page bytes,
        // and .first of the util result is the Document.
        repository.getPage(page, idIssue, idTitle, isSample)
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (pageBytes) ->
                pageDataState.postValue(
                    PdfReaderUtil.getDocumentFromPageBytes(
                        pageBytes
                    ).first
                )
            }, { Timber.e(it, "Problem with loading page") })
            .run { compositeDisposable.add(this) }
    }

    fun loadDoublePage(
        pageFirst: Page,
        pageSecond: Page,
        idIssue: Long,
        idTitle: Long,
        isSample: Boolean
    ) {
        // zipWith emits only after both pages arrive; if either fails, the error handler runs and
        // nothing is posted.
        repository.getPage(pageFirst, idIssue, idTitle, isSample)
            .zipWith(
                repository.getPage(pageSecond, idIssue, idTitle, isSample)
            ) { pageBytesFirst, pageBytesSecond -> Pair(pageBytesFirst, pageBytesSecond) }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ doublePageBytes ->
                doublePageBytes.run {
                    pageDataState.postValue(
                        PdfReaderUtil.getDocumentFromPagesBytes(
                            first.pageBytes,
                            second.pageBytes
                        ).first
                    )
                }
            }, { Timber.e(it, "Problem with loading pages") })
            .run {
                compositeDisposable.add(this)
            }
    }

    override fun onCleared() {
        // Cancels loads still in flight so no Document is posted once the ViewModel is gone.
        compositeDisposable.run { dispose() }
        super.onCleared()
    }
}
