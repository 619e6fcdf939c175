/*
 * Hosts a PaymentFragment in the content view, adding it only on first creation, since after
 * recreation the fragment manager restores it itself.
 */
package com.mobile.androidapprecharge;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: shows the payment request screen. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PaymentFragment()).commit();
        }
    }
}
