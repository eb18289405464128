/*
 * Loads the signed-in account with its stored token, keeps the returned Account and its first Pet
 * in fields, and copies them into the registration form. Only after that load does it wire the
 * breed search and the save button, so save never runs on null objects. Save copies the form back
 * into those same objects and sends the account first, then the pet, each with the same token. The
 * four seekbars share one 8-step scale, and the birth date moves between field and Pet as
 * yyyy-MM-dd text in both directions.
 */
package belrerex.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.elvoro.comboseekbar.ComboSeekBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import belrerex.pojos.Account;
import belrerex.pojos.Address;
import belrerex.pojos.Pet;
import belrerex.pojos.enums.Sex;
import belrerex.request.GetBreedListRequest;
import belrerex.request.GetBreedRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edits my profile and my pet in the registration form (layout activity_second_step): loads both
 * from the server, saves them with updateAccount and updatePet, then renames the stored Account and
 * Pet rows and opens a new dashboard, which shows the new names.
 */
public class AccountUpdateActivity extends BelreRexActivity implements GetBreedListRequest.AsyncResponse {

	/**
	 * Set by the getAccount answer; null until then.
	 */
	private Account account;
	/**
	 * The pet being edited, taken from the same answer; null until then.
	 */
	private Pet pet;
	private ProgressBar progressBar;
	private AutoCompleteTextView breedEditText;
	private EditText birthDateEditText;
	private ComboSeekBar activitySeekbar, educationSeekbar, funSeekbar, healthSeekbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_step);
		// This screen does not edit photos, so the registration layout's two photo views are
		// hidden.
		findViewById(R.id.fotoDogImageView).setVisibility(View.GONE);
		findViewById(R.id.fotoUserImageView).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.registerProfileProgressBar);
		breedEditText = (AutoCompleteTextView) findViewById(R.id.breedEditText);
		birthDateEditText = (EditText) findViewById(R.id.birthDateEditText);
		activitySeekbar = seekBar(R.id.activitySeekbar);
		educationSeekbar = seekBar(R.id.educationSeekbar);
		funSeekbar = seekBar(R.id.funSeekbar);
		healthSeekbar = seekBar(R.id.healthSeekbar);

		// The spinner stays until getAccount answers, whether it succeeds or fails.
		progressBar.setVisibility(View.VISIBLE);
		getApp().getApiService().getAccount(getCurrentAccount().getAuthorizationToken(),
				getCurrentAccount().getAccountId(), new MyCallback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) {
				progressBar.setVisibility(View.GONE);
				account = apiResponse.getAccount();
				// The first pet in the list is the one edited, so the account needs at least one
				// pet here.
				pet = account.getPetList().get(0);
				showAccount();
			}

			@Override
			public void failure(RetrofitError error) {
				progressBar.setVisibility(View.GONE);
				Log.w("Get account fail", error.getMessage());
			}
		});
	}

	// the same 8 steps as registration; progress 0..7 is stored as 1..8
	private ComboSeekBar seekBar(int id) {
		ComboSeekBar seekBar = (ComboSeekBar) findViewById(id);
		seekBar.setMax(7);
		seekBar.setAdapter(Arrays.asList("1", "2", "3", "4", "5", "6", "7", getString(R.string.moreThen) + " 7"));
		return seekBar;
	}

	private void setField(int id, String text) {
		((EditText) findViewById(id)).setText(text);
	}

	private String fieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	// fills the form, then lets the breed field and the save button work
	private void showAccount() {
		setField(R.id.firstNameEditText, account.getFirstName());
		setField(R.id.lastNameEditText, account.getLastName());
		setField(R.id.vetDescriptionEditText, account.getDescription());
		setField(R.id.countryEditText, account.getAddress().getCountry());
		setField(R.id.cityEditText, account.getAddress().getCity());
		setField(R.id.streetEditText, account.getAddress().getStreet());
		setField(R.id.zipCodeEditText, account.getAddress().getZipCode());
		setField(R.id.petNameEditText, pet.getName());
		// With no birth date the field stays empty; save then fails to parse it and the date stays
		// null.
		if (pet.getBirthDate() != null)
			birthDateEditText.setText(new SimpleDateFormat("yyyy-MM-dd").format(pet.getBirthDate()));
		((RadioButton) findViewById(pet.getSex() == Sex.MALE ? R.id.maleRadio : R.id.femaleRadio)).setChecked(true);
		// Stored values 1..8 become progress 0..7: a physical activity of 3 sets progress 2, which
		// shows the label "3".
		activitySeekbar.setProgress(pet.getPhysicalActivity() - 1);
		educationSeekbar.setProgress(pet.getLearning() - 1);
		funSeekbar.setProgress(pet.getFun() - 1);
		healthSeekbar.setProgress(pet.getHealth() - 1);

		// every typed breed is looked up; its first match becomes pet.breedId
		breedEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				GetBreedListRequest getBreedListRequest = new GetBreedListRequest();
				getBreedListRequest.context = AccountUpdateActivity.this;
				getBreedListRequest.url = getString(R.string.api_url);
				getBreedListRequest.seekingString = s.toString();
				getBreedListRequest.breedEditText = breedEditText;
				getBreedListRequest.progressBar = (ProgressBar) findViewById(R.id.breedProgressBar);
				getBreedListRequest.pet = pet;
				getBreedListRequest.delegate = AccountUpdateActivity.this;
				getBreedListRequest.execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Puts the pet's current breed into the breed field, looked up by its id sent as text.
		GetBreedRequest getBreedRequest = new GetBreedRequest();
		getBreedRequest.context = this;
		getBreedRequest.url = getString(R.string.api_url);
		getBreedRequest.breedId = String.valueOf(pet.getBreedId());
		getBreedRequest.textView = breedEditText;
		getBreedRequest.execute();

		// Wired only here, after account and pet are set, because save reads and changes both.
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
	}

	@Override
	public void processGetBreedIdFinish(String breedId) {
		// Only logs the id; nothing on the form changes.
		Log.i("Breed id", breedId);
	}

	/**
	 * Copies every form field back into account, its address and pet, then sends them; the local
	 * rows are only touched once both requests succeed.
	 */
	private void save() {
		account.setFirstName(fieldText(R.id.firstNameEditText));
		account.setLastName(fieldText(R.id.lastNameEditText));
		account.setDescription(fieldText(R.id.vetDescriptionEditText));
		Address address = account.getAddress();
		address.setCountry(fieldText(R.id.countryEditText));
		address.setCity(fieldText(R.id.cityEditText));
		address.setStreet(fieldText(R.id.streetEditText));
		address.setZipCode(fieldText(R.id.zipCodeEditText));
		pet.setName(fieldText(R.id.petNameEditText));
		try {
			// An empty or unparsable field throws ParseException, which is only printed, so the
			// pet keeps its previous birth date.
			pet.setBirthDate(new SimpleDateFormat("yyyy-MM-dd").parse(birthDateEditText.getText().toString()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Female whenever the male button is not checked.
		pet.setSex(((RadioButton) findViewById(R.id.maleRadio)).isChecked() ? Sex.MALE : Sex.FEMALE);
		// Progress back to the 1..8 scale: progress 4 is stored as 5.
		pet.setPhysicalActivity((short) (activitySeekbar.getProgress() + 1));
		pet.setLearning((short) (educationSeekbar.getProgress() + 1));
		pet.setFun((short) (funSeekbar.getProgress() + 1));
		pet.setHealth((short) (healthSeekbar.getProgress() + 1));

		progressBar.setVisibility(View.VISIBLE);
		// Final so both nested callbacks send the same token.
		final String authorizationToken = getCurrentAccount().getAuthorizationToken();
		getApp().getApiService().updateAccount(authorizationToken, account, new MyCallback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) {
				// The pet is sent only after the account update succeeded; a failure of either
				// request ends in saveFailed.
				getApp().getApiService().updatePet(authorizationToken, pet.getId(), pet, new MyCallback<ApiResponse>() {
					@Override
					public void success(ApiResponse apiResponse, Response response) {
						progressBar.setVisibility(View.GONE);
						// Only first name, last name and pet name reach the locally stored rows;
						// the other edited fields are not written to them.
						Account currentAccount = getCurrentAccount();
						currentAccount.setFirstName(account.getFirstName());
						currentAccount.setLastName(account.getLastName());
						currentAccount.save();
						Pet currentPet = currentAccount.getCurrentPet();
						currentPet.setName(pet.getName());
						currentPet.save();
						Toast.makeText(AccountUpdateActivity.this, getString(R.string.saved), Toast.LENGTH_LONG).show();
						// This screen is not finished, so it stays below the new dashboard.
						startActivity(new Intent(AccountUpdateActivity.this, DashboardActivity.class));
					}

					@Override
					public void failure(RetrofitError error) {
						saveFailed(error);
					}
				});
			}

			@Override
			public void failure(RetrofitError error) {
				saveFailed(error);
			}
		});
	}

	private void saveFailed(RetrofitError error) {
		// Hides the spinner that save showed, whichever of the two requests failed.
		progressBar.setVisibility(View.GONE);
		Log.w("Update account fail", error.getMessage());
		Toast.makeText(this, "Not saved", Toast.LENGTH_LONG).show();
	}

	// android:onClick of birthDateEditText; no future dates
	public void onClickSetBirthDate(View view) {
		// The dialog opens on today's date.
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker counts months from 0, so 1 is added; the parts are not zero-padded,
				// and save's yyyy-MM-dd parse still reads them.
				birthDateEditText.setText(year + "-" + (month + 1) + "-" + day);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		dialog.show();
	}

	// go back to the previous screen
	public void goBack(View v) {
		super.onBackPressed();
	}
}
