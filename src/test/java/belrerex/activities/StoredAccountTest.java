/*
 * Checks how the app joins its account and pet types. Logging in on the e-mail login screen keeps
 * a single Account row holding the token, XMPP credentials, address and current pet, and opens the
 * dashboard; logging out clears it. The application's Gson reads a nested server answer, with its
 * enum sex and server-format dates, and writes a date back in that same form.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import belrerex.pojos.Account;
import belrerex.pojos.Pet;
import belrerex.pojos.enums.Sex;
import belrerex.rest.ApiResponse;

/** The data types as the app joins them: the stored account, and the app's Gson reading server answers. */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountTest {

    /**
     * One server account with a nested address and a one-pet list, used by both tests; the second
     * wraps it in an accountList. The birthDate carries an explicit +0000 offset, the form the
     * app's Gson parses and writes.
     */
    private static final String ACCOUNT = "{\"id\":42,\"firstName\":\"Ann\",\"xmppUsername\":\"ann42\","
            + "\"isFriend\":true,\"commonFriendCount\":2,\"address\":{\"city\":\"Gdansk\",\"zipCode\":\"80-001\"},"
            + "\"petList\":[{\"id\":7,\"name\":\"Rex\",\"sex\":\"FEMALE\",\"breedId\":3,"
            + "\"birthDate\":\"2020-01-02T03:04:05+0000\"}]}";

    /**
     * The Robolectric application, cast so both tests can use its gson field.
     */
    private final BelreRexApplication app = (BelreRexApplication) RuntimeEnvironment.getApplication();

    @Test
    public void logInStoresTheAccountItsAddressAndItsCurrentPet() {
        LoginEmailActivity screen = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        // Token and XMPP password are passed apart from the JSON, so the checks below show that
        // logIn copies them onto the stored account.
        screen.logIn(app.gson.fromJson(ACCOUNT, Account.class), "token-1", "xmpp-pw");

        Account stored = screen.getCurrentAccount();
        // A single log in leaves exactly one stored Account row.
        assertEquals(1, Account.listAll(Account.class).size());
        assertEquals(Long.valueOf(42), stored.getAccountId());
        assertEquals("token-1", stored.getAuthorizationToken());
        assertEquals("xmpp-pw", stored.getXmppPassword());
        assertEquals("ann42", stored.getXmppUsername());
        assertEquals("Gdansk", stored.getAddress().getCity());
        // The current pet is the only entry of petList, id 7 named Rex.
        Pet pet = stored.getCurrentPet();
        assertEquals(Long.valueOf(7), pet.getPetId());
        assertEquals("Rex", pet.getName());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.logOut();
        assertEquals(null, screen.getCurrentAccount());
    }

    @Test
    public void appGsonReadsNestedAccountsPetsAndServerDates() {
        ApiResponse response = app.gson.fromJson("{\"accountList\":[" + ACCOUNT + "],\"notSeenCount\":3,"
                + "\"photoId\":\"0b3c6a52-7f1e-4e53-9d7e-2f1f3c4b5a69\"}", ApiResponse.class);
        Account account = response.getAccountList().get(0);
        assertEquals(Long.valueOf(42), account.getId());
        assertTrue(account.getIsFriend());
        // The JSON holds the number 2, yet the getter gives the string "2".
        assertEquals("2", account.getCommonFriendCount());
        Pet pet = account.getPetList().get(0);
        assertEquals(Sex.FEMALE, pet.getSex());
        // 1577934245000 ms is 2020-01-02 03:04:05 UTC, so the +0000 offset is honoured whatever
        // the default time zone.
        assertEquals(new Date(1577934245000L), pet.getBirthDate());
        assertEquals(3, response.getNotSeenCount());
        assertEquals("0b3c6a52-7f1e-4e53-9d7e-2f1f3c4b5a69", response.getPhotoId().toString());
        // a date goes back to the server in the same form
        assertTrue(app.gson.toJson(pet).contains("\"birthDate\":\"2020-01-02T03:04:05+0000\""));
    }
}
