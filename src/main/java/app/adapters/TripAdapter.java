/*
 * Lists trips in a RecyclerView, backed by the list passed to the constructor. Each row shows the
 * trip number, start time, fare, and start and end titles. The fare is followed by a currency
 * symbol, which is read from resources once, when the adapter is attached. replaceTrips either
 * appends to or replaces the held entries and then redraws every row. Tapping a row passes its
 * Trip to TripClickListener.onTripClicked.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldario.captain.R;
import com.beldario.captain.models.Trip;

import java.util.ArrayList;
import java.util.Locale;

public class TripAdapter extends RecyclerView.Adapter {
    public ArrayList<Trip> trips;
    public TripClickListener listener;
    /**
     * Null until onAttachedToRecyclerView fills it from the currency_symbol string resource. It is
     * kept after that, so later attaches do not read it again.
     */
    public String currencySymbol;

    public TripAdapter(ArrayList<Trip> trips, TripClickListener listener) {
        this.trips = trips;
        this.listener = listener;
    }

    /**
     * With removeAll false the trips are added after the current ones, which suits paging in more
     * results. With true they replace the current ones.
     */
    public void replaceTrips(ArrayList<Trip> trips, boolean removeAll) {
        if (removeAll) {
            this.trips.clear();
        }
        this.trips.addAll(trips);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (currencySymbol == null) {
            currencySymbol = recyclerView.getResources().getString(R.string.currency_symbol);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TripViewHolder tripViewHolder = (TripViewHolder) holder;
        Trip trip = trips.get(position);

        tripViewHolder.numberText.setText(trip.getTripNumber());
        tripViewHolder.startTimeText.setText(trip.getStartTime());
        // Two decimals under the US locale followed by the symbol, so a fare of 12.5 is shown as
        // "12.50 " plus the symbol.
        tripViewHolder.fareText.setText(
                String.format(Locale.US, "%.2f %s", trip.getTotalFare(), currencySymbol)
        );
        tripViewHolder.startText.setText(trip.getStart().getTitle());
        tripViewHolder.endText.setText(trip.getEnd().getTitle());

        // Goes through the interface method itself, with no cast, so any TripClickListener
        // implementation works.
        View.OnClickListener onClickListener = v -> listener.onTripClicked(trip);
        tripViewHolder.itemView.setOnClickListener(onClickListener);
        tripViewHolder.numberText.setOnClickListener(onClickListener);
        tripViewHolder.startTimeText.setOnClickListener(onClickListener);
        tripViewHolder.startText.setOnClickListener(onClickListener);
        tripViewHolder.endText.setOnClickListener(onClickListener);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_trip, parent, false);
        return new TripViewHolder(view);
    }

    public static class TripViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView numberText;
        public TextView startTimeText;
        public TextView fareText;
        public TextView startText;
        public TextView endText;

        public TripViewHolder(View view) {
            super(view);
            this.itemView = view;
            numberText = view.findViewById(R.id.number_text_view);
            startTimeText = view.findViewById(R.id.start_time_text_view);
            fareText = view.findViewById(R.id.total_fare_text_view);
            startText = view.findViewById(R.id.start_text_view);
            endText = view.findViewById(R.id.end_text_view);
        }
    }

    public interface TripClickListener {
        void onTripClicked(Trip trip);
    }
}
