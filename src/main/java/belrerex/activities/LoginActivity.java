/*
 * Chooses in onCreate between three paths, each ending in a return or in a fully wired sign-in
 * screen: log out and restart, forward a stored account, or build the sign-in screen. The push id
 * fetched in the background is kept in deviceId and handed both to the e-mail login screen and
 * into the token form of a social sign-in. Facebook and Google each gather an e-mail and the
 * person's names and meet in socialLogIn, which asks the server for a token and then fetches the
 * account to choose between logging in and finishing registration.
 */
package belrerex.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import belrerex.adapters.ViewPagerAdapter;
import belrerex.enums.TuturialCategory;
import belrerex.forms.CreateTokenForm;
import belrerex.forms.CreateTokenResponse;
import belrerex.pojos.Account;
import belrerex.pojos.Settings;
import belrerex.pojos.enums.DeviceType;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;

import retrofit.client.Response;

/**
 * Launcher. With "isLoggOut" it clears the stored account first. A stored account goes on to the
 * dashboard (through the splash tutorial while Settings.isSplashScreen); otherwise it shows the
 * tutorial pager, registers with GCM and offers e-mail login, registration and sign-in with
 * Facebook or Google.
 */
public class LoginActivity extends BelreRexActivity {
	/** The push registration id handed on as "deviceId"; null until GCM has answered. */
	private String deviceId;
	private PlusClient plusClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("isLoggOut", false)) {
			// The restart intent carries no isLoggOut extra, so the new instance does not log out
			// again and goes on to the normal checks.
			logOut();
			// a fresh task, so back does not return to the screens of the old account
			startActivity(new Intent(this, LoginActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			// finish and return keep the rest of onCreate from running on this instance, which
			// never set a content view.
			finish();
			return;
		}
		Account account = getCurrentAccount();
		if (account != null) {
			// no Settings row yet means the defaults, where the splash screen is on
			Settings settings = Settings.getCurrentSetting(account.getAccountId());
			// Dashboard by default; the splash check below can replace it.
			Intent intent = new Intent(this, DashboardActivity.class);
			if (settings == null || settings.isSplashScreen()) {
				intent = new Intent(this, TutorialActivity.class);
				// Social accounts get their own splash tutorial category.
				intent.putExtra("tuturialCategory", account.getIsSocial()
						? TuturialCategory.SPLASH_SCREEN_SOCIAL : TuturialCategory.SPLASH_SCREEN);
			}
			startActivity(intent);
			finish();
			return;
		}
		// Reached only when no account is stored.
		setContentView(R.layout.activity_login);
		((ViewPager) findViewById(R.id.tuturialPager)).setAdapter(new ViewPagerAdapter(this,
				getResources().getStringArray(R.array.tuturial_pager), new int[] {R.drawable.psychical_big,
						R.drawable.fun_big, R.drawable.education_big, R.drawable.health_big}));
		// GCM registration blocks on the network, so it runs off the main thread and onPostExecute
		// stores the id back on the main thread; on IOException it returns null, leaving deviceId
		// null.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return GoogleCloudMessaging.getInstance(LoginActivity.this).register(getString(R.string.gcm_sender_id));
				} catch (IOException e) {
					Log.w("GCM register fail", String.valueOf(e.getMessage()));
					return null;
				}
			}

			@Override
			protected void onPostExecute(String registrationId) {
				deviceId = registrationId;
			}
		}.execute();
		findViewById(R.id.loginEmailButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// deviceId is passed as it is at this moment: null if GCM has not answered yet or
				// has failed.
				startActivity(new Intent(LoginActivity.this, LoginEmailActivity.class).putExtra("deviceId", deviceId));
			}
		});
		findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, RegistrationFirstStepActivity.class));
			}
		});
		findViewById(R.id.loginFacebookButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// true lets the Facebook SDK show its login screen; that screen's result comes
				// back through onActivityResult below.
				Session.openActiveSession(LoginActivity.this, true, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						// The callback can fire for several session states; only an opened session
						// goes on to fetch the user.
						if (session.isOpened()) {
							Request.newMeRequest(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, com.facebook.Response response) {
									// A null user, as when the me request fails, ends the flow
									// with no message.
									if (user != null)
										socialLogIn(true, (String) user.getProperty("email"), user.getFirstName(), user.getLastName());
								}
							}).executeAsync();
						}
					}
				});
			}
		});
		// Built once here; the Google button only connects it, and onConnected then reads the
		// signed-in person's names and the account e-mail.
		plusClient = new PlusClient.Builder(this, new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				Person.Name name = plusClient.getCurrentPerson().getName();
				socialLogIn(false, plusClient.getAccountName(), name.getGivenName(), name.getFamilyName());
			}

			@Override
			public void onDisconnected() {
			}
		}, new GooglePlayServicesClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				// A failed connection is only logged; no sign-in follows.
				Log.w("Google sign-in fail", "");
			}
		}).build();
		findViewById(R.id.loginGoogleButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				plusClient.connect();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the Facebook login screen answers here
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * On from a Facebook or Google sign-in as LoginEmailActivity goes on from an e-mail login, but
	 * social: the service's token for the e-mail, then the dashboard for an account with a pet, or
	 * registration step 2 with the service's names.
	 */
	private void socialLogIn(boolean facebook, final String email, final String firstName, final String lastName) {
		// No password is set here, unlike the e-mail login, and the device token may still be null
		// if GCM has not answered.
		CreateTokenForm createTokenForm = new CreateTokenForm();
		createTokenForm.setEmail(email);
		createTokenForm.setDeviceToken(deviceId);
		createTokenForm.setDeviceType(DeviceType.ANDROID);
		MyCallback<CreateTokenResponse> callback = new MyCallback<CreateTokenResponse>() {
			@Override
			public void success(final CreateTokenResponse response, Response r) {
				// The token from the first answer authorizes the account fetch.
				getApp().getApiService().getAccount(response.getToken(), response.getAccountId(), new MyCallback<ApiResponse>() {
					@Override
					public void success(ApiResponse getAccountResponse, Response r) {
						Account account = getAccountResponse.getAccount();
						// A pet means registration was completed, so the account is marked social
						// and logged in with the token and XMPP password; with no pet the user
						// goes to step 2 with everything it needs, including the service's names,
						// and isSocial travels as the string "true".
						if (account.getPetList().size() > 0) {
							account.setIsSocial(true);
							logIn(account, response.getToken(), response.getXmppPassword());
						} else {
							startActivity(new Intent(LoginActivity.this, RegistrationSecondStepActivity.class)
									.putExtra("authorizationToken", response.getToken()).putExtra("email", email)
									.putExtra("accountId", account.getId()).putExtra("isSocial", String.valueOf(true))
									.putExtra("firstName", firstName).putExtra("lastName", lastName)
									.putExtra("xmppPassword", response.getXmppPassword()));
						}
					}
				});
			}
		};
		// facebook picks the endpoint; the same callback handles either answer.
		if (facebook)
			getApp().getApiService().authenticationByFacebook(createTokenForm, callback);
		else
			getApp().getApiService().authenticationByGoogle(createTokenForm, callback);
	}
}
