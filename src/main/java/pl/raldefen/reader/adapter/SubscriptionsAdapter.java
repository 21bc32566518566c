/*
 * Shows a single-choice list of subscriptions. Each row has a description, a price formatted to
 * two decimals with the złoty suffix, and a radio button. The chosen index is kept in checked and
 * starts at the first row. A click anywhere on a row records its position and rebinds all rows, so
 * only that row's radio is ticked. Callers read the choice with getSelection.
 */
package pl.raldefen.reader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import java.text.NumberFormat;
import java.util.List;

import pl.raldefen.reader.model.Subscription;

import timber.log.Timber;

public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.ViewHolder> {

    private List<Subscription> dataSet;
    /**
     * Holds an index into dataSet, not a subscription. With an empty list, getSelection still
     * returns 0.
     */
    private int checked = 0;

    public SubscriptionsAdapter(List<Subscription> onlineSubscriptions) {
        dataSet = onlineSubscriptions;
    }

    private void setSelection(int position) {
        checked = position;
        // A full refresh is needed so the previously checked row is rebound and its radio cleared.
        notifyDataSetChanged();
    }

    public int getSelection() {
        return checked;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewSubscriptionPrice;
        TextView textViewSubscriptionDescription;
        RadioButton radioButton;
        View viewSeparator;
        View container;
        /**
         * One formatter per holder, using the default locale's decimal and grouping separators.
         */
        NumberFormat nf = NumberFormat.getInstance();


        ViewHolder(View itemView) {
            super(itemView);
            // Setting both limits fixes the output at two decimals; for example, 9.5 becomes 9.50
            // with the locale's separator.
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            textViewSubscriptionPrice = itemView.findViewById(R.id.subscription_price);
            textViewSubscriptionDescription = itemView.findViewById(R.id.subscription_name);
            radioButton = itemView.findViewById(R.id.subscription_radio_button);
            viewSeparator = itemView.findViewById(R.id.separator);
            container = itemView.findViewById(R.id.container);
        }

        void bindView(int position) {
            Subscription subscription = dataSet.get(position);
            textViewSubscriptionDescription.setText(subscription.getDescription());
            textViewSubscriptionPrice.setText(String.format("%s z\u0142", nf.format(subscription.getPrice())));
            // Set on every bind because holders are recycled from other positions.
            radioButton.setChecked(position == checked);

            // The lambda captures this bind's position. Each rebind replaces all four listeners,
            // so a recycled holder reports its current row.
            View.OnClickListener oClickListener = v -> {
                setSelection(position);
                Timber.d("%s", position);
            };
            radioButton.setOnClickListener(oClickListener);
            textViewSubscriptionPrice.setOnClickListener(oClickListener);
            textViewSubscriptionDescription.setOnClickListener(oClickListener);
            container.setOnClickListener(oClickListener);

            // Only the last row hides its divider. The else branch restores it when a recycled
            // holder leaves the end.
            if (position == dataSet.size() - 1) {
                viewSeparator.setVisibility(View.GONE);
            } else {
                viewSeparator.setVisibility(View.VISIBLE);
            }
        }
    }
}
