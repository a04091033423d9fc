/*
 * Shows a three-page image carousel with a WeChat login button. A page-change listener turns the
 * matching label white and the other two grey. A timer moves the carousel every 3 seconds,
 * wrapping from the last page to the first. On each tick it first checks the shop store, and
 * closes the screen as soon as any "shops" value is cached. WXEntryActivity writes that value
 * after a successful login. The button sends a WeChat authorization request, and the reply is
 * delivered to WXEntryActivity rather than to this screen.
 */
package com.dortabex.wgj;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dortabex.util.I;

/**
 * 欢迎界面
 * 提供欢迎动画和引导
 */

public class WelcomeActivity extends FragmentActivity {


    public static String TAG = "Welcome";

    ViewPager vp;
    private Handler handler;
    /**
     * Page index the timer last moved to; it is not updated by manual swipes, so after a swipe the
     * timer continues from its own count.
     */
    int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        AppSectionsPagerAdapter mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        this.vp = (ViewPager) findViewById(R.id.welcome);
        // With only three pages, a limit of 3 keeps every page alive instead of recreating
        // fragments as the user scrolls.
        vp.setOffscreenPageLimit(3);
        vp.setAdapter(mAppSectionsPagerAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int i, float v, int i1) {

            }

            public void onPageSelected(int i) {

                // Label i must match page i, so the three labels, the three drawables and getCount
                // have to stay in step.
                TextView t0 = (TextView) findViewById(R.id.welcome_item_0);
                TextView t1 = (TextView) findViewById(R.id.welcome_item_1);
                TextView t2 = (TextView) findViewById(R.id.welcome_item_2);
                t0.setTextColor(Color.rgb(100, 100, 100));
                t1.setTextColor(Color.rgb(100, 100, 100));
                t2.setTextColor(Color.rgb(100, 100, 100));
                TextView[] tvs = {t0, t1, t2};
                tvs[i].setTextColor(Color.rgb(255, 255, 255));

            }

            public void onPageScrollStateChanged(int i) {
            }
        });
        startTimer();
    }

    private void startTimer() {
        this.handler = new Handler();
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The "" default differs from StartActivity's "[]": any stored value, even "[]",
                // ends the welcome screen on the next tick.
                if (!WelcomeActivity.this.getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE).getString("shops", "").equals("")) {
                    WelcomeActivity.this.finish();
                    return;
                }
                // Cycles 0→1→2→0: with current at 2, the next tick sets it to 0 and scrolls back
                // to the first page.
                if (current < 2) {
                    current += 1;
                } else {
                    current = 0;
                }
                vp.setCurrentItem(current, true);
                try {
                    // The runnable re-posts itself, which keeps a 3-second loop running until the
                    // screen finishes or onDestroy clears the handler.
                    handler.postDelayed(this, 3000);
                } catch (Exception e) {
                }
            }
        }, 3000);
    }


    /**
     * Requests the user-info scope from WeChat. The reply goes to the wxapi WXEntryActivity and is
     * handled in its onResp, not here.
     */
    public void btn_wechat_onclick(View v) {
        final IWXAPI api = WXAPIFactory.createWXAPI(this, I.WX_APP_ID, false);
        api.registerApp(I.WX_APP_ID);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "STATE";
        api.sendReq(req);
    }


    public static class ImageFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.welcome_page, container, false);
            ImageView imgV = (ImageView) v.findViewById(R.id.welcome_page_img);
            // The section number indexes a three-element drawable array, so it must be 0, 1 or 2,
            // as getItem supplies.
            int i = getArguments().getInt(ARG_SECTION_NUMBER);
            imgV.setImageResource(
                    new int[]{R.drawable.welcome_a, R.drawable.welcome_b, R.drawable.welcome_c}[i]
            );
            return v;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pending timer runnables are dropped so none fires on a destroyed activity; handler is
        // always set, because onCreate calls startTimer.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            ImageFragment mIF = new ImageFragment();
            Bundle arg = new Bundle();
            arg.putInt(ImageFragment.ARG_SECTION_NUMBER, i);
            mIF.setArguments(arg);
            return mIF;
        }

        /**
         * The count must equal the length of the drawable array in ImageFragment and the label
         * array in onPageSelected.
         */
        @Override
        public int getCount() {
            return 3;//3个欢迎页
        }
    }
}
