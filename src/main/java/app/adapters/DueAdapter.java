/*
 * Feeds a RecyclerView with one row per Due, backed by the list passed to the constructor.
 * updateDues changes that same list in place and then redraws every row. Each row shows the amount
 * with a leading minus sign, the time added and a #-prefixed transaction number. A tap anywhere on
 * the row hands its Due to the listener, which is cast to DuesFragment.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.DuesFragment;

import com.beldario.captain.R;
import com.beldario.captain.models.Due;

import java.util.ArrayList;
import java.util.Locale;

public class DueAdapter extends RecyclerView.Adapter {
    public ArrayList<Due> dues;
    public DueClickListener listener;

    public DueAdapter(ArrayList<Due> dues, DueClickListener listener) {
        this.dues = dues;
        this.listener = listener;
    }

    /**
     * Empties the held list and then copies the new entries in, so the list given to the
     * constructor remains the adapter's backing store.
     */
    public void updateDues(ArrayList<Due> dues) {
        this.dues.clear();
        this.dues.addAll(dues);
        notifyDataSetChanged();
    }

    public ArrayList<Due> getDues() {
        return dues;
    }

    @Override
    public int getItemCount() {
        return dues.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DueViewHolder dueViewHolder = (DueViewHolder) holder;
        Due due = dues.get(position);
        // Two decimals under the US locale, so an amount of 12.5 is shown as "-12.50" and 3 as
        // "-3.00".
        dueViewHolder.amountText.setText(
                String.format(Locale.US, "-%.2f", due.getAmount())
        );
        dueViewHolder.timeAddedText.setText(due.getTimeAdded());
        dueViewHolder.tripNumberText.setText(
                String.format(Locale.US, "#%s", due.getTransactionNumber())
        );

        // The listener must be a DuesFragment because of this cast. One click listener is shared
        // by the row and its three text views, so a tap on any of them reports the same Due.
        View.OnClickListener onClickListener = v -> ((DuesFragment) listener).onDueSelected(due);
        dueViewHolder.itemView.setOnClickListener(onClickListener);
        dueViewHolder.amountText.setOnClickListener(onClickListener);
        dueViewHolder.timeAddedText.setOnClickListener(onClickListener);
        dueViewHolder.tripNumberText.setOnClickListener(onClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_due, parent, false);
        return new DueViewHolder(view);
    }

    public static class DueViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView amountText;
        public TextView timeAddedText;
        public TextView tripNumberText;

        public DueViewHolder(View view) {
            super(view);
            this.itemView = view;
            amountText = view.findViewById(R.id.amount_text_view);
            timeAddedText = view.findViewById(R.id.payment_time_text_view);
            tripNumberText = view.findViewById(R.id.trip_number_text_view);
        }
    }

    /**
     * Declares no methods; the adapter only holds it and casts it to DuesFragment when a row is
     * tapped.
     */
    public interface DueClickListener {

    }
}
