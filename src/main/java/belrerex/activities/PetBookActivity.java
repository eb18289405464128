/*
 * Builds the pet search-filter screen, with sex, breed, distance and age filters. Each filter has
 * a checkbox image that flips its boolean flag and hides or shows its control. Typing a breed
 * starts a new GetBreedListRequest on each text change, and the latest request holds the chosen
 * breedId. On Next, the enabled filters become string extras, along with the last known location,
 * and PetBookServiceAndroid is started with them. The header also shows the unread-chat and
 * unseen-notification badges from BelreRexActivity.
 */
package belrerex.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.elvoro.comboseekbar.ComboSeekBar;

import java.util.Arrays;
import java.util.List;

import belrerex.items.SegmentedControlButton;
import belrerex.request.GetBreedListRequest;

@SuppressWarnings("deprecation")
public class PetBookActivity extends BelreRexActivity {

	/**
	 * Each flag is true while its filter is included in the search; the Next handler reads all
	 * four.
	 */
	boolean isSex = true;
	boolean isDistance = true;
	boolean isAge = true;
	boolean isBreed = true;

	AutoCompleteTextView breedEditText;
	/**
	 * Replaced on every text change; Next reads breedId only from the most recent request, so a
	 * breed resolved by an earlier request is dropped once the text changes again.
	 */
	GetBreedListRequest getBreedListRequest;
	Context context;

	/** The tracker. */
	private EasyTracker easyTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the layout set by super.onCreate.
		setContentView(R.layout.activity_pet_book);
		// Paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		context = this;

