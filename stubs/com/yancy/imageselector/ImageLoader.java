// Stand-in for the image picker library com.yancy.imageselector, which no registry serves:
// the app-supplied way to show an image file in an ImageView (kept in the Serializable
// ImageConfig handed to the picker Activity, hence Serializable).
package com.yancy.imageselector;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Context context, String path, ImageView imageView);
}
