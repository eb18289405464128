/*
 * Builds the shared Gson instance and Retrofit RestAdapter once, when the application starts;
 * activities reach the REST API through getApiService.
 */
package belrerex.activities;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.SugarApp;

import java.util.Date;

import belrerex.rest.ApiService;
import belrerex.tools.RestTools;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class BelreRexApplication extends SugarApp {

	private ApiService apiService;

	public RestAdapter restAdapter;
	public Gson gson;

	public ApiService getApiService() {
		// Each call builds a new proxy; restAdapter is set in onCreate, which runs before any
		// activity is created.
		apiService = restAdapter.create(ApiService.class);
		return apiService;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Date fields are handled by the two RestTools adapters registered for Date.
		gson = new GsonBuilder()
				.registerTypeAdapter(Date.class,
						new RestTools.DateDeserializer())
				.registerTypeAdapter(Date.class, new RestTools.DateSerializer())
				.create();

		// Each request goes to the api_url endpoint, and BASIC log lines go to logcat under the
		// retrofit tag.
		restAdapter = new RestAdapter.Builder()
				.setEndpoint(getString(R.string.api_url))
				.setClient(new OkClient(RestTools.configureClient()))
				.setConverter(new GsonConverter(gson))
				.setLogLevel(RestAdapter.LogLevel.BASIC)
				.setLog(new RestAdapter.Log() {
					@Override
					public void log(String msg) {
						Log.i("retrofit", msg);
					}
				}).build();

	}

}
