package belrerex.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import belrerex.adapters.ViewPagerAdapter;
import belrerex.enums.TuturialCategory;
import belrerex.pojos.Account;
import belrerex.pojos.Settings;

/**
 * Launcher. With "isLoggOut" it clears the stored account first. A stored account goes on to the
 * dashboard (through the splash tutorial while Settings.isSplashScreen); otherwise it shows the
 * tutorial pager, registers with GCM and offers e-mail login and registration.
 */
public class LoginActivity extends BelreRexActivity {
	/** The push registration id handed on as "deviceId"; null until GCM has answered. */
	private String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("isLoggOut", false)) {
			logOut();
			// a fresh task, so back does not return to the screens of the old account
			startActivity(new Intent(this, LoginActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			return;
		}
		Account account = getCurrentAccount();
		if (account != null) {
			// no Settings row yet means the defaults, where the splash screen is on
			Settings settings = Settings.getCurrentSetting(account.getAccountId());
			Intent intent = new Intent(this, DashboardActivity.class);
			if (settings == null || settings.isSplashScreen()) {
				intent = new Intent(this, TutorialActivity.class);
				intent.putExtra("tuturialCategory", account.getIsSocial()
						? TuturialCategory.SPLASH_SCREEN_SOCIAL : TuturialCategory.SPLASH_SCREEN);
			}
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		((ViewPager) findViewById(R.id.tuturialPager)).setAdapter(new ViewPagerAdapter(this,
				getResources().getStringArray(R.array.tuturial_pager), new int[] {R.drawable.psychical_big,
						R.drawable.fun_big, R.drawable.education_big, R.drawable.health_big}));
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
				startActivity(new Intent(LoginActivity.this, LoginEmailActivity.class).putExtra("deviceId", deviceId));
			}
		});
		findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, RegistrationFirstStepActivity.class));
			}
		});
	}
}
