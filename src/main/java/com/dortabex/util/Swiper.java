/*
 * Loads carousel entries from the "Api/Swipe" endpoint and turns them into an auto-scrolling image
 * pager with dot indicators. Only when the callback reports success on both the request and the
 * payload does it parse the JSON into the data array and call initView, which builds one ImageView
 * page and one dot per entry. The data array is shared by the adapter, the page listener and the
 * timer, so none of them work until start() has had a successful response. The timer advances one
 * page every 3000 ms, wraps from the last page to the first, and stops rescheduling once the
 * activity is finishing.
 */
package com.dortabex.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dortabex.wgj.R;
import com.dortabex.wgj.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class Swiper {
    private Activity context;
    private ViewPager swiperView;
    private LinearLayout container;
    /**
     * Null until the response callback in start() succeeds; every later step reads its length.
     */
    private D.SwipeData[] data;
    private Handler handler;


    private Swiper(ViewPager viewPager, Activity c,LinearLayout container) {
        swiperView = viewPager;
        context = c;
        this.container = container;
    }

    /**
     * Only builds the object; nothing is requested or drawn until start() is called.
     */
    public static Swiper instance(ViewPager viewPager, Activity context, LinearLayout container) {
        return new Swiper(viewPager, context, container);
    }

    public void start() {
        API.GET("Api/Swipe", new API.APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                // If either flag is false, nothing is built, so the pager stays empty and no dots
                // are added.
                if (status && ar.status) {
                    data = new Gson().fromJson(ar.data, D.SwipeData[].class);
                    initView();
                }
            }
        });
    }

    private void initView() {
        final List<ImageView> list = new ArrayList<>();
        final List<Button> dots = new ArrayList<>();
        int i = 0;
        // The counter i follows the page index, so only the first dot starts "on", matching the
        // pager's initial item 0.
        for (D.SwipeData d : data) {
            ImageView img = new ImageView(context);
            Glide.with(context).load(d.img).centerCrop().placeholder(R.mipmap.imageselector_photo).crossFade().into(img);
            img.setOnClickListener(new ClickImage(d.url));
            list.add(img);

            Button dot = new Button(context);
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.dot_on);
            } else {
                dot.setBackgroundResource(R.drawable.dot_normal);
            }
            // Each dot is a 5 dp square with a 5 dp right margin, appended to the container in
            // page order.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DisplayUtil.dip2px(context, 5), DisplayUtil.dip2px(context, 5));
            p.rightMargin = DisplayUtil.dip2px(context, 5);
            dot.setLayoutParams(p);
            dots.add(dot);
            container.addView(dot);
            i++;
        }
        // Pages are pre-built views held in list, so instantiateItem returns the view itself and
        // isViewFromObject can compare by identity.
        swiperView.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list.get(position));
                return list.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view on destroy lets the same view be added again later, because a
                // view that still has a parent cannot be added to another.
                container.removeView(list.get(position));
            }
        });

        swiperView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is recoloured on each selection. With 3 dots and position 2 selected,
                // dot 2 gets dot_on and dots 0 and 1 get dot_normal.
                for (int i = 0; i < dots.size(); i++) {
                    if (i == position) {
                        dots.get(i).setBackgroundResource(R.drawable.dot_on);
                    } else {
                        dots.get(i).setBackgroundResource(R.drawable.dot_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        startTimer();
    }

    private void startTimer() {
        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting ends the loop for good.
                if(context.isFinishing()){
                    return;
                }
                int i = swiperView.getCurrentItem();
                // With 4 entries the last index is 3, so from item 3 the pager jumps to 0;
                // otherwise it moves to i+1 with animation.
                if(i<data.length-1){
                    swiperView.setCurrentItem(i+1,true);
                }else {
                    swiperView.setCurrentItem(0,true);
                }
                try{
                    // Reposting this same runnable gives a 3000 ms repeat. The first run comes
                    // 3000 ms after initView.
                    handler.postDelayed(this,3000);
                }catch (Exception Ignore){

                }

            }
        },3000);
    }


    /**
     * Holds one entry's url so that each image opens its own link.
     */
    class ClickImage implements View.OnClickListener {
        private String url;

        public ClickImage(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            // Urls starting with "live" are ignored. Any other url is passed to WebActivity under
            // the "url" extra.
            if (!url.startsWith("live")) {
                Intent i = new Intent(context, WebActivity.class);
                i.putExtra("url", url);
                context.startActivity(i);
            }
        }
    }
}
