/*
 * Signs a user in with email and password. Login takes two requests: the first exchanges the form
 * for a token, account id and XMPP password, and the second loads that account with the token. An
 * account that already has pets is completed and passed to logIn. An account without pets is sent
 * to the second registration step, with the data that step needs passed as intent extras. A
 * forgot-password link asks for confirmation and then runs a password reset request for the email
 * typed in the login field.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import belrerex.forms.CreateTokenForm;
import belrerex.forms.CreateTokenResponse;
import belrerex.pojos.RestErrors;
import belrerex.pojos.enums.DeviceType;
import belrerex.request.ResetPasswordRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;
import belrerex.tools.Tools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginEmailActivity extends BelreRexActivity {
    /**
     * Taken from the "deviceId" extra; it is null when the starting intent carries no such extra,
     * and it is sent as-is in the login form.
     */
    private String deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        deviceToken = getIntent().getStringExtra("deviceId");
        final EditText loginEditText = (EditText) findViewById(R.id.loginEditText);
        loginEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Hides the keyboard whenever either field loses focus.
                if(!hasFocus)
                    Tools.hideKeyboard(view, LoginEmailActivity.this);
            }
        });
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus)
                    Tools.hideKeyboard(view, LoginEmailActivity.this);
            }
        });
        FrameLayout loginButton = (FrameLayout) findViewById(R.id.loginButton);

        // Kept as a final local so the anonymous listeners below can use the activity as their
        // Context.
        final LoginEmailActivity activity = this;
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = loginEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                // Only empty strings are rejected, so a field holding just spaces still counts as
                // filled in.
                if(!email.equals("") && !password.equals("")) {
                    CreateTokenForm createTokenForm = new CreateTokenForm();
                    createTokenForm.setDeviceToken(deviceToken);
                    createTokenForm.setEmail(email);
                    createTokenForm.setPassword(password);
                    createTokenForm.setDeviceType(DeviceType.ANDROID);

                    authentication(createTokenForm);
                }
                else {
                    // Both checks run, so with both fields empty the user gets two toasts, one for
                    // each field.
                    if(email.equals(""))
                        Toast.makeText(activity, getString(R.string.enterYourEmailAddress), Toast.LENGTH_LONG).show();
                    if(password.equals(""))
                        Toast.makeText(activity, getString(R.string.enterYourPassword), Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset is tied to the typed email, so nothing is asked or sent while the
                // login field is empty.
                if(loginEditText.getText().toString().equals("")) {
                    Toast.makeText(activity, getString(R.string.enterYourEmailAddressToResetPassword), Toast.LENGTH_LONG).show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.createNewPassword))
                            .setMessage(getString(R.string.AreYouSureChangePassword))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest();
                                            resetPasswordRequest.context = LoginEmailActivity.this;
                                            // The email is read again when Yes is pressed, not
                                            // when the link was tapped.
                                            resetPasswordRequest.email = loginEditText.getText().toString();
                                            // The reset request gets the API base URL from
                                            // resources and the shared progress bar to show while
                                            // it runs.
                                            resetPasswordRequest.url = getString (R.string.api_url);
                                            resetPasswordRequest.progressBar = progressBar;
                                            resetPasswordRequest.execute();
                                        }
                            })
                            .setNegativeButton(getString(R.string.no), null)						//Do nothing on no
                            .show();
                }
            }
        });
    }

    /**
     * Runs the two-step login; the second request starts only inside the first one's success
     * callback.
     */
    private void authentication(final CreateTokenForm createTokenForm) {
        getApp().getApiService().authentication(createTokenForm, new MyCallback<CreateTokenResponse>() {
            @Override
            public void success(final CreateTokenResponse response, Response r) {
                // Uses the token and account id from the authentication response to fetch the full
                // account.
                getApp().getApiService().getAccount(response.getToken(), response.getAccountId(), new MyCallback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse getAccountResponse, Response r) {
                        Log.w("Get account success", "");
                        // accounts without pets still have to finish registration
                        if(getAccountResponse.getAccount().getPetList().size() > 0) {
                            // Copies the token, XMPP password and the non-social flag onto the
                            // fetched account before logIn, because the account response does not
                            // carry them.
                            getAccountResponse.getAccount().setAuthorizationToken(response.getToken());
                            getAccountResponse.getAccount().setXmppPassword(response.getXmppPassword());
                            getAccountResponse.getAccount().setIsSocial(false);
                            logIn(getAccountResponse.getAccount(), response.getToken(), response.getXmppPassword());
                        }
                        else {
                            Intent intent = new Intent(LoginEmailActivity.this, RegistrationSecondStepActivity.class);
                            intent.putExtra("authorizationToken", response.getToken());
                            intent.putExtra("email", createTokenForm.getEmail());
                            intent.putExtra("accountId", getAccountResponse.getAccount().getId());
                            // isSocial is passed as the String "false", not as a boolean, so the
                            // receiving screen has to read it as a string extra.
                            intent.putExtra("isSocial", String.valueOf(false));
                            intent.putExtra("firstName", getAccountResponse.getAccount().getFirstName());
                            intent.putExtra("lastName", getAccountResponse.getAccount().getLastName());
                            intent.putExtra("xmppPassword", response.getXmppPassword());
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failed account fetch is only logged, so the user sees no message and
                        // stays on this screen.
                        Log.w("Get account fail", retrofitError.getMessage());
                    }
                });
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Errors without an HTTP response, such as network failures, show nothing. With a
                // response, only a first error code of "207" shows the wrong-credentials toast.
                if(retrofitError.getResponse() != null) {
                    RestErrors errors = RestErrors.from(retrofitError);
                    if(errors.getErrors().size() > 0 && errors.getErrors().get(0).getCode().equals("207"))
                        Toast.makeText(LoginEmailActivity.this, getString(R.string.wrongLoginOrPAssword), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
