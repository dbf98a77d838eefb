/*
 * Sets up a single screen that loads a banner ad and wires four buttons to lookups on the text in
 * the editText field, with results shown in the linLay container. Three buttons show a
 * "Working..." placeholder, then start a Workers task that replaces the container's contents when
 * it finishes. The GeoIp button instead loads a web page for the entered text into a WebView
 * straight away.
 */
package net.renlelia.iptool;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ad request carries no extra options, and it is loaded once each time onCreate runs.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Button btnDns = findViewById(R.id.btnDns);
        btnDns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateDns();
            }
        });

        Button btnwhois = findViewById(R.id.btnwhois);
        btnwhois.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateWhois();
            }
        });

        Button btnwhost = findViewById(R.id.btnwhost);
        btnwhost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateWhost();
            }
        });

        Button btnGeoip = findViewById(R.id.btnGeoip);
        btnGeoip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateGeoIp();
            }
        });
    }

    /**
     * Empties the result container and leaves one placeholder TextView until a task's
     * onPostExecute replaces it.
     */
    private void WaitView(){
        TextView tv = new TextView(MainActivity.this);
        LinearLayout linLay = findViewById(R.id.linLay);
        tv.setText("Working...");
        linLay.removeAllViewsInLayout();
        linLay.addView(tv);
    }

    private void UpdateGeoIp(){
        WebView wv = new WebView(MainActivity.this);
        LinearLayout linLay = findViewById(R.id.linLay);
        // Any earlier result or placeholder is removed, so the WebView is the container's only
        // child.
        linLay.removeAllViewsInLayout();
        // Clicks, long clicks and the enabled state are switched off before the page loads.
        wv.setLongClickable(false);
        wv.setClickable(false);
        wv.setEnabled(false);
        wv.loadUrl("https://geoiptool.com/en/?ip="+GetDnsIp());
        linLay.addView(wv);
    }

    /**
     * Reads the field when a button is clicked, so each lookup uses the text current at that
     * moment, which may be empty.
     */
    private String GetDnsIp(){
        EditText dnsip = findViewById(R.id.editText);
        return dnsip.getText().toString();
    }

    private void UpdateWhost(){
        WaitView();
        LinearLayout linLay = findViewById(R.id.linLay);
        // A new task is built on every click, since an AsyncTask instance can be executed only
        // once.
        Workers.VhostTask task = new Workers.VhostTask(linLay, this);
        task.execute(GetDnsIp());
    }

    private void UpdateWhois(){
        WaitView();
        LinearLayout linLay = findViewById(R.id.linLay);
        Workers.WhoisTask task = new Workers.WhoisTask(linLay, this);
        task.execute(GetDnsIp());
    }

    private void UpdateDns(){
        WaitView();
        LinearLayout linLay = findViewById(R.id.linLay);
        Workers.DNSTask task = new Workers.DNSTask(linLay, this);
        task.execute(GetDnsIp());
    }

}
