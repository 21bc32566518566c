/*
 * Feeds a RecyclerView from a list of Article objects. Each row is inflated from the article
 * layout and receives only the article's name through the holder's bind. The list is kept as the
 * same reference that was passed in, so a caller that changes it must notify the adapter itself.
 */
package pl.raldefen.reader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import java.util.List;

import pl.raldefen.reader.model.Article;
import pl.raldefen.reader.viewHolder.ArticleViewHolder;

public class ArticlesAdapter extends RecyclerView.Adapter<ArticleViewHolder> {
    private List<Article> articleList;

    public ArticlesAdapter(List<Article> articleList) {
        this.articleList = articleList;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the layout params apply while RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        Article article = articleList.get(position);
        holder.bind(article.getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so RecyclerView requests no binding.
        return articleList != null ? articleList.size() : 0;
    }
}
