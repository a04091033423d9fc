// Stand-in for the image picker library com.yancy.imageselector, which no registry serves:
// opens the picker; the result comes back to onActivityResult(IMAGE_REQUEST_CODE, RESULT_OK, data)
// with the chosen absolute paths in data.getStringArrayListExtra(EXTRA_RESULT).
package com.yancy.imageselector;

import android.app.Activity;
import android.content.Intent;

public final class ImageSelector {
    public static final int IMAGE_REQUEST_CODE = 1002;
    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_CONFIG = "image_config";

    private ImageSelector() {
    }

    public static void open(Activity activity, ImageConfig config) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        activity.startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }
}
