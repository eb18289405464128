/*
 * Lets the user edit an existing calendar event. onCreate reads the event's id, name, date,
 * description and location from the launching intent and formats the date as text, then calls
 * setEvents to fill the form and wire its listeners. A date-time dialog rewrites the date field,
 * and two check icons decide whether location and description are sent. The edit button builds a
 * CalendarEvent from the field text and sends it with UpdateCalendarEventRequest, which reports
 * back through processFinish. The flags isLocation and isDescription are shared between the check
 * icon listeners and the edit button.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import belrerex.enums.CalendarEventType;
import belrerex.models.CalendarEvent;
import belrerex.pojos.Account;
import belrerex.request.UpdateCalendarEventRequest;
import belrerex.tools.Tools;

/**
 * Acts as the request's delegate, so UpdateCalendarEventRequest calls processFinish on this
 * activity once the update returns.
 */
public class CalenderEventUpdateActivity extends  BelreRexActivity implements UpdateCalendarEventRequest.AsyncCreateCalendarEventResponse{

    private Account account;
    /**
     * These hold the intent extras read in onCreate; setEvents copies them into the edit fields.
     */
    String name;
    String location;
    String description;
    String dateStr;
    String calenderEventId;

    /**
     * Both flags start true, so location and description are sent unless the user toggles their
     * check icon off.
     */
    private boolean isLocation = true;
    private boolean isDescription = true;
    /**
     * Overwritten by the dialog's set button with the parsed picker value; the edit button parses
     * the date field's text instead.
     */
    private Date date = new Date();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_calender_event);
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.health));

        calenderEventId = getIntent().getStringExtra("calenderEventId");
        name = getIntent().getStringExtra("name");

        // A missing "date" extra falls back to -1, which is one millisecond before the epoch and
        // still formats as a date string.
        Date date = new Date(getIntent().getLongExtra("date",-1));
        // This pattern must match the one the edit button parses, or the prefilled date would fail
        // to parse on submit.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
        dateStr = dateFormat.format(date);

        description = getIntent().getStringExtra("description");
        location = getIntent().getStringExtra("location");

        account = getCurrentAccount();
        TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
        getUnReadMessagesCount(unReadMessagesTextView);
        setMessageButtonEvent();
        getNotificationNotSeenCount((TextView) findViewById(R.id.notSeenCountTextView));
        ImageView notificationButton = (ImageView) findViewById(R.id.notificationButton);

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalenderEventUpdateActivity.this,NotificationListActivity.class);
                startActivity(intent);
            }
        });

        setEvents();
    }

    void setEvents() {
        RelativeLayout mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        // Touching the background hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so other handling still runs.
        mainRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainRelativeLayout.getWindowToken(), 0);
                return false;
            }
        });

        // The picker layout is inflated once, and the same view and dialog are reused on every
        // click of the date field.
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        // Subtracting one second keeps the current day selectable while blocking earlier days.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final EditText locationEditText = (EditText) findViewById(R.id.locationEditText);
        final EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        final EditText nameEditText = (EditText) findViewById(R.id.nameEditText);
        final EditText dateEditText = (EditText) findViewById(R.id.dateEditText);

        // Only non-empty values are prefilled, so a null or empty extra leaves the field showing
        // its layout default.
        if(description!=null && !description.equals("")){
            descriptionEditText.setText(description);
        }

        if(location!=null && !location.equals("")){
            locationEditText.setText(location);
        }

        // Name and date are set even when null; the edit button then requires both to be non-empty
        // before sending.
        nameEditText.setText(name);
        dateEditText.setText(dateStr);

        FrameLayout editEventButton = (FrameLayout) findViewById(R.id.editEventButton);
        editEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!nameEditText.getText().toString().equals("") && !dateEditText.getText().toString().equals("")) {

                    CalendarEvent calendarEvent = new CalendarEvent();
                    // Every update made here is sent with the DOCTOR_VISIT type, whatever type the
                    // event had before.
                    calendarEvent.setCalendarEventType(CalendarEventType.DOCTOR_VISIT);
                    calendarEvent.setName(nameEditText.getText().toString());


                    try
                    {
                        // The date field's text, in the picker's "date,time" layout and local
                        // time, is written as ISO-8601 with a numeric offset, such as +0100. If
                        // parsing fails, the event date stays unset and the request is still sent.
                        Date date = new SimpleDateFormat("yyyy-MM-dd,HH:mm").parse(dateEditText.getText().toString());
                        java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        String dateString = df.format(date);
                        calendarEvent.setEventDate(dateString);
                    }catch (ParseException e){
                        e.printStackTrace();
                    }

                    // When the location icon is unchecked the field is hidden and an empty string
                    // is sent in place of its text.
                    if(isLocation){
                        calendarEvent.setLocation(locationEditText.getText().toString());
                    }else{
                        calendarEvent.setLocation("");
                    }

                    if(isDescription){
                        calendarEvent.setDescription(descriptionEditText.getText().toString());
                    }else{
                        calendarEvent.setDescription("");
                    }

                    // All public fields are assigned before execute, because the request reads
                    // them when it runs. The progress bar and delegate let it show progress and
                    // call back into this activity.
                    UpdateCalendarEventRequest updateCalendarEventRequest = new UpdateCalendarEventRequest();
                    updateCalendarEventRequest.account = account;
                    updateCalendarEventRequest.calendarEvent = calendarEvent;
                    updateCalendarEventRequest.context = CalenderEventUpdateActivity.this;
                    updateCalendarEventRequest.url = getString(R.string.api_url);
                    updateCalendarEventRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
                    updateCalendarEventRequest.delegate = CalenderEventUpdateActivity.this;
                    updateCalendarEventRequest.calenderEventId = calenderEventId;
                    updateCalendarEventRequest.execute();

                } else {
                    Toast.makeText(CalenderEventUpdateActivity.this, getString(R.string.eventNameAndEventDateIsRequired), Toast.LENGTH_LONG).show();
                }
            }
        });

        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });

        dialogView.findViewById(R.id.dateTimeSet).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // The month from DatePicker is zero-based, hence the +1. Parts are not
                // zero-padded, so month 3 and minute 7 give "-3-" and ":7". SimpleDateFormat still
                // parses them, because its number fields accept fewer digits than the pattern
                // shows.
                dateEditText.setText(datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getDayOfMonth() + "," + timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
                dateFormat.setTimeZone(new SimpleTimeZone(2, "UTC"));

                try {
                    date = dateFormat.parse(dateEditText.getText().toString());
                }
                catch(ParseException e){
                    e.printStackTrace();
                }

                // hide keeps the dialog, so the next click on the date field can show it again.
                alertDialog.hide();
            }

        });

        final ImageView isDescriptionCheckBox = (ImageView) findViewById(R.id.isDescriptionCheckBox);
        isDescriptionCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the flag, swaps the check icon and toggles the field's
                // visibility. A true flag becomes false and the field is hidden.
                if(isDescription){
                    isDescriptionCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    isDescription = false;
                    descriptionEditText.setVisibility(View.GONE);
                }else{
                    isDescriptionCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    isDescription = true;
                    descriptionEditText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Mirrors the description toggle: each click flips isLocation, swaps the icon and shows or
        // hides the location field.
        final ImageView isLocationCheckBox = (ImageView) findViewById(R.id.isLocationCheckBox);
        isLocationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLocation){
                    isLocationCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_uncheck));
                    isLocation = false;
                    locationEditText.setVisibility(View.GONE);
                }else{
                    isLocationCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.white_check));
                    isLocation = true;
                    locationEditText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Runs after the update request finishes. It confirms with a toast and starts the dashboard on
     * top of this screen.
     */
    @Override
    public void processFinish(String eventId){

        Toast.makeText(this,getString(R.string.updateCalendarEventSucces),Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(CalenderEventUpdateActivity.this,DashboardActivity.class);
        startActivity(intent);

    }

    /**
     * Bound from the layout as a click handler; it performs the normal back navigation.
     */
    public void goBack(View v) {
        super.onBackPressed();
    }
}
