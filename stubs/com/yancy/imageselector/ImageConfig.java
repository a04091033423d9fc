// Stand-in for the image picker library com.yancy.imageselector, which no registry serves:
// what the picker offers: loader, the most images to pick (the app always multi-selects),
// camera button, and an extra folder (relative to external storage) that is also scanned and receives photos.
package com.yancy.imageselector;

import java.io.Serializable;

public final class ImageConfig implements Serializable {
    private final ImageLoader imageLoader;
    private final int maxSize;
    private final boolean showCamera;
    private final String filePath;

    private ImageConfig(Builder b) {
        imageLoader = b.imageLoader;
        maxSize = b.maxSize;
        showCamera = b.showCamera;
        filePath = b.filePath;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public String getFilePath() {
        return filePath;
    }

    public static final class Builder {
        private final ImageLoader imageLoader;
        private int maxSize = 9;
        private boolean showCamera;
        private String filePath;

        public Builder(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        public Builder mutiSelect() {
            return this;
        }

        public Builder mutiSelectMaxSize(int max) {
            maxSize = max;
            return this;
        }

        public Builder showCamera() {
            showCamera = true;
            return this;
        }

        public Builder filePath(String path) {
            filePath = path;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
