/*
 * Launches the Capacitor bridge activity with the billing plugin registered before the bridge is
 * created.
 */
package com.melviria.estimator;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RivetBillingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
