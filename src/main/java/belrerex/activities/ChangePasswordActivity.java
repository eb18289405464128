/*
 * Sends the user's old and new password to the API and reports the outcome with toasts. The button
 * listener copies both fields into a ChangePasswordForm and passes it to changePassword. Its
 * Retrofit callback shows a success message or turns the server's error codes into messages.
 */
package belrerex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import belrerex.forms.ChangePasswordForm;
import belrerex.pojos.RestErrors;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePasswordActivity extends BelreRexActivity{

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
        FrameLayout chengePasswordButton = (FrameLayout) findViewById(R.id.chengePasswordButton);
        chengePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are looked up and read on each click, so the current text is sent.
                // Nothing is checked on the device, and empty fields go out as empty strings.
                EditText oldPasswordEditText =(EditText) findViewById(R.id.oldPasswordEditText);
                EditText newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);

                ChangePasswordForm changePasswordForm = new ChangePasswordForm();
                changePasswordForm.setNewPassword(newPasswordEditText.getText().toString());
                changePasswordForm.setOldPassword(oldPasswordEditText.getText().toString());

                changePassword(changePasswordForm);

            }
        });
    }

    public void goBack(View v) {
        super.onBackPressed();
    }

    public void changePassword(ChangePasswordForm changePasswordForm) {
        // The call is asynchronous. It carries the current account's authorization token, and the
        // callback reports the result.
        getApp().getApiService().changePassword(getCurrentAccount().getAuthorizationToken(), changePasswordForm, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.chengePasswordSuccess), Toast.LENGTH_LONG).show();

            }

            @Override
            public void failure(RetrofitError error) {
                // Errors without a server response, such as a failed connection, show no message.
                if (error.getResponse() != null) {

                    RestErrors restErrors = RestErrors.from(error);
                    // Every returned error is checked, so several matching codes can each show a
                    // toast. Codes other than 201, 202 and 233 are ignored.
                    for (RestErrors.RestError restError : restErrors.getErrors()) {
                        if (restError.getCode().equals("201")) {
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.passwordMustHaveMoreThen), Toast.LENGTH_LONG).show();
                        }
                        if (restError.getCode().equals("202")) {
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.passwordMustHaveLessThen), Toast.LENGTH_LONG).show();
                        }
                        if (restError.getCode().equals("233")) {
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.invalidOldPassword), Toast.LENGTH_LONG).show();
                        }
                    }

                }

            }
        });
    }
}
