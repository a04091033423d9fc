/*
 * Displays images from the "urls" string array as a swipeable pager. It opens on the page whose
 * URL equals the "current" extra and shows "position/total" as the title. One ImageView per URL is
 * created up front and all images are requested from Glide at once. The adapter then attaches and
 * detaches those same views as pages change, and page selection keeps currentIndex and the title
 * in sync.
 */
package com.dortabex.wgj.support.activitys;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;

import java.util.ArrayList;

/**
 * 图片预览
 */
public class PreviewImageActivity extends WgjActivity {

    private ViewPager viewPager;
    private String currentUrl;
    private String[] urls;
    /**
     * Parallel to urls by index; the adapter reuses these views instead of creating new ones.
     */
    private ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * Starts at 0, so if "current" matches no URL the pager opens on the first image.
     */
    private Integer currentIndex = 0;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);
        this.extras = getIntent().getExtras();
        this.currentUrl = this.extras.getString("current");
        this.urls = this.extras.getStringArray("urls");
        this.viewPager = (ViewPager) findViewById(R.id.previewImage);
        // Runs before setCurrentItem below, which reads the index this computes.
        updateIndexTitle(this.currentUrl);
        activityBackBtn();

        for (String u : urls) {
            ImageView imageView = new ImageView(this);
            imageViews.add(imageView);

        }
        // Starts the recursive load at index 0 so every URL gets its image requested.
        loadImage(0);
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view itself is returned as the page key, so isViewFromObject can compare by
                // identity.
                container.addView(imageViews.get(position));
                return imageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(this.currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the title in step after a swipe.
                updateIndexTitle(urls[position]);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }


        });

    }

    /**
     * Scans all URLs and the last match wins; e.g. urls [a, b, a] with current a gives
     * currentIndex 2 and title "3/3". If nothing matches, currentIndex keeps its previous value.
     */
    private void updateIndexTitle(String currentUrl) {
        for (int key = 0; key < urls.length; key++) {
            if (urls[key].equals(currentUrl)) {
                this.currentIndex = key;
            }
        }
        setTitle((currentIndex + 1) + "/" + urls.length);
    }

    /**
     * Uses one recursion level per URL: with 3 URLs it loads keys 0, 1 and 2, then stops when key
     * reaches 3.
     */
    private void loadImage(Integer key) {
        if (key < urls.length) {
            // 展示图片
            Glide.with(this)
                    .load(urls[key])
                    .into(imageViews.get(key));
            loadImage(key + 1);
        }
    }
}
