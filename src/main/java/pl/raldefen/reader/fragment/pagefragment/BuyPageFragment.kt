/*
 * Shows the purchase page in the reader: the cached cover, a price button worded for a single
 * issue or a subscription, a share action and a back button. Every issue value is read from the
 * shared CoverCache object, not from fragment arguments, so CoverCache must be filled before this
 * view is created. The continue button raises CoverCache.openBuyDialog before triggering the
 * activity's back handling. Each new view resets the flag to false.
 */
package pl.raldefen.reader.fragment.pagefragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renrator.android.pdfviewer.R
import com.renrator.android.pdfviewer.databinding.BuyPageItemBinding

import org.apache.commons.lang3.StringUtils

import pl.raldefen.reader.utils.ConnectionAddresses
import pl.raldefen.reader.utils.CoverCache

import timber.log.Timber

class BuyPageFragment: PageFragment() {

    private lateinit var binding: BuyPageItemBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BuyPageItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.shareButton.setOnClickListener{
            shareLink()
        }
        binding.continueReadingButton.setOnClickListener {
            // Set before onBackPressed, so the flag is already true while the back handling runs.
            CoverCache.openBuyDialog = true
            // Leaves the reader the way its back key does: queues cleared, download resumed.
            if (activity != null)
                activity!!.onBackPressed()
            else
                Timber.d("activity is null")
        }
        // The formatted price sentence is parsed as HTML by toSpanned, so markup in the string
        // resources is shown as styled text.
        if (CoverCache.isSingleToBuy)
            binding.continueReadingButton.text = String.format(
                getString(R.string.buy_fragment_continue_reading_single),
                convert(CoverCache.cost)
            ).toSpanned()
        else
            binding.continueReadingButton.text = String.format(
                getString(R.string.buy_fragment_continue_reading_subscription),
                convert(CoverCache.cost)
            ).toSpanned()
        // decodeFile returns null when the file is missing or undecodable, and the image view then
        // keeps its inflated content.
        val bitmap = BitmapFactory.decodeFile(CoverCache.coverPath)
        Timber.d("cover path: %s", CoverCache.coverPath)
        if (bitmap != null)
            binding.coverImage.setImageBitmap(bitmap)
        else
            Timber.d("bitmap is null")

        binding.buyPageItemBackBtn.setOnClickListener {
            activity?.onBackPressed()
        }

        CoverCache.openBuyDialog = false
    }

    fun String.toSpanned():Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(this)
    }

    /**
     * Reformats a dotted price into Polish notation. For example, "12.5" splits into ["12","5"]
     * and gives "12,50 zł ", while "5." loses its empty tail and gives "5,00 zł ".
     */
    private fun convert(cost: String?): String {
        if (cost == null) return ""
        if (cost.isEmpty()) return ""
        val parsed = cost.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var zeros = ""
        when (parsed.size) {
            1 -> zeros = "00"
            else -> when (parsed[1].length) {
                1 -> zeros = parsed[1] + "0"
                2 -> zeros = parsed[1]
            }
        }

        return parsed[0] + "," + zeros + " zł "
    }

    private fun shareLink() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "E-kiosk")
        sharingIntent.putExtra(
            Intent.EXTRA_TEXT,
            ConnectionAddresses.getShareAddress(
                CoverCache.issueId.toString(),
                convertIssueName(CoverCache.issueName)
            )
        )
        startActivity(Intent.createChooser(sharingIntent, "Udostępnij"))
    }

    /**
     * Builds a share slug from the issue name: accents are stripped, ł is mapped to l, and each
     * remaining non-letter becomes "_". For example, "Gazeta Nr 5" becomes "gazeta_nr__".
     */
    private fun convertIssueName(issueName: String): String {
        val withPolishChars = StringUtils.stripAccents(issueName.lowercase())
        val withoutExtraSpecialChars = withPolishChars.replace("ł", "l")
        return "[^A-Za-z]".toRegex().replace(withoutExtraSpecialChars, "_")
    }

    companion object {

        fun newInstance(): BuyPageFragment {
            val fragment = BuyPageFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
