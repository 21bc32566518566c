/*
 * Shows a downloaded issue as a swipeable pager of page items, with a horizontal thumbnail strip
 * and a vertical articles list over it. onCreate reads the title and issue ids from CoverCache,
 * finds the issue, loads the pdf through the view model and builds pagesToDisplay, one element per
 * pager item. onViewCreated then builds the pager, thumbs and articles from that pdf, opens the
 * last read page and, if the network is up, starts fetching pages. Pages are fetched one at a
 * time: each DownloadPageTask is queued on DownloadManager, downloadPageNo marks the page being
 * fetched, and downloadNextPage, reDownloadPage and preparePdfAndReDownloadPage move or repeat
 * that cursor. pageNo is the one record of the selected item, and the thumb highlight and the
 * toolbar header both read it.
 */
package pl.raldefen.reader.fragment.readerfragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renrator.android.pdfviewer.R
import com.renrator.android.pdfviewer.databinding.FragmentReaderBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import pl.raldefen.reader.DownloadManager
import pl.raldefen.reader.activity.PDFReaderActivity
import pl.raldefen.reader.adapter.ArticlesAdapter
import pl.raldefen.reader.adapter.ThumbsAdapter
import pl.raldefen.reader.database.issue.IIssueDao
import pl.raldefen.reader.fragment.pagefragment.PageFragment
import pl.raldefen.reader.model.Issue
import pl.raldefen.reader.model.Page
import pl.raldefen.reader.model.Pdf
import pl.raldefen.reader.model.pageelement.PageElement
import pl.raldefen.reader.task.DownloadPageTask
import pl.raldefen.reader.task.GetBaseXmlTask
import pl.raldefen.reader.utils.ApplicationUtils
import pl.raldefen.reader.utils.CoverCache
import pl.raldefen.reader.utils.DbTools
import pl.raldefen.reader.utils.NetworkUtil
import pl.raldefen.reader.utils.RecyclerItemClickListener
import pl.raldefen.reader.viewHolder.ThumbViewHolder
import timber.log.Timber

class PDFReaderFragment : Fragment() {

    private var issueDao: IIssueDao? = null
    private lateinit var viewModel: ReaderFragmentViewModel
    private lateinit var binding: FragmentReaderBinding

    private var issue: Issue? = null

    /**
     * View index of the selected pager item, not a printed page number. setCurrentThumbSelection
     * finds the highlighted thumb by this value, so it may only change between a deselect and a
     * select.
     */
    private var pageNo = 0
    private var titleId: Long? = null
    private var issueId: Long? = null
    private var isPortrait = false
    private var isSample = false
    private var pagerAdapter: PageFragmentPagerAdapter? = null
    private var thumbsAdapter: ThumbsAdapter? = null
    /**
     * One element per pager item; the adapter's getCount reads this list directly, so reassigning
     * it and notifying the adapter changes the page count.
     */
    private var pagesToDisplay: List<PageElement> = emptyList()
    /**
     * The document's page list, shared by the thumbs and the downloader. It stays null until
     * onViewCreated, and the header getter and download methods dereference it.
     */
    private var pagesToDownload: List<Page>? = null
    /**
     * Index into pagesToDownload of the page being fetched. It starts at 0, so fetching begins at
     * the first page whatever page is shown.
     */
    private var downloadPageNo = 0
    /**
     * Failed attempts on the current page. It resets whenever the cursor moves on.
     */
    private var reDownloadCount = 0

    /**
     * Three states for sample issues: true means the thumbs were hidden on reaching the last item,
     * false means they were already hidden, null means nothing is waiting to be restored.
     */
    private var showThumbsBeforeBuyFragment: Boolean? = false
    /**
     * Held only until the views and lists have taken what they need, then set back to null.
     */
    private var pdf: Pdf? = null
    /**
     * Portrait gives "pageNo/last". Landscape shows both pages of an item: pageNo 3 with 21
     * document pages gives "6-7/20".
     */
    val currentNewspaperPageHeaderString: String
        get() = if (isPortrait) {
            "$pageNo/${pagesToDownload!!.size - 1}"
        } else {
            "${pageNo * 2}-${pageNo * 2 + 1}/${pagesToDownload!!.size - 1}"
        }
    private val currentPageNumber: Int
        get() = binding.issuePageViewPager.currentItem