		final TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getString(R.string.petBook));

		final TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
		getUnReadMessagesCount(unReadMessagesTextView);

		setMessageButtonEvent();

		ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);

		notificationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PetBookActivity.this,
						NotificationListActivity.class);
				startActivity(intent);
			}
		});

		getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));

		final SegmentedControlButton femaleRadio = (SegmentedControlButton) findViewById(R.id.femaleRadio);
		// Starting with a checked button keeps getCheckedRadioButtonId from returning -1;
		// otherwise the Next handler would look up a missing view and throw.
		femaleRadio.setChecked(true);

		breedEditText = (AutoCompleteTextView) findViewById(R.id.breedEditText);
		breedEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// A new task object is built each time because an AsyncTask can execute only once;
				// several requests can therefore be running at the same time.
				getBreedListRequest = new GetBreedListRequest();
				getBreedListRequest.context = context;
				getBreedListRequest.url = getString(R.string.api_url);
				getBreedListRequest.seekingString = breedEditText.getText()
						.toString();
				getBreedListRequest.breedEditText = breedEditText;
				getBreedListRequest.progressBar = (ProgressBar) findViewById(R.id.breedProgressBar);
				getBreedListRequest.execute();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});

		final ComboSeekBar distanceComboSeekBar = (ComboSeekBar) findViewById(R.id.distanceComboSeekBar);
		final List<String> distanceSteps = Arrays.asList("0-5", "6-20", "21-50",
				"51-100", ">100");
		distanceComboSeekBar.incrementProgressBy(1);
		// A max of 4 gives five positions, 0 to 4, one per label, so progress indexes
		// distanceSteps directly.
		distanceComboSeekBar.setMax(4);
		distanceComboSeekBar.setAdapter(distanceSteps);

		final TextView distanceTextView = (TextView) findViewById(R.id.distanceTextView);

		distanceComboSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The label updates only when the thumb is released: position 2 shows
						// 21-50 followed by the kilometers string.
						distanceTextView.setText(distanceSteps.get(seekBar
								.getProgress()) + " "+getString(R.string.kilometers));

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});

		final ComboSeekBar ageSeekbar = (ComboSeekBar) findViewById(R.id.ageSeekbar);
		final List<String> ageSteps = Arrays.asList("0-1", "2-4", "5-7",
				"8-10", ">10");
		ageSeekbar.incrementProgressBy(1);
		ageSeekbar.setMax(4);
		// Same five-position layout as distance, with progress indexing ageSteps.
		ageSeekbar.setAdapter(ageSteps);

		final TextView ageTextView = (TextView) findViewById(R.id.ageTextView);

		ageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ageTextView.setText(ageSteps.get(seekBar.getProgress())
						+ " "+getString(R.string.age));

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		final FrameLayout sexFrameLayout = (FrameLayout) findViewById(R.id.sexFrameLayout);
		final ImageView sexCheckBox = (ImageView) findViewById(R.id.sexCheckBox);

		sexCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Unchecking hides the sex control, so the Next handler sends no sex extra.
				if (isSex) {
					isSex = false;
					sexCheckBox.setImageDrawable(getResources().getDrawable(
							R.drawable.white_uncheck));
					sexFrameLayout.setVisibility(View.GONE);
				} else {
					isSex = true;
					sexCheckBox.setImageDrawable(getResources().getDrawable(
							R.drawable.white_check));

					sexFrameLayout.setVisibility(View.VISIBLE);

				}

			}
		});

		final ImageView distanceCheckBox = (ImageView) findViewById(R.id.distanceCheckBox);

		distanceCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Unchecking hides both the seek bar and its label, and the Next handler then
				// skips distance.
				if (isDistance) {
					isDistance = false;
					distanceCheckBox.setImageDrawable(getResources()
							.getDrawable(R.drawable.white_uncheck));
					distanceComboSeekBar.setVisibility(View.GONE);
					distanceTextView.setVisibility(View.GONE);
				} else {
					isDistance = true;
					distanceCheckBox.setImageDrawable(getResources()
							.getDrawable(R.drawable.white_check));

					distanceComboSeekBar.setVisibility(View.VISIBLE);
					distanceTextView.setVisibility(View.VISIBLE);

				}

			}
		});

		final ImageView ageCheckBox = (ImageView) findViewById(R.id.ageCheckBox);

		ageCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Unchecking hides both the age seek bar and its label, and the Next handler then
				// skips age.
				if (isAge) {
					isAge = false;
					ageCheckBox.setImageDrawable(getResources().getDrawable(
							R.drawable.white_uncheck));
					ageSeekbar.setVisibility(View.GONE);
					ageTextView.setVisibility(View.GONE);
				} else {
					isAge = true;
					ageCheckBox.setImageDrawable(getResources().getDrawable(
							R.drawable.white_check));

					ageSeekbar.setVisibility(View.VISIBLE);

					ageTextView.setVisibility(View.VISIBLE);

				}

			}
		});

		final ImageView breedCheckBox = (ImageView) findViewById(R.id.breedCheckBox);

		breedCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Only the text field is hidden; a breedId already resolved stays in the request
				// but is not sent while isBreed is false.
				if (isBreed) {
					isBreed = false;
					breedCheckBox.setImageDrawable(getResources().getDrawable(
							R.drawable.white_uncheck));
					breedEditText.setVisibility(View.GONE);
				} else {
					isBreed = true;
					breedCheckBox.setImageDrawable(getResources().getDrawable(
							R.drawable.white_check));
					breedEditText.setVisibility(View.VISIBLE);

				}

			}
		});

		final FrameLayout nextButton = (FrameLayout) findViewById(R.id.nextButton);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(PetBookActivity.this,
						PetBookServiceAndroid.class);
				// create the filter

				RadioGroup sexRadioGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
				SegmentedControlButton sexRadioButton = (SegmentedControlButton) findViewById(sexRadioGroup
						.getCheckedRadioButtonId());

				if (isSex) {
					// The button text is compared with localized strings, and a fixed FEMALE or
					// MALE is sent, so the extra does not depend on the device language.
					if (sexRadioButton.getText().toString().equals(getString(R.string.female))) {
						intent.putExtra("sex", "FEMALE");
					}
					if (sexRadioButton.getText().toString().equals(getString(R.string.male))) {
						intent.putExtra("sex", "MALE");
					}

				}
				if (isBreed) {
					// The breed is sent only when a request exists and has resolved an id; plain
					// typed text with no resolved id adds no breed filter.
					if (getBreedListRequest != null
							&& getBreedListRequest.breedId != null) {
						intent.putExtra("breedId", getBreedListRequest.breedId);
					}
				}
				if (isDistance) {

					// Each position sends the upper bound of its range in kilometres: position 2
					// (21-50) sends 50, and the open-ended >100 sends 1000.
					switch (distanceComboSeekBar.getProgress()) {
					case 0:
						intent.putExtra("distance", "5");
						break;
					case 1:
						intent.putExtra("distance", "20");
						break;
					case 2:
						intent.putExtra("distance", "50");
						break;
					case 3:
						intent.putExtra("distance", "100");
						break;
					case 4:
						intent.putExtra("distance", "1000");
						break;
					default:

					}

				}

				if (isAge) {

					// Each position sends its range bounds: position 1 (2-4) sends ageFrom 2 and
					// ageTo 4, and the open-ended >10 sends 10 to 100.
					switch (ageSeekbar.getProgress()) {
					case 0:
						intent.putExtra("ageFrom", "0");
						intent.putExtra("ageTo", "1");
						break;
					case 1:
						intent.putExtra("ageFrom", "2");
						intent.putExtra("ageTo", "4");
						break;
					case 2:
						intent.putExtra("ageFrom", "5");
						intent.putExtra("ageTo", "7");
						break;
					case 3:
						intent.putExtra("ageFrom", "8");
						intent.putExtra("ageTo", "10");
						break;
					case 4:
						intent.putExtra("ageFrom", "10");
						intent.putExtra("ageTo", "100");
						break;
					default:

					}

				}

				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// Passing false lets getBestProvider return a provider that is not enabled;
				// getLastKnownLocation returns null when no fix is cached.
				Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));

				intent.putExtra(" ", " ");
				// Coordinates are sent as strings, and only when a cached fix exists.
				if (location != null) {
				    intent.putExtra("latitude", String.valueOf(location.getLatitude()));
				    intent.putExtra("longitude", String.valueOf(location.getLongitude()));
				}

				startActivity(intent);
			}
		});

	}

	/**
	 * Behaves like the system back key, finishing this screen.
	 */
	public void goBack(View v) {

		super.onBackPressed();

	}

	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}
}
