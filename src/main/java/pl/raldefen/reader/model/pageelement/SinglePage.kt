/*
 * One-page element whose fields are protected and mutable so DualPage can reuse them; it builds a
 * PageFragment for its single page.
 */
package pl.raldefen.reader.model.pageelement

import pl.raldefen.reader.fragment.pagefragment.PageFragment
import pl.raldefen.reader.model.Page

open class SinglePage(protected var page: Page, protected var titleId: Long?, protected var issueId: Long?, protected var isSample: Boolean) : PageElement {

    override fun createFragment(): PageFragment {
        return PageFragment.newInstance(page, titleId, issueId, isSample)
    }

}
