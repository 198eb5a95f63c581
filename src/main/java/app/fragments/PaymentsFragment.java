/*
 * Shows the payments made to the driver in a pull-to-refresh list, with totals for payments, dues
 * and the net amount. Pulling the list calls onRefreshRequested, which asks TransactionsActivity
 * to load transactions. showTransactions takes a TransactionsModel, fills the list and totals, and
 * stops the spinner. The payments and the scroll position survive recreation through
 * onSaveInstanceState and onCreateView, with a new load started when no payments were saved.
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

import app.adapters.PaymentAdapter;

import app.utils.ItemSpacingDecoration;

import com.beldario.captain.R;
import com.beldario.captain.activities.TransactionsActivity;
import com.beldario.captain.models.Payment;
import com.beldario.captain.models.TransactionsModel;

import java.util.ArrayList;

//
// Fragment to load all payments made for the user
//

public class PaymentsFragment extends Fragment implements PaymentAdapter.PaymentClickListener {

    // Saved state keys
    private final String LIST_STATE_KEY = "list_state";
    /**
     * Bundle keys for the scroll position and the saved payments list; this list key differs from
     * the one DuesFragment uses.
     */
    private final String PAYMENTS_LIST_KEY = "payments_list";

    // Layout views
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public PaymentAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public View emptyView;
    public TextView paymentsText, duesText, netAmountText;

    // View initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, while its views are recreated in
        // onCreateView each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payments, container, false);
        refreshLayout = view.findViewById(R.id.swipe_layout);
        emptyView = view.findViewById(R.id.empty);
        duesText = view.findViewById(R.id.dues_text_view);
        paymentsText = view.findViewById(R.id.payments_text_view);
        netAmountText = view.findViewById(R.id.net_amount_text_view);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Stored so the posted reload below runs the same code path as a user's pull.
        refreshListener = this::onRefreshRequested;
        refreshLayout.setOnRefreshListener(refreshListener);

        recyclerView = refreshLayout.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(getContext()));
        adapter = new PaymentAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        // A first creation has no saved state and starts no load here; the list fills only when
        // showTransactions is called.
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(LIST_STATE_KEY) != null)
                layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LIST_STATE_KEY));

            ArrayList<Payment> savedPayments = (ArrayList<Payment>) savedInstanceState.getSerializable(PAYMENTS_LIST_KEY);
            if (savedPayments != null && !savedPayments.isEmpty()) {
                adapter.updatePayments(savedPayments);
            } else {
                // The post waits until the view is laid out before showing the spinner and
                // reloading. This happens only when the saved payments were missing or empty.
                refreshLayout.post(() -> {
                    refreshLayout.setRefreshing(true);
                    refreshListener.onRefresh();
                });
            }
        }

        return view;
    }

    public void showTransactions(TransactionsModel model) {
        adapter.updatePayments(model.getPayments());
        // Every total is the value, a space and the currency symbol; for example, a total of 40
        // prints as "40" followed by the symbol.
        paymentsText.setText(String.format("%s %s", model.getTotalPayments(), getString(R.string.currency_symbol)));
        duesText.setText(String.format("%s %s", model.getTotalDues(), getString(R.string.currency_symbol)));
        netAmountText.setText(String.format("%s %s", model.getNetAmount(), getString(R.string.currency_symbol)));
        // A net amount of zero or above is coloured green, and anything below zero light red; for
        // example, -0.5 is light red.
        int color = ContextCompat.getColor(getActivity(), model.getNetAmount() >= 0 ? R.color.green : R.color.light_red);
        netAmountText.setTextColor(color);
        updateEmptyState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the scroll state and the adapter's current payments, so the next onCreateView can
        // restore them without reloading.
        outState.putParcelable(LIST_STATE_KEY, layoutManager.onSaveInstanceState());
        outState.putSerializable(PAYMENTS_LIST_KEY, adapter.getPayments());
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    //
    //  Asks the activity to reload the transactions,
    //  or just stops refreshing when not attached to a parent
    //
    public void onRefreshRequested() {
        // A detached fragment, or one without a parent fragment, only stops the spinner. Otherwise
        // the host is cast to TransactionsActivity, so it must be one.
        if (isDetached() || getParentFragment() == null) {
            updateEmptyState();
            return;
        }
        ((TransactionsActivity) getActivity()).loadTransactions();
    }

    public void updateEmptyState() {
        int count = adapter.getItemCount();
        // The empty view is hidden once there is at least one row and shown at zero rows. The
        // spinner stops either way, which ends each refresh.
        emptyView.setVisibility(count >= 1 ? View.GONE : View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    public void onPaymentSelected(Payment payment) {

    }
}
