/*
 * Shows the driver's dues in a pull-to-refresh list, with totals for payments, dues and the net
 * amount. A pull calls onRefreshRequested, which asks TransactionsActivity to load transactions.
 * showTransactions takes a TransactionsModel, fills the list and the three totals, and ends the
 * refresh. The list and its scroll position are saved in onSaveInstanceState and restored in
 * onCreateView; when no dues were saved, a fresh load starts instead.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.DueAdapter;

import app.utils.ItemSpacingDecoration;

import com.beldario.captain.R;
import com.beldario.captain.activities.TransactionsActivity;
import com.beldario.captain.models.Due;
import com.beldario.captain.models.TransactionsModel;

import java.util.ArrayList;

//
// Fragment to load all dues made for the user
//

public class DuesFragment extends Fragment implements DueAdapter.DueClickListener {

    // Saved state keys
    private final String LIST_STATE_KEY = "list_state";
    /**
     * Bundle keys for the scroll position and the saved dues list; this list key differs from the
     * one PaymentsFragment uses.
     */
    private final String DUES_LIST_KEY = "DUES_list";

    // Layout views
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public DueAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public View emptyView;
    public TextView paymentsText, duesText, netAmountText;

    // View initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, but its views are rebuilt in
        // onCreateView each time.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dues, container, false);
        refreshLayout = view.findViewById(R.id.swipe_layout);
        emptyView = view.findViewById(R.id.empty);
        duesText = view.findViewById(R.id.dues_text_view);
        paymentsText = view.findViewById(R.id.payments_text_view);
        netAmountText = view.findViewById(R.id.net_amount_text_view);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Kept in a field so the posted reload below can call the same listener a pull would.
        refreshListener = this::onRefreshRequested;
        refreshLayout.setOnRefreshListener(refreshListener);

        recyclerView = refreshLayout.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(getContext()));
        adapter = new DueAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        // With no saved state, nothing is loaded here; rows appear only once showTransactions is
        // called.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(LIST_STATE_KEY) != null)
                layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LIST_STATE_KEY));

            ArrayList<Due> savedDues = (ArrayList<Due>) savedInstanceState.getSerializable(DUES_LIST_KEY);
            if (savedDues != null && !savedDues.isEmpty()) {
                adapter.updateDues(savedDues);
            } else {
                // Posting delays the spinner and the reload until the view is laid out. A load
                // starts only when the saved list was missing or empty.
                refreshLayout.post(() -> {
                    refreshLayout.setRefreshing(true);
                    refreshListener.onRefresh();
                });
            }
        }

        return view;
    }

    public void showTransactions(TransactionsModel model) {
        adapter.updateDues(model.getDues());
        // Each total prints as the value, a space, then the currency symbol; for example, 12.5
        // prints as "12.5" followed by the symbol.
        paymentsText.setText(String.format("%s %s", model.getTotalPayments(), getString(R.string.currency_symbol)));
        duesText.setText(String.format("%s %s", model.getTotalDues(), getString(R.string.currency_symbol)));
        netAmountText.setText(String.format("%s %s", model.getNetAmount(), getString(R.string.currency_symbol)));
        // A net amount of zero or more is shown in green and a negative one in light red; for
        // example, -3 shows light red.
        int color = ContextCompat.getColor(getActivity(), model.getNetAmount() >= 0 ? R.color.green : R.color.light_red);
        netAmountText.setTextColor(color);
        updateEmptyState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the layout manager state and the adapter's current dues, so a recreated view can
        // skip the reload.
        outState.putParcelable(LIST_STATE_KEY, layoutManager.onSaveInstanceState());
        outState.putSerializable(DUES_LIST_KEY, adapter.getDues());
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    //
    //  Asks the activity to reload the transactions,
    //  or just stops refreshing when not attached to a parent
    //
    public void onRefreshRequested() {
        // When the fragment is detached or has no parent fragment, no reload is requested and the
        // spinner is simply stopped. Otherwise the host activity must be a TransactionsActivity
        // for the cast below.
        if (isDetached() || getParentFragment() == null) {
            updateEmptyState();
            return;
        }
        ((TransactionsActivity) getActivity()).loadTransactions();
    }

    public void updateEmptyState() {
        int count = adapter.getItemCount();
        // One or more rows hides the empty view, and zero rows shows it. The spinner is stopped in
        // both cases, which is how every refresh ends.
        emptyView.setVisibility(count >= 1 ? View.GONE : View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    public void onDueSelected(Due due) {

    }
}
