// Stand-in for EasyImage (pl.aprilapps:easyimage), the image picker: a chooser offering the camera and
// the gallery, whose result becomes a file in the app's cache, under the folder named by the
// "pl.aprilapps.folder_name" preference.
package pl.aprilapps.easyimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {

    // The request code the app starts the chooser with.
    public static final int REQ_SOURCE_CHOOSER = 37740;

    public static final String KEY_FOLDER_NAME = "pl.aprilapps.folder_name";
    public static final String KEY_LAST_CAMERA_PHOTO = "pl.aprilapps.easyimage.last_camera_photo";
    public static final String KEY_TYPE = "pl.aprilapps.easyimage.type";

    public static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static File imagesFolder(Context context) {
        return new File(context.getCacheDir(), preferences(context).getString(KEY_FOLDER_NAME, "EasyImage"));
    }

    // Creates the folder the picked images are written to.
    public static void configure(Context context) {
        imagesFolder(context).mkdirs();
    }

    /**
     * Reserves an empty file for the camera's photo and returns a chooser: the gallery with the
     * camera offered beside it, or the camera alone when showGallery is false. The camera is
     * asked for no output file, so it hands back its picture in the result.
     */
    public static Intent createChooserIntent(Context context, String title, boolean showGallery, int type) throws IOException {
        File folder = imagesFolder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File photo = File.createTempFile("camera_", ".jpg", folder);
        preferences(context).edit()
                .putString(KEY_LAST_CAMERA_PHOTO, photo.getAbsolutePath())
                .putInt(KEY_TYPE, type)
                .commit();

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!showGallery) {
            return Intent.createChooser(camera, title);
        }
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    public static File lastCameraPhoto(Context context) {
        String path = preferences(context).getString(KEY_LAST_CAMERA_PHOTO, null);
        return path == null ? null : new File(path);
    }

    /**
     * A result with a content Uri is the gallery: the image is copied into a new file. A result
     * without one is the camera: its picture is written into the reserved file. Other request
     * codes are ignored.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        File photo = lastCameraPhoto(activity);
        Uri uri = data == null ? null : data.getData();

        // A cancel reports the camera while its reserved file is still there, so it can be deleted.
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(photo != null && photo.exists() ? ImageSource.CAMERA_IMAGE : ImageSource.GALLERY, type);
            return;
        }

        if (uri != null) {
            try {
                File file = copyToFile(activity, uri);
                // The camera was not used, so its empty file is dropped.
                if (photo != null && photo.length() == 0 && photo.delete()) {
                    preferences(activity).edit().remove(KEY_LAST_CAMERA_PHOTO).commit();
                }
                callbacks.onImagesPicked(Collections.singletonList(file), ImageSource.GALLERY, type);
            } catch (Exception e) {
                callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            }
            return;
        }

        try {
            Object picture = data == null || data.getExtras() == null ? null : data.getExtras().get("data");
            if (photo == null || !(picture instanceof Bitmap)) {
                throw new IOException("The camera returned no picture");
            }
            try (OutputStream out = new FileOutputStream(photo)) {
                ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            callbacks.onImagesPicked(Collections.singletonList(photo), ImageSource.CAMERA_IMAGE, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.CAMERA_IMAGE, type);
        }
    }

    // The file's extension follows the image's type, e.g. image/png gives .png; jpg otherwise.
    public static File copyToFile(Context context, Uri uri) throws IOException {
        String mime = context.getContentResolver().getType(uri);
        String extension = mime != null && mime.startsWith("image/") && mime.length() > 6 ? mime.substring(6) : "jpg";
        File folder = imagesFolder(context);
        folder.mkdirs();
        File file = File.createTempFile("picked_", "." + extension, folder);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }
}
