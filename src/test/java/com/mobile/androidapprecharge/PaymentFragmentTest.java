/*
 * Drives the payment request screen in MainActivity against the server process that StandIn
 * starts. One test checks the spinners, the bank list that loads asynchronously, the popup and
 * error clearing. The other walks the device checks in order, then a server refusal, a network
 * failure and a successful request that resets the form.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.shareercbharnanathneco.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentFragmentTest extends StandIn {
    /**
     * Credentials are committed to MyPrefs before the activity is built, so the screen's bank
     * request already uses them; setup drives the activity to resumed, which adds the fragment.
     */
    private MainActivity open(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putString("Username", user).putString("Password", password).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensAndLoadsBanks() throws Exception {
        MainActivity activity = open("demo", "demo123");
        Spinner modes = activity.findViewById(R.id.spPaymentMode);
        Spinner banks = activity.findViewById(R.id.spBanks);
        View progress = activity.findViewById(R.id.progressBar);
        // Ten entries: the placeholder at 0 and nine modes, with RTGS last at 9.
        assertEquals(10, modes.getCount());
        assertEquals(" - Select PaymentMode - ", modes.getItemAtPosition(0));
        assertEquals("RTGS", modes.getItemAtPosition(9));

        // Banks arrive from the server on a worker thread; await idles the main looper until the
        // adapter is set.
        await(() -> banks.getAdapter() != null);
        // The placeholder plus one entry per bank account, each shown as bank name then account
        // number.
        assertEquals(3, banks.getCount());
        assertEquals(" - Select Bank - ", banks.getItemAtPosition(0));
        assertEquals("State Bank 30012345678", banks.getItemAtPosition(1));
        assertEquals("City Union Bank 50098765432", banks.getItemAtPosition(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        activity.findViewById(R.id.imgpack).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        CustomTextInputLayout amountLayout = activity.findViewById(R.id.CustomTextInputLayout);
        // The error is set by hand; typing into the amount field clears it.
        amountLayout.setError("Please enter amount");
        ((EditText) activity.findViewById(R.id.etAmount)).setText("5");
        assertNull(amountLayout.getError());

        // Opening again rewrites the preferences. An unknown user gets no banks, so only the
        // placeholder remains and a toast reports that no records were found.
        Spinner unknownUsersBanks = open("nobody", "x").findViewById(R.id.spBanks);
        await(() -> unknownUsersBanks.getAdapter() != null);
        assertEquals(1, unknownUsersBanks.getCount());
        assertEquals("No record(s) found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitsPaymentRequest() throws Exception {
        MainActivity activity = open("demo", "demo123");
        Spinner modes = activity.findViewById(R.id.spPaymentMode);
        Spinner banks = activity.findViewById(R.id.spBanks);
        await(() -> banks.getAdapter() != null);
        EditText amount = activity.findViewById(R.id.etAmount);
        EditText reference = activity.findViewById(R.id.etReference);
        EditText remarks = activity.findViewById(R.id.etRemarks);
        View add = activity.findViewById(R.id.bttnAdd);

        // Each click stops at the first failing check, in the order payment mode, bank, amount,
        // reference no.
        add.performClick();
        assertEquals("Please select payment mode", ((CustomTextInputLayout) activity.findViewById(R.id.CustomTextInputLayout4)).getError());
        // Position 8 is the mode sent as Pay Order, as the final recorded message shows.
        modes.setSelection(8);
        add.performClick();
        assertEquals("Please select bank", ((CustomTextInputLayout) activity.findViewById(R.id.CustomTextInputLayout5)).getError());
        // Position 2 is City Union Bank, which carries bank id 2.
        banks.setSelection(2);
        add.performClick();
        assertEquals("Please enter amount", ((CustomTextInputLayout) activity.findViewById(R.id.CustomTextInputLayout)).getError());
        // Zero is not refused on the device: the next click stops at the reference check, and no
        // message dialog shows that nothing was sent yet.
        amount.setText("0");
        add.performClick();
        assertEquals("Please enter reference no", ((CustomTextInputLayout) activity.findViewById(R.id.CustomTextInputLayout2)).getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        reference.setText("REF-77");
        add.performClick();
        // With every field filled, the request goes out and the server refuses amount 0. Its
        // message shows in a dialog, and after OK the entered values and selections stay.
        AlertDialog refused = awaitMessageDialog();
        assertEquals("Amount must be a positive number", dialogText(refused));
        refused.findViewById(R.id.buttonOk).performClick();
        assertFalse(refused.isShowing());
        assertEquals("0", amount.getText().toString());
        assertEquals(8, modes.getSelectedItemPosition());

        // With the server stopped, the request fails with an ERROR toast and no dialog left open;
        // start then launches a fresh process.
        stop();
        add.performClick();
        await(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        start();

        amount.setText("250");
        remarks.setText("June dues");
        ((RadioButton) activity.findViewById(R.id.rbDMR)).setChecked(true);
        add.performClick();
        // The fresh process has recorded nothing and the refused request was never recorded, so
        // this is request 1; rbDMR is sent as balance DMR.
        assertEquals("Recorded payment request 1: amount 250 by Pay Order to City Union Bank 50098765432 (bank id 2), "
                + "balance DMR, reference no REF-77, remarks June dues", dialogText(awaitMessageDialog()));
        // A success clears the text fields and resets the radio group and both spinners.
        assertEquals("", amount.getText().toString());
        assertEquals("", reference.getText().toString());
        assertEquals("", remarks.getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbMain)).isChecked());
        assertEquals(0, modes.getSelectedItemPosition());
        assertEquals(0, banks.getSelectedItemPosition());
    }

    /**
     * Waits for an alert dialog other than the one that was latest before the click, and requires
     * tvDialogText in it, so only the message dialog layout matches.
     */
    private AlertDialog awaitMessageDialog() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvDialogText) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvDialogText)).getText().toString();
    }
}
