/*
 * First registration screen with email and password fields. Each field hides the keyboard when it
 * loses focus. The button builds a new RegistrationRequest from the fields, the progress bar, this
 * activity and the API URL, and executes it only when both fields are non-empty. Otherwise it
 * shows one toast per empty field. Tapping the regulations text opens its URL in a browser.
 */
package belrerex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import belrerex.request.RegistrationRequest;
import belrerex.tools.Tools;

public class RegistrationFirstStepActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_step);
		
		FrameLayout loginButton = (FrameLayout) findViewById(R.id.loginButton);
		
		final EditText loginEditText = (EditText)findViewById(R.id.loginEditText);
		// Hides the soft keyboard when focus leaves the field, for example when moving to the
		// password field.
		loginEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus){
		        	Tools.hideKeyboard(v, RegistrationFirstStepActivity.this);
		        }
		    }
		});
		
		final EditText passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(!hasFocus){
		        	Tools.hideKeyboard(v, RegistrationFirstStepActivity.this);
		        }
		    }
		});
		
		// Kept in a local so the click listener can pass this activity as the request context and
		// toast context.
		final Activity activity = this;
		loginButton.setOnClickListener(new View.OnClickListener() {
			// Looked up once when the listener is created, which happens after setContentView, so
			// the view exists.
			final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
			
			public void onClick(View v) {
				// A new request object is made on every click, so repeated taps each run a
				// separate request.
				final RegistrationRequest registrationRequest = new RegistrationRequest();
				
				loginEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				progressBar.setProgress(0);
				registrationRequest.progressBar = progressBar;
				registrationRequest.email = loginEditText.getText().toString();
				registrationRequest.password = passwordEditText.getText().toString();
				registrationRequest.context = activity;
				
				// Only exact empty strings are rejected, so whitespace counts as input. Example:
				// both fields empty shows two toasts and sends nothing.
				if(!registrationRequest.email.equals("") && !registrationRequest.password.equals("")){
					registrationRequest.url = getString(R.string.api_url);
					registrationRequest.execute();
				} else {
					if(registrationRequest.email.equals("")){
						// The toast asks for the email address; the next one asks for the
						// password.
						Toast.makeText(activity, "Podaj adres email", Toast.LENGTH_LONG).show();
					}
					if(registrationRequest.password.equals("")){
						Toast.makeText(activity, "Podaj has\u0142o", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		TextView acceptRegulationsTextView = (TextView) findViewById(R.id.acceptRegulationsTextView); 
		acceptRegulationsTextView.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
			    // Opens the regulations URL from resources with ACTION_VIEW, so whichever app
			    // handles the link shows it.
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RegistrationFirstStepActivity.this.getString(R.string.regulations_url)));
			    startActivity(browserIntent);
			  }
			});
		
	}

}
