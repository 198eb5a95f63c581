// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps):
// the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    public final Bitmap bitmap;

    public BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
