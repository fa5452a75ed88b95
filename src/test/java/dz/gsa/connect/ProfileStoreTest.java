/*
 * Checks the profile store on its own: how the settings password starts and changes, that forget
 * wipes the profile, and that a change whose edit throws leaves the stored profile as it was.
 */
package dz.gsa.connect;

import static dz.gsa.connect.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    /**
     * The network id is accepted as the first password even with spaces around it and in upper
     * case, but an id that differs only in its last character is refused. A password set with
     * passwordChange replaces the network id and must match in full, since a shorter prefix is
     * refused. After forget the profile reads empty and the old password fails.
     */
    @Test public void settingsPasswordStartsAsTheNetworkIdUntilChangedAndForgetWipesIt() throws Exception {
        assertEquals(0, store().read().length());
        // With nothing stored, even an empty password is refused.
        assertFalse("no password before setup", store().password(""));
        store().change(p -> p.put("networkId", NETWORK_ID).put("deviceId", "4".repeat(32)));
        assertTrue(store().password(" " + NETWORK_ID.toUpperCase() + " "));
        assertFalse(store().password("5ff9e95530d9b049"));

        new ProfileStore(app()).passwordChange("kept-secret-42");
        assertTrue(store().password("kept-secret-42"));
        assertFalse(store().password(NETWORK_ID));
        assertFalse(store().password("kept-secret-4"));

        store().forget();
        assertEquals(0, store().read().length());
        assertFalse(store().password("kept-secret-42"));
    }

    /**
     * The exception thrown inside the edit reaches the caller, and neither the half-made edit nor
     * anything else is written: the earlier deviceId stays and diagnosticHost is absent.
     */
    @Test public void aChangeThatThrowsWritesNothing() throws Exception {
        store().change(p -> p.put("deviceId", "4".repeat(32)));
        try {
            store().change(p -> {
                p.put("diagnosticHost", "10.0.0.1");
                throw new IllegalStateException("re-enrolled meanwhile");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(store().read().has("diagnosticHost"));
        assertEquals("4".repeat(32), store().read().getString("deviceId"));
    }
}
