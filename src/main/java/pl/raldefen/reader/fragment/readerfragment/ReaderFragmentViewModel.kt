/*
 * Loads an issue's Pdf description through BaseXmlRepository and turns its page list into the
 * PageElement sequence the reader shows. In portrait that is one SinglePage per page; in landscape
 * it is the cover alone, then DualPage pairs. Samples get a BuyPage appended.
 * getLastPageViewIndexToRead maps a stored page number onto an index in that same sequence, so it
 * must be called with the same isPortrait and isSample values used to build the pages.
 */
package pl.raldefen.reader.fragment.readerfragment

import android.content.Context
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import pl.raldefen.reader.model.Issue
import pl.raldefen.reader.model.Pdf
import pl.raldefen.reader.model.pageelement.BuyPage
import pl.raldefen.reader.model.pageelement.DualPage
import pl.raldefen.reader.model.pageelement.PageElement
import pl.raldefen.reader.model.pageelement.SinglePage
import pl.raldefen.reader.newarchitecture.BaseXmlRepository
import pl.raldefen.reader.utils.CoverCache
import timber.log.Timber

class ReaderFragmentViewModel : ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val baseXmlRepository: BaseXmlRepository

    init {
        baseXmlRepository = BaseXmlRepository()
    }

    /**
     * Returns null when base.xml cannot be found or parsed, because the repository logs and
     * swallows every exception.
     */
    fun getPdf(context: Context, titleId: Long, issueId: Long, isSample: Boolean): Pdf? {
        return baseXmlRepository.getBaseXml(context, titleId = titleId, issueId = issueId, isSample = isSample)
    }

    fun preparePages(pdf: Pdf, isPortrait: Boolean, isSample: Boolean, titleId: Long, issueId: Long): List<PageElement> {
        val pages = if (isPortrait) prepareSinglePages(pdf, titleId, issueId, isSample) else prepareDualPages(pdf, titleId, issueId, isSample)

        // The BuyPage always comes last, after the final single or dual element.
        return if (isSample) {
            Timber.d("isSample add BuyPage")
            pages + BuyPage()
        } else {
            pages
        }
    }

    private fun prepareSinglePages(pdf: Pdf, titleId: Long, issueId: Long, isSample: Boolean): List<SinglePage> {
        return pdf.document.pages.map { SinglePage(it, titleId, issueId, isSample) }
    }

    // The cover stays alone, the remaining pages are paired; an odd last page stays single.
    private fun prepareDualPages(pdf: Pdf, titleId: Long, issueId: Long, isSample: Boolean): List<PageElement> {
        val pageElements: MutableList<PageElement> = ArrayList()
        val pages = pdf.document.pages

        if (pages.size >= 1) pageElements.add(SinglePage(pages[0], titleId = titleId, issueId = issueId, isSample = isSample))

        // x walks the odd indices in steps of two. For 5 pages this yields Single(0), Dual(1,2),
        // Dual(3,4); for 4 pages it yields Single(0), Dual(1,2), Single(3). An empty page list
        // yields an empty result.
        var x = 1
        while (x < pages.size) {
            val pageLeft = pages[x]
            if (x + 1 < pages.size) {
                val pageRight = pages[x + 1]
                pageElements.add(DualPage(pageLeft, pageRight, titleId = titleId, issueId = issueId, isSample = isSample))
            } else {
                pageElements.add(SinglePage(pageLeft, titleId, issueId, isSample))
            }

            x += 2
        }

        return pageElements
    }

    fun getLastPageViewIndexToRead(issue: Issue, isSample: Boolean, isPortrait: Boolean): Int {
        var currentPageNumber = if (isSample) {
            CoverCache.lastSamplePage
        } else {
            issue.lastPageNumber
        }
        Timber.i("basic currentPageNumber -- $currentPageNumber")
        // In landscape the page number is mapped to the index of the single/dual page view.
        currentPageNumber = if (!isPortrait) {
            if (currentPageNumber > 0) {
                (currentPageNumber - 1) / 2 + 1
            } else {
                currentPageNumber
            }
        } else {
            currentPageNumber
        }

        currentPageNumber = if (!isSample && isPortrait && currentPageNumber == 0) {
            0
        } else {
            currentPageNumber
        }

        Timber.i("final currentPageNumber -- $currentPageNumber")
        return currentPageNumber!!
    }

    override fun onCleared() {
        compositeDisposable.clear()
        super.onCleared()
    }

}
