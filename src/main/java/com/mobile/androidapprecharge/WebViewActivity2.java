/*
 * Hosts a payment gateway page in a WebView and reports the outcome of the transaction. onCreate
 * loads the url extra and registers PaymentJsBridge as the JavaScript object "Interface". When the
 * page calls paymentResponse or paymentError, checkTransactionStatus asks the server's
 * updategatewaytrn endpoint about the tId extra. handleStatusResponse parses the XML reply; for
 * Success, Failure or Pending it shows a non-cancelable result dialog whose OK button closes the
 * activity, and for other statuses it only toasts the server message. GatewayWebViewClient keeps
 * navigation inside the WebView and hides the progress bar once a page loads.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.shareercbharnanathneco.app.R;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebViewActivity2 extends AppCompatActivity {
    /**
     * The log tag takes Rechargehistory's simple name, so the bridge's log lines appear under that
     * name.
     */
    private static final String TAG = Rechargehistory.class
            .getSimpleName();
    String url = "";
    /**
     * Request id from the "tId" extra; it is the only parameter of the status query.
     */
    String transactionId = "";

    WebView webView;
    ProgressBar progressBar;
    /**
     * Kept in a field so the OK listener can dismiss the dialog most recently built by
     * showResultDialog.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        this.overridePendingTransition(R.anim.right_move,
                R.anim.move_left);

        SharedPreferences prefs = getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(R.id.webView);

        progressBar = findViewById(R.id.progressBar);

        // Get the intent with url value and assign it to url string
        Intent intent = getIntent();
        // The page address comes from the "url" extra and is loaded below; the tId extra is kept
        // for the status check.
        url = intent.getStringExtra("url");
        transactionId= intent.getStringExtra("tId");
        setTitle("UPI Gateway");
        System.out.println(transactionId);
        // Loading the user specified page in webView
        webView.setWebViewClient(new GatewayWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be on both for the gateway page itself and for the page to call the
        // bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Sends a fixed mobile Chrome user agent to the gateway in place of the WebView default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        System.out.println(url);
        webView.loadUrl(url);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        // Pages reach the bridge as window.Interface, for example by calling
        // Interface.paymentResponse(status, orderId, txnId); only methods marked
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(new PaymentJsBridge(), "Interface");

        webView.setWebViewClient(new GatewayWebViewClient());
    }

    /**
     * Callbacks invoked by the gateway page. The arguments are only logged; both callbacks start
     * the same server status check, so the dialog shows the server's values, not the page's.
     */
    public class PaymentJsBridge {
        @JavascriptInterface
        public void paymentResponse( String txnStatus, String orderId, String txnId) {
            Log.i(TAG, txnStatus);
            Log.i(TAG, orderId);
            Log.i(TAG, txnId);
            checkTransactionStatus();
            System.out.println("Status: " + txnStatus + ", Order ID: " + orderId + ", Txn ID: " );
        }

        @JavascriptInterface
        public void paymentError( String errorMessage) {
            Log.i(TAG, errorMessage);
            checkTransactionStatus();
            System.out.println("errorMessage " + errorMessage);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's page history first and leaves the activity only when
        // there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Queries the server for transactionId's status and passes the reply to handleStatusResponse;
     * a request error toasts "ERROR", and a failure to build or start the task toasts its message.
     */
    private void checkTransactionStatus(){
        try{
            final String  FEED_URL = ApiConfig.getBaseUrl(getApplicationContext())+"updategatewaytrn.aspx?requestid="+transactionId;
            System.out.println("OUTPUT:........" + FEED_URL);
            HttpRequestTask task = new HttpRequestTask(WebViewActivity2.this,FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    handleStatusResponse(responseData);
                }

                @Override
                public void onError() {
                    Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                }
            });
            task.execute();

        }catch(Exception ex){
            Toast.makeText(WebViewActivity2.this,ex.getMessage(),Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }

    }
    /**
     * Reads status and message from the first data element. Each of the three known statuses also
     * reads trnid, trnamt and trndate and opens the result dialog. Any other status, including an
     * empty one, only toasts the message. A reply without a data element shows nothing, and parse
     * errors toast the exception's message.
     */
    private void handleStatusResponse(String result){
        try {
            System.out.println(result);
            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();
                NodeList dataNodes = doc.getElementsByTagName("data");
                if(dataNodes.getLength()>0)
                {
                    Node dataNode = dataNodes.item(0);
                    Element dataElement = (Element) dataNode;

                    String strstatus=getXmlValue("status",dataElement);
                    String strmessage=getXmlValue("message",dataElement);

                    if(strstatus.equals("Success")) //success
                    {
                        String trnid=getXmlValue("trnid", dataElement);
                        String trnamt=getXmlValue("trnamt", dataElement);
                        String trndate=getXmlValue("trndate", dataElement);
                        showResultDialog(strmessage, trnamt, trnid, trndate, strstatus);
                        System.out.println("outpauttt------"+strmessage);
                    }
                    else if(strstatus.equals("Failure")){
                        String trnid=getXmlValue("trnid", dataElement);
                        String trnamt=getXmlValue("trnamt", dataElement);
                        String trndate=getXmlValue("trndate", dataElement);
                        showResultDialog(strmessage, trnamt, trnid, trndate, strstatus);
                    }
                    else  if(strstatus.equals("Pending")){
                        String trnid=getXmlValue("trnid", dataElement);
                        String trnamt=getXmlValue("trnamt", dataElement);
                        String trndate=getXmlValue("trndate", dataElement);
                        showResultDialog(strmessage, trnamt, trnid, trndate, strstatus);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),strmessage,Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(WebViewActivity2.this,ex.getMessage(),Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Fills the upi_success_gateway layout with the amount, transaction id, message and date,
     * chooses a status icon and shows it as a dialog.
     */
    private void showResultDialog(String messagetxt, String trnamt, String trnid, String trndate, String status) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        final Rect displayRectangle = new Rect();
        final Window window = WebViewActivity2.this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        View dialogView = LayoutInflater.from(WebViewActivity2.this).inflate(R.layout.upi_success_gateway, viewGroup, false);

        TextView amount = dialogView.findViewById(R.id.tv_amount);

        // The amount is prefixed with the rupee sign and a space, for example "100" becomes "₹
        // 100".
        amount.setText("\u20B9 "+trnamt);

        TextView tv_transaction_id = dialogView.findViewById(R.id.tv_transaction_id);
        tv_transaction_id.setText(trnid);

        TextView message = dialogView.findViewById(R.id.message);
        message.setText(messagetxt);

        TextView date = dialogView.findViewById(R.id.tvDate);
        date.setText(trndate);

        ImageView statusImage = dialogView.findViewById(R.id.imgLogo);
        // The icon is chosen case-insensitively; a status matching none of the three keeps the
        // layout's default image.
        if (status.equalsIgnoreCase("Success")){
            statusImage.setImageResource(R.drawable.ic_success2);
        }else if (status.equalsIgnoreCase("Failure")){
            statusImage.setImageResource(R.drawable.ic_fail_emp);
        } else if (status.equalsIgnoreCase("Pending")){
            statusImage.setImageResource(R.drawable.ic_pending);
        }

        Button button_positive = dialogView.findViewById(R.id.bttnOK);

        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity2.this,R.style.NewDialog);
        // Back and outside taps cannot close the dialog; only its OK button does.
        builder.setCancelable(false);
        builder.setView(dialogView);
        alertDialog = builder.create();

        alertDialog.show();

        button_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK closes the activity as well as the dialog, returning to the screen that
                // opened the gateway.
                finish();
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Returns the first child's text of the first descendant named tag, or "" if it has no
     * children; a missing tag throws into the caller's catch.
     */
    private static String getXmlValue(String tag, Element ele) {
        NodeList nodes = ele.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        String value = "";
        if (node != null) {
            value = node.getNodeValue();
        }
        return value;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true lets the options menu be shown, though no items are added here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    public class GatewayWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every link is loaded in this same WebView, and returning true stops the system from
         * passing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same WebViewActivity2
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // Hides the progress bar after each finished page; nothing here makes it visible
            // again.
            progressBar.setVisibility(View.GONE);

        }
    }


}
