// Stand-in for the image picker library com.yancy.imageselector, which no registry serves:
// what the picker offers: loader, single/multi select and its maximum, camera button,
// and an extra folder (relative to external storage) that is also scanned and receives photos.
package com.yancy.imageselector;

import java.io.Serializable;

public final class ImageConfig implements Serializable {
    private final ImageLoader imageLoader;
    private final boolean mutiSelect;
    private final int maxSize;
    private final boolean showCamera;
    private final String filePath;

    private ImageConfig(Builder b) {
        imageLoader = b.imageLoader;
        mutiSelect = b.mutiSelect;
        maxSize = b.mutiSelect ? b.maxSize : 1;
        showCamera = b.showCamera;
        filePath = b.filePath;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isMutiSelect() {
        return mutiSelect;
    }

    /** Most images the user may pick (1 unless multi-select). */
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
        private boolean mutiSelect;
        private int maxSize = 9;
        private boolean showCamera;
        private String filePath;

        public Builder(ImageLoader imageLoader) {
            if (imageLoader == null) {
                throw new IllegalArgumentException("an ImageLoader is required");
            }
            this.imageLoader = imageLoader;
        }

        public Builder mutiSelect() {
            mutiSelect = true;
            return this;
        }

        public Builder mutiSelectMaxSize(int max) {
            maxSize = Math.max(1, max);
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
