/*
 * Holds the views of one cover cell: a title, a cover image and a progress bar, all looked up by
 * id. A cell can show a transparent placeholder sized like the last loaded cover, and reloadCover
 * swaps in the real bitmap and hides the progress bar.
 */
package pl.raldefen.reader.viewHolder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import timber.log.Timber;

public class CoverViewHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public ImageView cover;
    public ProgressBar progressBar;
    /**
     * Shared by every holder, and overwritten by each non-null bitmap passed to reloadCover, so
     * later placeholders take that bitmap's size.
     */
    private static int width = 384;
    private static int height = 465;

    public CoverViewHolder(View itemView) {
        super(itemView);
        initCover(itemView);
    }

    private Bitmap prepareTransparentBitmap() {
        Bitmap transparentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasbg = new Canvas(transparentBitmap);
        // Alpha 0 leaves every pixel fully transparent, so the placeholder only reserves space.
        canvasbg.drawARGB(0, 225, 225, 255);
        return transparentBitmap;
    }

    public void initCover() {
        cover.setVisibility(View.VISIBLE);
        cover.setImageBitmap(prepareTransparentBitmap());
    }

    protected void initCover(View itemView) {
        cover = itemView.findViewById(R.id.cover);
        name = itemView.findViewById(R.id.name);
        progressBar = itemView.findViewById(R.id.progressBar);
    }

    public void reloadCover(Bitmap bmp) {
        if (bmp != null) {
            Timber.d("%d %d", bmp.getWidth(), bmp.getHeight());
            width = bmp.getWidth();
            height = bmp.getHeight();
            cover.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            cover.setImageBitmap(bmp);
        }
    }
}
