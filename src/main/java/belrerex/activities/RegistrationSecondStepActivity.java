/*
 * Collects the second registration step, covering the owner's name, description and address plus
 * the dog's name, birth date, sex, four 1–8 ratings, breed and optional photos, then saves them
 * through a chain of API calls. Tapping save copies the form into the shared account and pet
 * fields and checks the required values. It then calls updateAccount, whose success runs
 * getBreedList, whose success runs createPet, whose success starts any photo uploads and runs
 * authentication, which ends in logIn. Each step's failure hides the shared progress bar and stops
 * the chain. The token, account id and chat password come from the launching Intent and are read
 * by every step.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoro.comboseekbar.ComboSeekBar;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.makeramen.RoundedImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import belrerex.items.SegmentedControlButton;
import belrerex.pojos.Account;
import belrerex.pojos.Address;
import belrerex.pojos.Pet;
import belrerex.pojos.RestErrors;
import belrerex.pojos.enums.Sex;
import belrerex.request.CreateAccountPhotoRequest;
import belrerex.request.CreatePetPhoto;
import belrerex.request.GetBreedListRequest;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;
import belrerex.tools.Tools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationSecondStepActivity extends BelreRexActivity {

    private static final int PICTURE_DOG_ID = 1, PICTURE_USER_ID = 2;
    private static final int ACTION_REQUEST_CAMERA_USER_ID = 3;
    private static final int ACTION_REQUEST_CAMERA_PET_ID = 4;
    ProgressBar progressBar;
    RoundedImageView fotoUserImageView, fotoDogImageView;
    File photo;
    /**
     * Holds the resized owner photo set by the owner image listener; it stays null until an image
     * is chosen, and createPet uploads it only when it is non-null.
     */
    Bitmap accountBitmapPhoto;
    /**
     * Holds the resized dog photo, filled and used the same way as the owner photo but uploaded
     * against the new pet id.
     */
    Bitmap petBitmapPhoto;

    /**
     * Read from the Intent with a default of -1, so a launch without the extra sends "-1" as the
     * client id for the owner photo and as the id for the final account fetch.
     */
    Long accountId;

    /**
     * Both objects live for the whole screen and are refilled on each save tap, so a value not
     * overwritten on a later tap, such as a birth date that then fails to parse, keeps the earlier
     * one.
     */
    Pet pet = new Pet();
    Account account = new Account();
    String authorizationToken, email, password;
    private String xmppUsername, xmppPassword;
    AutoCompleteTextView breedEditText;
    GetBreedListRequest getBreedListRequest;
    public String firstName;
    public String lastName;

    /**
     * Shared between the photo dialogs and onActivityResult: each gallery or camera choice
     * replaces it, and the picker's result is submitted to whichever manager was created last.
     */
    private ImageChooserManager imageChooserManager;

    /**
     * Decides whether the name fields are shown or the names come from the Intent, and is copied
     * onto the fetched account before logIn.
     */
    public Boolean isSocial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_second_step);

        final Intent intent = getIntent();
        authorizationToken = intent.getStringExtra("authorizationToken");
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");
        // getLongExtra returns the -1 default when the extra is missing.
        accountId = intent.getLongExtra("accountId", -1);
        xmppUsername = intent.getStringExtra("xmppUsername");
        xmppPassword = intent.getStringExtra("xmppPassword");

        // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing extra
        // gives false.
        isSocial = Boolean.valueOf(intent.getStringExtra("isSocial"));

        progressBar = (ProgressBar) findViewById(R.id.registerProfileProgressBar);

        final ScrollView scrollableContent = (ScrollView) findViewById(R.id.scrollableContent);

        // Returning false lets the ScrollView still handle the touch, so the keyboard is hidden on
        // any touch and scrolling works as usual.
        scrollableContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(scrollableContent.getWindowToken(), 0);
                return false;
            }
        });

        SegmentedControlButton femaleRadio = (SegmentedControlButton) findViewById(R.id.femaleRadio);
        // Starts with female checked so the save handler always finds a checked button in the sex
        // group.
        femaleRadio.setChecked(true);

        // Social sign-ups hide the name inputs and their labels, and the save handler takes the
        // names passed in the Intent instead.
        if (isSocial) {
            TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
            dateTextView.setVisibility(View.GONE);

            EditText firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
            firstNameEditText.setVisibility(View.GONE);
            
            TextView textView4 = (TextView) findViewById(R.id.textView4);
            textView4.setVisibility(View.GONE);
            
            EditText lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
            lastNameEditText.setVisibility(View.GONE);

            lastName = intent.getStringExtra("lastName");
            firstName = intent.getStringExtra("firstName");

            Log.i("firstName lastName2", firstName + " " + lastName);
        }

        breedEditText = (AutoCompleteTextView) findViewById(R.id.breedEditText);

        // Starts a fresh GetBreedListRequest on every text change, including each keystroke, and
        // passes it the current text, the field itself and the breed progress bar; the field keeps
        // only the latest request.
        breedEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getBreedListRequest = new GetBreedListRequest();
                getBreedListRequest.context = RegistrationSecondStepActivity.this;
                getBreedListRequest.url = RegistrationSecondStepActivity.this.getString(R.string.api_url);
                getBreedListRequest.seekingString = breedEditText.getText().toString();
                getBreedListRequest.breedEditText = breedEditText;
                getBreedListRequest.progressBar = (ProgressBar) findViewById(R.id.breedProgressBar);
                getBreedListRequest.execute();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
            }
        });

        // activitySeekbar

        final ComboSeekBar activitySeekbar = (ComboSeekBar) findViewById(R.id.activitySeekbar);
        // Labels for progress 0 to 7: positions 0–6 show "1"–"7" and position 7 shows the "more
        // than 7" text, so with setMax(7) every position has a label.
        final List<String> seekBarStep = Arrays.asList("1", "2", "3", "4", "5", "6", "7", RegistrationSecondStepActivity.this.getString(R.string.moreThen) + " 7");

        activitySeekbar.incrementProgressBy(1);
        activitySeekbar.setMax(7);
        activitySeekbar.setAdapter(seekBarStep);

        final TextView activityTextView = (TextView) findViewById(R.id.activityTextView);

        // The label is refreshed only when the finger is lifted, not while dragging; for example,
        // releasing at progress 3 shows "4" followed by the hours-per-week text.
        activitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                activityTextView.setText(seekBarStep.get(seekBar.getProgress()) + " " + RegistrationSecondStepActivity.this.getString(R.string.hoursPerWeek));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // educationSeekbar

        final ComboSeekBar educationSeekbar = (ComboSeekBar) findViewById(R.id.educationSeekbar);
        // Labels for this bar come from a string array resource, indexed by the released progress.
        final String[] educationSeekbarStep = getResources().getStringArray(R.array.educationSeekbarStep);

        educationSeekbar.incrementProgressBy(1);
        educationSeekbar.setMax(8);
        educationSeekbar.setAdapter(seekBarStep);

        final TextView educationTextView = (TextView) findViewById(R.id.educationTextView);

        educationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                educationTextView.setText(educationSeekbarStep[seekBar.getProgress()] + " " + RegistrationSecondStepActivity.this.getString(R.string.perWeek));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // funSeekbar

        final ComboSeekBar funSeekbar = (ComboSeekBar) findViewById(R.id.funSeekbar);
        // Same eight labels as the activity bar, kept as a separate list for the fun bar.
        final List<String> funSeekbarStep = Arrays.asList("1", "2", "3", "4", "5", "6", "7", RegistrationSecondStepActivity.this.getString(R.string.moreThen) + " 7");

        funSeekbar.incrementProgressBy(1);
        funSeekbar.setMax(7);
        funSeekbar.setAdapter(funSeekbarStep);

        final TextView funTextView = (TextView) findViewById(R.id.funTextView);

        // Like the activity bar, it updates its label only on release, e.g. progress 7 shows the
        // "more than 7" text and hours per week.
        funSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                funTextView.setText(funSeekbarStep.get(seekBar.getProgress()) + " " + RegistrationSecondStepActivity.this.getString(R.string.hoursPerWeek));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // healthSeekbar

        final ComboSeekBar healthSeekbar = (ComboSeekBar) findViewById(R.id.healthSeekbar);
        // Labels for the health bar, also from a string array resource; on release the label is
        // the array entry alone, with no unit text.
        final String[] healthSeekbarStep = getResources().getStringArray(R.array.healthSeekbarStep);

        healthSeekbar.incrementProgressBy(1);
        healthSeekbar.setMax(8);
        healthSeekbar.setAdapter(funSeekbarStep);

        final TextView healthTextView = (TextView) findViewById(R.id.healthextView);

        healthSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                healthTextView.setText(healthSeekbarStep[seekBar.getProgress()]);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        // DOG PHOTO IMAGE VIEW

        final ImageChooserListener imagePetChooserListener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                // The chooser may call back off the main thread, and the work below sets an
                // ImageView, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the file at the chosen image's original path, shrinks it with
                        // Tools.resizeBitmap, keeps the result for the later upload and shows it
                        // in the dog view.
                        Bitmap bitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();

                        petBitmapPhoto = Tools.resizeBitmap(bitmap);
                        fotoDogImageView.setImageBitmap(petBitmapPhoto);
                    }
                });
            }

            @Override
            public void onError(String reason) {
            }

        };

        fotoDogImageView = (RoundedImageView) findViewById(R.id.fotoDogImageView);
        fotoDogImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationSecondStepActivity.this);
                builder.setTitle(getString(R.string.chooseImageSource));
                // Item 0 is the gallery and item 1 is the camera; both build a new manager bound
                // to the dog listener, so the result is routed to the dog photo.
                builder.setItems(new CharSequence[]{getString(R.string.gallery), getString(R.string.camera)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                // 291: pick picture from gallery
                                imageChooserManager = new ImageChooserManager(RegistrationSecondStepActivity.this, ChooserType.REQUEST_PICK_PICTURE);
                                imageChooserManager.setImageChooserListener(imagePetChooserListener);

                                // A failure to start the chooser is only printed, which leaves the
                                // photo unchanged.
                                try {
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 1:

                                // 294: capture picture with camera
                                imageChooserManager = new ImageChooserManager(RegistrationSecondStepActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);
                                imageChooserManager.setImageChooserListener(imagePetChooserListener);

                                try {
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                        }
                    }
                });

                builder.show();
            }
        });

        // USER FOTO IMAGE VIEW

        final ImageChooserListener imageAccountChooserListener = new ImageChooserListener() {
            // Same steps as the dog listener, but the resized bitmap goes to the owner photo field
            // and view.
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = new BitmapDrawable(getResources(), chosenImage.getFilePathOriginal()).getBitmap();

                        accountBitmapPhoto = Tools.resizeBitmap(bitmap);
                        fotoUserImageView.setImageBitmap(accountBitmapPhoto);
                    }
                });
            }

            @Override
            public void onError(String reason) {
            }
        };

        fotoUserImageView = (RoundedImageView) findViewById(R.id.fotoUserImageView);
        fotoUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationSecondStepActivity.this);
                builder.setTitle(getString(R.string.chooseImageSource));
                // Mirrors the dog dialog, binding the new manager to the owner listener instead.
                builder.setItems(new CharSequence[]{getString(R.string.gallery), getString(R.string.camera)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                imageChooserManager = new ImageChooserManager(RegistrationSecondStepActivity.this, ChooserType.REQUEST_PICK_PICTURE);
                                imageChooserManager.setImageChooserListener(imageAccountChooserListener);

                                try {
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 1:

                                imageChooserManager = new ImageChooserManager(RegistrationSecondStepActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);
                                imageChooserManager.setImageChooserListener(imageAccountChooserListener);

                                try {
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        ((EditText) findViewById(R.id.birthDateEditText)).requestFocus();

        FrameLayout saveButton = (FrameLayout) findViewById(R.id.saveButton);
        // Copies the whole form into account, pet and a new Address, then either starts the save
        // chain or shows one toast per missing required value.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                account.setEmail(email);

                // Account name

                if (!Boolean.valueOf(intent.getStringExtra("isSocial"))) {
                    // Non-social sign-ups read the names from the visible fields; the check must
                    // read the Intent the same way as onCreate, which hid these fields for social
                    // sign-ups.
                    EditText firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
                    account.setFirstName(firstNameEditText.getText().toString());

                    EditText lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
                    account.setLastName(lastNameEditText.getText().toString());
                } else {

                    account.setFirstName(firstName);
                    account.setLastName(lastName);
                }

                EditText descriptionEditText = (EditText) findViewById(R.id.vetDescriptionEditText);
                // These focus listeners, which hide the keyboard when a field loses focus, are
                // installed inside the save handler, so they are in place only after the first
                // save tap, and each tap replaces them.
                descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Tools.hideKeyboard(v, RegistrationSecondStepActivity.this);
                        }
                    }
                });
                account.setDescription(descriptionEditText.getText().toString());

                // Address

                Address address = new Address();

                EditText countryEditText = (EditText) findViewById(R.id.countryEditText);
                countryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Tools.hideKeyboard(v, RegistrationSecondStepActivity.this);
                        }
                    }
                });
                address.setCountry(countryEditText.getText().toString());

                EditText cityEditText = (EditText) findViewById(R.id.cityEditText);
                cityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Tools.hideKeyboard(v, RegistrationSecondStepActivity.this);
                        }
                    }
                });
                address.setCity(cityEditText.getText().toString());

                EditText streetEditText = (EditText) findViewById(R.id.streetEditText);
                streetEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Tools.hideKeyboard(v, RegistrationSecondStepActivity.this);
                        }
                    }
                });
                address.setStreet(streetEditText.getText().toString());

                EditText zipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText);
                zipCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Tools.hideKeyboard(v, RegistrationSecondStepActivity.this);
                        }
                    }
                });
                address.setZipCode(zipCodeEditText.getText().toString());

                // Pet name

                EditText petNameEditText = (EditText) findViewById(R.id.petNameEditText);
                petNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Tools.hideKeyboard(v, RegistrationSecondStepActivity.this);
                        }
                    }
                });
                // An empty name is stored as "", which the required-value check below rejects.
                pet.setName(petNameEditText.getText().toString());

                // Birth date

                EditText birthDateEditText = (EditText) findViewById(R.id.birthDateEditText);

                // SimpleDateFormat is lenient by default and, when parsing, accepts numbers with
                // fewer digits than the pattern, so the unpadded text from the date picker such as
                // "2020-3-5" parses as 5 March 2020.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;

                try {
                    // If the text does not parse, for example when no date was chosen and the
                    // field is empty, the error is only printed and the pet keeps whatever birth
                    // date it had before.
                    date = df.parse(birthDateEditText.getText().toString());
                    pet.setBirthDate(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Sex

                RadioGroup sexRadioGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
                // Sex is found by comparing the checked button's label with the female and male
                // strings; a label matching neither leaves the pet's sex unchanged.
                SegmentedControlButton sexRadioButton = (SegmentedControlButton) findViewById(sexRadioGroup.getCheckedRadioButtonId());

                if (sexRadioButton.getText().toString().equals(getString(R.string.female))) {
                    pet.setSex(Sex.FEMALE);
                }

                if (sexRadioButton.getText().toString().equals(getString(R.string.male))) {
                    pet.setSex(Sex.MALE);
                }

                // Each bar's progress runs from 0 up to its max, and adding 1 gives the stored
                // rating, e.g. the activity bar at "more than 7" (progress 7) is saved as 8.
                pet.setPhysicalActivity((short) (activitySeekbar.getProgress() + 1));
                pet.setLearning((short) (educationSeekbar.getProgress() + 1));
                pet.setFun((short) (funSeekbar.getProgress() + 1));
                pet.setHealth((short) (healthSeekbar.getProgress() + 1));

                // First name, last name, pet name and breed text must all be non-empty; the birth
                // date, address, description and photos are optional.
                if (!account.getFirstName().equals("") &&
                        !account.getLastName().equals("") &&
                        !pet.getName().equals("") &&
                        !breedEditText.getText().toString().equals("")) {

                    // The address is attached to the account only when the check passes, and
                    // updateAccount sends the account and then continues the chain on success.
                    account.setAddress(address);
                    updateAccount();

                } else {

                    // Each missing value gets its own toast, so several can be queued at once.
                    if (account.getFirstName().equals("")) {
                        Toast.makeText(RegistrationSecondStepActivity.this, RegistrationSecondStepActivity.this.getString(R.string.putYouFirstName), Toast.LENGTH_LONG).show();
                    }

                    if (account.getLastName().equals("")) {
                        Toast.makeText(RegistrationSecondStepActivity.this, RegistrationSecondStepActivity.this.getString(R.string.putYouLastName), Toast.LENGTH_LONG).show();
                    }

                    if (pet.getName().equals("")) {
                        Toast.makeText(RegistrationSecondStepActivity.this, RegistrationSecondStepActivity.this.getString(R.string.putBreed), Toast.LENGTH_LONG).show();
                    }

                    if (breedEditText.getText().toString().equals("")) {
                        Toast.makeText(RegistrationSecondStepActivity.this, RegistrationSecondStepActivity.this.getString(R.string.putDogBreed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    /**
     * Runs the inherited back handling; the View parameter lets a layout click binding call it.
     */
    public void goBack(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A screen built again while the picker was open has no manager, and its result is dropped.
        if (resultCode == RESULT_OK && imageChooserManager != null) {
            // Only the chooser's pick and capture request codes are passed on, and the manager
            // then calls the listener set when it was created.
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                imageChooserManager.submit(requestCode, intent);
            }
        }
    }

    /**
     * Uses the activity's managed dialogs, which call onCreateDialog with this id the first time
     * and reuse that dialog on later calls.
     */
    public void onClickSetBirthDate(View view) {
        showDialog(DIALOG_DATE_PICKER_ID);
    }

    private static final int DIALOG_DATE_PICKER_ID = 1;

    /**
     * Writes the chosen date into the birth date field as year-month-day, the form the save
     * handler parses.
     */
    private DatePickerDialog.OnDateSetListener mDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            String year = String.valueOf(selectedYear);
            // DatePicker months start at 0, so adding 1 gives the calendar month, e.g. 2 becomes
            // "3"; nothing is zero-padded.
            String month = String.valueOf(selectedMonth + 1);
            String day = String.valueOf(selectedDay);

            TextView birthDateTextView = (TextView) findViewById(R.id.birthDateEditText);

            birthDateTextView.setText(year + "-" + month + "-" + day);

            Toast.makeText(getBaseContext(), getString(R.string.selectedDate) +
                    year + "-" + month + "-" + day, Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Builds the birth date picker, which opens on today's date and returns null for any other id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The starting date is read when the dialog is built; since the managed dialog is reused,
        // later openings keep the picker's last state rather than resetting to today.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());

        switch (id) {
            case DIALOG_DATE_PICKER_ID:
                // The max date is set one second before now, so no future birth date can be
                // picked.
                dialog = new DatePickerDialog(this,
                        mDatePickerListener,
                        cal.get(Calendar.YEAR),  // current year
                        cal.get(Calendar.MONTH), // current month
                        cal.get(Calendar.DAY_OF_MONTH) // current day
                );

                ((DatePickerDialog) dialog).getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
                break;
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the progress bar, which stays visible through the whole chain; a later step hides it
     * when that step fails or, in createPet, when the pet is created.
     */
    public void updateAccount() {

        progressBar.setVisibility(View.VISIBLE);

        getApp().getApiService().updateAccount(authorizationToken, account, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {

                // The account update only leads on to the breed lookup, using the breed text as
                // typed when the call returns.
                getBreedList(breedEditText.getText().toString());
            }

            @Override
            public void failure(RetrofitError error) {

                progressBar.setVisibility(View.GONE);

                // Without an HTTP response, such as on a network failure, only the progress bar is
                // hidden and no message is shown.
                if (error.getResponse() != null) {
                    RestErrors restErrors = RestErrors.from(error);

                    Log.i("Update account", error.getMessage() + " " + restErrors.getErrors().size());

                    for (RestErrors.RestError restError : restErrors.getErrors()) {

                        // Only errors with code "202" produce messages: one fixed toast per listed
                        // field, naming that field's length limit. Other codes and fields are
                        // passed over without a message.
                        if (restError.getCode().equals("202")) {

                            if (restError.getField().equals("firstName")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"Imię\" nie może zawierać wiecej niż 50 znaków.", Toast.LENGTH_LONG).show();
                            }

                            if (restError.getField().equals("lastName")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"Nazwisko\" nie może zawierać wiecej niż 50 znaków.", Toast.LENGTH_LONG).show();
                            }

                            if (restError.getField().equals("address.country")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"Kraj\" nie może zawierać wiecej niż 50 znaków.", Toast.LENGTH_LONG).show();
                            }

                            if (restError.getField().equals("address.city")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"Miejscowość\" nie może zawierać wiecej niż 50 znaków.", Toast.LENGTH_LONG).show();
                            }

                            if (restError.getField().equals("address.street")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"Ulica\" nie może zawierać wiecej niż 50 znaków.", Toast.LENGTH_LONG).show();
                            }

                            if (restError.getField().equals("address.zipCode")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"Kod pocztowy\" nie może zawierać wiecej niż 50 znaków.", Toast.LENGTH_LONG).show();
                            }

                            if (restError.getField().equals("description")) {
                                Toast.makeText(RegistrationSecondStepActivity.this, "Pole \"O mnie\" nie może zawierać wiecej niż 300 znaków.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up the typed breed name, and the pet can be created only after a breed id is found.
     */
    public void getBreedList(String name) {

        getApp().getApiService().getBreedList(authorizationToken, name, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {

                // No match stops the chain here, with the account already updated and no pet
                // created; the user is asked for the breed again.
                if (apiResponse.getBreedList().size() == 0) {
                    Toast.makeText(RegistrationSecondStepActivity.this, RegistrationSecondStepActivity.this.getString(R.string.putDogBreed), Toast.LENGTH_LONG).show();

                    progressBar.setVisibility(View.GONE);
                } else {

                    // The first match is taken, so a name matching several breeds uses whichever
                    // the server lists first.
                    pet.setBreedId(apiResponse.getBreedList().get(0).getId());
                    createPet(pet);
                }
            }

            @Override
            public void failure(RetrofitError error) {

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Creates the pet on the server, then starts the photo uploads and the account fetch without
     * waiting for each other.
     */
    public void createPet(Pet pet) {

        getApp().getApiService().createPet(authorizationToken, pet, new MyCallback<ApiResponse>() {
            @Override
            public void success(ApiResponse apiResponse, Response response) {

                // The progress bar is hidden before the uploads are started, and each upload is
                // given the same bar.
                progressBar.setVisibility(View.GONE);

                if (petBitmapPhoto != null) {
                    CreatePetPhoto createPetPhoto = new CreatePetPhoto();
                    createPetPhoto.url = RegistrationSecondStepActivity.this.getString(R.string.api_url);
                    // The photo is linked to the id the server gave the new pet, so this upload is
                    // possible only after createPet succeeds.
                    createPetPhoto.petId = String.valueOf(apiResponse.getPetId());
                    createPetPhoto.isProfile = true;
                    createPetPhoto.progressBar = (ProgressBar) findViewById(R.id.registerProfileProgressBar);
                    createPetPhoto.authorizationToken = authorizationToken;
                    createPetPhoto.bitmap = petBitmapPhoto;
                    createPetPhoto.context = RegistrationSecondStepActivity.this;
                    createPetPhoto.execute();
                }

                if (accountBitmapPhoto != null) {
                    CreateAccountPhotoRequest createAccountPhotoRequest = new CreateAccountPhotoRequest();
                    createAccountPhotoRequest.url = RegistrationSecondStepActivity.this.getString(R.string.api_url);

                    createAccountPhotoRequest.isProfile = true;
                    createAccountPhotoRequest.progressBar = (ProgressBar) findViewById(R.id.registerProfileProgressBar);
                    // The owner photo is linked to the account id from the Intent, which is -1
                    // when that extra was missing.
                    createAccountPhotoRequest.clientId = String.valueOf(accountId);
                    createAccountPhotoRequest.authorizationToken = authorizationToken;
                    createAccountPhotoRequest.bitmap = accountBitmapPhoto;
                    createAccountPhotoRequest.context = RegistrationSecondStepActivity.this;

                    createAccountPhotoRequest.execute();
                }

                // Runs whether or not any photo was chosen, so login does not wait for an upload
                // to finish.
                authentication();
            }

            @Override
            public void failure(RetrofitError error) {

                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the saved account with the same token and id, then hands it to logIn along with the
     * token and chat password from the Intent.
     */
    private void authentication() {
        getApp().getApiService().getAccount(authorizationToken, accountId, new MyCallback<ApiResponse>() {

            @Override
            public void success(ApiResponse
                                        apiResponse, Response response) {
                Log.w("Get account success", "");
                // Marks the fetched account as social or not, using the flag read in onCreate,
                // before it is passed on.
                apiResponse.getAccount().setIsSocial(isSocial);
                logIn(apiResponse.getAccount(), authorizationToken, xmppPassword);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch is only logged; the progress bar is already hidden, so the screen
                // stays open with nothing shown.
                Log.w("Get account fail", error.getMessage());
            }
        });
    }
}
