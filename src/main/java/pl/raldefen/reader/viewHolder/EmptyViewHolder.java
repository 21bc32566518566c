/*
 * Wraps a view with no bound data, for list rows that need no binding.
 */
package pl.raldefen.reader.viewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View view) {
        super(view);
    }
}
