/*
 * Checks the gateway screen, which is started with url and tId extras. It loads the url in a
 * JavaScript-enabled WebView and registers a bridge named Interface, whose calls look up the tId's
 * status on the server and answer with a result dialog or a toast. Transactions are opened and
 * settled first by direct GETs to gateway.aspx.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.shareercbharnanathneco.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivity2Test extends StandIn {
    private static final String GATEWAY = "http://localhost:8080/gateway.aspx";

    private static WebViewActivity2 open(String url, String tId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity2.class)
                .putExtra("url", url).putExtra("tId", tId);
        return Robolectric.buildActivity(WebViewActivity2.class, intent).setup().get();
    }

    private static WebView webView(WebViewActivity2 activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void loadsGatewayPage() {
        String url = GATEWAY + "?requestid=G1&amount=10";
        WebViewActivity2 activity = open(url, "G1");
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("UPI Gateway", activity.getTitle().toString());
        assertEquals(url, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        View progress = activity.findViewById(R.id.progressBar);
        // The progress bar shows until the page-finished callback and is gone once the main looper
        // is idled.
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.performSuccessfulPageLoadClientCallbacks();
        // A link followed within the page returns true, and the client loads it into this WebView
        // itself.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, GATEWAY + "?requestid=G2&amount=5"));
        assertEquals(GATEWAY + "?requestid=G2&amount=5", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());

        // Back goes back in the WebView's history while it can, and only otherwise finishes the
        // activity.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        WebViewActivity2 second = open(url, "G1");
        // The action bar's up item also finishes the activity.
        assertTrue(shadowOf(second).clickMenuItem(android.R.id.home));
        assertTrue(second.isFinishing());
    }

    @Test
    public void showsGatewayResult() throws Exception {
        // A call with amount opens a Pending transaction and a later call with status settles it;
        // R-P is left pending.
        gateway("?requestid=R-S&amount=100");
        gateway("?requestid=R-S&status=Success");
        gateway("?requestid=R-F&amount=40.50");
        gateway("?requestid=R-F&status=Failure");
        gateway("?requestid=R-P&amount=7");
        // The amount follows a rupee sign exactly as the server stored it, so 40.50 keeps its
        // trailing zero; each status has its own icon.
        assertResult("R-S", "\u20B9 100", "Payment received", R.drawable.ic_success2);
        assertResult("R-F", "\u20B9 40.50", "Payment failed", R.drawable.ic_fail_emp);
        assertResult("R-P", "\u20B9 7", "Payment pending", R.drawable.ic_pending);

        // R-X was never opened, so the server answers Unknown request id R-X, which appears as a
        // toast rather than a dialog.
        bridge(open(GATEWAY, "R-X")).paymentError("cancelled");
        await(() -> "Unknown request id R-X".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the lookup fails and the screen shows an ERROR toast.
        stop();
        bridge(open(GATEWAY, "R-S")).paymentResponse("SUCCESS", "R-S", "T1");
        await(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void assertResult(String tId, String amount, String message, int image) throws Exception {
        WebViewActivity2 activity = open(GATEWAY, tId);
        // Taken before the call, so the await waits for a new dialog rather than one left from an
        // earlier check.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // TXN_STATUS and T1 differ from the server's data, yet the dialog shows the server's
        // status, amount, UPI transaction id and date.
        bridge(activity).paymentResponse("TXN_STATUS", tId, "T1");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(amount, text(dialog, R.id.tv_amount));
        assertEquals(message, text(dialog, R.id.message));
        assertTrue(text(dialog, R.id.tv_transaction_id).startsWith("UPI"));
        assertTrue(text(dialog, R.id.tvDate).matches("\\d\\d-\\d\\d-\\d{4} .*"));
        ImageView logo = dialog.findViewById(R.id.imgLogo);
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(image, shadowOf(logo.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.bttnOK).performClick();
        assertTrue(activity.isFinishing());
    }

    private static WebViewActivity2.PaymentJsBridge bridge(WebViewActivity2 activity) {
        // The object registered under Interface, the name that the gateway page's button calls.
        return (WebViewActivity2.PaymentJsBridge) shadowOf(webView(activity)).getJavascriptInterface("Interface");
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void gateway(String query) throws Exception {
        // openStream sends the GET; the body is never read.
        new URL(GATEWAY + query).openStream().close();
    }
}
