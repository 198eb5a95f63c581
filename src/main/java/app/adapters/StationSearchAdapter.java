/*
 * Supplies station suggestions to a dropdown that filters as the user types. allStations holds
 * every candidate and starts empty, while filteredStations holds what the list currently shows.
 * The filter computes matches on the end station's title and then publishes them into
 * filteredStations. getCount and getItem read only from filteredStations. Touching a row hides the
 * soft keyboard.
 */
package app.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.beldario.captain.models.PublicRouteSearch;

import java.util.ArrayList;

public class StationSearchAdapter extends ArrayAdapter<PublicRouteSearch> implements Filterable {
    public ArrayList<PublicRouteSearch> allStations;
    public ArrayList<PublicRouteSearch> filteredStations;

    public StationSearchAdapter(Context context, int resId) {
        super(context, resId);
        allStations = new ArrayList<>();
        filteredStations = new ArrayList<>();
    }

    /**
     * A position beyond the filtered list returns a fresh, empty PublicRouteSearch instead of
     * throwing.
     */
    @Override
    public PublicRouteSearch getItem(int position) {
        if (filteredStations.size() > position) {
            return filteredStations.get(position);
        } else {
            return new PublicRouteSearch();
        }
    }

    @Override
    public int getCount() {
        return filteredStations.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query returns every station rather than an empty list.
                if (constraint != null && !constraint.toString().isEmpty()) {
                    ArrayList<PublicRouteSearch> stations = filterStations(
                            constraint.toString()
                    );
                    filterResults.values = stations;
                    filterResults.count = stations.size();
                } else {
                    filterResults.values = allStations;
                    filterResults.count = allStations.size();
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // With zero matches, filteredStations keeps its previous contents and the view is
                // only told its data is invalid.
                if (results != null && results.count > 0) {
                    filteredStations = (ArrayList<PublicRouteSearch>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Returning false leaves the touch unconsumed, so the row's normal selection still happens
        // after the keyboard is hidden.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            return false;
        });
        return view;
    }

    /**
     * Matching is case-insensitive and uses substrings on the trimmed query. For example, " Cen "
     * becomes "cen" and matches a title such as "Central". If an exception occurs, the loop stops
     * and the matches found so far are returned.
     */
    private ArrayList<PublicRouteSearch> filterStations(String query) {
        ArrayList<PublicRouteSearch> matches = new ArrayList<>();
        try {
            query = query.trim().toLowerCase();
            for (PublicRouteSearch station : allStations) {
                String name = station.getEndStation().getTitle().toLowerCase();
                if (name.contains(query)) {
                    matches.add(station);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return matches;
    }
}
