/*
 * Acts as the base activity for app screens: it reads and writes the stored account, refreshes
 * badge counters and runs the XMPP chat link. RetrieveFeedTask connects and logs in on a worker
 * thread with the stored account's XMPP credentials, then passes the connection to setConnection,
 * which registers a chat-message listener. Each incoming message body becomes a ChatMessage. The
 * sender's account is fetched over REST, the message is saved under a Chat row, a notification is
 * posted and the unread badge is refreshed. Most methods read the first stored Account, so logIn
 * must have saved one before they run.
 */
package belrerex.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import belrerex.pojos.Account;
import belrerex.pojos.Chat;
import belrerex.pojos.ChatMessage;
import belrerex.pojos.Pet;
import belrerex.rest.ApiResponse;
import belrerex.rest.MyCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Silences warnings for the deprecated Notification constructor and setLatestEventInfo used in
 * GenerateNotify.
 */
@SuppressWarnings("deprecation")
public class BelreRexActivity extends ActionBarActivity {

	/**
	 * Holds whatever was last passed to setConnection; RetrieveFeedTask passes null when
	 * connecting or logging in fails.
	 */
	private XMPPConnection connection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses such as PetBookActivity call super.onCreate and then set their own layout,
		// which replaces this one.
		setContentView(R.layout.activity_pet_bond_care);
	}

	/**
	 * Call only after a layout containing chatButton is set; otherwise findViewById returns null
	 * and setting the listener throws NullPointerException.
	 */
	public void setMessageButtonEvent() {

		ImageView chatButton = (ImageView) findViewById(R.id.chatButton);

		chatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(BelreRexActivity.this,
						ChatHistoryActivity.class);
				startActivity(intent);

			}

		});

	}

	private Handler mHandler = new Handler();

	/**
	 * A null argument only clears the field; a live connection also gets a chat-type message
	 * listener and a connection listener.
	 */
	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
		if (connection != null) {
			// Add a packet listener to get messages sent to us
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			connection.addPacketListener(new PacketListener() {

				@Override
				public void processPacket(Packet packet) {
					Message message = (Message) packet;
					// Packets with no body are skipped, so only messages carrying text produce a
					// ChatMessage.
					if (message.getBody() != null) {

						ChatMessage massage = new ChatMessage();
						// The date is this device's receive time, not a time sent by the sender.
						massage.setDate(new Date());
						massage.setMassage(message.getBody());
						// The username is the part of the sender address before '@': for
						// user42@host/phone it is user42, which the REST lookup turns into an
						// account.
						getAccountByXmppRequest(message.getFrom().split("@")[0],
								massage);
					}
				}

			}, filter);
			// All five callbacks are empty, so drops, closes and reconnect attempts cause no
			// action here.
			connection.addConnectionListener(new ConnectionListener() {
				@Override
				public void reconnectionSuccessful() {
				}

				@Override
				public void reconnectionFailed(Exception e) {
				}

				@Override
				public void reconnectingIn(int seconds) {
				}

				@Override
				public void connectionClosedOnError(Exception e) {
				}

				@Override
				public void connectionClosed() {
				}
			});
		}
	}

	/**
	 * The connect, login and presence calls block on the network, so they run in doInBackground on
	 * a worker thread rather than the UI thread.
	 */
	class RetrieveFeedTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {

			// Both values come from string resources; a port that is not an integer makes
			// Integer.parseInt throw NumberFormatException, which nothing here catches.
			String host = getString(R.string.ejabbert_host);
			String port = getString(R.string.ejabbert_port);

			String serviceName = "messaging.example";
			// getCurrentAccount returns null when no account is stored, which makes this line
			// throw outside both try blocks.
			String username = getCurrentAccount().getXmppUsername();
			String password = getCurrentAccount().getXmppPassword();

			Log.i("XMPPClient", "username" + username);

			ConnectionConfiguration connConfig = new ConnectionConfiguration(
					host, Integer.parseInt(port), serviceName);
			// A session replaced by a newer login of this user stays closed, so the newest
			// connection is the one that receives.
			connConfig.setReconnectionAllowed(false);
			XMPPConnection connection = new XMPPConnection(connConfig);

			// A failed connect is logged and clears the field, but execution still reaches login,
			// which on an unconnected Smack connection throws IllegalStateException and lands in a
			// catch below.
			try {
				connection.connect();
				Log.i("XMPPClient", "[SettingsDialog] Connected to "
						+ connection.getHost());
			} catch (XMPPException ex) {
				Log.e("XMPPClient", "[SettingsDialog] Failed to connect to "
						+ connection.getHost());
				Log.e("XMPPClient", ex.toString());

				setConnection(null);
			}
			try {
				connection.login(username, password);
				Log.i("XMPPClient", "Logged in as " + connection.getUser());

				// Only a connection that has logged in is kept. Every failure branch below passes
				// null instead. Its listener is added before the presence, as the server hands
				// over waiting messages as soon as it sees that presence.
				setConnection(connection);

				// Set the status to available
				Presence presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);

			} catch (XMPPException ex) {
				Log.e("XMPPClient", "[SettingsDialog] Failed to log in as "
						+ username);
				Log.e("XMPPClient", ex.toString());

				setConnection(null);

			} catch (NullPointerException ex) {

				Log.e("XMPPClient", "[SettingsDialog] Failed to log in as "
						+ username);
				Log.e("XMPPClient", ex.toString());

				setConnection(null);

			} catch (IllegalStateException ex) {

				Log.e("XMPPClient", "[SettingsDialog] Failed to log in as "
						+ username);
				Log.e("XMPPClient", ex.toString());

				setConnection(null);
			}

			return null;

		}
	}

	/**
	 * Every call uses notification id 0 and request code 0, so a new message replaces the previous
	 * notification, and FLAG_UPDATE_CURRENT rewrites the shared PendingIntent's accountId to the
	 * latest sender.
	 */
	protected void GenerateNotify(ChatMessage massage, Account recipientAccount) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The event time is one second ahead of now: a current time of 1,000,000 ms is stored as
		// 1,001,000 ms.
		calendar.add(Calendar.MILLISECOND, 1000);
		long timeInMillis = calendar.getTimeInMillis();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(
				android.R.drawable.ic_dialog_email, getString(R.string.newMassage)+" "
						+ (recipientAccount.getFirstName()) + " "
						+ (recipientAccount.getLastName()), timeInMillis);
		Intent notificationIntent = new Intent(BelreRexActivity.this,
				ChatActivity.class);
		notificationIntent.putExtra("accountId", recipientAccount.getId());
		// If ChatActivity is already on the stack, the activities above it are cleared and that
		// instance receives the intent in onNewIntent instead of being recreated.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				BelreRexActivity.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(BelreRexActivity.this, getString(R.string.newMassage)+" "
				+ (recipientAccount.getFirstName()) + " "
				+ (recipientAccount.getLastName()), massage.getMassage(),
				pendingIntent);
		// Tapping the notification removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(0, notification);
	}

	/**
	 * Counts chats whose last message in the getMassageList result is unread, not unread messages:
	 * two chats each ending in unread messages give 2. Chats with no messages are skipped; a null
	 * view means the count is computed but not shown.
	 */
	void getUnReadMessagesCount(TextView unReadMessagesTextView) {

		List<Chat> chats = Chat.getByCurrentAccountId(getCurrentAccount()
				.getAccountId());

		int unReadCount = 0;

		for (Chat chat : chats) {

			List<ChatMessage> massages = chat.getMassageList(chat.getId());
			if (massages.size() > 0) {

				if (!massages.get(massages.size() - 1).isRead()) {

					unReadCount++;

				}

			}

		}

		if (unReadMessagesTextView != null) {

			if (unReadCount == 0) {
				unReadMessagesTextView.setVisibility(View.GONE);

			} else {

				unReadMessagesTextView.setText(String.valueOf(unReadCount));
				unReadMessagesTextView.setVisibility(View.VISIBLE);

			}

		}
	}

	/**
	 * Asynchronous: the badge changes only when the REST callback returns. A count of zero clears
	 * and hides the view.
	 */
	public void getNotificationNotSeenCount(final TextView notSeenCountTextView) {

		getApp().getApiService().getNotificationNotSeenCount(
				getCurrentAccount().getAuthorizationToken(),
				new MyCallback<ApiResponse>() {

					@Override
					public void success(ApiResponse apiResponse, Response response) {
						Log.i("Get notification not seen count success",
								String.valueOf(apiResponse.getNotSeenCount()));
						if (apiResponse.getNotSeenCount() == 0) {

							notSeenCountTextView.setText("");
							notSeenCountTextView.setVisibility(View.GONE);

						} else {

							notSeenCountTextView.setText(String.valueOf(apiResponse
									.getNotSeenCount()));
							notSeenCountTextView.setVisibility(View.VISIBLE);

						}

					}

					@Override
					public void failure(RetrofitError error) {
						Log.w("Get notification not seen count fail",
								error.getMessage() + error.getBody());
						// Only an HTTP 401 sends the user to LoginActivity with isLoggOut set. A
						// network error has no response, so it is only logged.
						if (error.getResponse() != null
								&& error.getResponse().getStatus() == 401) {
							Intent i = new Intent(BelreRexActivity.this,
									LoginActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Thread.currentThread().interrupt();
							i.putExtra("isLoggOut", true);
							BelreRexActivity.this.startActivity(i);
						}
					}

				});

	}

	/**
	 * The cast succeeds only when the manifest declares BelreRexApplication as the application
	 * class; otherwise it throws ClassCastException.
	 */
	public BelreRexApplication getApp() {
		return ((BelreRexApplication) getApplication());

	}

	/**
	 * Treats the first row of the Account table as the signed-in user and returns null when the
	 * table is empty; logOut empties it.
	 */
	public Account getCurrentAccount() {
		Account currentAccount = null;
		List<Account> accountList = Account.listAll(Account.class);
		if (accountList.size() > 0) {

			Log.i("AuthToken", "stored");
			currentAccount = (Account.listAll(Account.class).get(0));
		}

		return currentAccount;
	}

	public void logOut() {
		Pet.deleteAll(Pet.class);
		Account.deleteAll(Account.class);

	}

	public void logIn(Account account, String authorizationToken,
			String xmppPassword) {

		// The server id is copied into accountId before id is cleared, so the server value
		// survives the local save; getCurrentAccount().getAccountId() later relies on it.
		account.setAccountId(account.getId());
		account.setId(null);
		account.setXmppPassword(xmppPassword);
		account.setAuthorizationToken(authorizationToken);
		// The address is cleared the same way and saved before the account that refers to it.
		if (account.getAddress() != null) {
			account.getAddress().setId(null);
			account.getAddress().save();
		}
		account.save();

		// The pet list must hold at least one pet or get(0) throws; only the first pet is stored,
		// and it is linked to the account saved above.
		Pet pet = account.getPetList().get(0);
		pet.setPetId(pet.getId());
		pet.setId(null);
		pet.setAccount(account);
		pet.save();

		Intent intent = new Intent(BelreRexActivity.this,
				DashboardActivity.class);
		startActivity(intent);
	}

	/**
	 * Resolves an XMPP username to an account over REST, then files the incoming message under the
	 * chat with that account.
	 */
	public void getAccountByXmppRequest(String xmppUsername,
			final ChatMessage massage) {

		getApp().getApiService().getAccountByXmppRequest(
				getCurrentAccount().getAuthorizationToken(),
				xmppUsername,
				new MyCallback<ApiResponse>() {

					@Override
					public void success(ApiResponse apiResponse, Response response) {
						Account recipientAccount = apiResponse.getAccount();

						Chat chat = Chat
								.getByCurrentAccountIdAndCommunicateAccountId(
										getCurrentAccount().getAccountId(),
										recipientAccount.getId());
						// A chat is identified by the pair of current account id and sender id;
						// when none matches, a new one is built from that pair.
						if (chat == null) {
							chat = new Chat();
							chat.setCommunicateAccountId(recipientAccount
									.getId());

							chat.setCurrentAccountId(getCurrentAccount()
									.getAccountId());
						}

						chat.setLastConversation(new Date());
						// The chat is saved before the message so the message is linked to a
						// stored row.
						chat.save();

						massage.setRead(false);
						massage.setChat(chat);
						massage.setOwner(false);
						massage.save();

						GenerateNotify(massage, recipientAccount);

						// Screens without this view get null, and getUnReadMessagesCount then
						// skips the display.
						final TextView unReadMessagesTextView = (TextView) findViewById(R.id.unReadMessagesTextView);
						getUnReadMessagesCount(unReadMessagesTextView);

					}

					@Override
					public void failure(RetrofitError error) {

						// Failures go to MyCallback's default handling.
						super.failure(error);
					}

				});

	}

}
