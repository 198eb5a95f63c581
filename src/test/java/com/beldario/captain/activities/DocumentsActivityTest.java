/*
 * Robolectric tests of the documents screen: loading the list of documents a driver must supply,
 * picking an image for each row through a storage-permission request and a chooser, keeping picks
 * when the activity is recreated, and uploading them to the in-process backend. The helpers build
 * on each other. open builds the activity, row lays the list out and finds a holder, pick answers
 * one row's chooser, withRequiredDocuments picks for every required row, and upload and dismiss
 * click through the dialogs that follow. Each test checks its results against the shared backend
 * and session state that AppTestCase provides.
 */
package com.beldario.captain.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.adapters.DocumentAdapter;
import app.api.SessionPreferences;
import app.shared.common.utils.AppUtils;

import backend.BackendServer;

import com.beldario.captain.AppTestCase;
import com.beldario.captain.R;
import com.beldario.captain.models.Document;
import com.beldario.captain.models.Driver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import pl.aprilapps.easyimage.EasyImage;

public class DocumentsActivityTest extends AppTestCase {

    /**
     * Builds the screen for the given driver and waits until the swipe layout stops refreshing,
     * which marks the end of the first document load. Clearing started activities afterwards means
     * later assertions only see intents caused by the test's own clicks.
     */
    public DocumentsActivity open(Driver driver) {
        Intent intent = new Intent(context, DocumentsActivity.class).putExtra("signed_in_driver", driver);
        DocumentsActivity activity = Robolectric.buildActivity(DocumentsActivity.class, intent).setup().get();
        waitFor(() -> !activity.swipeLayout.isRefreshing());
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    // Lays the list out tall enough for every row
    public DocumentAdapter.DocumentViewHolder row(DocumentsActivity activity, int position) {
        // The measure and layout run again on every call, so holders are bound for whatever the
        // adapter holds now, including after a reload. A position with no bound holder gives null,
        // and the cast expects the adapter's holder type.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 4000);
        return (DocumentAdapter.DocumentViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(position);
    }

    // Taps the row and answers the chooser with a picked image
    public void pick(DocumentsActivity activity, int position, int result) throws Exception {
        // The click reaches the chooser only if storage permission is already granted; otherwise
        // it starts the permission request and the ACTION_CHOOSER check fails.
        row(activity, position).image.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Each row gets its own file, named after its position. The same data is sent even with
        // RESULT_CANCELED, so a cancelled pick can be told apart from one that never happened.
        shadowOf(activity).receiveResult(chooser, result, new Intent().setData(Uri.fromFile(imageFile("document" + position))));
    }

    public DocumentsActivity withRequiredDocuments(DocumentsActivity activity) throws Exception {
        // Granting the permission first makes every row click below go straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < activity.adapter.documentList.size(); i++) {
            // Optional rows are skipped, so an upload carries only the required documents. With
            // the four seeded documents this picks three, the count the upload test expects on the
            // server.
            if (!activity.adapter.documentList.get(i).isOptional()) pick(activity, i, Activity.RESULT_OK);
        }
        return activity;
    }

    // Clicks upload and returns the reply's dialog
    public AlertDialog upload(DocumentsActivity activity) {
        activity.uploadButton.performClick();
        // The dialog may only appear after background work, so this polls until the latest alert
        // dialog exists and is showing. An earlier dialog that has already been dismissed does not
        // satisfy the condition.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checks the dialog text against the expected string resource, then dismisses it. Idling the
     * main looper lets the dismiss handling run before the next started activity is read, which
     * may be null if nothing was started.
     */
    public Intent dismiss(DocumentsActivity activity, AlertDialog dialog, int message) {
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listLoadsAndTappedRowAsksPermissionThenShowsPickedImage() throws Exception {
        DocumentsActivity activity = open(signedInDriver(true, false, false));
        assertEquals("+249183000100", activity.supportPhoneNumber.getText().toString());
        assertEquals(View.VISIBLE, activity.documentsHeaderContainer.getVisibility());
        List<Document> documents = activity.adapter.documentList;
        assertEquals(4, documents.size());
        assertEquals("Vehicle insurance (optional)", row(activity, 3).name.getText().toString());

        row(activity, 1).image.performClick();
        assertEquals(99, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Nothing else was started beside the permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pick(activity, 1, Activity.RESULT_CANCELED);
        assertFalse(AppUtils.getLastCameraPhoto(activity).exists());
        assertNull(documents.get(1).getDocumentFile());
        pick(activity, 1, Activity.RESULT_OK);
        assertNotNull(documents.get(1).getDocumentFile());
        assertNull(documents.get(0).getDocumentFile());
        waitForImage(() -> row(activity, 1).image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) row(activity, 1).image.getDrawable()).getBitmap().getWidth() == 4);

        // reloaded rows have no files: no recycled row keeps the picked image
        activity.loadDocuments();
        waitFor(() -> !activity.swipeLayout.isRefreshing());
        // Every reloaded row must show the add icon again, compared by the width of the decoded
        // icon bitmap.
        int addIconWidth = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_add_black_48dp).getWidth();
        for (int i = 0; i < documents.size(); i++) {
            assertEquals(addIconWidth, ((BitmapDrawable) row(activity, i).image.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void recreatedScreenKeepsPickedFilesAndTakesThePendingPick() throws Exception {
        Intent intent = new Intent(context, DocumentsActivity.class).putExtra("signed_in_driver", signedInDriver(true, false, false));
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, intent).setup();
        waitFor(() -> !controller.get().swipeLayout.isRefreshing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(controller.get(), 0, Activity.RESULT_OK);
        row(controller.get(), 1).image.performClick();

        DocumentsActivity recreated = controller.recreate().get();
        waitFor(() -> !recreated.swipeLayout.isRefreshing());
        assertEquals("+249183000100", recreated.supportPhoneNumber.getText().toString());
        assertEquals(View.VISIBLE, recreated.documentsHeaderContainer.getVisibility());
        recreated.onActivityResult(EasyImage.REQ_SOURCE_CHOOSER, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile("document1"))));
        assertNotNull(recreated.adapter.documentList.get(0).getDocumentFile());
        assertNotNull(recreated.adapter.documentList.get(1).getDocumentFile());
    }

    @Test
    public void uploadChecksDocumentsAndSizeThenAwaitsReview() throws Exception {
        Driver driver = signedInDriver(true, false, false);
        DocumentsActivity activity = open(driver);
        dismiss(activity, upload(activity), R.string.error_documents);

        withRequiredDocuments(activity);
        try (RandomAccessFile file = new RandomAccessFile(activity.adapter.documentList.get(0).getDocumentFile(), "rw")) {
            // setLength grows the file to 10485761 bytes, one past 10 × 1024 × 1024, without
            // writing any content.
            file.setLength(10485761L);
        }
        AlertDialog declined = upload(activity);
        assertEquals(activity.getString(R.string.upload_size_alert), shadowOf(declined).getMessage().toString());
        declined.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.uploadButton.getVisibility());
        assertEquals(View.VISIBLE, activity.documentRecyclerView.getVisibility());
        AlertDialog confirm = upload(activity);
        assertTrue(backend.drivers.get(driver.getUid()).documents.isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the confirm dialog has been replaced by the dialog showing the server's
        // reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("100%", activity.progressBarTitle.getText().toString());
        Intent home = dismiss(activity, ShadowAlertDialog.getLatestAlertDialog(), R.string.successfully_uploaded);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
        BackendServer.Driver stored = backend.drivers.get(driver.getUid());
        assertEquals(-4, stored.status);
        assertEquals(3, stored.documents.size());
    }

    @Test
    public void uploadReloadsOnMissingSignsOutOnWrongDriverAndOpensMainWhenApproved() throws Exception {
        DocumentsActivity approved = withRequiredDocuments(open(signedInDriver(true, true, true)));
        Intent main = dismiss(approved, upload(approved), R.string.successfully_completed);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        List<BackendServer.Document> seeded = backend.seed.documents;
        try {
            DocumentsActivity activity = withRequiredDocuments(open(signedInDriver(true, false, false)));
            BackendServer.Document added = new BackendServer.Document();
            added.name = "Tax card";
            added.slug = "tax_card";
            // A copy is changed so the seeded list itself is untouched; the finally block puts it
            // back even if the wait fails, so the later screen in this test loads the original
            // four documents.
            backend.seed.documents = new ArrayList<>(seeded);
            backend.seed.documents.add(added);
            activity.uploadButton.performClick();
            waitFor(() -> activity.adapter.documentList.size() == 5);
        } finally {
            backend.seed.documents = seeded;
        }

        Driver other = signedInDriver(true, false, false);
        // Signing in another driver after `other` means the session no longer belongs to the
        // driver passed to the screen.
        signedInDriver(true, false, false);
        DocumentsActivity activity = open(other);
        activity.uploadButton.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("", new SessionPreferences(context).getSessionToken());
    }
}
