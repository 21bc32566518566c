/*
 * Holds one page thumbnail cell with up to two page images, a page number label and a progress
 * bar. bind puts the cell in a loading state, then reloadSingleCover or reloadDoubleCover shows
 * one or two bitmaps and hides the spinner.
 */
package pl.raldefen.reader.viewHolder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

public class ThumbViewHolder extends RecyclerView.ViewHolder {

    private ImageView thumbImageView;

    private ImageView thumb2ImageView;

    private TextView pageNumberTextView;

    private ProgressBar progressBar;

    public ThumbViewHolder(View itemView) {
        super(itemView);
        thumbImageView = itemView.findViewById(R.id.thumb);
        thumb2ImageView = itemView.findViewById(R.id.thumb2);
        pageNumberTextView = itemView.findViewById(R.id.pageNumber);
        progressBar = itemView.findViewById(R.id.progressBar);
    }

    /**
     * Clears both images first so a reused cell never shows the previous page while the new bitmap
     * loads.
     */
    public void bind(Integer pageNumber) {
        thumbImageView.setImageBitmap(null);
        thumbImageView.setVisibility(View.GONE);
        thumb2ImageView.setImageBitmap(null);
        thumb2ImageView.setVisibility(View.GONE);
        pageNumberTextView.setText("");
        progressBar.setVisibility(View.VISIBLE);
        // A null page number hides the label instead of showing it empty.
        if (pageNumber != null) {
            pageNumberTextView.setVisibility(View.VISIBLE);
            pageNumberTextView.setText(String.valueOf(pageNumber));
        } else {
            pageNumberTextView.setVisibility(View.GONE);
        }
    }

    public void reloadSingleCover(Bitmap cover) {
        thumbImageView.setImageBitmap(cover);
        thumbImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Fills and shows both image views, while reloadSingleCover leaves the second view hidden, as
     * bind left it.
     */
    public void reloadDoubleCover(Bitmap cover, Bitmap cover2) {
        thumbImageView.setImageBitmap(cover);
        thumbImageView.setVisibility(View.VISIBLE);
        thumb2ImageView.setImageBitmap(cover2);
        thumb2ImageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

}
