/*
 * Sends each method name and options object read from the calls system property through Page,
 * printing the call and then every script Capacitor evaluated while waiting for its answer.
 */
package com.melviria.estimator;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, outside the plain test run (see README): sends the RivetBilling calls given in the
 * property "calls" as the page does, and prints every script that Capacitor sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        final Page page = new Page();
        // Registered first without waiting, so purchase events appear among the scripts printed
        // after later calls.
        page.call("addListener", new JSONObject().put("eventName", "purchaseUpdated"));
        final JSONTokener calls = new JSONTokener(System.getProperty("calls", "").trim());
        while (calls.more()) {
            // Expects alternating name and options values, such as "restorePurchases" {}; any
            // other order fails a cast.
            final String methodName = (String) calls.nextValue();
            final JSONObject options = (JSONObject) calls.nextValue();
            System.out.println("> " + methodName + " " + options);
            page.answer(page.call(methodName, options));
            page.scripts.forEach(script -> System.out.println("< " + script));
            // Cleared so each call prints only the scripts that arrived while it waited.
            page.scripts.clear();
        }
        page.controller.destroy();
    }
}
