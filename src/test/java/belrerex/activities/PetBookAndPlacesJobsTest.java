/*
 * Robolectric tests that drive PetBook and places screens through their buttons and check the
 * results against the server through TestSupport.call. fromDrawer sets a fixed GPS and network
 * location, logs a user in, opens the dashboard, taps a drawer button and returns the intent that
 * button started. The PetBook test gives two other users' pets the same breed and different sexes.
 * It then filters to females and checks that one card appears and that its like reaches the owner.
 * The places tests create a park with a photo and find it by search and category, and they check
 * that a malformed zip code is refused.
 */
package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;

/** Jobs 14 (PetBook) and 20/9 (places), from the dashboard drawer with location on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetBookAndPlacesJobsTest {

    /** Logs in with GPS and network on and a known location; returns the screen the drawer button starts. */
    private Intent fromDrawer(User me, int button) {
        // Both providers are enabled and a location is simulated before the dashboard opens, so
        // screens started from it see location as on.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.35);
        here.setLongitude(18.65);
        shadowOf(lm).simulateLocation(here);
        DashboardActivity dashboard = TestSupport.open(DashboardActivity.class, TestSupport.logIn(me));
        TestSupport.click(dashboard, button);
        // Only the intent is returned; callers open it themselves, which lets each test pick the
        // activity class to build.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void petBookFiltersBySexAndLikeNotifiesTheOwner() throws Exception {
        User me = TestSupport.newUser("Seeker", "Rex", "MALE");
        User she = TestSupport.newUser("Olga", "Bella", "FEMALE");
        User he = TestSupport.newUser("Piotr", "Max", "MALE");
        // On the first visit the PetBook button leads to the tutorial, whose next button then
        // starts the filter screen.
        TutorialActivity tutorial = TestSupport.open(TutorialActivity.class, fromDrawer(me, R.id.petBookButton));
        TestSupport.click(tutorial, R.id.nextButton);
        PetBookActivity filter = TestSupport.open(PetBookActivity.class, shadowOf(tutorial).getNextStartedActivity());
        // A fresh dashboard tapping the same button must now start PetBookActivity directly, which
        // shows the tutorial is skipped after its first use.
        DashboardActivity again = TestSupport.open(DashboardActivity.class, new Intent());
        TestSupport.click(again, R.id.petBookButton);
        assertEquals(PetBookActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // a breed nobody else's pet has keeps other tests' users off the cards
        ((EditText) filter.findViewById(R.id.breedEditText)).setText("Schnauzer");
        // The typed breed is resolved on the filter screen's request; the pets can only be moved
        // to that breed once its id is known.
        TestSupport.idleUntil("the breed", () -> filter.getBreedListRequest.breedId != null);
        // She gets a female pet and he a male one, both of the chosen breed, so sex is the only
        // thing that tells the two cards apart.
        for (User u : new User[] {she, he})
            TestSupport.call("PUT", "/client/pets/" + u.petId, u.token, "{\"name\":\"" + u.firstName + "'s pet\",\"sex\":\""
                    + (u == she ? "FEMALE" : "MALE") + "\",\"breedId\":" + filter.getBreedListRequest.breedId + "}");
        // Ticking the age box and choosing female before next means that with the breed filter
        // only her pet should match.
        TestSupport.click(filter, R.id.ageCheckBox);
        TestSupport.click(filter, R.id.femaleRadio);
        TestSupport.click(filter, R.id.nextButton);

        PetBookServiceAndroid cards = TestSupport.open(PetBookServiceAndroid.class, shadowOf(filter).getNextStartedActivity());
        // The list must be complete (isLast) and hold exactly one account; a second entry would
        // mean the sex filter let the male pet through.
        TestSupport.idleUntil("the cards", () -> cards.isLast && cards.accountList.size() == 1);
        ViewPager pager = (ViewPager) cards.findViewById(R.id.pager);
        TestSupport.idleUntil("the card view", () -> pager.getChildCount() == 1);
        // The names line is the localized "and" string followed by her full name, so a card for
        // the wrong owner fails here.
        assertEquals(cards.getString(R.string.and) + " Olga Tester",
                ((TextView) pager.getChildAt(0).findViewById(R.id.namesTextView)).getText().toString());

        // A bare ACTION_DOWN event with zero times and coordinates is enough to fire the accept
        // control on the only card.
        pager.getChildAt(0).findViewById(R.id.acceptPetBook)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The like is checked from her side: the first page of her notifications must come to
        // contain a PETBOOK_LIKE entry.
        TestSupport.idleUntil("the like", () -> TestSupport.call("GET", "/client/notifications/page/1", she.token, null)
                .toString().contains("PETBOOK_LIKE"));
    }

    /** Fills the new-place form (a park) with the given name and zip code. */
    private static void fillPlace(POICreateActivity create, String name, String zip) {
        ((Spinner) create.findViewById(R.id.poiCategories)).setSelection(6);
        // ids and values are parallel arrays matched by index, so both must keep the same order
        // and length.
        int[] ids = {R.id.nameEditText, R.id.countryEditText, R.id.cityEditText, R.id.streetEditText, R.id.zipCodeEditText, R.id.emailEditText};
        String[] values = {name, "PL", "Gdansk", "Green 2", zip, "park@example.com"};
        for (int i = 0; i < ids.length; i++)
            ((EditText) create.findViewById(ids[i])).setText(values[i]);
    }

    @Test
    public void aPlaceCreatedWithAPhotoIsListedUnderItsCategoryAndFoundBySearch() throws Exception {
        User me = TestSupport.newUser("Placer", "Rex", "MALE");
        // A second park owned by the same user exists before the list opens; the later search must
        // leave it out.
        TestSupport.call("POST", "/client/pois", me.token, "{\"name\":\"Other park\",\"category\":\"PARK\",\"address\":{}}");
        TutorialActivity tutorial = TestSupport.open(TutorialActivity.class, fromDrawer(me, R.id.PlacesButton));
        TestSupport.click(tutorial, R.id.nextButton);
        POIActivity places = TestSupport.open(POIActivity.class, shadowOf(tutorial).getNextStartedActivity());
        TestSupport.click(places, R.id.addPoiButton);
        POICreateActivity create = TestSupport.open(POICreateActivity.class, shadowOf(places).getNextStartedActivity());
        // The nano-time suffix makes the name unique across runs, so the search finds only this
        // place.
        String term = "p" + System.nanoTime();
        fillPlace(create, "Dog park " + term, "80-001");

        TestSupport.click(create, R.id.fotoPoiImageView);
        // Choosing the dialog's first item must start an activity for result, whose intent is
        // taken next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        File image = new File(create.getCacheDir(), "park.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 40 by 30 JPEG is written to the cache so the screen gets a readable image
            // when the result returns its file Uri.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(create).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        TestSupport.click(create, R.id.addEventButton);
        // peekNextStartedActivity does not consume the intent, so the getNextStartedActivity call
        // after the wait still returns it.
        TestSupport.idleUntil("back to the list", () -> shadowOf(create).peekNextStartedActivity() != null);

        POIActivity list = TestSupport.open(POIActivity.class, shadowOf(create).getNextStartedActivity());
        Spinner category = (Spinner) list.findViewById(R.id.categorySpinner);
        // The row assertions below need this spinner index to keep the new park in the list.
        category.setSelection(7);
        ((EditText) list.findViewById(R.id.searchEditText)).setText(term);
        ListView rows = (ListView) list.findViewById(R.id.poiListView);
        // the other park is not found by the search term
        TestSupport.idleUntil("the place", () -> rows.getAdapter().getCount() == 1);
        // The row view is built straight from the adapter, so its texts can be read without the
        // list laying out on screen.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Dog park " + term, ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("Park", ((TextView) row.findViewById(R.id.PoiCategoryTextView)).getText().toString());
        // Tapping the row must bring the photo view to VISIBLE, which shows the uploaded photo
        // came back with the place.
        rows.performItemClick(row, 0, 0);
        TestSupport.idleUntil("its photo", () -> list.findViewById(R.id.poiPhotoImageView).getVisibility() == View.VISIBLE);

        // With another category chosen and the same search term the list must drop to zero rows,
        // so the category filters as well as the search.
        category.setSelection(1);
        TestSupport.idleUntil("no shop", () -> rows.getAdapter().getCount() == 0);
    }

    @Test
    public void aBadZipCodeIsRefusedWithItsMessage() {
        TestSupport.logIn(TestSupport.newUser("Zipper", "Rex", "MALE"));
        // The form is opened without the places list; a logged-in user is enough for it to submit.
        POICreateActivity create = TestSupport.open(POICreateActivity.class, new Intent());
        fillPlace(create, "Bad zip park", "12x");
        TestSupport.click(create, R.id.addEventButton);
        // The zip "12x" must be refused with the wrongZipCode text shown as the latest toast.
        TestSupport.idleUntil("the message", () -> create.getString(R.string.wrongZipCode).equals(ShadowToast.getTextOfLatestToast()));
    }
}
