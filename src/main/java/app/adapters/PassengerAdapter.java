/*
 * Lists passengers in a RecyclerView. Each row shows a circular photo, loaded through the Picasso
 * instance given to the constructor, and the passenger's name. The photo border takes the
 * passenger's own color string. A tap on the row, the photo or the name opens the user interaction
 * sheet on the listener, which is cast to MainActivity.
 */
package app.adapters;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.beldario.captain.R;
import com.beldario.captain.activities.MainActivity;
import com.beldario.captain.models.UserDetails;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class PassengerAdapter extends RecyclerView.Adapter {
    public ArrayList<UserDetails> passengers;
    public PassengerClickListener listener;
    public final Picasso picasso;

    public PassengerAdapter(
            ArrayList<UserDetails> passengers,
            PassengerClickListener listener,
            Picasso picasso
    ) {
        this.passengers = passengers;
        this.listener = listener;
        this.picasso = picasso;
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PassengerViewHolder passengerViewHolder = (PassengerViewHolder) holder;
        UserDetails passenger = passengers.get(position);

        // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB".
        passengerViewHolder.photoView.setBorderColor(Color.parseColor(passenger.getColor()));
        try {
            // fit() scales the image to the view's measured size, and noFade skips the fade-in.
            // default_user is shown while the photo loads and also when loading fails. The catch
            // handles exceptions thrown while the request is being built, for example when the
            // photo string is null and cannot be parsed.
            picasso.load(Uri.parse(passenger.getUserPhoto()))
                    .noFade()
                    .fit()
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .into(passengerViewHolder.photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        passengerViewHolder.nameText.setText(passenger.getUserName());

        // The listener must be a MainActivity because of this cast. The sheet receives the
        // passenger bound at this position.
        View.OnClickListener onClickListener = v -> ((MainActivity) listener).showUserInteractionSheet(passenger);
        passengerViewHolder.itemView.setOnClickListener(onClickListener);
        passengerViewHolder.photoView.setOnClickListener(onClickListener);
        passengerViewHolder.nameText.setOnClickListener(onClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_passenger, parent, false);
        return new PassengerViewHolder(view);
    }

    public static class PassengerViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public CircleImageView photoView;
        public TextView nameText;

        public PassengerViewHolder(View view) {
            super(view);
            this.itemView = view;
            photoView = view.findViewById(R.id.user_image);
            nameText = view.findViewById(R.id.user_name);
        }
    }

    /**
     * Declares no methods; the adapter only holds it and casts it to MainActivity when a row is
     * tapped.
     */
    public interface PassengerClickListener {

    }
}
