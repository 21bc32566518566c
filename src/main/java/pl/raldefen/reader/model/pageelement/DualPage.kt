/*
 * Landscape element that reuses SinglePage's fields for the left page and adds the right page,
 * handing both to one PageFragment.
 */
package pl.raldefen.reader.model.pageelement

import pl.raldefen.reader.fragment.pagefragment.PageFragment
import pl.raldefen.reader.model.Page

class DualPage(page: Page, private val page2: Page, titleId: Long?, issueId: Long?, isSample: Boolean) : SinglePage(page, titleId, issueId, isSample) {

    override fun createFragment(): PageFragment {
        return PageFragment.newInstance(page, page2, titleId, issueId, isSample)
    }

}
