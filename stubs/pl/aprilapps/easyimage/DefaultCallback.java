// Stand-in for EasyImage's DefaultCallback (pl.aprilapps:easyimage): receives the picker's result.
package pl.aprilapps.easyimage;

import java.io.File;
import java.util.List;

public abstract class DefaultCallback {

    public abstract void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

    public void onImagePickerError(Exception e, ImageSource source, int type) {
    }

    public void onCanceled(ImageSource source, int type) {
    }
}
