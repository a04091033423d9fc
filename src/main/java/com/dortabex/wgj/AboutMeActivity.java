/*
 * Builds the About screen. Tapping the header image shares the app name through WxJsSDK. A
 * four-row list opens three addresses in WebActivity and runs an update check from its last row. A
 * DBClient connection is opened in onCreate with an empty handler and closed in onDestroy, so
 * dbClient must be assigned before the activity can be destroyed.
 */
package com.dortabex.wgj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortabex.service.DBService;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.util.Updater;
import com.dortabex.util.WgjActivity;
import com.dortabex.util.WxJsSDK;

public class AboutMeActivity extends WgjActivity {
    private DBClient dbClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        setTitle("关于美业微管家");
        activityBackBtn();
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        // closeDB in onDestroy runs unconditionally, so this assignment must happen during
        // onCreate; the handler ignores the delivered service.
        dbClient = new DBClient();
        dbClient.getDB(this, new DBClient.DBhandler() {
            @Override
            public void getDB(DBService db) {
            }
        });
        ListView listView = (ListView) findViewById(R.id.about_listView);
        View link = findViewById(R.id.about_paper);
        // findViewById returns null when the layout lacks this id, so the listener is attached
        // only if the view exists.
        if (link != null)
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    link(I.WX_MP + "s?__biz=MzA5NzQxNzI5MA==&mid=427788708&idx=4&sn=3f54be3b655707a6d1db495a3aa07be7#rd");
                }
            });
        // There are four titles but only three links. Rows 0 to 2 map to links by position, and
        // row 3 has no link and is handled as the update check.
        final String list[] = {"公司历程", "联系我们", "反馈", "检查新版本"};
        final String links[] = {I.WX_MP + "s?__biz=MzA5NzQxNzI5MA==&mid=427788708&idx=1&sn=0d7e671f236fc458ab796e70a543dfe7#rd",
                I.WX_MP + "s?__biz=MzA5NzQxNzI5MA==&mid=427788708&idx=3&sn=3d29e0478dfa5ff4a15e7fb13d736393#rd",
                "wgj://Index/Feedback"};

        if (listView != null)
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return list.length;
                }

                @Override
                public Object getItem(int i) {
                    return i;
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    // A fresh row is inflated on every call and the recycled view is not reused.
                    // The cast below requires the row layout's root to be a TextView.
                    view = getLayoutInflater().inflate(R.layout.list_about_me, null);
                    ((TextView) view).setText(list[i]);
                    // The position is stored in the tag so the click listener can read back which
                    // row was tapped.
                    view.setTag(i);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int i = (int) view.getTag();
                            if (i < links.length) {
                                link(links[i]);
                            } else {
                                checkUpdate();
                            }
                        }
                    });
                    return view;
                }
            });
    }
    @Override
    protected void onDestroy()
    {
        dbClient.closeDB(this);
        super.onDestroy();
    }
    private void link(String url) {
        Intent i = new Intent(getApplicationContext(), WebActivity.class);
        // The page address travels under the "url" extra, the same key the other activities use
        // for web pages.
        i.putExtra("url", url);
        startActivity(i);
    }

    private void checkUpdate() {
        Toast.makeText(this, "正在检查版本更新..", Toast.LENGTH_SHORT).show();
        // The main screens run Updater with true at startup; this user-triggered check passes
        // false.
        new Updater(this, false).check();
    }

    private void share() {
        new WxJsSDK(this, null, null).share(getString(R.string.app_name));
    }

}
