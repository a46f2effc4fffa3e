/*
 * Builds MainActivity through Page, swaps a mock into the RivetBilling plugin, then destroys the
 * activity and checks that teardown ends the mock's billing connection.
 */
package com.melviria.estimator;

import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsRivetBillingAndDestroyEndsTheBillingConnection() throws Exception {
        final Page page = new Page();
        final BillingClient billingClient = mock(BillingClient.class);
        // A non-null return shows that load had already built a client before the swap.
        assertNotNull(page.handBillingClient(billingClient));

        page.controller.destroy();

        verify(billingClient).endConnection();
    }
}
