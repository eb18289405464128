/*
 * Runs the entry flows under Robolectric against a stub server started before each test: the
 * launcher, both registration steps, e-mail and social sign-in, password reset, logout, and the
 * case where the server no longer accepts the stored token. Screens are chained by taking the
 * Intent each screen started and opening its target, with waitForNext idling until that Intent
 * exists. Results are checked in the locally stored Account and Pet rows and by calls to the
 * server with the stored token. For the push token, the stub server's private store is read
 * through reflection. Native graphics mode lets the tests build and compress real bitmaps for
 * photo picks.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import belrerex.enums.TuturialCategory;
import belrerex.pojos.Account;
import belrerex.pojos.Pet;
import belrerex.stubserver.StubServer;
import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;

/** Jobs 1-4: launcher, registration steps 1 and 2, e-mail login, password reset, logout and the 401 path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest {

    @Before
    public void setUp() {
        // Each test needs the stub server running before any screen is opened.
        TestSupport.startServer();
    }

    /** Opens the launcher, taps a button and opens the screen it starts. */
    private static <T extends Activity> T fromLauncher(int button, Class<T> type) {
        // LoginActivity is opened with a null Intent, as a fresh launch.
        return TestSupport.open(type, next(TestSupport.open(LoginActivity.class, null), button));
    }

    private static Intent next(Activity activity, int button) {
        TestSupport.click(activity, button);
        // Taking the started Intent removes it, so each call returns what this click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent waitForNext(Activity a) {
        // A one-slot array lets the lambda keep the Intent it found; the wait ends on the first
        // non-null one.
        Intent[] next = new Intent[1];
        TestSupport.idleUntil("the next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Picks a photo through the image chooser: the gallery (item 0) or the camera (item 1). */
    private static void choosePhoto(Activity a, int view, int source) throws Exception {
        TestSupport.click(a, view);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Intent asked = shadowOf(a).getNextStartedActivity();
        // The gallery answer is a file in the cache folder, while the camera answer is written to
        // the path the app passed as EXTRA_OUTPUT; either way a 40×30 PNG comes back as the
        // result's data Uri.
        File file = source == 0 ? new File(a.getCacheDir(), "gallery.png")
                : new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The push token that the stub server keeps with the account (no call of the server shows it). The server runs
     * in the sandbox of the test class that started it: its data is reached through its dispatcher's class loader.
     */
    private static Object deviceTokenOnServer(long accountId) throws Exception {
        ClassLoader server = null;
        // The server's classes are looked up through the class loader of the thread named
        // HTTP-Dispatcher, so the store read is the one the running server uses.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("HTTP-Dispatcher")) server = thread.getContextClassLoader();
        // store is static, hence get(null); accounts is a Map read with the account id boxed to a
        // Long key.
        Field store = Class.forName(StubServer.class.getName(), true, server).getDeclaredField("store");
        Field accounts = store.getType().getDeclaredField("accounts");
        store.setAccessible(true);
        accounts.setAccessible(true);
        Object account = ((Map<?, ?>) accounts.get(store.get(null))).get(accountId);
        Field token = account.getClass().getDeclaredField("deviceToken");
        token.setAccessible(true);
        return token.get(account);
    }

    @Test
    public void registerBothStepsReachesDashboardWithAccountStored() throws Exception {
        // nanoTime makes the e-mail new on every run.
        String email = "new" + System.nanoTime() + "@example.com";
        LoginActivity launcher = TestSupport.open(LoginActivity.class, null);
        ViewPager pager = (ViewPager) launcher.findViewById(R.id.tuturialPager);
        // The tutorial pager has four pages; the first shows the first string of tuturial_pager
        // and hides its left arrow.
        assertEquals(4, pager.getAdapter().getCount());
        View page1 = pager.getChildAt(0);
        assertEquals(launcher.getResources().getStringArray(R.array.tuturial_pager)[0],
                ((TextView) page1.findViewById(R.id.tuturialText)).getText().toString());
        assertEquals(View.INVISIBLE, page1.findViewById(R.id.arrowLeft).getVisibility());
        RegistrationFirstStepActivity first = TestSupport.open(RegistrationFirstStepActivity.class, next(launcher, R.id.registerButton));
        type(first, R.id.loginEditText, email);
        type(first, R.id.passwordEditText, "secret1");
        TestSupport.click(first, R.id.loginButton);
        // The first step goes on only once the server answers, so the test waits for the next
        // Intent.
        RegistrationSecondStepActivity second = TestSupport.open(RegistrationSecondStepActivity.class, waitForNext(first));

        type(second, R.id.firstNameEditText, "Ann");
        type(second, R.id.lastNameEditText, "Owner");
        type(second, R.id.cityEditText, "Gdansk");
        type(second, R.id.petNameEditText, "Rex");
        type(second, R.id.breedEditText, "Labrador");
        TestSupport.click(second, R.id.maleRadio);
        ((SeekBar) second.findViewById(R.id.funSeekbar)).setProgress(3);
        TestSupport.click(second, R.id.birthDateEditText);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March; the check below accepts any day from 01 to 09 of March 2019.
        date.updateDate(2019, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date reach the form before photos are chosen.
        shadowOf(Looper.getMainLooper()).idle();
        // The pet's photo comes from the gallery and the owner's from the camera.
        choosePhoto(second, R.id.fotoDogImageView, 0);
        choosePhoto(second, R.id.fotoUserImageView, 1);
        TestSupport.click(second, R.id.saveButton);

        assertEquals(DashboardActivity.class.getName(), waitForNext(second).getComponent().getClassName());
        Account account = Account.listAll(Account.class).get(0);
        assertEquals("Ann", account.getFirstName());
        assertEquals("Rex", Pet.listAll(Pet.class).get(0).getName());
        String token = account.getAuthorizationToken();
        JSONObject pet = TestSupport.call("GET", "/client/accounts/" + account.getAccountId(), token, null)
                .getJSONObject("account").getJSONArray("petList").getJSONObject(0);
        assertEquals("MALE", pet.getString("sex"));
        assertEquals(4, pet.getInt("fun"));
        assertTrue(pet.getString("birthDate").startsWith("2019-03-0"));
        // The photos reach the server after the dashboard starts, so the test polls until both
        // small profile photos are there.
        TestSupport.idleUntil("both profile photos", () ->
                TestSupport.call("GET", "/client/accounts/" + account.getAccountId() + "/photos/profile/small", token, null).has("photo")
                && TestSupport.call("GET", "/client/pets/" + Pet.listAll(Pet.class).get(0).getPetId() + "/photos/profile/small", token, null).has("photo"));
    }

    @Test
    public void emailLoginShowsWrongPasswordThenOpensDashboardAndTheLauncherSkipsLoginAfter() throws Exception {
        User user = TestSupport.newUser("Bob", "Max", "MALE");
        LoginActivity launcher = TestSupport.open(LoginActivity.class, null);
        Intent[] toLogin = new Intent[1];
        // Each try taps the e-mail login button again and takes its Intent; the loop ends once
        // that Intent carries a deviceId from push registration.
        TestSupport.idleUntil("the push registration", () ->
                (toLogin[0] = next(launcher, R.id.loginEmailButton)).getStringExtra("deviceId") != null);
        LoginEmailActivity login = TestSupport.open(LoginEmailActivity.class, toLogin[0]);
        type(login, R.id.loginEditText, user.email);
        type(login, R.id.passwordEditText, "wrong1");
        TestSupport.click(login, R.id.loginButton);
        // A wrong password leaves the user on the screen with an error toast.
        TestSupport.idleUntil("the error", () -> login.getString(R.string.wrongLoginOrPAssword).equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.passwordEditText, user.password);
        TestSupport.click(login, R.id.loginButton);
        assertEquals(DashboardActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals(user.id, (long) Account.listAll(Account.class).get(0).getAccountId());
        // The deviceId handed to the login screen must be the token the server stored with the
        // account.
        assertEquals(toLogin[0].getStringExtra("deviceId"), deviceTokenOnServer(user.id));
        TestSupport.open(DashboardActivity.class, new Intent());
        // Opening the dashboard must not write the stored authorization token to the log.
        TestSupport.assertNotLogged(Account.listAll(Account.class).get(0).getAuthorizationToken());

        // the launcher with a stored account: the splash tutorial once, then the dashboard
        Intent splash = shadowOf(TestSupport.open(LoginActivity.class, null)).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(DashboardActivity.class.getName(),
                next(TestSupport.open(TutorialActivity.class, splash), R.id.nextButton).getComponent().getClassName());
        // A second launch skips the tutorial and starts the dashboard.
        Intent start = shadowOf(TestSupport.open(LoginActivity.class, null)).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void socialSignInWithFacebookRegistersAndWithGoogleLogsIn() throws Exception {
        LoginActivity launcher = TestSupport.open(LoginActivity.class, null);
        TestSupport.click(launcher, R.id.loginFacebookButton);
        TestSupport.click(launcher, R.id.loginGoogleButton);
        shadowOf(Looper.getMainLooper()).idle();
        // With no device account of either type, neither button starts a screen.
        assertNull("nobody is signed in on the device", shadowOf(launcher).getNextStartedActivity());

        String email = "fay" + System.nanoTime() + "@example.com";
        TestSupport.signInOnDevice("com.facebook.auth.login", email, "Fay", "Book");
        TestSupport.click(launcher, R.id.loginFacebookButton);
        RegistrationSecondStepActivity second = TestSupport.open(RegistrationSecondStepActivity.class, waitForNext(launcher));
        // A social registration arrives with the name filled in, so step two hides the name field
        // and only asks about the pet.
        assertEquals(View.GONE, second.findViewById(R.id.firstNameEditText).getVisibility());
        type(second, R.id.petNameEditText, "Rex");
        type(second, R.id.breedEditText, "Labrador");
        TestSupport.click(second, R.id.saveButton);
        assertEquals(DashboardActivity.class.getName(), waitForNext(second).getComponent().getClassName());
        Account account = Account.listAll(Account.class).get(0);
        JSONObject onServer = TestSupport.call("GET", "/client/accounts/" + account.getAccountId(), account.getAuthorizationToken(), null).getJSONObject("account");
        assertEquals(email + " Fay Book", onServer.getString("email") + " " + onServer.getString("firstName") + " " + onServer.getString("lastName"));
        // Social accounts get no change-password button in settings.
        assertEquals(View.GONE, TestSupport.open(SettingsActivity.class, null).findViewById(R.id.chengePasswordButton).getVisibility());
        // The launcher's splash for a social account carries the SPLASH_SCREEN_SOCIAL category.
        assertEquals(TuturialCategory.SPLASH_SCREEN_SOCIAL, shadowOf(TestSupport.open(LoginActivity.class, null))
                .getNextStartedActivity().getSerializableExtra("tuturialCategory"));

        // Clearing the local account makes the next sign-in start afresh. This user already exists
        // on the server, so the Google button goes straight to the dashboard and marks the stored
        // account social.
        Account.deleteAll(Account.class);
        User user = TestSupport.newUser("Gil", "Max", "MALE");
        TestSupport.signInOnDevice("com.google", user.email, "Gil", "Tester");
        TestSupport.click(launcher, R.id.loginGoogleButton);
        assertEquals(DashboardActivity.class.getName(), waitForNext(launcher).getComponent().getClassName());
        assertEquals(user.id, (long) Account.listAll(Account.class).get(0).getAccountId());
        assertTrue(Account.listAll(Account.class).get(0).getIsSocial());
    }

    @Test
    public void loginWithoutPetGoesToStepTwo() throws Exception {
        String email = "nopet" + System.nanoTime() + "@example.com";
        // The account is made with no pet, so login has to send the user to step two.
        JSONObject made = TestSupport.call("POST", "/client/accounts", null,
                new JSONObject().put("email", email).put("password", "secret1").toString());
        LoginEmailActivity login = fromLauncher(R.id.loginEmailButton, LoginEmailActivity.class);
        type(login, R.id.loginEditText, email);
        type(login, R.id.passwordEditText, "secret1");
        TestSupport.click(login, R.id.loginButton);
        Intent step2 = waitForNext(login);
        assertEquals(RegistrationSecondStepActivity.class.getName(), step2.getComponent().getClassName());
        // Step two gets the account id and the token as extras.
        assertEquals(made.getLong("accountId"), step2.getLongExtra("accountId", -1));
        assertNotNull(step2.getStringExtra("authorizationToken"));
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        User user = TestSupport.newUser("Cid", "Rex", "FEMALE");
        LoginEmailActivity login = fromLauncher(R.id.loginEmailButton, LoginEmailActivity.class);
        type(login, R.id.loginEditText, user.email);
        TestSupport.click(login, R.id.forgotPassword);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("the reset", () -> login.getString(R.string.resetPasswordSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", TestSupport.call("POST", "/common/tokens", null,
                "{\"email\":\"" + user.email + "\",\"password\":\"secret1\"}").optString("status"));
    }

    @Test
    public void logoutFromDrawerClearsAccountAndToken() {
        User user = TestSupport.newUser("Dan", "Rex", "MALE");
        DashboardActivity dashboard = TestSupport.open(DashboardActivity.class, TestSupport.logIn(user));
        String token = Account.listAll(Account.class).get(0).getAuthorizationToken();
        TestSupport.click(dashboard, R.id.logoutButton);
        Intent out = waitForNext(dashboard);
        // The logout Intent carries isLoggOut; opening LoginActivity with it removes the stored
        // Account and Pet rows.
        assertTrue(out.getBooleanExtra("isLoggOut", false));
        TestSupport.open(LoginActivity.class, out);
        assertEquals(0, Account.listAll(Account.class).size());
        assertEquals(0, Pet.listAll(Pet.class).size());
        assertEquals("0", TestSupport.call("GET", "/client/notifications/notSeenCount", token, null).optString("status"));
    }

    @Test
    public void unauthorizedBadgeLogsOut() {
        User user = TestSupport.newUser("Eve", "Rex", "MALE");
        Intent dashboardIntent = TestSupport.logIn(user);
        // The token is deleted on the server before the dashboard opens, so the dashboard's
        // requests run with a token the server no longer accepts. It then starts LoginActivity,
        // which clears the local account.
        TestSupport.call("DELETE", "/common/tokens", Account.listAll(Account.class).get(0).getAuthorizationToken(), null);
        Intent out = waitForNext(TestSupport.open(DashboardActivity.class, dashboardIntent));
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        TestSupport.open(LoginActivity.class, out);
        assertEquals(0, Account.listAll(Account.class).size());
    }
}
