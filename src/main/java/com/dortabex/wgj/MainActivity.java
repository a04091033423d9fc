/*
 * Drives the four-tab main screen for shop roles: a ViewPager of web pages whose fragments are
 * created only after the database service connects and the shop is synced. Each tab's address is
 * built from a role folder and a page name, and the first tab alone adds a swiper header. The
 * bottom indicators fade with the page scroll and switch tabs when clicked. onPageSelected tracks
 * the current tab so activity results can reach that tab's WebView. The title-bar shop dropdown
 * matches the employee screen, and back must be pressed twice within two seconds to exit.
 */
package com.dortabex.wgj;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dortabex.scanqr.CaptureActivity;
import com.dortabex.service.DBService;
import com.dortabex.util.BarMenu;
import com.dortabex.util.D;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.util.ScanDetect;
import com.dortabex.util.Swiper;
import com.dortabex.util.Updater;
import com.dortabex.util.WebKit;
import com.dortabex.view.ChangeColorWithTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {
    /**
     * Filled by TabFragment with the WebView of each tab that has no swiper; the swiper tab's
     * WebView is not added.
     */
    protected List<WebView> pageWebViews = new ArrayList<>();
    private PopupWindow menu;
    private ViewPager mViewPager;
    private List<ChangeColorWithTextView> mTabIndicators = new ArrayList<>();
    private List<Fragment> mTabs = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;
    /**
     * The order matches the indicator order and the pager positions, and position 0 ("attract") is
     * the tab that gets the swiper.
     */
    private String[] mainMenuPage = {"attract", "member", "cashier", "me"};
    /**
     * This array is indexed by role number, and index 0 is unused.
     */
    private String[] roles = {"", "boss", "staff"};
    private Integer[] roleIcons = {0, R.drawable.ic_person_outline_24dp, R.drawable.ic_assignment_ind_24dp};
    private JSONObject currentShop = new JSONObject();
    private String TAG = "MAIN";
    /**
     * This field is updated by onPageSelected and is read to choose the WebView that receives
     * activity results.
     */
    private Integer pageIndex = 0;
    private DBClient dbClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        D.shop shop = I.getShop(this);
        // 标题显示当前身份与门店名
        setTitle((shop.role == 1 ? "老板版-" : "员工版-") + shop.shopname);
        // Copied to a final local so the anonymous database handler can use it.
        final int sid = shop.sid;
        SharedPreferences shopsCache = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE);
        // 创建分店列表，下拉式选择
        ArrayList<BarMenu.BarMenuItem> items = new ArrayList<BarMenu.BarMenuItem>();
        D.shop[] shops = new Gson().fromJson(shopsCache.getString("shops", "[]"), D.shop[].class);
        for (int i = 0; i < shops.length; i++) {
            D.shop s = shops[i];
            if (s.sid != shop.sid) {
                BarMenu.BarMenuItem item = new BarMenu.BarMenuItem(roleIcons[s.role], s.shopname, i);
                items.add(item);
            }
        }
        items.add(new BarMenu.BarMenuItem(R.drawable.ic_action_scan, "扫一扫", -1));
        items.add(new BarMenu.BarMenuItem(R.drawable.ic_add_24dp_white, "添加新门店", -2));
        dbClient = new DBClient();
        // Tabs exist only after this callback runs, so mViewPager has no adapter until the service
        // connects.
        dbClient.getDB(this, new DBClient.DBhandler() {
            @Override
            public void getDB(DBService db) {
                db.syncData(sid);
                createTab(db);
            }
        });

        menu = new BarMenu(this, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                Log.i(TAG, "clicked:" + v.getTag());
                if (v.getTag() == Integer.valueOf(-2)) {
                    Intent i = new Intent(MainActivity.this, WebActivity.class);
                    i.putExtra("url", "wgj://Business/regTable/" + shop.uid);
                    startActivity(i);
                } else if (v.getTag() == Integer.valueOf(-1)) {
                    Intent capture = new Intent(MainActivity.this, CaptureActivity.class);
                    capture.putExtra("desc", "扫一扫\n绑定员工账号、消代金劵、\n消限时优惠劵");
                    startActivityForResult(capture, I.MAIN_SCAN_QR_OK);
                } else {
                    getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE).edit().putInt("current", (int) v.getTag()).commit();
                    I.roleRouter(MainActivity.this);
                }
            }
        }).createPopMenu();
        new Updater(this, true).check();

    }

    /**
     * One null slot is added per page name, so getItem can fill slots by index. getCount returns 4
     * to match these four slots. destroyItem does nothing, so fragments and their WebViews stay
     * alive after the user pages away.
     */
    private void createTab(final DBService db) {
        for (String s : mainMenuPage) {
            mTabs.add(null);
        }
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int i) {
                Log.i(TAG, "get Item:" + i + mTabs.size());
                // A fragment is built the first time its position is requested, then cached in
                // mTabs.
                if (mTabs.get(i) == null)
                    mTabs.set(i, getPage(db, i));
                return mTabs.get(i);
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public void destroyItem(ViewGroup container, int i, Object object) {

            }
        };
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);
    }

    private TabFragment getPage(DBService db, int i) {
        Log.i(TAG, "add new fragment :" + mainMenuPage[i]);
        TabFragment tabFragment = new TabFragment();
        tabFragment.addDb(db);
        Bundle bundle = new Bundle();
        bundle.putString("url", "app://" + roles[currentShop.optInt("role", 1)] + "/" + mainMenuPage[i] + ".html");
        bundle.putBoolean("swipe", mainMenuPage[i].equals("attract"));
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            TextView textView = (TextView) findViewById(R.id.bar_main_title_text);
            textView.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        ChangeColorWithTextView one = (ChangeColorWithTextView) findViewById(R.id.id_indicator_one);
        mTabIndicators.add(one);
        ChangeColorWithTextView two = (ChangeColorWithTextView) findViewById(R.id.id_indicator_two);
        mTabIndicators.add(two);
        ChangeColorWithTextView three = (ChangeColorWithTextView) findViewById(R.id.id_indicator_three);
        mTabIndicators.add(three);
        ChangeColorWithTextView four = (ChangeColorWithTextView) findViewById(R.id.id_indicator_four);
        mTabIndicators.add(four);

        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        four.setOnClickListener(this);
        // The pager starts on page 0, so only the first indicator is lit at startup.
        one.setIconAlpha(1.0f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == I.MAIN_SCAN_QR_OK && resultCode == RESULT_OK && data != null) {
            String qrString = data.getStringExtra("str").replace("\\'", "'");
            new ScanDetect().check(this, qrString);
        } else
            WebKit.onActivityResult(requestCode, resultCode, data, ((TabFragment) mTabs.get(pageIndex)).webView);
    }

    /**
     * The timestamp starts at the epoch, so the first back press always shows the toast.
     */
    private Date d = new Date(0);

    @Override
    public void onBackPressed() {
        // For example, presses at t and t+1500 ms exit the screen, but a second press at t+2500 ms
        // shows the toast again and restarts the window.
        if (new Date().getTime() - d.getTime() > 2000) {
            d = new Date();
            Toast.makeText(this, "再按一下退出", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        dbClient.closeDB(this);
        super.onDestroy();
    }

    public void popWindow(View view) {
        if (menu.isShowing()) {
            menu.dismiss();
        } else {
            menu.showAsDropDown(view, 50, 0);

        }
    }

    @Override
    public void onClick(View v) {
        // Every indicator is dimmed first, then the switch lights only the clicked one.
        for (int i = 0; i < mTabIndicators.size(); i++) {
            mTabIndicators.get(i).setIconAlpha(0.0f);
        }
        switch (v.getId()) {
            case R.id.id_indicator_one:
                mTabIndicators.get(0).setIconAlpha(1.0f);
                // false jumps to the page without the swipe animation.
                mViewPager.setCurrentItem(0, false);
                break;
            case R.id.id_indicator_two:
                mTabIndicators.get(1).setIconAlpha(1.0f);
                mViewPager.setCurrentItem(1, false);
                break;
            case R.id.id_indicator_three:
                mTabIndicators.get(2).setIconAlpha(1.0f);
                mViewPager.setCurrentItem(2, false);
                break;
            case R.id.id_indicator_four:
                mTabIndicators.get(3).setIconAlpha(1.0f);
                mViewPager.setCurrentItem(3, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // v is the fraction of page i scrolled toward page i+1. For example, i = 1 and v = 0.25
        // give tab 2 an alpha of 0.75 and tab 3 an alpha of 0.25. At rest v is 0, so index i+1 is
        // read only while a next page is partly visible.
        if (v > 0) {
            ChangeColorWithTextView left = mTabIndicators.get(i);
            ChangeColorWithTextView right = mTabIndicators.get(i + 1);

            left.setIconAlpha(1 - v);
            right.setIconAlpha(v);
        }
    }

    @Override
    public void onPageSelected(int i) {
        Log.i(TAG, "This id is :" + i);
        pageIndex = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Renders one tab from the "url" and "swipe" arguments. addDb must be called before the view
     * is created, because WebKit receives db during onCreateView.
     */
    public static class TabFragment extends Fragment {
        private DBService db;
        private WebView webView;

        public void addDb(DBService db) {
            this.db = db;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup parent, Bundle savedInstanceState) {

            View view;

            // The swiper tab embeds its WebView in the swiper layout and starts the banner pager
            // with its state-dot container.
            if (getArguments().getBoolean("swipe")) {
                view = getLayoutInflater(savedInstanceState).inflate(R.layout.main_swiper, null);
                webView = (WebView) view.findViewById(R.id.webViewAfterSwiper);
                Bundle data = new Bundle();
                data.putBoolean("title_lock", true);
                data.putString("url", getArguments().getString("url"));
                WebKit.getWebView(getActivity(), webView, data, db);
                ViewPager vp = (ViewPager) view.findViewById(R.id.swiper);
                LinearLayout container = (LinearLayout) view.findViewById(R.id.swipeStateContainer);
                Swiper.instance(vp, getActivity(), container).start();
            } else {
                Bundle data = new Bundle();
                data.putBoolean("title_lock", true);
                data.putString("url", getArguments().getString("url"));
                // Other tabs use a new WebView as their whole view and register it with the host.
                // This cast requires the host to be MainActivity.
                webView = WebKit.getWebView(getActivity(), new WebView(getActivity()), data, db);
                ((MainActivity) getActivity()).pageWebViews.add(webView);
                view = webView;
            }
            return view;
        }
    }


}
