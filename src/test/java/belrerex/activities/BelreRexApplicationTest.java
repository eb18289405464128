/*
 * Runs under Robolectric and checks that the application exposes an API service and that a saved
 * Settings row is found again by its account id.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belrerex.pojos.Settings;

@RunWith(RobolectricTestRunner.class)
public class BelreRexApplicationTest {

    @Test
    public void applicationBuildsItsApiAndSugarStoresSettings() {
        BelreRexApplication app = (BelreRexApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getApiService());

        // An account with no stored row yields null; after save, the lookup returns that same row
        // with its push flag still off.
        assertNull(Settings.getCurrentSetting(7L));
        Settings settings = new Settings();
        settings.setAccountId(7L);
        settings.setIsPush(false);
        settings.save();
        Settings found = Settings.getCurrentSetting(7L);
        assertEquals(settings.getId(), found.getId());
        assertFalse(found.isPush());
    }
}
