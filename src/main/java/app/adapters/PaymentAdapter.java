/*
 * Feeds a RecyclerView with one row per Payment, backed by the list passed to the constructor.
 * updatePayments replaces the contents of that list in place and then redraws every row. Each row
 * shows the amount with a leading plus sign, the payment time and a #-prefixed transaction number.
 * A tap on the row or any of its texts hands the Payment to the listener, which is cast to
 * PaymentsFragment.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.PaymentsFragment;

import com.beldario.captain.R;
import com.beldario.captain.models.Payment;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentAdapter extends RecyclerView.Adapter {
    public ArrayList<Payment> payments;
    public PaymentClickListener listener;

    public PaymentAdapter(ArrayList<Payment> payments, PaymentClickListener listener) {
        this.payments = payments;
        this.listener = listener;
    }

    /**
     * Clears the held list and then adds the new entries, so the list given to the constructor
     * keeps serving as the backing store.
     */
    public void updatePayments(ArrayList<Payment> payments) {
        this.payments.clear();
        this.payments.addAll(payments);
        notifyDataSetChanged();
    }

    public ArrayList<Payment> getPayments() {
        return payments;
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PaymentViewHolder paymentViewHolder = (PaymentViewHolder) holder;
        Payment payment = payments.get(position);
        // Two decimals under the US locale, so 7.456 is shown as "+7.46".
        paymentViewHolder.amountText.setText(
                String.format(Locale.US, "+%.2f", payment.getAmount())
        );
        paymentViewHolder.paymentTimeText.setText(payment.getPaymentTime());
        paymentViewHolder.transactionNumberText.setText(
                String.format(Locale.US, "#%s", payment.getTransactionNumber())
        );

        // The listener must be a PaymentsFragment because of this cast. One click listener is
        // shared by the row and its three text views.
        View.OnClickListener onClickListener = v -> ((PaymentsFragment) listener).onPaymentSelected(payment);
        paymentViewHolder.itemView.setOnClickListener(onClickListener);
        paymentViewHolder.amountText.setOnClickListener(onClickListener);
        paymentViewHolder.paymentTimeText.setOnClickListener(onClickListener);
        paymentViewHolder.transactionNumberText.setOnClickListener(onClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_payment, parent, false);
        return new PaymentViewHolder(view);
    }

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView amountText;
        public TextView paymentTimeText;
        public TextView transactionNumberText;

        public PaymentViewHolder(View view) {
            super(view);
            this.itemView = view;
            amountText = view.findViewById(R.id.amount_text_view);
            paymentTimeText = view.findViewById(R.id.payment_time_text_view);
            transactionNumberText = view.findViewById(R.id.transaction_number_text_view);
        }
    }

    /**
     * Declares no methods; the adapter only holds it and casts it to PaymentsFragment when a row
     * is tapped.
     */
    public interface PaymentClickListener {

    }
}
