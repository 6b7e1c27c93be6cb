/*
 * Checks that a licence check answers Unity through a callback whose payload has status -1 and
 * errorCode 0. It also checks that the result can be read only once.
 */
package com.jalnorix.tech.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnorix.spaceland.extras.AppTest;

import org.junit.Test;

public class GooglePlayLicensingTest extends AppTest {

    @Test
    public void theLicenceServerRefuses() throws Exception {
        String id = GooglePlayLicensing.checkLicense();
        idle();

        assertEquals(id, sent("_PPGooglePlay_Callback_LicensingCheck"));
        Object result = GooglePlayLicensing.getCheckLicenseResult(id);
        assertEquals(-1, field(result, "status"));
        assertEquals(0, field(result, "errorCode"));
        assertNull(GooglePlayLicensing.getCheckLicenseResult(id));
    }
}
