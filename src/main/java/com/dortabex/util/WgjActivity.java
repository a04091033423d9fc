/*
 * Base activity for screens with the shared page bar: it wires the bar's back button and sends
 * titles to the bar's text view instead of the default title.
 */
package com.dortabex.util;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dortabex.wgj.R;

public class WgjActivity  extends AppCompatActivity {
    public   String URL="";
    private String TAG="WgjActivity";

    /**
     * Call this after the content view is set. Without bar_page_back the lookup gives null, and
     * the resulting exception is swallowed.
     */
    protected  void activityBackBtn(){
        try{
            View back=findViewById(R.id.bar_page_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.bar_page_back) {
                        onBackPressed();
                    }
                }
            });
        }catch (Exception e){

        }
    }

    @Override
    public void setTitle(CharSequence title) {
        try {
            TextView textView = (TextView) findViewById(R.id.bar_page_title_text);
            textView.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
