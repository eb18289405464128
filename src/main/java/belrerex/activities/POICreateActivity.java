/*
 * Collects the details of a new point of interest, sends them to the API and optionally uploads
 * one photo for it. Submitting checks the address, contact and name fields, builds a POI with its
 * Address and hands it to CreatePoiRequest, which reports back through processCreatePoiFinish with
 * the new id. If a photo was picked, that id and the stored bitmap go to CreatePoiPhoto, and
 * processCreatePoiPhotoFinish ends the flow. Without a photo the flow ends at once. Both endings
 * show the same toast and open POIActivity, while photo picking runs through ImageChooserManager
 * and onActivityResult.
 */
package belrerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.makeramen.RoundedImageView;

import java.io.File;

import belrerex.enums.POICategory;
import belrerex.models.POI;
import belrerex.pojos.Address;
import belrerex.request.CreatePoiPhoto;
import belrerex.request.CreatePoiRequest;
import belrerex.tools.Tools;

public class POICreateActivity extends BelreRexActivity implements CreatePoiRequest.CreatePoiResponse,CreatePoiPhoto.CreatePoiPhotoResponse {

    private Spinner poiCategories;
    private EditText nameEditText;
    /**
     * Starts as SHOP to agree with spinner position 0 and is replaced by the item listener; it is
     * read only when the form is submitted.
     */
    private POICategory poiCategory = POICategory.SHOP;

    private EditText countryEditText;
    private EditText cityEditText;
    private EditText streetEditText;
    private EditText zipCodeEditText;

    private EditText phoneNumberEditText;
    private EditText emailEditText;

    private EditText descriptionEditText;

    RoundedImageView fotoPoiImageView ;
    File photo ;
    /**
     * Set by the image chooser callback and null until a photo is picked; processCreatePoiFinish
     * uses null to skip the upload.
     */
    Bitmap bitmapPhoto;

    private static final int ACTION_REQUEST_GALLERY = 1;
    private static final int ACTION_REQUEST_CAMERA = 2;

    /**
     * Recreated on every gallery or camera choice, so onActivityResult forwards results only to
     * the most recent instance.
     */
    private ImageChooserManager imageChooserManager;

