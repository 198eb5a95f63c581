/*
 * Shows chat messages in a RecyclerView and picks a row layout from each message's admin flag.
 * getItemViewType returns 2 for admin messages and 1 for all others. onCreateViewHolder inflates
 * row_message_self for type 1 and row_message for anything else. Each row's time label is built by
 * comparing the message's calendar day with the shared today value, which the constructor sets.
 * addMessage and setMessages change the held list in place and notify the view.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldario.captain.R;
import com.beldario.captain.models.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter {
    public ArrayList<Message> messages;
    /**
     * Static, so every instance shares it, and each constructor overwrites it with the current
     * date, as dd-MM-yyyy.
     */
    public static String today;

    public MessageAdapter(ArrayList<Message> messages) {
        this.messages = messages;
        today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime());
    }

    public void addMessage(Message message) {
        messages.add(message);
        // The new message always goes to the end, so only the last position is announced as
        // inserted, and the existing rows are not rebound.
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * With clear set to false the new entries are appended after the existing ones, and with true
     * they replace them. In both cases every row is redrawn.
     */
    public void setMessages(ArrayList<Message> messages, boolean clear) {
        if (clear) {
            this.messages.clear();
        }
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).isAdmin()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        Message message = messages.get(position);
        messageViewHolder.messageText.setText(message.getMessageContent());
        String createdAt = message.getCreatedAt();
        // Parses createdAt as day-month-year followed by 24-hour time, using the default locale. A
        // string in any other shape throws, and the catch below turns that into an empty label.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d-M-yyyy H:mm");
        String timeLabel;
        try {
            Date messageDate = simpleDateFormat.parse(createdAt);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            String msgDate = dateFormat.format(messageDate);
            // When the date matches, only the time is shown. Otherwise the day and short month
            // name come before the time.
            if (msgDate.equals(today)) {
                // Uses a 12-hour clock with an AM/PM marker, so 14:07 becomes "02:07 PM".
                simpleDateFormat = new SimpleDateFormat("hh:mm a");
            } else {
                simpleDateFormat = new SimpleDateFormat("dd LLL, hh:mm a");
            }
            timeLabel = simpleDateFormat.format(messageDate);
        } catch (Exception e) {
            e.printStackTrace();
            timeLabel = "";
        }
        messageViewHolder.timeText.setText(timeLabel);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Type 1 covers every non-admin message, as set in getItemViewType.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.row_message_self, parent, false);
        } else {
            view = inflater.inflate(R.layout.row_message, parent, false);
        }
        return new MessageViewHolder(view);
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView timeText;

        public MessageViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.message_text_view);
            timeText = view.findViewById(R.id.time_text_view);
        }
    }
}
