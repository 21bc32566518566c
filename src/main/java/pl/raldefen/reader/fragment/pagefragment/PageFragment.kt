/*
 * Shows one PDF page, or two pages side by side in landscape, inside a reader view hosted by
 * PDFReaderFragment. newInstance packs the page data and ids into arguments. onViewCreated reads
 * them back and asks the ViewModel for a single or a double load, and the LiveData observer hands
 * the resulting Document to the reader view and hides the progress bar. The Document stays in the
 * ViewModel's LiveData when the view is recreated, so destroyReaderView closes it and clears the
 * LiveData when the view or fragment goes away. Taps and page links from the reader view go to the
 * parent fragment, and URL links go to another app.
 */
package pl.raldefen.reader.fragment.pagefragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renrator.android.pdfviewer.databinding.PageItemBinding
import pl.raldefen.reader.analytics.ScreenOrientation
import pl.raldefen.reader.fragment.readerfragment.PDFReaderFragment
import pl.raldefen.reader.model.Page
import pl.raldefen.reader.utils.ApplicationUtils
import pl.raldefen.reader.view.ReaderView
import timber.log.Timber

/**
 * Class responsible for preparing page view
 */
open class PageFragment : Fragment(), ReaderView.PDFReaderListener {

    private lateinit var viewModel: PageFragmentViewModel
    private lateinit var binding: PageItemBinding
    /**
     * Set in onCreateView and checked by isScaled and destroyReaderView, which both touch the
     * lateinit binding and must not run before inflation.
     */
    private var viewInit = false

    companion object {
        private const val PAGE = "page"
        private const val PAGE2 = "page2"
        private const val ISSUE_ID = "issue_id"
        private const val TITLE_ID = "title_id"
        private const val SAMPLE = "isSample"

        /**
         * Builds the arguments for one page; titleId and issueId must be non-null, because the !!
         * throws otherwise.
         */
        fun newInstance(
            page: Page,
            titleId: Long?,
            issueId: Long?,
            sample: Boolean
        ): PageFragment {
            val bundle = Bundle().apply {
                putParcelable(PAGE, page)
                putLong(TITLE_ID, titleId!!)
                putLong(ISSUE_ID, issueId!!)
                putBoolean(SAMPLE, sample)
            }
            return PageFragment().apply { arguments = bundle }
        }

        /**
         * Same as the single-page factory plus PAGE2, which lets onViewCreated show two pages
         * together when the screen is in landscape.
         */
        fun newInstance(
            page: Page,
            page2: Page,
            titleId: Long?,
            issueId: Long?,
            sample: Boolean
        ): PageFragment {
            val bundle = Bundle().apply {
                putParcelable(PAGE, page)
                putParcelable(PAGE2, page2)
                putLong(TITLE_ID, titleId!!)
                putLong(ISSUE_ID, issueId!!)
                putBoolean(SAMPLE, sample)
            }
            return PageFragment().apply { arguments = bundle }
        }
    }

    fun isScaled(): Boolean {
        Timber.d("isScaled")
        Timber.d((viewInit && binding.readerView?.isScaled == true).toString())
        // Returns false until a view exists, and false when the reader view reports no zoom.
        return viewInit && binding.readerView?.isScaled == true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewInit = true
        binding = PageItemBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the ViewModel and its loaded Document outlive a recreated
        // view.
        viewModel = ViewModelProvider(this).get(PageFragmentViewModel::class.java)
        observeViewModel()
        requireArguments().run {
            val page: Page? = getParcelable(PAGE)
            val page2: Page? = getParcelable(PAGE2)
            val idIssue: Long = getLong(ISSUE_ID)
            val idTitle: Long = getLong(TITLE_ID)
            val isSample: Boolean = getBoolean(SAMPLE)
            // Without PAGE no load starts.
            page?.let {
                // Portrait, or no second page, gives one page. For example, landscape with PAGE2
                // set loads both pages, while the same arguments in portrait load only the first.
                if (ApplicationUtils.isPortraitOrientation(resources) || page2 == null) {
                    viewModel.loadSinglePage(it, idIssue, idTitle, isSample)
                } else {
                    viewModel.loadDoublePage(it, page2, idIssue, idTitle, isSample)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logReadingScreenOrientation()
    }

    private fun logReadingScreenOrientation() {
        if (ApplicationUtils.isPortraitOrientation(resources)) {
            ScreenOrientation.PORTRAIT
        } else {
            ScreenOrientation.LANDSCAPE
        }
    }

    private fun observeViewModel() {
        viewModel.pageDataState.observe(viewLifecycleOwner, { doc ->
            // null is what destroyReaderView leaves; this view's own load brings its document.
            if (doc == null) return@observe
            // PAGE must be present here. Links and size come from the first page even when two
            // pages are shown, and setLinks2 gets null for a single page.
            val page = requireArguments().getParcelable<Page>(PAGE)!!
            binding.readerView.setLinks(page.links)
            binding.readerView.setLinks2(requireArguments().getParcelable<Page>(PAGE2)?.links)
            binding.readerView.setPageSize(page.height, page.width)
            binding.readerView.visibility = View.VISIBLE
            // The document is handed over open; destroyReaderView closes it, not this observer.
            binding.readerView.PDFOpen(doc, false, this)
            binding.progressBar.visibility = View.GONE
        })
    }

    private fun destroyReaderView() {
        // Called from both onDestroyView and onDestroy. The reader view is closed first, then its
        // document, and only then is the LiveData cleared.
        if (viewInit) {
            val doc = binding.readerView.PDFGetDoc()
            binding.readerView.PDFClose()
            doc?.Close()
            // The closed document must not be delivered again to a new view.
            viewModel.pageDataState.value = null
        }
    }

    override fun onDestroyView() {
        destroyReaderView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        destroyReaderView()
        super.onDestroy()
    }

    /**
     * Requires the host to be a PDFReaderFragment; any other parent throws ClassCastException at
     * the cast.
     */
    override fun OnSingleTap() {
        (parentFragment as PDFReaderFragment).setThumbVisibility()
        (parentFragment as PDFReaderFragment).setToolbarVisibility()
    }

    /**
     * Page links are forwarded to the parent reader, which does the navigation.
     */
    override fun GoToPage(pageNumber: Int) {
        (parentFragment as PDFReaderFragment).goToPage(pageNumber)
    }

    override fun GoToUrl(url: String) {
        // Opens the link in whatever app handles ACTION_VIEW for the parsed URI.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
