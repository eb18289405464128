/*
 * Collects a calendar event from a form and posts it through the app's API service, returning to
 * the dashboard on success. A date-time dialog writes the picked moment into the date field and
 * the date field, while two toggles hide the location and description inputs and switch the
 * isLocation and isDescription flags. The add button reads those flags and the stored date when it
 * builds the event.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import belrerex.pojos.CalendarEvent;
import belrerex.pojos.enums.CalendarEventType;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CalendarEventCrateActivity extends BelreRexActivity {
    /**
     * Both toggles start on; when one is off, the matching field is sent as an empty string rather
     * than its hidden text.
     */
    private boolean isLocation = true;
    private boolean isDescription = true;
    /**
     * Starts at the moment the screen was created and is replaced only by a successful parse in
     * the picker's set handler.
     */
    private Date date = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_health_event);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.health));

        setEvents();
        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
    }

    void setEvents() {
        final RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        // Hides the soft keyboard on any touch of the background; returning false leaves the event
        // unconsumed so other handling still runs.
        mainRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainRelativeLayout.getWindowToken(),0);
                return false;
            }
        });

        // init datepicker
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final  DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        // One second before now, so past days are blocked while the picker's initial date, today,
        // stays selectable.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final EditText locationEditText = (EditText) findViewById(R.id.locationEditText);
        final EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);

        FrameLayout addEventButton = (FrameLayout) findViewById(R.id.addEventButton);
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
                EditText dateEditText = (EditText) findViewById(R.id.dateEditText);

                // Only the name and the date text are required; location and description may be
                // empty.
                if (nameEditText.getText().toString().equals("") || dateEditText.getText().toString().equals("")) {
                    Toast.makeText(CalendarEventCrateActivity.this, getString(R.string.eventNameAndEventDateIsRequired), Toast.LENGTH_LONG).show();
                } else {
                    CalendarEvent event = new CalendarEvent();
                    // Every event created here gets the DOCTOR_VISIT type.
                    event.setCalendarEventType(CalendarEventType.DOCTOR_VISIT);
                    event.setName(nameEditText.getText().toString());
                    // Uses the stored date, not the date field's text.
                    event.setEventDate(date);
                    if (isLocation == true) {
                        event.setLocation(locationEditText.getText().toString());
                    } else {
                        event.setLocation("");
                    }
                    if (isDescription == true) {
                        event.setDescription(descriptionEditText.getText().toString());
                    } else {
                        event.setDescription("");
                    }
                    createEvent(event);
                }
            }
        });

        final EditText dateEditText = (EditText) findViewById(R.id.dateEditText);
        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show dialog
                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        // store the picked date and time in the date field
        dialogView.findViewById(R.id.dateTimeSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Numbers are not zero-padded: day 5 of the third month at 9:07 gives text ending
                // in -3-5,9:7, because getMonth counts from 0. The parse below still accepts this,
                // since SimpleDateFormat reads numeric fields of any width when delimiters
                // separate them.
                dateEditText.setText(datePicker.getYear()
                        + "-" +  (datePicker.getMonth()+1) + "-"
                        + datePicker.getDayOfMonth() + ","
                        +  timePicker.getCurrentHour()
                        + ":" + timePicker.getCurrentMinute());

                // The picked wall time is read in the device's time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
                try {
                    // On a parse failure date keeps its previous value while the field already
                    // shows the new text.
                    date = dateFormat.parse(dateEditText.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // hide keeps the dialog for the next tap on the date field, which shows it again.
                alertDialog.hide();
            }
        });

        final ImageView isDescriptionCheckBox = (ImageView) findViewById(R.id.isDescriptionCheckBox);
        isDescriptionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag, the icon and the field's visibility change together; the field keeps
                // its text, but that text is ignored while the flag is false.
                if(isDescription == true) {
                    isDescriptionCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    isDescription = false;
                    descriptionEditText.setVisibility(View.GONE);
                } else {
                    isDescriptionCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    isDescription = true;
                    descriptionEditText.setVisibility(View.VISIBLE);
                }
            }
        });

        final ImageView isLocationCheckBox = (ImageView) findViewById(R.id.isLocationCheckBox);
        isLocationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isLocation == true) {
                    isLocationCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    isLocation = false;
                    locationEditText.setVisibility(View.GONE);
                } else {
                    isLocationCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    isLocation = true;
                    locationEditText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void goBack(View v) {
        super.onBackPressed();
    }

    public void createEvent(CalendarEvent event) {
        // Sends the account's authorization token with the event; one of the two callbacks below
        // runs when the request completes.
        getApp().getApiService().createCalendarEvent(getCurrentAccount().getAuthorizationToken(), event, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {
                Log.i("Create event succes", "");
                Toast.makeText(CalendarEventCrateActivity.this, getString(R.string.createCalendarEventSucces), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CalendarEventCrateActivity.this, DashboardActivity.class);
                startActivity(intent);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the error is only logged and the form stays open for another try.
                Log.i("Create event fail", error.getMessage());
            }
        });
    }
}
