package pl.raldefen.reader.viewHolder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

/**
 * One row of the article list (layout "article"): the article's name.
 */
public class ArticleViewHolder extends RecyclerView.ViewHolder {

    private TextView nameTextView;

    public ArticleViewHolder(View itemView) {
        super(itemView);
        nameTextView = itemView.findViewById(R.id.name);
    }

    public void bind(String name) {
        nameTextView.setText(name);
    }
}
