/*
 * Receives GCM intents on an IntentService worker thread. For a regular message it waits about
 * five seconds, parses the "notification" extra as JSON, and posts a system notification whose
 * title, text and target activity depend on the notification type. Send-error and deleted-messages
 * intents are passed as plain text to the same parser. sendNotification stores the first account
 * and its settings in fields, and pushNotification later reads them for sound, vibration and LED,
 * so sendNotification must run first. Calendar-event notifications are posted only when
 * GetCalendarEventRequest calls back into processGetCalendarEventFinish.
 */
package belrerex.items;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belrerex.activities.AccountActivity;
import belrerex.activities.ActivityActivity;
import belrerex.activities.ChatActivity;
import belrerex.activities.DashboardActivity;
import belrerex.activities.NotificationListActivity;
import belrerex.activities.R;
import belrerex.models.Activity;
import belrerex.pojos.Account;
import belrerex.pojos.Address;
import belrerex.pojos.Notification;
import belrerex.pojos.Pet;
import belrerex.pojos.Settings;
import belrerex.pojos.enums.NotificationType;
import belrerex.pojos.enums.Sex;
import belrerex.request.GetCalendarEventRequest;
import belrerex.tools.Tools;

/**
 * Implements GetCalenderEventResponse so the calendar request can hand its result back through
 * processGetCalendarEventFinish.
 */
