package pl.raldefen.reader.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * List adapter with a header row at adapter position 0. The header scrolls at half the speed of
 * the list (parallax) and is clipped by its row. Every other row is created, bound and counted by
 * the RecyclerAdapterMethods the caller supplies, which work with data positions: adapter position
 * 1 is data position 0.
 */
public class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * Share of the scrolled distance by which the header lags behind its row.
     */
    private static final float PARALLAX_FACTOR = 0.5f;

    private RecyclerAdapterMethods recyclerAdapterMethods;

    private View header;

    /**
     * Row that holds the header. The header slides inside it, and the row clips what slides out.
     */
    private FrameLayout headerWrapper;

    /**
     * The list is the one the RecyclerAdapterMethods read; the adapter reaches the items only
     * through those callbacks.
     */
    public RecyclerAdapter(List<T> data) {
        super();
    }

    public void implementRecyclerAdapterMethods(RecyclerAdapterMethods recyclerAdapterMethods) {
        this.recyclerAdapterMethods = recyclerAdapterMethods;
    }

    /**
     * Puts the header above the rows and moves it with parallax while recyclerView scrolls. Must be
     * called before the adapter is shown.
     *
     * @param headerHeight height of the header row, in pixels or a LayoutParams constant such as
     *                     WRAP_CONTENT
     */
    public void setParallaxHeader(View header, RecyclerView recyclerView, int headerHeight) {
        this.header = header;
        headerWrapper = new FrameLayout(header.getContext());
        headerWrapper.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        headerWrapper.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // The same RecyclerView gets a new adapter for every new list. A listener of an
                // adapter that is no longer shown removes itself.
                if (rv.getAdapter() != RecyclerAdapter.this) {
                    rv.removeOnScrollListener(this);
                    return;
                }
                translateHeader();
            }
        });
    }

    /**
     * True for the header row, which is always adapter position 0.
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

    private void translateHeader() {
        // A header row that is off screen is not attached, so there is nothing to move.
        if (headerWrapper.getParent() == null) {
            return;
        }
        // The row's top goes negative as the list scrolls up; the header moves down by half of
        // that, so it lags behind the rows below it.
        header.setTranslationY(-headerWrapper.getTop() * PARALLAX_FACTOR);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(headerWrapper);
        }
        return recyclerAdapterMethods.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeader(position)) {
            translateHeader();
        } else {
            recyclerAdapterMethods.onBindViewHolder(holder, position - 1);
        }
    }

    /**
     * The rows of the callbacks plus the header.
     */
    @Override
    public int getItemCount() {
        return recyclerAdapterMethods.getItemCount() + 1;
    }

    /**
     * Rows under the header. Positions are data positions, without the header.
     */
    public interface RecyclerAdapterMethods {
        void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position);

        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        int getItemCount();
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
