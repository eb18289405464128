// Stand-in for Google Play services' Google+ sign-in (com.google.android.gms.plus.PlusClient): a sign-in service
// with no network; it connects as the person signed in to Google on the device (an account of type "com.google"
// in the AccountManager, with user data "firstName" and "lastName"), and fails with nobody signed in.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Google+ client stand-in.
 */
public class PlusClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private Account account;

    private PlusClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    /** Connects at once as the person signed in on the device, or reports the failure with nobody signed in. */
    public void connect() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            failedListener.onConnectionFailed(new ConnectionResult());
            return;
        }
        account = accounts[0];
        callbacks.onConnected(null);
    }

    public String getAccountName() {
        return account.name;
    }

    public Person getCurrentPerson() {
        AccountManager accounts = AccountManager.get(context);
        return new Person(accounts.getUserData(account, "firstName"), accounts.getUserData(account, "lastName"));
    }

    public static class Builder {

        private final Context context;
        private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
        private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }
}
