/*
 * Page element that ends a sample, shown as a BuyPageFragment.
 */
package pl.raldefen.reader.model.pageelement

import pl.raldefen.reader.fragment.pagefragment.BuyPageFragment

class BuyPage : PageElement {
    override fun createFragment(): BuyPageFragment {
        return BuyPageFragment.newInstance()
    }
}
