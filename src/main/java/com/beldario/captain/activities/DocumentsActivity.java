/*
 * Shows the signed-in driver's list of required documents, lets the driver attach an image to each
 * one, and uploads them all in one request. onCreate sets up the shared HTTP client, the session
 * token and the views. loadDocuments then asks the server for the list, and the answer comes back
 * through the ApiCallback methods, which dispatch on the function name. pickImageForDocument
 * remembers the target document and opens a chooser, and onActivityResult attaches the picked
 * file. The upload button checks the required files, totals their size on a worker thread, asks
 * for confirmation above 10 MB and posts them as multipart parts. The adapter's documentList,
 * selectedDocument and driver are the shared state, and they are saved to the Bundle so they
 * survive recreation.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.DocumentAdapter;
import app.api.ApiClient;
import app.screens.BaseActivity;
import com.app.network.common.ApiCallback;
import app.utils.ItemSpacingDecoration;
import app.utils.SessionTokenCache;
import com.app.network.common.UploadPart;

import com.google.android.material.snackbar.Snackbar;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Document;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.grandcentrix.tray.AppPreferences;

import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.ImageSource;

/**
 * apiClient reports back to this activity through onProgress, onError and onSuccess, each tagged
 * with the server function name it answers.
 */
public class DocumentsActivity extends BaseActivity implements ApiCallback, DocumentAdapter.DocumentListener {

    public ApiClient apiClient;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public DocumentAdapter adapter;
    public ProgressBar progressBar;
    public TextView progressBarTitle;
    public TextView progressBarMessage;
    public LinearLayout documentsHeaderContainer;
    public TextView supportPhoneNumber;
    public SwipeRefreshLayout swipeLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public RecyclerView documentRecyclerView;
    public TextView emptyView;
    public Button uploadButton;
    public Driver driver;
    /**
     * Set when a pick starts and cleared once a valid image is attached. While it is null, picked
     * images are ignored.
     */
    public Document selectedDocument = null;
    /**
     * Cached so the permission lookup is skipped once access is known. It is set either by the
     * result for request code 99 or when checkSelfPermission already reports the permission as
     * granted.
     */
    public boolean storagePermissionGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        // HTTP client timeouts
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        // In OkHttp a zero write or read timeout means no limit, so a large upload or a slow reply
        // is never cut off. Only connecting is limited, to 15 seconds.
        builder.writeTimeout(0L, TimeUnit.SECONDS);
        builder.readTimeout(0L, TimeUnit.SECONDS);

        ApiClient.enableTls(builder);

        // The client is a static field shared through ApiClient. It is replaced on every onCreate
        // and set to null in onDestroy.
        ApiClient.client = builder.build();

        AppPreferences appPreferences = new AppPreferences(this);
        String sessionToken = SessionTokenCache.sessionToken;
        // The static cache is read first, then the "session_token" preference with an empty
        // default. The result is written back to the cache under a class lock. An empty token is
        // cached too, so the next activity reads the preference again.
        if (sessionToken == null || sessionToken.isEmpty()) {
            sessionToken = appPreferences.getString("session_token", "");
            if (sessionToken == null) sessionToken = "";
            synchronized (SessionTokenCache.class) {
                SessionTokenCache.sessionToken = sessionToken;
            }
        }

        apiClient = new ApiClient(this, sessionToken);

        // These preference keys set EasyImage's folder name and turn off multiple selection.
        // commit() writes synchronously, so both values are in place before any picker is
        // configured.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pl.aprilapps.folder_name", "Example_Driver").commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pl.aprilapps.easyimage.allow_multiple", false).commit();

