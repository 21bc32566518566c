/*
 * Lists page thumbnails for one issue. In portrait each item is one page; in landscape the first
 * page stands alone and later items show pairs of pages. Each bind labels the holder with a page
 * number or null, then builds a DownloadThumbTask for the page or pair and queues it on the shared
 * DownloadManager priority queue. Orientation is read from the activity's resources on every call,
 * so item count and page mapping follow the current configuration.
 */
package pl.raldefen.reader.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import java.util.List;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.model.Page;
import pl.raldefen.reader.task.DownloadThumbTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.viewHolder.ThumbViewHolder;

public class ThumbsAdapter extends RecyclerView.Adapter<ThumbViewHolder> {
    private List<Page> thumbList;
    private Long titleId;
    private boolean isSample;
    private Long issueId;

    private Activity activity;

    public ThumbsAdapter(FragmentActivity activity, List<Page> thumbList, Long titleId, Long issueId, boolean isSample) {
        this.thumbList = thumbList;
        this.titleId = titleId;
        this.isSample = isSample;
        this.issueId = issueId;

        this.activity = activity;
    }

    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thumb, parent, false);
        return new ThumbViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbViewHolder holder, int position) {
        // The helper receives the 1-based item number.
        holder.bind(numberToShow(position + 1));

        DownloadThumbTask thumbTask;
        if (isPortraitConfiguration()) {
            thumbTask = new DownloadThumbTask(titleId, issueId, thumbList.get(position), holder, activity, position);
        } else {
            // Item 0 maps to page 0, and Math.max keeps the index from becoming -1. When the list
            // length equals twice the item index, only the last page remains; for example, with 6
            // pages, item 3 shows page 5.
            if (position == 0 || thumbList.size() == position * 2) {
                thumbTask = new DownloadThumbTask(titleId, issueId, thumbList.get(Math.max(0, position * 2 - 1)), holder, activity, position);
            } else {
                // Otherwise item n shows pages 2n-1 and 2n; for example, item 2 shows pages 3 and
                // 4.
                thumbTask = new DownloadThumbTask(titleId, issueId, thumbList.get(position * 2 - 1), thumbList.get(position * 2), holder, activity, position);
                DownloadManager.getInstance().addToPriorityQueue(thumbTask);
                // Returning here keeps the shared enqueue below from running for the pair task.
                return;
            }
        }
        DownloadManager.getInstance().addToPriorityQueue(thumbTask);
    }

    private boolean isPortraitConfiguration() {
        return ApplicationUtils.isPortraitOrientation(activity.getResources());
    }

    private boolean isPageNumberToShow(int position) {
        // Always true in landscape or for a sample. In portrait, it is true only when the argument
        // is neither 0 nor the last index.
        return !isPortraitConfiguration() || isSample || (position != 0 && position != thumbList.size() - 1);
    }

    private Integer numberToShow(int position) {
        // Null means no label. Otherwise portrait uses the argument as is, and landscape uses
        // twice it plus one.
        return isPageNumberToShow(position) ? isPortraitConfiguration() ? position : position * 2 + 1 : null;
    }

    @Override
    public int getItemCount() {
        if (isPortraitConfiguration()) {
            return thumbList.size();
        } else {
            // With zero or one page there is nothing to pair.
            if (thumbList.size() <= 1) {
                return thumbList.size();
            }
            int fullItems = thumbList.size() / 2;
            // For 5 pages: fullItems = 2, giving 3 items: page 0, pages 1–2 and pages 3–4. For 6
            // pages the last page stands alone: page 0, pages 1–2, pages 3–4 and page 5.
            return fullItems + 1;
        }
    }

    /**
     * Only the reference is swapped, with no notify call, so the caller must trigger the redraw.
     */
    public void setThumbList(List<Page> thumbList) {
        this.thumbList = thumbList;
    }
}
