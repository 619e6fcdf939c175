/*
 * Collects a payment-update form (payment mode, bank account, balance type, amount, reference,
 * remarks), checks it and submits it to the server's updatepayment endpoint. onCreateView wires
 * the views, fills the mode spinner from a fixed array and starts loadBanks. The XML reply to that
 * call is turned by parseBanks into the parallel banks and bankNames lists that back the bank
 * spinner. The Add button checks fields in order, then a worker thread builds the request URL and
 * calls sendPaymentRequest. Its callback stores the body in responseText and signals
 * responseHandler, which parses the reply and shows it through showMessageDialog, while spinner
 * listeners keep bankId and paymentMode matched to the current selections.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.shareercbharnanathneco.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PaymentFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    Spinner paymentModeSpinner,bankSpinner;
    EditText amountEdit,remarksEdit;
    EditText referenceEdit;
    Button addButton;
    private CustomTextInputLayout amountLayout , referenceLayout,	paymentModeLayout,bankLayout;
    RadioButton mainRadio;
    /**
     * Server id of the bank at the current bank spinner position; it starts empty and becomes "0"
     * when the placeholder row is selected.
     */
    String bankId="";
    /**
     * Display text of the selected payment mode row, for example "NEFT", sent URL-encoded as the
     * mode parameter.
     */
    String paymentMode="";
    /**
     * Carries the raw reply from the payment callback to responseHandler; it is assigned before
     * message 0 is sent, so the handler always reads the latest reply.
     */
    String responseText="";
    View rootView;
    ImageView paymentModeArrow,bankArrow;
    ProgressHelper progressHelper;
    private static final String TAG = PaymentFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_one, container, false);
        // prefs must be set here, before loadBanks runs below, because loadBanks reads Username
        // and Password from it.
        prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        paymentModeSpinner = rootView.findViewById(R.id.spPaymentMode);

        bankSpinner = rootView.findViewById(R.id.spBanks);
        amountEdit = rootView.findViewById(R.id.etAmount);
        remarksEdit = rootView.findViewById(R.id.etRemarks);
        paymentModeArrow = rootView.findViewById(R.id.imgErrow);
        bankArrow = rootView.findViewById(R.id.imgpack);
        bankContainer = rootView.findViewById(R.id.lin);
        referenceEdit = rootView.findViewById(R.id.etReference);
        amountLayout = rootView.findViewById(R.id.CustomTextInputLayout);

        referenceLayout = rootView.findViewById(R.id.CustomTextInputLayout2);
        CustomTextInputLayout remarksLayout = rootView.findViewById(R.id.CustomTextInputLayout3);
        paymentModeLayout = rootView.findViewById(R.id.CustomTextInputLayout4);
        bankLayout  = rootView.findViewById(R.id.CustomTextInputLayout5);

        mainRadio = rootView.findViewById(R.id.rbMain);
        RadioButton DMRRadio = rootView.findViewById(R.id.rbDMR);


        addButton = rootView.findViewById(R.id.bttnAdd);
        // Index 0 is a placeholder row; the Add handler refuses to submit while position 0 is
        // selected, so real modes start at index 1.
        String[] paymentmodes = {" - Select PaymentMode - ", "Cash", "Cheque", "D. D", "Exchange", "IMPS", "NEFT",
                "Online", "Pay Order", "RTGS"
        };

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, paymentmodes);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_dialog);
        paymentModeSpinner.setAdapter(spinnerArrayAdapter);

        // Tapping the arrow image opens the bank spinner's dropdown, just as tapping the spinner
        // would.
        bankArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bankSpinner.performClick();
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Any edit clears the amount error: the message is set, then set to null and the error
            // area disabled, so no error remains shown after typing.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                amountLayout.setError("Please enter amount ");
                amountLayout.setError(null);
                amountLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        referenceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Same net effect as the amount watcher: typing in the reference field removes its
            // error.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                referenceLayout.setError("Please enter reference no ");
                referenceLayout.setError(null);
                referenceLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes banks directly because parseBanks appends to banks and bankNames in
                // the same order and the adapter is built from bankNames; position 0 yields the
                // placeholder id "0".
                bankId= banks.get(pos).getId();
                bankLayout.setErrorEnabled(false);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Opens the mode dropdown and also clears any error still showing on the bank field.
        paymentModeArrow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                paymentModeSpinner.performClick();
                bankLayout.setErrorEnabled(false);
            }
        });


        paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                System.out.println("Usertype: "+parent.getItemAtPosition(pos).toString());
                // Stores the row's text rather than its index; the placeholder text is stored too,
                // but the Add check blocks it by position.
                paymentMode=parent.getItemAtPosition(pos).toString();
                paymentModeLayout.setErrorEnabled(false);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Starts the asynchronous bank fetch; the bank spinner has no adapter until the reply
        // arrives.
        loadBanks();
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run top to bottom and stop at the first failure, focusing that field and
                // showing one error. For example, with a mode chosen but the bank still at the
                // placeholder, only "Please select bank" appears. Remarks are never checked, so
                // they may be empty.
                if(paymentModeSpinner.getSelectedItemPosition()==0){
                    paymentModeSpinner.requestFocus();
                    paymentModeLayout.setError("Please select payment mode");
                    return;
                }
                if(bankSpinner.getSelectedItemPosition()==0){
                    bankSpinner.requestFocus();
                    bankLayout.setError("Please select bank");
                    return;
                }
                if(amountEdit.getText().toString().equals("")){
                    amountEdit.requestFocus();
                    amountLayout.setError("Please enter amount");
                    return;
                }
                if(referenceEdit.getText().toString().equals("")){
                    referenceEdit.requestFocus();
                    referenceLayout.setError("Please enter reference no");
                    return;
                }

                // This progress dialog stays open until responseHandler or the request's onError
                // dismisses it.
                progressHelper = ProgressHelper.getInstance();
                progressHelper.show(getActivity(), getString(R.string.app_name),false);
                // Building the URL and starting the request happen on a separate thread rather
                // than on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // balancetype is "Main" when the main radio is checked, otherwise
                            // "DMR". Text values are URL-encoded, so the mode "D. D" is sent as
                            // "D.+D", while bankId is appended unencoded.
                            final String myurl = ApiConfig.getBaseUrl(getContext())+"updatepayment.aspx?UserName="+ URLEncoder.encode(prefs.getString("Username", null), "UTF-8")+"&Password="+URLEncoder.encode(prefs.getString("Password", null), "UTF-8")+"&bankid="+bankId+"&mode="+URLEncoder.encode(paymentMode, "UTF-8")+"&balancetype="+(mainRadio.isChecked()?"Main":"DMR")+"&android=1&amount="+URLEncoder.encode(amountEdit.getText().toString(), "UTF-8")+"&refno="+URLEncoder.encode(referenceEdit.getText().toString(), "UTF-8")+"&message="+URLEncoder.encode(remarksEdit.getText().toString(), "UTF-8");
                            sendPaymentRequest(myurl);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }}
                }).start();
            }
        });
        paymentModeSpinner.setFocusable(true);
        return rootView;
    }
    /**
     * Acts only on message 0. It dismisses the progress dialog, parses responseText as XML and
     * reads status and message from the first data element. On "Success" it shows the message and
     * resets the form to its start state: empty text fields, Main balance and both spinners at the
     * placeholder. Any other status only shows the message. Parse errors show the exception's
     * message, and a reply without a data element leaves nothing shown beyond closing the progress
     * dialog.
     */
    Handler responseHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (msg.what==0) {
                progressHelper.dismiss();
                try {
                    System.out.println("OUTPUT:........" + responseText);
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource(new ByteArrayInputStream(responseText.getBytes()));

                    Document doc = db.parse(is);
                    doc.getDocumentElement().normalize();
                    NodeList dataNodes = doc.getElementsByTagName("data");
                    if (dataNodes.getLength() > 0) {
                        Node dataNode = dataNodes.item(0);
                        Element dataElement = (Element) dataNode;

                        String strstatus = getXmlValue("status", dataElement);
                        String strmessage = getXmlValue("message", dataElement);
                        if (strstatus.equals("Success")) //success
                        {
                            showMessageDialog(strmessage);
                            amountEdit.setText("");
                            remarksEdit.setText("");
                            referenceEdit.setText("");
                            mainRadio.setChecked(true);
                           paymentModeSpinner.setSelection(0);
                            bankSpinner.setSelection(0);

                        } else {
                            showMessageDialog(strmessage);
                        }
                    }
                } catch (Exception ex) {
                    showMessageDialog(ex.getMessage());
                }
            }
        }
    };
    /**
     * Runs the request through HttpRequestTask. A reply is handed to responseHandler through
     * responseText and message 0, so parsing and dialogs happen in the handler. On error the
     * progress dialog is closed and "ERROR" is toasted. If creating or starting the task throws,
     * the exception message is sent down the same handler path, where handleMessage tries to parse
     * it like a reply.
     */
    private void sendPaymentRequest(String myurl){
        try{

            HttpRequestTask task = new HttpRequestTask(getActivity(),myurl, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    responseText=responseData;
                    responseHandler.sendEmptyMessage(0);
                }

                @Override
                public void onError() {
                    progressHelper.dismiss();
                    Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
                }
            });
            task.execute();


        } catch (Exception ex) {
            responseText=(ex.getMessage());
            responseHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Shows messagetxt in the my_dialog layout inside an AlertDialog whose OK button closes it;
     * the listener is attached after show and refers to the final alertDialog.
     */
    private void showMessageDialog(String messagetxt) {
        ViewGroup viewGroup = rootView.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.my_dialog, viewGroup, false);

        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);

        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
    private ProgressBar progressBar;
    /**
     * banks and bankNames are kept parallel: same length, same order, placeholder at index 0.
     * parseBanks rebuilds both on every call.
     */
    private ArrayList<BankItem> banks;
    private ArrayList<String> bankNames;
    LinearLayout bankContainer;
    SharedPreferences prefs;
    /**
     * Fetches the bank list using the stored credentials and shows the progress bar as soon as the
     * task starts. The reply is parsed, the bank container is made visible, bankNames is bound to
     * the spinner and the progress bar is hidden.
     */
    private void loadBanks(){
        try{
            final String  FEED_URL = ApiConfig.getBaseUrl(getContext())+"getbanks.aspx?UserName="+ URLEncoder.encode(prefs.getString("Username", null), "UTF-8")+"&Password="+URLEncoder.encode(prefs.getString("Password", null), "UTF-8");
            progressBar = rootView.findViewById(R.id.progressBar);
            HttpRequestTask task = new HttpRequestTask(getActivity(),FEED_URL, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    int len=0;
                    // parseBanks replaces both lists before the adapter is built, so adapter
                    // positions and banks indexes refer to the same rows.
                    parseBanks(responseData);
                    len=1;

                    if(len ==1)
                    {

                        bankContainer.setVisibility(View.VISIBLE);
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bankNames);
                        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_dialog);
                        bankSpinner.setAdapter(spinnerArrayAdapter);

                    }else
                    {
                        Toast.makeText(getActivity(),responseData,Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });
            task.execute();
            progressBar.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds both lists, with the placeholder " - Select Bank - " (id "0") first and then one
     * entry per Recharge element. Each entry is labelled as Bank, a space, then AccountNo; for
     * example Bank "X" and AccountNo "12" give "X 12". With no Recharge elements it toasts "No
     * record(s) found", and an unparsable reply is toasted as raw text. In both cases the
     * placeholder remains, so the spinner still has one row.
     */
    private void parseBanks(String result)
    {
        try {
            System.out.println(result);
            this.banks = new ArrayList<>();
            this.bankNames = new ArrayList<>();

            BankItem item = new BankItem();
            item.setName(" - Select Bank - ");
            item.setId("0");
            this.banks.add(item);
            this.bankNames.add(" - Select Bank - ");

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();
                NodeList bankNodes = doc.getElementsByTagName("Recharge");
                if (bankNodes.getLength() > 0) {
                    for(int s = 0; s < bankNodes.getLength(); ++s) {
                        Node bankNode = bankNodes.item(s);
                        // Only element nodes are read as bank entries; other node types in the
                        // list are skipped.
                        if (bankNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element bankElement = (Element)bankNode;
                            item = new BankItem();

                            String Bank = getXmlValue("Bank", bankElement);
                            String AccountNo=getXmlValue("AccountNo", bankElement);
                            String Id=getXmlValue("Id", bankElement);
                            item.setName(Bank+" "+AccountNo);
                            item.setId(Id);
                            this.banks.add(item);
                            this.bankNames.add(Bank+" "+AccountNo);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "No record(s) found", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the text of the first child of the first descendant named tag, or an empty string
     * when that element has no children; for example <message/> gives "". A missing tag makes
     * item(0) null and the call throws, which the callers' catch blocks receive.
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
}
