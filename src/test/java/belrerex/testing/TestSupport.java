package belrerex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import belrerex.activities.DashboardActivity;
import belrerex.activities.LoginEmailActivity;
import belrerex.activities.R;
import belrerex.pojos.Account;
import belrerex.stubserver.StubServer;

/**
 * Shared steps of the tests: the stub server on 127.0.0.1:8080, users made on it, logging in
 * through the app's own e-mail login, and waiting for the app's background work.
 */
public final class TestSupport {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /** A user made on the stub server: registered, with owner name and one pet. */
    public static final class User {
        public long id;
        public long petId;
        public String email, password = "secret1", token, xmppUsername, xmppPassword, firstName;
    }

    public static void startServer() {
        try (Socket ignored = new Socket("127.0.0.1", 8080)) {
            return;
        } catch (Exception notRunning) {
            StubServer.start(8080);
        }
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.interrupted();
            }
        }
    }

    /** Calls the stub server directly (setup and checks), returning its JSON answer. */
    public static JSONObject call(String method, String path, String token, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("X-AUTH-TOKEN", token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }

    /** Registers a user with an owner profile and a pet (what registration steps 1 and 2 send). */
    public static User newUser(String firstName, String petName, String sex) {
        User u = newUserWithoutPet(firstName);
        try {
            u.petId = Long.parseLong(call("POST", "/client/pets", u.token, new JSONObject().put("name", petName)
                    .put("sex", sex).put("breedId", 1).put("birthDate", "2020-01-01T00:00:00+0000")
                    .toString()).getString("petId"));
            return u;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a user with an owner profile and no pet. */
    public static User newUserWithoutPet(String firstName) {
        startServer();
        try {
            User u = new User();
            u.firstName = firstName;
            u.email = firstName.toLowerCase() + COUNTER.incrementAndGet() + "." + System.nanoTime() + "@example.com";
            JSONObject r = call("POST", "/client/accounts", null,
                    new JSONObject().put("email", u.email).put("password", u.password).toString());
            u.id = Long.parseLong(r.getString("accountId"));
            u.token = r.getString("authorizationToken");
            u.xmppUsername = r.getString("xmppId");
            u.xmppPassword = r.getString("xmppPassword");
            call("PUT", "/client/accounts", u.token, new JSONObject().put("email", u.email)
                    .put("firstName", firstName).put("lastName", "Tester").put("description", "About " + firstName)
                    .put("address", new JSONObject().put("country", "PL").put("city", "Gdansk")
                            .put("street", "Long 1").put("zipCode", "80-001")).toString());
            return u;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes two users friends through the server's invitation and acceptance. */
    public static void befriend(User a, User b) {
        call("POST", "/client/friends/" + b.id, a.token, null);
        call("PUT", "/client/friends/" + a.id + "/accept", b.token, null);
    }

    /** Logs in through the app's e-mail login screen; returns the dashboard intent it starts. */
    public static Intent logIn(User u) {
        LoginEmailActivity login = Robolectric.buildActivity(LoginEmailActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEditText)).setText(u.email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(u.password);
        login.findViewById(R.id.loginButton).performClick();
        idleUntil("the stored account", () -> Account.listAll(Account.class).size() == 1);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Signs a person in to a sign-in service on the device: an account of the type that service's stand-in reads. */
    public static void signInOnDevice(String accountType, String email, String firstName, String lastName) {
        Bundle names = new Bundle();
        names.putString("firstName", firstName);
        names.putString("lastName", lastName);
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new android.accounts.Account(email, accountType), null, names);
    }

    /** Builds and shows a screen with the given intent. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A fling that leaves row 9, past the paging row 8 of a first page, as the last one shown. */
    public static void scrollPastFirstPage(ListView list) {
        shadowOf(list).getOnScrollListener().onScroll(new ListView(list.getContext()) {
            public int getLastVisiblePosition() {
                return 9;
            }
        }, 0, 10, 11);
    }

    /** Fails where the app has written the given secret to the system log. */
    public static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.tag + ": " + item.msg, String.valueOf(item.msg).contains(secret));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    private TestSupport() {
    }
}
