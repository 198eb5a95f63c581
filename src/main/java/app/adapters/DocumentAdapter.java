/*
 * Shows a list of documents as rows of an image button and a name. Each row loads the document's
 * file into the button with Picasso, or shows an add icon when there is no file. The format used
 * for optional-document names is read from resources when the adapter is attached, and binding
 * relies on it being set by then. Tapping a row's image passes that document to the listener,
 * which must be a DocumentsActivity.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.beldario.captain.R;
import com.beldario.captain.activities.DocumentsActivity;
import com.beldario.captain.models.Document;

import java.util.ArrayList;

//
// Adapter for Documents
//

public class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Format string for optional document names. It stays null until onAttachedToRecyclerView
     * fills it, and later attachments keep the first value.
     */
    public String optionalFormat;
    public ArrayList<Document> documentList;
    public DocumentListener listener;

    public DocumentAdapter (ArrayList<Document> documents, DocumentListener listener) {
        this.documentList = documents;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return documentList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (optionalFormat == null) {
            optionalFormat = recyclerView.getResources().getString(R.string.optional_document);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DocumentViewHolder viewHolder = (DocumentViewHolder) holder;
        final Document document = documentList.get(position);

        // Only rows with a file start a load. If the load fails, the add icon is shown. A row
        // without a file drops a recycled row's pending load and image for the add icon.
        if (document.getDocumentFile() != null) {
            Picasso.get().load(document.getDocumentFile()).noFade().error(R.drawable.ic_add_black_48dp).into(viewHolder.image);
        } else {
            Picasso.get().cancelRequest(viewHolder.image);
            viewHolder.image.setImageResource(R.drawable.ic_add_black_48dp);
        }

        String name;
        if (document.isOptional()) {
            // The format takes the document name as its only argument. optionalFormat must already
            // be set by attachment, because String.format throws NullPointerException on a null
            // format.
            name = String.format(optionalFormat, document.getName());
        } else {
            name = document.getName();
        }
        viewHolder.name.setText(name);
        // The listener field is cast to DocumentsActivity on every tap, so passing any other
        // DocumentListener makes the click throw ClassCastException.
        viewHolder.image.setOnClickListener(view -> ((DocumentsActivity) listener).pickImageForDocument(document));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_document, parent, false);

        return new DocumentViewHolder((view));
    }

    //
    // Using Viewholder Pattern
    //

    public static class DocumentViewHolder extends RecyclerView.ViewHolder {

        public ImageButton image;
        public TextView name;

        public DocumentViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.document_image);
            name = view.findViewById(R.id.document_name);
        }
    }

    //
    // Listener for callbacks
    //

    public interface DocumentListener {}
}