    /**
     * prepareDao must run before prepareIssueData, because currentIssue dereferences issueDao. The
     * ids that prepareIssueData reads are needed by getPdf.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate")
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ReaderFragmentViewModel::class.java)
        isPortrait = isPortrait()
        prepareDao()
        prepareIssueData()
        // CoverCache must already hold both ids, or the !! casts throw here.
        pdf = viewModel.getPdf(context!!, titleId!!, issueId!!, isSample)
        // Without a document there are no pages, and onViewCreated shows the toast.
        if (pdf?.document != null) pagesToDisplay = viewModel.preparePages(pdf!!, isPortrait, isSample, titleId!!, issueId!!)
    }

    private fun prepareDao() {
        issueDao = DbTools.getIssueDao(context)
    }

    /**
     * The issue comes from the database for the logged user, or else from the intent.
     * goToLastReadPage and the toolbar calls dereference it, so one of the two must supply it.
     */
    private fun prepareIssueData() {
        titleId = CoverCache.titleId
        issueId = CoverCache.issueId
        isSample = CoverCache.isSample
        issue = currentIssue
        if (issue == null) {
            issue = activity!!.intent.getParcelableExtra("issue_tag")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentReaderBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // On this branch no adapter is set, so pagerAdapter and thumbsAdapter stay null and the
        // later methods that need them return early or must not be called.
        if (pdf == null || pdf!!.document == null) {
            Toast.makeText(
                activity,
                "" + getString(R.string.connection_problem),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // prepareThumbsView and prepareArticles read pdf, so they must run before pdf is
            // cleared below.
            prepareIssuePagesView()
            prepareThumbsView()
            prepareArticles()
            // Assigned before goToLastReadPage, because moving the pager fires onPageSelected,
            // whose header dereferences this list.
            pagesToDownload = pdf!!.document.pages
            pdf = null
            goToLastReadPage()
            // Fetching only starts if the network is up when the view is created; nothing here
            // starts it later.
            if (NetworkUtil.isNetworkActive(context)) {
                downloadPage()
            }
        }
    }


    /**
     * Any orientation other than portrait, including undefined, counts as landscape.
     */
    private fun isPortrait(): Boolean {
        val currentOrientation = resources.configuration.orientation
        return currentOrientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Stores a single-page number: in landscape item 4 becomes page 8. A full issue saves it to
     * its database row, a sample saves it to CoverCache.
     */
    fun saveLastPageNumber() {
        // With no pdf loaded no page was shown, and the stored one stays.
        if (pagerAdapter == null) return
        var currentIndex = currentPageNumber
        if (!isPortrait) {
            currentIndex = currentIndex * 2
        }
        Timber.d("current page: %s", currentIndex)
        if (!isSample) {
            // An issue taken from the intent has no row to keep the page in.
            val currentIssue = currentIssue ?: return
            currentIssue.lastPageNumber = currentIndex
            issueDao!!.updateIssue(currentIssue)
        } else {
            CoverCache.lastSamplePage = currentIndex
        }
    }

    private fun goToLastReadPage() {
        // The view model turns the stored page into a pager index for the current orientation.
        goToPage(viewModel.getLastPageViewIndexToRead(issue!!, isSample, isPortrait))
    }

    /**
     * ViewPager fires onPageSelected only when the item actually changes, so the thumbs are
     * updated directly as well.
     */
    fun goToPage(pageNumber: Int) {
        binding.issuePageViewPager.currentItem = pageNumber
        changeThumbPosition(pageNumber)
    }

    /**
     * Logs the lookup keys to Crashlytics before the query, so a failure in it has them on record.
     * A logged-in user id is required, since it is dereferenced with !!.
     */
    private val currentIssue: Issue?
        get() {
            val fragmentActivity = activity!!
            val loggedUserId = ApplicationUtils.getLoggedUserId(fragmentActivity.applicationContext)
            FirebaseCrashlytics.getInstance()
                .log(
                    "PDFReaderFragment.currentIssue :: issueId=" + issueId +
                            " , titleId=" + titleId + " , loggedUserId=" + loggedUserId + ", issueDao=" + issueDao
                )
            return issueDao!!.getIssueByIdIssueIdTitleIdUser(issueId!!, titleId!!, loggedUserId!!)
        }

    private fun prepareIssuePagesView() {
        pagerAdapter = PageFragmentPagerAdapter(childFragmentManager)
        binding.issuePageViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageSelected(pageSelected: Int) {
                // On samples, reaching the last item hides the thumbs and records whether they had
                // been showing. Returning to the item before it shows them again and sets the flag
                // to null, so later visits there do nothing until the last item is reached again.
                if (isSample) {
                    if (pageSelected == pagerAdapter!!.count - 1) {
                        Timber.d("last page")
                        if (binding.thumbsRecyclerView.visibility == View.VISIBLE) {
                            binding.thumbsRecyclerView.visibility = View.GONE
                            setToolbarVisibility()
                            showThumbsBeforeBuyFragment = true
                        } else {
                            showThumbsBeforeBuyFragment = false
                        }
                    }
                    if (pageSelected == pagerAdapter!!.count - 2) {
                        if (showThumbsBeforeBuyFragment != null) {
                            Timber.d("back from last page")
                            if (showThumbsBeforeBuyFragment!!) {
                                binding.thumbsRecyclerView.visibility = View.VISIBLE
                                setToolbarVisibility()
                            }
                            showThumbsBeforeBuyFragment = null
                        }
                    }
                }
                // Must come before the header is built, because it updates the pageNo that the
                // header reads.
                changeThumbPosition(pageSelected)
                val readerActivity = activity as PDFReaderActivity?
                if (readerActivity != null) {
                    readerActivity.changeToolbarTitle(
                        issue!!.name, issue!!.number, currentNewspaperPageHeaderString
                    )
                }
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        // Keeps one item on each side alive. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
        // selected page is resumed.
        binding.issuePageViewPager.offscreenPageLimit = 1
        binding.issuePageViewPager.adapter = pagerAdapter
    }

    private fun prepareThumbsView() {
        binding.thumbsRecyclerView.setHasFixedSize(true)
        // The thumbs list every document page, not the pager items.
        val thumbList = pdf!!.document.pages
        thumbsAdapter = ThumbsAdapter(activity, thumbList, titleId, issueId, isSample)

        // Up to 1000 scrolled-off thumb views are kept without being bound again.
        binding.thumbsRecyclerView.setItemViewCacheSize(1000)
        val layoutManager =
            LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        binding.thumbsRecyclerView.layoutManager = layoutManager
        binding.thumbsRecyclerView.adapter = thumbsAdapter
        binding.thumbsRecyclerView.addOnItemTouchListener(
            RecyclerItemClickListener(context!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Jumps without animation; the resulting onPageSelected updates the
                        // highlight and the toolbar.
                        binding.issuePageViewPager.setCurrentItem(position, false)
                    }
                })
        )
        // The highlight sits on whatever holder is laid out at pageNo. It is cleared while the
        // user drags and set again once the strip comes to rest.
        binding.thumbsRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> setCurrentThumbSelection(false)
                    RecyclerView.SCROLL_STATE_IDLE -> setCurrentThumbSelection(true)
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    private fun prepareArticles() {
        binding.articlesRecyclerView.setHasFixedSize(true)
        // The click listener below captures this list, so it stays reachable after pdf is cleared.
        val articles = pdf!!.articles
        val articlesAdapter = ArticlesAdapter(articles)
        val layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        binding.articlesRecyclerView.layoutManager = layoutManager
        binding.articlesRecyclerView.adapter = articlesAdapter
        binding.articlesRecyclerView.addOnItemTouchListener(
            RecyclerItemClickListener(context!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Article page numbers count single pages; landscape items are the cover,
                        // then pairs, so page 7 maps to item 4. The result is clamped to the last item.
                        var pageNumber =
                            if (!isPortrait) (articles[position].pageNumber!! + 1) / 2 else articles[position].pageNumber!!
                        if (pagerAdapter!!.count <= pageNumber) {
                            pageNumber = pagerAdapter!!.count - 1
                        }
                        goToPage(pageNumber)
                        binding.articlesRecyclerView.visibility = View.GONE
                    }
                })
        )
    }

    /**
     * The highlight is set again 500 ms later on the main thread, once the strip has had time to
     * lay out holders for findViewHolderForLayoutPosition to find.
     */
    fun setThumbVisibility() {
        val visibility = binding.thumbsRecyclerView.visibility
        binding.thumbsRecyclerView.visibility =
            if (visibility == View.GONE) View.VISIBLE else View.GONE
        Handler(Looper.getMainLooper()).postDelayed({ setCurrentThumbSelection(true) }, 500)
    }

    fun setArticlesVisibility() {
        val articles = binding.articlesRecyclerView
        // No adapter was set when the pdf failed to load; that counts as no articles.
        if ((articles.adapter?.itemCount ?: 0) == 0) {
            Toast.makeText(activity, R.string.noArticlesContent, Toast.LENGTH_SHORT).show()
        } else {
            if (binding.articlesRecyclerView.visibility == View.GONE) {
                // Showing the list: the start callback makes it visible at alpha 0, and then it
                // fades in to 1.
                binding.articlesRecyclerView.animate().translationY(0f).alpha(1f)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            super.onAnimationStart(animation)
                            articles.visibility = View.VISIBLE
                            articles.alpha = 0.0f
                        }
                    })
            } else {
                // Hiding the list: it fades to 0, and only when the fade ends is it set to GONE.
                articles.animate().translationY(0f).alpha(0f).setListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            articles.visibility = View.GONE
                        }
                    })
            }
        }
        setCurrentThumbSelection(true)
    }

    /**
     * Clears the highlight on the old pageNo, scrolls, moves pageNo, then highlights the new
     * holder. Going from 2 to 5 unmarks thumb 2 and marks thumb 5.
     */
    fun changeThumbPosition(position: Int) {
        setCurrentThumbSelection(false)
        scrollThumbToCorrectPosition(position)
        pageNo = position
        setCurrentThumbSelection(true)
    }

    private fun scrollThumbToCorrectPosition(position: Int) {
        // Scrolls one step past the target in the direction of travel. Going 3→5 scrolls to 6, and
        // going 5→3 scrolls to 2, so a neighbour stays visible ahead of the target. When pageNo
        // equals position, it scrolls to position - 1.
        binding.thumbsRecyclerView.scrollToPosition(position + if (pageNo >= position) -1 else 1)
    }

    /**
     * If no holder is laid out at pageNo, nothing changes. The selection colour resource is drawn
     * as the card's foreground.
     */
    private fun setCurrentThumbSelection(selected: Boolean) {
        val itemViewHolder: ThumbViewHolder? =
            binding.thumbsRecyclerView.findViewHolderForLayoutPosition(
                pageNo
            ) as ThumbViewHolder?
        if (itemViewHolder != null) {
            val card: CardView = itemViewHolder.itemView as CardView
            card.foreground = if (selected) ResourcesCompat.getDrawable(
                resources,
                R.color.selectedThumb,
                null
            ) else null
        }
    }

    fun setToolbarVisibility() {
        val readerActivity = activity as PDFReaderActivity?
        if (readerActivity != null) {
            readerActivity.setToolbarVisibility(
                issue!!.name, issue!!.number, currentNewspaperPageHeaderString
            )
        }
    }

    /**
     * An inner class, so getItem and getCount read the fragment's current pagesToDisplay.
     */
    inner class PageFragmentPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Sized from pagesToDisplay, and grown by getItem when a reload gives more pages. getItem
         * is only called when the FragmentManager has no fragment for a position, so a restored
         * page can stay null here.
         */
        private var fragmentArray =
            arrayOfNulls<PageFragment>(pagesToDisplay.size)

        init {
            for (i in fragmentArray.indices) {
                fragmentArray[i] = null
            }
        }

        /**
         * When a reload has made the list longer than the array, the array is first padded with
         * nulls up to count.
         */
        override fun getItem(position: Int): PageFragment {
            val fragment: PageFragment = pagesToDisplay[position].createFragment()
            if (position >= fragmentArray.size) fragmentArray = fragmentArray.copyOf(count)
            fragmentArray[position] = fragment
            return fragment
        }

        /**
         * Null for any position this adapter instance has not created.
         */
        fun getExistingItem(position: Int): PageFragment? {
            return fragmentArray[position]
        }

        override fun getCount(): Int {
            return pagesToDisplay.size
        }

        /**
         * FragmentPagerAdapter detaches the fragment rather than removing it, and fragmentArray
         * keeps its entry.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }
    }

    /**
     * The caller must keep downloadPageNo below the list size. When the fragment is detached
     * nothing is queued, and the chain stops.
     */
    private fun downloadPage() {
        if (activity != null && activity!!.applicationContext != null) {
            val page: Page = pagesToDownload!![downloadPageNo]
            val downloadPageTask = DownloadPageTask(this, page, titleId, issueId, isSample)
            DownloadManager.getInstance().addToNormalQueue(downloadPageTask)
        }
    }

    /**
     * After the last page the cursor passes the end and nothing more is queued.
     */
    fun downloadNextPage() {
        downloadPageNo++
        reDownloadCount = 0
        if (downloadPageNo < pagesToDownload!!.size) {
            downloadPage()
        }
    }

    fun reDownloadBaseXml() {
        if (activity != null) {
            val idSubscription = issue!!.idSubscription
            val task =
                GetBaseXmlTask(this, titleId, issueId, idSubscription)
            DownloadManager.getInstance().addToNormalQueue(task)
        }
    }

    /**
     * Allows three retries after the first failure: on the fourth failure reDownloadCount is 3 and
     * the page is skipped.
     */
    fun reDownloadPage() {
        if (reDownloadCount == 3) {
            // try to download next page
            downloadNextPage()
        } else {
            reDownloadCount++
            downloadPage()
        }
    }

    /**
     * Only valid after onViewCreated has built the adapters, because both are dereferenced with
     * !!. downloadPageNo and reDownloadCount are kept, so fetching resumes at the same page.
     */
    fun preparePdfAndReDownloadPage() {
        pdf = viewModel.getPdf(context!!, titleId!!, issueId!!, isSample)
        // Without a document, as in onViewCreated, nothing is rebuilt and nothing is queued.
        if (pdf?.document == null) return
        // Must be set before pagerAdapter.notifyDataSetChanged, because getCount reads it.
        pagesToDisplay = viewModel.preparePages(pdf!!, isPortrait, isSample, titleId!!, issueId!!)
        pagesToDownload = pdf!!.document.pages
        thumbsAdapter!!.setThumbList(pagesToDownload)
        thumbsAdapter!!.notifyDataSetChanged()
        pagerAdapter!!.notifyDataSetChanged()
        pdf = null
        // A shorter reload may end before the page being tried.
        if (downloadPageNo < pagesToDownload!!.size) {
            downloadPage()
        }
    }
}