public class GcmIntentService extends IntentService implements GetCalendarEventRequest.GetCalenderEventResponse {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		// IntentService gives this name to its worker thread, which handles queued intents one at
		// a time in arrival order.
		super("GcmIntentService");
	}

	public static final String TAG = "GCM Demo";

	/**
	 * Runs on the worker thread for each intent. The wake lock is released at the end after any
	 * branch that completes normally, including an empty extras bundle or an unrecognized message
	 * type.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 * */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Here and in the deleted-messages branch, the text is not a JSON object. Once the
				// account and push checks pass, new JSONObject in sendNotification throws
				// JSONException and only a stack trace results.
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Post notification of received message.

                  for (int i=0; i<5; i++) {
                     // Five passes of one second each delay the notification by about five
                     // seconds.
                     Log.i(TAG, "Working... " + (i+1)
                             + "/5 @ " + SystemClock.elapsedRealtime());
                    // An interrupt during the sleep is swallowed and the loop simply continues
                    // with the next pass.
                    try {
                         Thread.sleep(1000);
                       } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.i(TAG, "Received: " + extras.toString());

				// The "notification" extra must hold a JSON object string; the other extras only
				// reach the log line above.
				sendNotification(extras.getString("notification"));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * These are fields, so they carry over between messages: a message without a usable sender
     * keeps the previous "from", and processGetCalendarEventFinish reads "title" after the
     * request returns.
     */
    private String title = "";
    private String from = "";

	/**
	 * Set on each sendNotification call that finds a stored Account and read by pushNotification,
	 * so pushNotification depends on sendNotification having run first.
	 */
	Account account;
	/**
	 * Also replaced on each sendNotification call and read by pushNotification. The asynchronous
	 * calendar callback therefore uses the settings of the latest message, not necessarily those
	 * of the calendar message.
	 */
	Settings settings;

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
		
		// Uses the first stored Account; with none stored (logged out), the message is ignored.
		List<Account> accounts = Account.listAll(Account.class);
		if (accounts.isEmpty()) {
			return;
		}
		account =  accounts.get(0);

        // Looked up again for every message, so the sound, vibration and LED choices in
        // pushNotification follow the current settings.
        settings = Settings.getCurrentSetting(account.getAccountId());
        
    	// With push disabled nothing is parsed or posted, though the account and settings fields
    	// have already been replaced.
    	if (settings.isPush()){

    		try {
                // msg must be a JSON object; otherwise JSONException goes to the first handler
                // below and nothing is posted.
                JSONObject notificationObj = new JSONObject(msg);
                Notification notification = new Notification();
                Account sourceAccount = new Account();
                Pet pet = new Pet();
                Address address = new Address();

                //Base Notification properties
                if (notificationObj.getString("id") != null && !"null".equals(notificationObj.getString("id"))) {
                    // Reached only when the id is present and not the text "null". It must then
                    // parse as a long, or NumberFormatException, an IllegalArgumentException, ends
                    // processing in the last handler.
                    notification.setId(Long.valueOf(notificationObj.getString("id")));
                }

                // An unknown type name makes valueOf throw IllegalArgumentException, which the
                // last handler below catches, so nothing is posted.
                notification
                        .setNotificationType(NotificationType.valueOf(notificationObj
                                .getString("notificationType")));
                try {
                    // A date that fails to parse is only logged; processing continues without a
                    // creation date.
                    notification.setCreationDate(Tools.convertUTCToLocal(notificationObj.getString("creationDate")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // entityId stays a string here. The activity branches parse it as a long, and the
                // calendar branch passes it on as the event id.
                notification.setEntityId(notificationObj.getString("entityId"));

                // isNull is true for a missing key or a JSON null. In that case no source account
                // is attached and "from" keeps the previous message's sender.
                if (!notificationObj.isNull("sourceAccount")) {
                    JSONObject accountObj = notificationObj.getJSONObject("sourceAccount");
                    // Each of these keys must exist in sourceAccount, or getString throws
                    // JSONException and nothing from this message is posted.
                    sourceAccount.setId(Long.valueOf(accountObj.getString("id")));
                    sourceAccount.setFirstName(accountObj.getString("firstName"));
                    sourceAccount.setLastName(accountObj.getString("lastName"));
                    sourceAccount.setLastName(accountObj.getString("lastName"));
                    sourceAccount.setDescription(accountObj.getString("description"));
                    sourceAccount.setXmppUsername(accountObj.getString("xmppUsername"));

                    // getString returns the text "null" for a JSON null, so a null address leaves
                    // the Address object empty instead of failing in getJSONObject.
                    if (!accountObj.getString("address").equals("null")){
                        JSONObject addressObj = accountObj.getJSONObject("address");
                        address.setCity(addressObj.getString("city"));
                        address.setCountry(addressObj.getString("country"));
                        address.setStreet(addressObj.getString("street"));
                        address.setZipCode(addressObj.getString("zipCode"));
                    }

                    // Only the first pet is read; an empty petList leaves the Pet object with no
                    // fields set.
                    if (accountObj.getJSONArray("petList").length() > 0){
                        JSONObject petObj = accountObj.getJSONArray("petList").getJSONObject(0);
                        pet.setName(petObj.getString("name"));
                        pet.setId(Long.valueOf(petObj.getString("id")));
                        // An unrecognized sex name throws IllegalArgumentException, and the
                        // message is dropped in the last handler.
                        pet.setSex(Sex.valueOf(petObj.getString("sex")));
                        pet.setBreedId(Long.valueOf(petObj.getString("breedId")));
                    }
                    // An address and a one-element pet list are attached in every case. The
                    // getAddress() and getPetList().get(0) calls in the friend-accepted branch
                    // therefore find objects, possibly with unset fields.
                    sourceAccount.setAddress(address);
                    List<Pet> list = new ArrayList<Pet>();
                    list.add(pet);
                    sourceAccount.setPetList(list);

                    notification.setSourceAccount(sourceAccount);
                    if (notification.getSourceAccount().getFirstName()!=null && notification.getSourceAccount().getLastName()!=null) {
                        from = notification.getSourceAccount().getFirstName() + " "
                                + notification.getSourceAccount().getLastName();
                    }
                }
				
				
				// ADMIN_INFO posts right away to the dashboard, with the body as title and no
				// content text. The body is also left in the title field.
				if (notification.getNotificationType() == NotificationType.ADMIN_INFO) {
					title = notificationObj.getString("body");
					Intent intent = new Intent(this, DashboardActivity.class);
					pushNotification(intent, title, null);

				}
				// The title branches must stay above the posting blocks below, which read "title".
				if (notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT) {
					title = getString(R.string.notificationActivityComment);
				}

				if (notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT_TOO) {
					title = getString(R.string.notificationActivityCommentToo);
				}

				if (notification.getNotificationType() == NotificationType.ACTIVITY_FRIEND) {
					title = getString(R.string.notificationActivityFriend);
				}

				if (notification.getNotificationType() == NotificationType.ACTIVITY_LIKE) {
					title = getString(R.string.notificationActivityLike);
				}

				if (notification.getNotificationType() == NotificationType.FRIEND_INVITATION_ACCPETED) {
					title = getString(R.string.notificationFriendInvitationAccepted);
				}

				if (notification.getNotificationType() == NotificationType.FRIEND_INVITATION) {
					title = getString(R.string.notificationFriendInvitation);
				}

				if(notification.getNotificationType() == NotificationType.INCOMING_CALENDAR_EVENT){
                    title = getString(R.string.incomingCalenderEvent);
				}

				if(notification.getNotificationType() == NotificationType.PETBOOK_LIKE){
					title = getString(R.string.notificationPetBookLike);
				}

				//Start vom FriendAction mit Intent
				if (notification.getNotificationType() == NotificationType.FRIEND_INVITATION_ACCPETED) {
                    // Copies the sender's parsed profile, including its single pet, into extras
                    // for AccountActivity, with isFriend set to true.
                    Intent intent = new Intent(this, AccountActivity.class);
                    intent.putExtra("accountId", notification.getSourceAccount().getId());
                    intent.putExtra("firstName", notification.getSourceAccount().getFirstName());
                    intent.putExtra("lastName", notification.getSourceAccount().getLastName());
                    intent.putExtra("petId",
                            notification.getSourceAccount().getPetList().get(0).getId());
                    intent.putExtra("petName", notification.getSourceAccount()
                            .getPetList().get(0).getName());
                    intent.putExtra("description", notification
                            .getSourceAccount().getDescription());
                    intent.putExtra("petSex", notification.getSourceAccount()
                            .getPetList().get(0).getSex());
                    intent.putExtra("city", notification.getSourceAccount()
                            .getAddress().getCity());
                    intent.putExtra("petBirthDate", notification
                            .getSourceAccount().getPetList().get(0)
                            .getBirthDate());
                    intent.putExtra("petBreedId", notification.getSourceAccount()
                            .getPetList().get(0).getBreedId());
                    intent.putExtra("xmppUsername", notification.getSourceAccount().getXmppUsername());
                    intent.putExtra("isFriend", true);
                    pushNotification(intent, title, from);	
				}
				
				// Friend invitations and petbook likes both open the notification list, titled by
				// type, with the sender's name as text.
				if (notification.getNotificationType() == NotificationType.FRIEND_INVITATION ) {
					Intent intent = new Intent(this, NotificationListActivity.class);
					pushNotification(intent, title, from);
				}

				if (notification.getNotificationType() == NotificationType.PETBOOK_LIKE) {
					Intent intent = new Intent(this, NotificationListActivity.class);
					pushNotification(intent, title, from);
				}

				//Start vom ActivityIntent mit Intent
				if (notification.getNotificationType() == NotificationType.ACTIVITY_LIKE
						|| notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT 
						|| notification.getNotificationType() == NotificationType.ACTIVITY_COMMENT_TOO
						|| notification.getNotificationType() == NotificationType.ACTIVITY_FRIEND) {

					// entityId must be numeric; otherwise Long.valueOf throws
					// NumberFormatException, caught below as an IllegalArgumentException, and
					// nothing is posted.
					Intent intent = new Intent(this, ActivityActivity.class);
					intent.putExtra("activityId",
							Long.valueOf(notification.getEntityId()));
					pushNotification(intent, title, from);
				}

				// Chat messages build their own title from the sender's name and use the body as
				// text, leaving the title field untouched.
				if (notification.getNotificationType() == NotificationType.CHAT_MESSAGE) {
					Intent notificationIntent = new Intent(this, ChatActivity.class);
					notificationIntent.putExtra("accountId", notification.getSourceAccount().getId());
					
					pushNotification(notificationIntent, 
							getString(R.string.newMassage) + " " + notification.getSourceAccount().getFirstName() + " "
									+ notification.getSourceAccount().getLastName(), notificationObj.getString("body"));

				}
				
				if (notification.getNotificationType() == NotificationType.INCOMING_CALENDAR_EVENT) {
	
					// Runs asynchronously; the result arrives in processGetCalendarEventFinish
					// and is posted there with whatever "title" holds at that time.
					GetCalendarEventRequest getCalendarEventRequest = new GetCalendarEventRequest();
					
					// Because delegate is this service, the result comes back to
					// processGetCalendarEventFinish, possibly after onHandleIntent has already
					// returned.
					getCalendarEventRequest.account = account;
					getCalendarEventRequest.context = this;
					getCalendarEventRequest.eventId = notification.getEntityId();
					getCalendarEventRequest.delegate = this;
					getCalendarEventRequest.url = this.getString(R.string.api_url);
					getCalendarEventRequest.execute("");
				}
				
			} catch (JSONException e) {
				// Raised for a message that is not JSON or that lacks a required key; the message
				// is dropped after the stack trace.
				e.printStackTrace();
			}
			catch(NullPointerException | IllegalArgumentException e){
				e.printStackTrace();
			}
		}
	}

		/**
		 * Called by GetCalendarEventRequest with the fetched activity; position is not used. Posts
		 * to the notification list with the activity's name, a comma and a space, then its
		 * creation date as text. The title and settings are those left by the latest
		 * sendNotification call.
		 */
		@Override
		public void processGetCalendarEventFinish(Activity activity, int position) {
		
			Intent intent = new Intent(this, NotificationListActivity.class);
			pushNotification(intent, title, activity.getName() + ", " + activity.getCreationDate());
	
		}
		
		/**
		 * Builds and posts one notification and applies the current sound, vibration and LED
		 * settings. The settings field must already have been set by sendNotification.
		 */
		private void pushNotification(Intent notificationIntent, String title, String contentText){	
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MILLISECOND, 1000);
			// when is one second ahead of now: with the clock at 1,000,000 ms, when becomes
			// 1,001,000 ms. It is the timestamp the notification shows.
			long when = calendar.getTimeInMillis();
			
			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// The title doubles as the ticker text shown when the notification arrives.
			android.app.Notification notification = new android.app.Notification(R.drawable.ic_launcher, title, when);
			// Set the intent that will fire when the user taps the
			// notification
			// ADD Flags to associate the intent
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
			// FLAG_UPDATE_CURRENT passes this notification's extras to the receiving activity
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// CLEAR_TOP with SINGLE_TOP, set above, makes a tap reuse a running instance of the
			// target activity and drop anything above it. contentText may be null, as it is for
			// ADMIN_INFO.
			notification.setLatestEventInfo(this, title, contentText, pendingIntent);
			
			// Tapping the notification also dismisses it.
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			
			// Each enabled option adds its own default or light flag on its own, so sound,
			// vibration and LED can combine freely.
			if(settings.isSound()){
				notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			}
			
			if(settings.isVibes()){
				notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
			}
			
			if(settings.isLed()){
				// The red light blinks one second on, one second off.
				notification.ledARGB = Color.RED;
				notification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
				notification.ledOnMS = 1000;
				notification.ledOffMS = 1000;
			}
			
			// Every post uses id 0 with no tag, so a new notification replaces whatever this
			// service showed before.
			mNotificationManager.notify(0, notification);
		}
	}
