/*
 * A dialog that lists subscriptions in a RecyclerView and reports the user's choice to the host
 * activity through OnResult. newInstance stores the list and the title name in the arguments, and
 * onCreateDialog reads them back to build an AlertDialog. onActivityCreated casts the activity to
 * OnResult, so any host activity must implement that interface.
 */
package pl.raldefen.reader.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import java.util.ArrayList;

import pl.raldefen.reader.adapter.SubscriptionsAdapter;
import pl.raldefen.reader.model.Subscription;

public class SelectSubscriptionFragment extends DialogFragment {
	private static String SUBSCRIPTIONS = "SUBSCRIPTIONS";
	private static String TITLE = "TITLE";
	
	/**
	 * positiveClick receives the adapter's current selection. negativeClick covers the cancel
	 * button, the back button and a touch outside the dialog.
	 */
	public interface OnResult {
		void positiveClick(int selectedItem);
		
		void negativeClick();
	}
	
	private OnResult listener;
	
	public static SelectSubscriptionFragment newInstance(ArrayList<Subscription> subs, String titleName) {
		SelectSubscriptionFragment selectSubscriptionFragment = new SelectSubscriptionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(SUBSCRIPTIONS, subs);
        args.putString(TITLE, titleName);
        selectSubscriptionFragment.setArguments(args);
		return selectSubscriptionFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_subscription, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listener = (OnResult) getActivity();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {    	
    	// The view is inflated without a parent because the AlertDialog becomes its container
    	// through setView.
    	View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_select_subscription, null);
		ArrayList<Subscription> subs = getArguments().getParcelableArrayList(SUBSCRIPTIONS);
		String titleName = getArguments().getString(TITLE);
		
		RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		SubscriptionsAdapter adapter = new SubscriptionsAdapter(subs);
		recyclerView.setAdapter(adapter);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleName);
    	builder.setView(v);
    	// The listener field is read when the button is pressed, not when the dialog is built.
    	builder.setPositiveButton(R.string.buy, (dialog, id) -> listener.positiveClick(adapter.getSelection()));
    	// The cancel listener and the negative button both report negativeClick, so every way of
    	// leaving without buying gives the same result.
    	builder.setOnCancelListener(dialog -> listener.negativeClick());
    	builder.setNegativeButton(R.string.cancel, (dialog, id) -> listener.negativeClick());
    	AlertDialog alertDialog = builder.create();
    	alertDialog.setCancelable(true);
    	// Making the dialog cancelable and cancelable by an outside touch is what lets the back
    	// button and outside touches reach the cancel listener.
    	alertDialog.setCanceledOnTouchOutside(true);
        
        return alertDialog;
    }
}