        progressBar = findViewById(R.id.progress_bar);
        progressBarTitle = findViewById(R.id.progress_bar_title);
        progressBarMessage = findViewById(R.id.progress_bar_message);
        documentsHeaderContainer = findViewById(R.id.documents_header_container);
        supportPhoneNumber = findViewById(R.id.support_phone_number);
        swipeLayout = findViewById(R.id.swipe_layout);
        documentRecyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty);
        uploadButton = findViewById(R.id.upload_documents_button);

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        refreshListener = () -> loadDocuments();

        swipeLayout.setOnRefreshListener(refreshListener);

        recyclerView = swipeLayout.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(this));


        // The adapter starts empty. Its documentList is the one list that showDocuments, restoring
        // and the pick result change in place, and that the upload reads.
        adapter = new DocumentAdapter(new ArrayList<>(), this);

        recyclerView.setAdapter(adapter);

        uploadButton.setOnClickListener(this::onUploadClicked);

        if (savedInstanceState != null) {

            if (savedInstanceState.getParcelable("list_state") != null) {
                layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("list_state"));
            }

            @SuppressWarnings("unchecked")
            ArrayList<Document> list = (ArrayList<Document>) savedInstanceState.getSerializable("documents_list");
            // With no saved list, a refresh is posted to swipeLayout so the spinner and the load
            // run once the view is attached.
            if (list == null || list.isEmpty()) {
                swipeLayout.post(() -> {
                    swipeLayout.setRefreshing(true);
                    refreshListener.onRefresh();
                });
            } else {
                adapter.documentList.clear();
                adapter.documentList.addAll(list);
                adapter.notifyDataSetChanged();
                supportPhoneNumber.setText(savedInstanceState.getString("support_phone_number"));
                // The header is shown only when the restored support number is non-empty.
                documentsHeaderContainer.setVisibility(supportPhoneNumber.length() > 0 ? View.VISIBLE : View.GONE);
            }
            // The document a pick was started for, so the pick's result still reaches it.
            selectedDocument = (Document) savedInstanceState.getSerializable("selected_document");
        }

        Intent intent = getIntent();
        // Saved state wins over the intent extra. With neither, finish() does not stop onCreate;
        // loadDocuments then sees a null driver and returns. Restored documents keep their picked
        // files, so only a fresh start loads the list here.
        if (savedInstanceState != null && savedInstanceState.containsKey("signed_in_driver")) {
            driver = (Driver) savedInstanceState.getSerializable("signed_in_driver");
        } else if (intent != null && intent.hasExtra("signed_in_driver")) {
            driver = (Driver) intent.getSerializableExtra("signed_in_driver");
        } else {
            finish();
        }

        if (savedInstanceState == null) {
            loadDocuments();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        ApiClient.client = null;


        releaseViewTree(emptyView.getRootView());
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // 99 is the request code used in pickImageForDocument. Granting only sets the flag and
        // does not reopen the picker, so the driver has to tap the document again.
        if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                storagePermissionGranted = true;
            }
        }
    }

    /**
     * Swaps the list UI for the progress UI. The empty view appears only when not loading and the
     * adapter holds no items.
     */
    public final void setLoading(boolean visible) {
        swipeLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        documentRecyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
        documentsHeaderContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(!visible && adapter.getItemCount() < 1 ? View.VISIBLE : View.GONE);
        uploadButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressBarTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        progressBarMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void loadDocuments() {

        // Without a driver there is no Uid to send, so the screen closes instead.
        if (driver == null) {
            finish();
            return;
        }

        swipeLayout.setRefreshing(true);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("Uid", driver.getUid());
        // With no upload parts this is a plain post. The reply arrives as "GetDocuments" in
        // onSuccess, or in onError.
        apiClient.postAsync("Drivers", "GetDocuments", parameters, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The driver, the list with its picked files and the document being picked for.
        outState.putSerializable("signed_in_driver", driver);
        outState.putParcelable("list_state", layoutManager.onSaveInstanceState());
        // Saving the list keeps each document's picked file. The restore path casts it back to
        // ArrayList<Document>.
        outState.putSerializable("documents_list", adapter.documentList);
        outState.putSerializable("selected_document", selectedDocument);
        outState.putString("support_phone_number", supportPhoneNumber.getText().toString());
    }

    public final void showDocuments(ApiResponse response) {
        swipeLayout.setRefreshing(false);

        // The "Data" value of the response map is shown as the support phone number. Without it
        // the header is hidden.
        if (response.getValue() != null && response.getValue().containsKey("Data")) {
            supportPhoneNumber.setText((String) response.getValue().get("Data"));
            documentsHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            documentsHeaderContainer.setVisibility(View.GONE);
        }

        @SuppressWarnings("unchecked")
        final ArrayList<Document> list = (ArrayList<Document>) (ArrayList<?>) response.getArrayData();

        // For an empty list or one of another type, the adapter's current rows are left as they
        // are and the empty view is shown.
        if (list != null && !list.isEmpty() && list.get(0) instanceof Document) {
            emptyView.setVisibility(View.GONE);
            adapter.documentList.clear();
            adapter.documentList.addAll(list);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgress(int progress, String function) {
        // The progress value is shown as a percentage. For example, 42 becomes "42%", because "%%"
        // writes a literal percent sign.
        if (function == "UploadDocuments") {
            runOnUiThread(() -> {
                progressBarTitle.setText(String.format(Locale.US, "%d%%", progress));
            });
        }
    }

    @Override
    public void onError(final ServerResponse serverResponse, String function) {
        // A 401 signs the driver out with code -1 and skips resetting the UI. Any other error
        // stops the refresh, leaves loading mode and shows an indefinite no-connection snackbar.
        if (serverResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            signOut(-1);
            return;
        }
        runOnUiThread(() -> {
            swipeLayout.setRefreshing(false);
            setLoading(false);
            showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
        });
    }

    @Override
    public void onSuccess(final ApiResponse response, String function) {
        // All handling runs on the UI thread, whatever thread the client calls back on, because it
        // touches views.
        runOnUiThread(() -> {
            setLoading(false);
            switch (function) {
                case "GetDocuments":
                    showDocuments(response);
                    break;
                case "UploadDocuments":
                    if (response.isError()) {
                        // On -4, a dialog sends the driver to the home screen and finishes this
                        // activity. On -5 the driver is signed out, and on -10 the list is
                        // reloaded. Any other code is shown through AppUtils.errorMessage.
                        switch (response.getCode()) {
                            case -4:
                                AppUtils.showDialog(this, dialog -> {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }, R.string.app_name, R.string.successfully_uploaded);
                                break;
                            case -5:
                                signOut(response.getCode());
                                break;
                            case -10:
                                loadDocuments();
                                break;
                            default:
                                AppUtils.showDialog(this, null, R.string.app_name, AppUtils.errorMessage(response.getCode()));
                                break;
                        }
                    } else {
                        // On success the response data is cast to Driver and passed to
                        // MainActivity when the dialog's action runs. This activity is not
                        // finished here.
                        AppUtils.showDialog(this, dialog -> {
                            Driver driver = (Driver) response.getData();
                            Intent intent = new Intent(DocumentsActivity.this, MainActivity.class);
                            intent.putExtra("signed_in_driver", driver);
                            startActivity(intent);
                        }, R.string.app_name, R.string.successfully_completed);
                    }
                    break;
            }
        });

    }

    public void pickImageForDocument(Document document) {

        // If the permission has to be requested, the method returns below without opening the
        // picker. The driver must pick again after granting.
        if (!storagePermissionGranted) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        99
                );
            } else {
                storagePermissionGranted = true;
            }
        }

        if (!storagePermissionGranted) {
            return;
        }


        // Set before the chooser opens so the result can find its target. It is also saved in
        // onSaveInstanceState.
        selectedDocument = document;

        AppUtils.configureImagePicker(this);

        String imagePickerTitle = getString(R.string.app_name);

        try {
            Intent intent = AppUtils.createChooserIntent(this, imagePickerTitle, true, 0);
            // The chooser result comes back in onActivityResult through handleActivityResult.
            // If creating the chooser throws IOException, it is only logged and nothing opens.
            startActivityForResult(intent, 37740);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void onUploadClicked(View view) {

        // Every non-optional document needs a readable file, while optional ones may have none. An
        // empty list passes.
        boolean allValid = true;

        for (Document document : adapter.documentList) {
            if (!document.isOptional() && (document.getDocumentFile() == null || !document.getDocumentFile().canRead())) {
                allValid = false;
                break;
            }
        }


        if (allValid) {

            setLoading(true);
            final AtomicLong totalSize = new AtomicLong(0);
            // Loading mode is turned on first. File.length reads from storage, so the size total
            // is computed on a new thread.
            new Thread(() -> this.checkSizeAndUpload(totalSize)).start();

        } else {
            AppUtils.showDialog(this, null, R.string.upload_documents, R.string.error_documents);
        }

    }

    public void checkSizeAndUpload(AtomicLong totalSize) {
        try {
            for (Document document : adapter.documentList) {
                if (document.getDocumentFile() != null) {
                    // If an exception stops the loop, the partial total is kept and the size check
                    // still runs.
                    totalSize.addAndGet(document.getDocumentFile().length());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // ask for confirmation before uploading more than 10 MB
        if (totalSize.get() > 10485760L) {
            runOnUiThread(() -> AppUtils.showConfirmDialog(this, (dialog, which) -> uploadDocuments(), (dialog, which) -> setLoading(false), R.string.app_name, R.string.upload_size_alert));

        } else {
            uploadDocuments();
        }
    }

    public final void uploadDocuments() {

        HashMap<String, String> parameters = new HashMap<>();
        // driver is read without a null check. onUploadClicked is the only caller of this path
        // shown here.
        parameters.put("Uid", driver.getUid());

        ArrayList<UploadPart> uploadParts = new ArrayList<>();

        for (Document document : adapter.documentList) {
            // Only readable files are sent, so optional documents without a file are skipped. Each
            // part is named by the document's slug.
            if (document.getDocumentFile() != null && document.getDocumentFile().canRead()) {
                String fileName = document.getDocumentFile().getName();
                String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
                String contentType = String.format(Locale.US, "image/%s", fileExt != null && !fileExt.isEmpty() ? fileExt : "*");


                uploadParts.add(new UploadPart(document.getSlug(), contentType, fileExt, document.getDocumentFile()));
            }
        }

        apiClient.postAsync("Drivers", "UploadDocuments", parameters, uploadParts);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // AppUtils routes the chooser result, started with request code 37740, to the callback
        // methods below.
        AppUtils.handleActivityResult(requestCode, resultCode, intent, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, ImageSource source, int type) {
                // Only the first picked file is used. A result with no selectedDocument is
                // dropped.
                if (!imageFiles.isEmpty() && selectedDocument != null) {

                    if (!AppUtils.isValidImage(imageFiles.get(0))) {
                        AppUtils.showDialog(DocumentsActivity.this, null, R.string.app_name, R.string.invalid_image);
                        return;
                    }

                    if (!imageFiles.get(0).canRead()) {
                        AppUtils.showDialog(DocumentsActivity.this, null, R.string.app_name, R.string.read_image_error);
                        return;
                    }

                    selectedDocument.setDocumentFile(imageFiles.get(0));
                    // indexOf finds the row through Document.equals. The row is replaced in place
                    // and only that row is redrawn.
                    int index = adapter.documentList.indexOf(selectedDocument);
                    adapter.documentList.set(index, selectedDocument);
                    adapter.notifyItemChanged(index);
                    // Cleared so a later result without a new pick cannot overwrite this document.
                    selectedDocument = null;
                }
            }

            @Override
            public void onCanceled(ImageSource source, int type) {
                // Only for the camera source: the file from getLastCameraPhoto is deleted, and a
                // failed delete is only logged.
                if (source == ImageSource.CAMERA_IMAGE) {
                    File file = AppUtils.getLastCameraPhoto(DocumentsActivity.this);
                    if (file != null) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onImagePickerError(Exception error, ImageSource source, int type) {
                // Picker errors are only logged. selectedDocument stays set and nothing is shown
                // to the driver.
                error.printStackTrace();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the list and the
        // picked files stay in memory.
        moveTaskToBack(true);
    }
}
