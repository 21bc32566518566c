package pl.raldefen.reader.viewHolder;

import android.view.View;

import pl.raldefen.reader.model.Title;

/**
 * One cell of a title grid (layout "cover"): the title's name over its cover.
 */
public class TitleViewHolder extends CoverViewHolder {

    public TitleViewHolder(View itemView) {
        super(itemView);
    }

    public void loadData(Title title) {
        name.setText(title.getName());

        // Clears the previous title's cover and shows progress until reloadCover supplies the new
        // bitmap.
        cover.setImageBitmap(null);
        cover.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
