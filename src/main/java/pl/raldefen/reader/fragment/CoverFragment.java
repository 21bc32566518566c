/*
 * Shows one issue title's name and its cover. getInstance stores the title and width in the
 * arguments, and onViewCreated reads them back. It then sizes the cover card at 1.35 times the
 * width, shows the name with a progress bar in place of the cover, and starts a
 * DownloadCoverFragmentTask that is given this fragment. reloadCover swaps in the bitmap once it
 * is non-null.
 */
package pl.raldefen.reader.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrator.android.pdfviewer.R;

import pl.raldefen.reader.model.IssueTitle;
import pl.raldefen.reader.task.DownloadCoverFragmentTask;
import pl.raldefen.reader.utils.ApplicationUtils;

import timber.log.Timber;

public class CoverFragment extends Fragment {

    public static final String TAG = "CoverFragment";

    private IssueTitle title;

    private ImageView cover;

    private TextView name;

    private ProgressBar progressBar;

    /**
     * Used directly as the card width when setting the height, and again, converted from dp, as
     * the requested download size.
     */
    private int fragmentWidth;

    /**
     * Values are kept in the arguments, so an instance the system recreates through the empty
     * constructor gets the same title and width.
     */
    public static CoverFragment getInstance(IssueTitle title, int fragmentWidth) {
        CoverFragment coverFragment = new CoverFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("title", title);
        arguments.putInt("fragmentWidth", fragmentWidth);
        coverFragment.setArguments(arguments);

        return coverFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cover, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Depends on the arguments set by getInstance.
        title = (IssueTitle) getArguments().getSerializable("title");
        fragmentWidth = getArguments().getInt("fragmentWidth");
        cover = view.findViewById(R.id.cover);
        name = view.findViewById(R.id.name);
        progressBar = view.findViewById(R.id.progressBar);

        FrameLayout coverCard = view.findViewById(R.id.coverCard2);
        ViewGroup.LayoutParams coverCardLayoutParams = coverCard.getLayoutParams();

        // Uses the same 1.35 ratio as the catalogue grid: a width of 400 gives a card 540 tall.
        coverCardLayoutParams.height = (int) (fragmentWidth * 1.35F);
        coverCard.setLayoutParams(coverCardLayoutParams);

        // The loading state is set before the download starts, so the progress bar shows until
        // reloadCover runs.
        loadData();
        downloadCover(fragmentWidth);
    }

    private void downloadCover(float fragmentWidth) {
        Timber.d("downloadCover");
        // The width is cast to int, treated as dp, converted to px, rounded, and sent as text with
        // the request.
        String dimen = Long.toString(Math.round(ApplicationUtils.convertDpToPx(getResources(), (int) fragmentWidth)));

        DownloadCoverFragmentTask downloadTask = new DownloadCoverFragmentTask(title, this, dimen);
        downloadTask.execute();
    }

    /**
     * A null bitmap leaves the progress bar showing and the cover hidden.
     */
    public void reloadCover(Bitmap coverBitmap) {
        if (coverBitmap != null) {
            Timber.d("coverSize: " + coverBitmap.getHeight() + " " + coverBitmap.getWidth());
            cover.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            cover.setImageBitmap(coverBitmap);
        } else {
            Timber.d("cover is null");
        }
    }

    /**
     * Resets the view to its loading state; when title is null the name text is left as it is.
     */
    public void loadData() {
        if (title != null)
            name.setText(title.titleName);

        cover.setImageBitmap(null);
        cover.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
