/*
 * Keeps one poiList shared by the list adapter and each GetPOIListRequest, which fills it and
 * refreshes the adapter; the activity itself only decides which page, search term and category
 * string to ask for. Typing a search or choosing a category restarts at page 1, scrolling near the
 * end asks for the next page, and tapping a row asks for that place's photo, whose request reports
 * back through processFinish. The location text is read once, when the screen opens.
 */
package belrerex.activities;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belrerex.adapters.POIForListViewAdapter;
import belrerex.enums.POICategory;
import belrerex.models.POI;
import belrerex.request.GetPOIListRequest;
import belrerex.request.GetPoiPhotoRequest;

/**
 * Places: list by category and search term, page by page; a tapped place shows its photo. With the
 * alarm extras ("latitude", "longitude", "description") it shows that spot, else my last known
 * location, as text (no map). The add button opens POICreateActivity.
 */
public class POIActivity extends TopBarActivity implements GetPoiPhotoRequest.AsyncGetPhotoResponse {

	/**
	 * Shared with the adapter and every list request; row positions index straight into it.
	 */
	private List<POI> poiList = new ArrayList<POI>();
	private POIForListViewAdapter poiForListViewAdapter;
	private EditText searchEditText;
	private ImageView poiPhotoImageView;
	// comma list of POICategory names
	private String categories = TextUtils.join(",", POICategory.values());
	/**
	 * 1-based page of the current query, reset to 1 whenever the query changes.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi);
		setTopBar("Places");

		TextView locationTextView = (TextView) findViewById(R.id.locationTextView);
		// An alarm intent is recognised by its latitude extra alone; a missing longitude shows as
		// 0.0.
		if (getIntent().hasExtra("latitude")) {
			locationTextView.setText(getIntent().getStringExtra("description") + "\n"
					+ getIntent().getDoubleExtra("latitude", 0) + ", " + getIntent().getDoubleExtra("longitude", 0));
		} else {
			// The last GPS fix only, with no update request; it is null when the device has no
			// fix, and the text is then left as the layout has it.
			Location location = ((LocationManager) getSystemService(LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null)
				locationTextView.setText(location.getLatitude() + ", " + location.getLongitude());
		}

		poiPhotoImageView = (ImageView) findViewById(R.id.poiPhotoImageView);
		poiForListViewAdapter = new POIForListViewAdapter(this, R.layout.poi_row_item, poiList);
		ListView poiListView = (ListView) findViewById(R.id.poiListView);
		poiListView.setAdapter(poiForListViewAdapter);
		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GetPoiPhotoRequest getPoiPhotoRequest = new GetPoiPhotoRequest();
				getPoiPhotoRequest.context = POIActivity.this;
				getPoiPhotoRequest.url = getString(R.string.api_url);
				getPoiPhotoRequest.authorizationToken = getCurrentAccount().getAuthorizationToken();
				// position indexes poiList directly, because the adapter shows that same list.
				getPoiPhotoRequest.poiId = poiList.get(position).getId();
				getPoiPhotoRequest.delegate = POIActivity.this;
				// The image view is the task's parameter; processFinish then shows or hides it.
				getPoiPhotoRequest.execute(poiPhotoImageView);
			}
		});
		poiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// pages of 10: the next one is asked for two rows before the end
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With page 1 the threshold is 8, so once row 8 (the ninth) is visible page
				// becomes 2; the next threshold is 18. Raising page at once keeps the repeated
				// onScroll calls from asking for the same page twice.
				if (view.getLastVisiblePosition() >= page * 10 - 2) {
					page++;
					getPOIList();
				}
			}
		});

		// Must be found before the first getPOIList at the end of onCreate, which reads its text.
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke starts a fresh search from page 1 with the whole current text.
				page = 1;
				getPOIList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// "All" first, then the categories in POICategory index order
		List<String> categoryNames = new ArrayList<String>();
		categoryNames.add("All");
		categoryNames.addAll(Arrays.asList(getResources().getStringArray(R.array.poi_categories)));
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryNames);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Index 3 maps to POICategory.values()[2], one step back because of "All" at index
				// 0.
				categories = position == 0 ? TextUtils.join(",", POICategory.values())
						: POICategory.values()[position - 1].toString();
				page = 1;
				getPOIList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.addPoiButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(POIActivity.this, POICreateActivity.class));
			}
		});

		// First load: page 1 with all categories.
		getPOIList();
	}

	// loads the current page into poiList; page 1 replaces it
	private void getPOIList() {
		// A new request object each call, with the page, search text and categories copied in at
		// this moment.
		GetPOIListRequest getPOIListRequest = new GetPOIListRequest();
		getPOIListRequest.context = this;
		getPOIListRequest.url = getString(R.string.api_url);
		getPOIListRequest.progressBar = (ProgressBar) findViewById(R.id.poiProgressBar);
		getPOIListRequest.messageTextView = (TextView) findViewById(R.id.messageTextView);
		getPOIListRequest.searchTerm = searchEditText.getText().toString();
		getPOIListRequest.poisTypeList = categories;
		getPOIListRequest.page = page;
		getPOIListRequest.poiList = poiList;
		getPOIListRequest.poiForListViewAdapter = poiForListViewAdapter;
		getPOIListRequest.execute();
	}

	// the photo is shown only when the place has one
	@Override
	public void processFinish(String result) {
		poiPhotoImageView.setVisibility(result == null ? View.GONE : View.VISIBLE);
	}
}
