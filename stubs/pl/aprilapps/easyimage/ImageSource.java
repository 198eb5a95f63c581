// Stand-in for EasyImage's ImageSource (pl.aprilapps:easyimage): where a picked image came from.
package pl.aprilapps.easyimage;

public enum ImageSource {
    GALLERY, CAMERA_IMAGE
}