    private EasyTracker easyTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_poi);

        // Paired with activityStop in onStop to bracket analytics screen tracking.
        EasyTracker.getInstance(this).activityStart(this);
        final ScrollView mainRelativeLayout =  (ScrollView) findViewById(R.id.mainRelativeLayout) ;
        // Any touch on the scroll view closes the soft keyboard; returning false leaves the event
        // unconsumed, so scrolling still works.
        mainRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainRelativeLayout.getWindowToken(), 0);

                return false;
            }
        });

        getNotificationNotSeenCount((TextView)findViewById(R.id.notSeenCountTextView)) ;

        ImageView imageView = (ImageView) findViewById(R.id.notificationButton) ;

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(POICreateActivity.this , NotificationListActivity.class) ;

                POICreateActivity.this.startActivity(intent);
            }
        });




        poiCategories = (Spinner) findViewById(R.id.poiCategories) ;
        // Entries come from the poi_categories array; their order fixes which spinner position
        // maps to which category in setEvents.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.poi_categories));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        poiCategories.setAdapter(adapter);

        nameEditText = (EditText) findViewById(R.id.nameEditText) ;



        countryEditText = (EditText) findViewById(R.id.countryEditText);
        cityEditText = (EditText) findViewById(R.id.cityEditText);
        streetEditText = (EditText) findViewById(R.id.streetEditText) ;
        zipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText) ;

        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumberEditText) ;
        emailEditText = (EditText) findViewById(R.id.emailEditText) ;

        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText) ;

        setEvents();

    }

    /**
     * Wires the category spinner, the photo picker and the submit button; it is called from
     * onCreate after every field is looked up, because the listeners read those fields.
     */
    void setEvents (){

        poiCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {


                 // Positions map by index to categories, so these cases must follow the order of
                 // the string array; a position above 6 leaves the previous category in place.
                 switch (position){
                     case 0:
                         poiCategory = POICategory.SHOP ;
                         break;
                     case 1:
                         poiCategory = POICategory.VET_OFFICE ;
                         break;
                     case 2:
                         poiCategory = POICategory.PET_FRIENDLY_HOTEL ;
                         break;
                     case 3:
                         poiCategory = POICategory.PET_FRIENDLY_RESTAURANT ;
                         break;
                     case 4:
                         poiCategory = POICategory.SHELTER ;
                         break;
                     case 5:
                         poiCategory = POICategory.SCHOOL_AND_TRAINER ;
                         break;
                     case 6:
                         poiCategory = POICategory.PARK ;
                         break;
                 }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        fotoPoiImageView = (RoundedImageView) findViewById(R.id.fotoPoiImageView);

        final ImageChooserListener imageChooserListener = new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                // The chosen image updates a view, so the work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes the file at the original path and passes the bitmap through
                        // Tools.resizeBitmap twice; the result is both shown and kept in
                        // bitmapPhoto for the later upload.
                        bitmapPhoto = Tools.resizeBitmap( new BitmapDrawable(getResources(),chosenImage.getFilePathOriginal()).getBitmap());
                        bitmapPhoto = Tools.resizeBitmap(bitmapPhoto);
                        fotoPoiImageView.setImageBitmap(bitmapPhoto);

                    }
                });
            }

            @Override
            public void onError(String s) {

            }
        };

        // Tapping the photo opens a two-item dialog; item 0 is the gallery and item 1 the camera,
        // matching the cases of the switch below.
        fotoPoiImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(POICreateActivity.this);
                builder.setTitle(POICreateActivity.this.getString(R.string.chooseImageSource));

                CharSequence[] items = {POICreateActivity.this.getString(R.string.gallery),POICreateActivity.this.getString(R.string.camera)};

                builder.setItems(items , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which){
                            case 0:

                                // 291: pick a picture from the gallery
                                imageChooserManager = new ImageChooserManager(POICreateActivity.this , ChooserType.REQUEST_PICK_PICTURE);

                                imageChooserManager.setImageChooserListener(imageChooserListener);
                                // If choose() throws, the trace is printed and nothing is picked,
                                // so bitmapPhoto keeps whatever value it had before.
                                try {
                                    imageChooserManager.choose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                // 294: capture a picture with the camera
                                imageChooserManager = new ImageChooserManager(POICreateActivity.this, ChooserType.REQUEST_CAPTURE_PICTURE);

                                imageChooserManager.setImageChooserListener(imageChooserListener);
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

        FrameLayout addEventButton = (FrameLayout) findViewById(R.id.addEventButton) ;

        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // All four address fields are required, plus at least one of phone or email. With
                // street empty but phone filled, the address toast shows. With the address
                // complete but phone and email empty, the contact toast shows. When both checks
                // fail, the contact message is the one shown.
                if (cityEditText.getText().toString().equals("") ||
                        countryEditText.getText().toString().equals("") ||
                        zipCodeEditText.getText().toString().equals("") ||
                        streetEditText.getText().toString().equals("") ||
                        (phoneNumberEditText.getText().toString().equals("")&&
                        emailEditText.getText().toString().equals(""))) {
                    if (phoneNumberEditText.getText().toString().equals("")&&
                            emailEditText.getText().toString().equals("")){
                        Toast.makeText(POICreateActivity.this , getString(R.string.emailOrPhoneNumberIsRequired) , Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(POICreateActivity.this , getString(R.string.adressIsRequired) , Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                // Name is checked only after address and contact pass, so each tap shows at most
                // one message.
                if (nameEditText.getText().toString().equals("")){
                    Toast.makeText(POICreateActivity.this, getString(R.string.nameIsRequired) , Toast.LENGTH_LONG).show();
                    return;
                }



                // Fields are copied as typed; phone or email, and the description, may still be
                // empty strings here.
                POI poi = new POI();

                poi.setName(nameEditText.getText().toString());
                poi.setCategory(poiCategory);

                Address address = new Address();

                address.setCity(cityEditText.getText().toString());
                address.setCountry(countryEditText.getText().toString());
                address.setZipCode(zipCodeEditText.getText().toString());
                address.setStreet(streetEditText.getText().toString());

                poi.setAddress(address);

                poi.setPhoneNumber(phoneNumberEditText.getText().toString());
                poi.setEmail(emailEditText.getText().toString());

                poi.setDescription(descriptionEditText.getText().toString());

                // The POI id is not known yet. It comes back through processCreatePoiFinish, which
                // is the delegate callback.
                CreatePoiRequest createPoiRequest = new CreatePoiRequest();
                createPoiRequest.poi = poi;
                createPoiRequest.account = getCurrentAccount();
                createPoiRequest.url = getString(R.string.api_url);
                createPoiRequest.context = POICreateActivity.this;
                createPoiRequest.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
                createPoiRequest.delegate = POICreateActivity.this;
                createPoiRequest.execute();

            }
        });
    }

    public void goBack(View v){

        super.onBackPressed();
    }

    @Override
    public void processCreatePoiFinish(String poiId) {



        // With no picked photo the POI alone is the result, so this finishes the same way the
        // photo callback does.
        if (bitmapPhoto == null){
            Toast.makeText(POICreateActivity.this , getString(R.string.addPoiSuccess) , Toast.LENGTH_LONG).show();
            Intent intent = new Intent(POICreateActivity.this , POIActivity.class) ;
            POICreateActivity.this.startActivity(intent);
            return;
        }

        // Uploads the kept bitmap against the id just returned, authorised with the account token
        // and sharing the progress bar used by the create request; completion lands in
        // processCreatePoiPhotoFinish.
        CreatePoiPhoto createPoiPhoto = new CreatePoiPhoto();
        createPoiPhoto.authorizationToken = getCurrentAccount().getAuthorizationToken();
        createPoiPhoto.poiId = poiId;
        createPoiPhoto.bitmap = bitmapPhoto;
        createPoiPhoto.context = POICreateActivity.this;
        createPoiPhoto.delegate = POICreateActivity.this;
        createPoiPhoto.url = getString(R.string.api_url);
        createPoiPhoto.progressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        createPoiPhoto.execute();
    }
    /**
     * Final step when a photo was uploaded; the returned photo id is not used.
     */
    @Override
    public void processCreatePoiPhotoFinish(String poiPhotoId) {
        Toast.makeText(POICreateActivity.this , getString(R.string.addPoiSuccess) , Toast.LENGTH_LONG).show();
        Intent intent = new Intent(POICreateActivity.this , POIActivity.class) ;
        POICreateActivity.this.startActivity(intent);
        return;
    }

    /**
     * Closes the analytics session opened in onCreate.
     */
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with the two request codes given to ImageChooserManager are
        // forwarded. These codes must match the ones passed to its constructor, or chosen images
        // never arrive. A screen built again while the picker was open has no manager, and its
        // result is dropped.
        if (resultCode == RESULT_OK && imageChooserManager != null) {
            if (requestCode == ChooserType.REQUEST_PICK_PICTURE ||
                    requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
                imageChooserManager.submit(requestCode, data);
            }
        }
    }
}
