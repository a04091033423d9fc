/*
 * Hosts a WebView that loads the page named by the "url" extra, once a database handle is ready.
 * If the current shop has no coordinate and the url uses the wgj scheme, a dialog first asks the
 * user to complete the shop details. Any wgj url other than the init-shop page triggers this
 * dialog. Declining closes the screen; accepting redirects to the init-shop page. DBClient
 * supplies the database asynchronously, and WebKit then receives the view, the extras and the
 * database. The client is closed on destroy, and activity results are forwarded to WebKit with the
 * same view.
 */
package com.dortabex.wgj;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dortabex.service.DBService;
import com.dortabex.util.D;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.util.WebKit;
import com.dortabex.util.WgjActivity;

public class WebActivity extends WgjActivity {

    protected WebView webView;
    /**
     * Holds the intent extras passed to WebKit; the dialog's positive button rewrites "url" here
     * before loading starts.
     */
    protected Bundle arg;
    private DBClient dbClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setTitle("正在载入...");
        this.activityBackBtn();
        arg = this.getIntent().getExtras();
        D.shop shop = I.getShop(this);
        // The init-shop url is excluded so the prompt does not show again on the page that
        // collects the missing shop information.
        if (shop.coordinate == null && getIntent().getStringExtra("url").startsWith("wgj") && !getIntent().getStringExtra("url").equals("wgj://Boss/InitShop")) {
            new AlertDialog.Builder(WebActivity.this)
                    .setMessage("为了给您带来更好的体验.花一分钟完善所在门店的简单信息.")
                    .setTitle("温馨提示")
                    .setCancelable(false)
                    .setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining closes the screen without loading anything, so startLoad
                            // never runs.
                            finish();
                        }
                    })

                    .setPositiveButton("好的！", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            arg.putString("url", "wgj://Boss/InitShop");
                            startLoad();
                        }
                    })

                    .show();
        } else {
            startLoad();
        }
    }

    /**
     * webView and dbClient are only assigned here, so while the dialog is open both are still
     * null. WebKit is called only from inside the DBClient callback, after the database handle
     * arrives.
     */
    private void startLoad() {
        webView = (WebView) findViewById(R.id.webView);
        this.dbClient = new DBClient();

        dbClient.getDB(this, new DBClient.DBhandler() {
            @Override
            public void getDB(DBService db) {
                WebKit.getWebView(WebActivity.this, webView, arg, db);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In-page history is used only while the view carries the tag 1; otherwise back falls
        // through to the default activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && webView.getTag() == Integer.valueOf(1)) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // dbClient stays null when the user declined the prompt, because startLoad never ran.
        if (dbClient != null) {
            this.dbClient.closeDB(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        WebKit.onActivityResult(requestCode, resultCode, data, this.webView);
    }
}
