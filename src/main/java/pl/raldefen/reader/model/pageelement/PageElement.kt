/*
 * Common type for reader entries, each of which builds its own fragment.
 */
package pl.raldefen.reader.model.pageelement

import pl.raldefen.reader.fragment.pagefragment.PageFragment

interface PageElement {
    open fun createFragment(): PageFragment
}
