/*
 * Drives MainActivity under Robolectric, with the local servers from Servers running, by typing a
 * target into the edit text, clicking one of four buttons and reading what appears in linLay. For
 * GeoIP the page load is checked right after the click. For DNS, Whois and Same IP, lookUp polls
 * the single TextView in linLay until its text leaves "Working...". Each expected address comes
 * from InetAddress on the same names that Servers resolves, so it follows the JVM's resolver
 * rather than a fixed value.
 */
package net.renlelia.iptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;

/** The screen and its four lookups through MainActivity, against the stand-in servers in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private LinearLayout linLay;

    /** The stand-ins start once, in the test's security providers (Robolectric adds Conscrypt). */
    @Before
    public void launch() throws Exception {
        // Servers.start returns at once after its first call, so every test can call it; the
        // servers keep running for later tests in the same JVM.
        Servers.start();
        // setup() takes the activity through create, start and resume, so its views can be found
        // right after this line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        linLay = activity.findViewById(R.id.linLay);
    }

    /** Types the target, presses the button and waits for the task to replace "Working...". */
    private String lookUp(int button, String target) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editText)).setText(target);
        activity.findViewById(button).performClick();
        // This check runs before the main looper is idled, so a result that replaced the
        // placeholder during the click fails here.
        assertEquals("Working...", text());
        long deadline = System.currentTimeMillis() + 30_000;
        // The loop polls every 20 ms for up to 30 000 ms, which is about 1 500 rounds, and idles
        // the main looper each round so that work posted to it can update the view. On timeout
        // lookUp returns "Working..." and the caller's assertion fails.
        while (text().equals("Working...") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text();
    }

    private String text() {
        // linLay must hold exactly one child, so a lookup that adds a second view, or none, fails
        // here rather than in the text comparison.
        assertEquals(1, linLay.getChildCount());
        return ((TextView) linLay.getChildAt(0)).getText().toString();
    }

    private static String addressOf(String name) throws Exception {
        return InetAddress.getByName(name).getHostAddress();
    }

    @Test
    public void start() {
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertEquals("DNS", ((Button) activity.findViewById(R.id.btnDns)).getText().toString());
        assertEquals("Whois", ((Button) activity.findViewById(R.id.btnwhois)).getText().toString());
        assertEquals("Same IP", ((Button) activity.findViewById(R.id.btnwhost)).getText().toString());
        assertEquals("GeoIP", ((Button) activity.findViewById(R.id.btnGeoip)).getText().toString());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals(0, linLay.getChildCount());
    }

    @Test
    public void geoIpLoadsThePageForTheTypedTarget() {
        ((EditText) activity.findViewById(R.id.editText)).setText("example.org");
        activity.findViewById(R.id.btnGeoip).performClick();
        WebView page = (WebView) linLay.getChildAt(0);
        // The URL is a fixed prefix plus the typed text as it stands, and no waiting happens
        // before the check.
        assertEquals("https://geoiptool.com/en/?ip=example.org", shadowOf(page).getLastLoadedUrl());
        assertTrue(!page.isEnabled() && !page.isClickable());
    }

    @Test
    public void dnsShowsTheDigPageOfTheTypedName() throws Exception {
        for (String name : new String[]{"dns-lookup.example", "whois.iana.org"}) {
            String result = lookUp(R.id.btnDns, name);
            // For each name the result must contain a dig answer line such as
            // "whois.iana.org.\t300\tIN\tA\t<address>\n", where the address is the one InetAddress
            // gives.
            assertTrue(result, result.contains(name + ".\t300\tIN\tA\t" + addressOf(name) + "\n"));
        }
    }

    @Test
    public void dnsShowsNothingWhenThePageIsNotFound() throws Exception {
        // Servers.dig answers 404 for a name that does not resolve, and the test expects an empty
        // text for that.
        assertEquals("", lookUp(R.id.btnDns, "nothing.invalid"));
    }

    @Test
    public void whoisShowsTheRegistryRecordAboveIanasReferral() throws Exception {
        String result = lookUp(R.id.btnwhois, "dns-lookup.example");
        String record = "Domain Name: DNS-LOOKUP.EXAMPLE\nAddress: " + addressOf("dns-lookup.example") + "\n";
        // The registry's record must come first, then a blank line, then IANA's reply, which
        // itself names the referral.
        assertTrue(result, result.startsWith(record + "\n\n% IANA WHOIS server\n"));
        assertTrue(result, result.contains("refer:        whois.nic.example\n"));
    }

    @Test
    public void whoisWithoutReferralShowsIanasReplyAlone() throws Exception {
        String result = lookUp(R.id.btnwhois, "www.bing.com");
        assertTrue(result, result.startsWith("% IANA WHOIS server\n"));
        assertTrue(result, !result.contains("refer:") && !result.contains("Domain Name:"));
    }

    @Test
    public void whoisShowsTheErrorOfAReferralThatFails() throws Exception {
        String result = lookUp(R.id.btnwhois, "shop.test");
        // Servers listens on port 43 only at whois.iana.org and whois.nic.example, so a referral
        // to any other registry is expected to fail to connect. The error text leads, followed by
        // IANA's reply.
        assertTrue(result, result.startsWith("IOException: java.net.ConnectException"));
        assertTrue(result, result.contains("\n\n% IANA WHOIS server\n"));
    }

    @Test
    public void sameAddressListsEachNameOnceFromBothSources() throws Exception {
        String result = lookUp(R.id.btnwhost, "www.my-ip-neighbors.com");
        String names = "dns-lookup.example\nwww.bing.com\nwww.my-ip-neighbors.com\n";
        // Bing's page lists each name in both an a tag and a cite tag, and the neighbours page
        // wraps every other name in strong. The test expects each name once, without tags, under
        // both headings.
        assertEquals("Bing: \n" + names + "\n\nMIN: \n" + names + "\n", result);
    }

    @Test
    public void sameAddressOfAnUnknownNameSaysNoResults() throws Exception {
        assertEquals("Bing: \nNo bing results.\n\n\nMIN: \nNo MIN result.\n", lookUp(R.id.btnwhost, "nothing.invalid"));
    }
}
