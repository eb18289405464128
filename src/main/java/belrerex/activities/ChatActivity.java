/*
 * Runs a one-to-one chat with one other account over XMPP and keeps the conversation in local Chat
 * and ChatMessage records. onCreate reads the partner's account id. getAccount fetches that
 * account over REST, and its success callback loads the stored messages, marks them read, builds
 * the list adapter, starts RetrieveFeedTask and wires the send button. RetrieveFeedTask connects
 * and logs in off the UI thread, then hands the session to setConnection, which installs the
 * listener for incoming chat messages. The REST callbacks, the packet listener and the send
 * handler share the connection, the message list, the current Chat and the two photo caches.
 * onDestroy closes the connection.
 */
package belrerex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import belrerex.activities.R;
import belrerex.adapters.MessageForListViewAdapter;
import belrerex.pojos.Account;
import belrerex.pojos.Chat;
import belrerex.pojos.ChatMessage;
import belrerex.pojos.Pet;
import belrerex.pojos.Photo;
import belrerex.rest.ApiResponse;
import belrerex.rest.ApiService;
import belrerex.rest.MyCallback;
import belrerex.tools.ImageTools;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatActivity extends BelreRexActivity {
    /**
     * Set only through setConnection. It stays null until login succeeds and is null again after
     * any connect or login failure; the send handler and onDestroy both check for null.
     */
    private XMPPConnection connection;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the packet
     * listener run where views may be touched.
     */
    private Handler mHandler = new Handler();
    private EditText mSendText;
    private ListView mList;
    /**
     * Bare XMPP address of the partner, assigned in getAccount's success callback; incoming
     * messages are matched against it.
     */
    String to;
    private MessageForListViewAdapter messageForListViewAdapter;
    /**
     * Empty until the partner account arrives, then replaced by the chat's stored messages when a
     * chat exists. Received and sent messages are appended to it.
     */
    private List<ChatMessage> messageList = new ArrayList<>();
    private Account communicateAccount;
    /**
     * Photo caches keyed by account id and by pet id. The photo callbacks fill them, and the
     * adapter is given these same map objects.
     */
    private Map<Long, Bitmap> cacheAccountPhotoMap = new LinkedHashMap<>();
    private Map<Long, Bitmap> cachePetPhotoMap = new LinkedHashMap<>();
    /**
     * Chat record for the current account and the partner. It is looked up again before each
     * received or sent message and created when none exists yet.
     */
    private Chat chat;
    private EasyTracker easyTracker = null;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        EasyTracker.getInstance(this).activityStart(this);
        setContentView(R.layout.chat);
        Intent intent = getIntent();
        // Defaults to 1 when the extra is missing; ChatFriendListActivity puts the tapped
        // account's id under this key.
        Long accountId = intent.getLongExtra("accountId", 1);
        // All further setup, including the XMPP login, waits for this account to arrive.
        getAccount(accountId);
    }

    @Override
    public void setConnection(XMPPConnection connection) {
        this.connection = connection;
        // Null is passed on connect or login failure; then the field is cleared and no listener is
        // added.
        if (connection != null) {
            // Add a packet listener to get messages sent to us
            PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
            // The listener is called on the connection's own thread, not on the UI thread.
            connection.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    Message message = (Message) packet;
                    // Packets without a body carry no text to store and are skipped.
                    if (message.getBody() != null) {
                        // parseBareAddress drops the resource, so user1@host/phone becomes
                        // user1@host, the same form as to.
                        String fromName = StringUtils.parseBareAddress(message
                                .getFrom());
                        Log.i("XMPPClient", "Got text [" + message.getBody()
                                + "] from [" + fromName + "]] xmppUsername ["
                                + ChatActivity.this.to + "]");
                        // Another sender's message is stored in that sender's own chat and
                        // notified, as on the other screens.
                        if (!fromName.equals(ChatActivity.this.to)) {
                            ChatMessage otherMassage = new ChatMessage();
                            otherMassage.setDate(new Date());
                            otherMassage.setMassage(message.getBody());
                            // The part before '@' is passed as the sender's XMPP username:
                            // user1@host gives user1.
                            getAccountByXmppRequest(fromName.split("@")[0], otherMassage);
                            return;
                        }

                        // communicateAccount is already set when a packet arrives, because login
                        // only starts from getAccount's success callback after it is assigned.
                        chat = Chat.getByCurrentAccountIdAndCommunicateAccountId(getCurrentAccount()
                                .getAccountId(), communicateAccount.getId());

                        if( chat == null){
                            chat = new Chat();
                            chat.setCommunicateAccountId(communicateAccount.getId());
                            chat.setCurrentAccountId(getCurrentAccount()
                                    .getAccountId());
                        }

                        // The last conversation time is refreshed on every received message.
                        chat.setLastConversation(new Date());
                        chat.save();

                        ChatMessage massage = new ChatMessage();
                        massage.setDate(new Date());
                        massage.setChat(chat);
                        // Owner false marks the message as received; the send handler uses true
                        // for messages written by this user.
                        massage.setOwner(false);
                        massage.setMassage(message.getBody());
                        chat.save();

                        // Only messages from the open conversation partner are marked read,
                        // appended to the list and shown at once.
                        if(fromName.equals(ChatActivity.this.to)){
                            massage.setRead(true);
                            // The list and the ListView may only be touched on the UI thread.
                            mHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    messageList.add(massage);
                                    messageForListViewAdapter
                                            .notifyDataSetChanged();
                                    // Scrolls to the last row so the newest message is visible.
                                    mList.setSelection(messageForListViewAdapter.getCount() - 1);
                                }

                            });
                        }
                        // The message is saved on the listener thread, while the list update waits
                        // for the UI thread.
                        massage.save();

                    }
                }
            }, filter);

        }
    }

    public void goBack(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the session ends this screen's XMPP login; the next time the screen opens, a new
        // login is made.
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Fetches the partner account with the current user's token. All later setup happens in the
     * success callback, so a failure leaves the screen without a list, a send handler or a
     * connection.
     */
    private void getAccount(final Long accountId) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccount(getCurrentAccount().getAuthorizationToken(), accountId,
                new MyCallback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        communicateAccount = apiResponse.getAccount();
                        // The caches start empty for each activity instance, so the first open
                        // always requests both photos. Only the first pet's photo is requested,
                        // for an account that has a pet.
                        if (cacheAccountPhotoMap.get(accountId) == null)
                            getAccountProfilePhoto(accountId);
                        if (communicateAccount.getPetList().size() > 0 && cachePetPhotoMap.get(communicateAccount.getPetList().get(0).getId()) == null) {
                            getPetProfilePhoto(communicateAccount.getPetList().get(0).getId());

                        }

                        chat = Chat.getByCurrentAccountIdAndCommunicateAccountId(getCurrentAccount()
                                .getAccountId(), communicateAccount.getId());

                        // With no stored chat yet, messageList stays the empty list from the field
                        // initialiser.
                        if( chat != null) {
                            messageList = chat.getMassageList(chat.getId());

                            // Opening the conversation marks every stored message read; only the
                            // messages that changed are saved.
                            for(ChatMessage message : messageList) {
                                if( !message.isRead() ) {
                                    message.setRead(true);
                                    message.save();
                                }
                            }
                        }

                        mSendText = (EditText) findViewById(R.id.sendText);
                        Log.i("XMPPClient", "mSendText = " + mSendText);
                        mList = (ListView) findViewById(R.id.listMessages);
                        Log.i("XMPPClient", "mList = " + mList);
                        messageForListViewAdapter = new MessageForListViewAdapter(ChatActivity.this, R.layout.multi_line_list_item, messageList);
                        messageForListViewAdapter.cacheAccountPhoto = cacheAccountPhotoMap;
                        messageForListViewAdapter.communicateAccount = communicateAccount;
                        messageForListViewAdapter.cachePetPhoto = cachePetPhotoMap;
                        messageForListViewAdapter.chat = chat;
                        messageForListViewAdapter.communicateAccount = communicateAccount;
                        mList.setAdapter(messageForListViewAdapter);
                        mList.setDivider(null);
                        messageForListViewAdapter.notifyDataSetChanged();
                        // Login starts only once communicateAccount and the views exist, since the
                        // packet listener uses both.
                        RetrieveFeedTask task = new RetrieveFeedTask();
                        task.execute();
                        // Built in the same bare form the listener gets from parseBareAddress, so
                        // the two can be compared with equals.
                        ChatActivity.this.to = communicateAccount.getXmppUsername() + "@messaging.example";
                        FrameLayout button = (FrameLayout) findViewById(R.id.send);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Only the exact empty string is refused with a toast;
                                // whitespace-only text is still sent.
                                if( !mSendText.getText().toString().equals("")) {
                                    RelativeLayout theLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
                                    InputMethodManager immgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard through the main layout's window token
                                    // before sending.
                                    immgr.hideSoftInputFromWindow(theLayout.getWindowToken(), 0);
                                    String text = mSendText.getText().toString();
                                    Log.i("XMPPClient", "Sending text [" + text + "] to [" + to + "]");
                                    Message msg = new Message(to, Message.Type.chat);
                                    msg.setBody(text);
                                    // The packet is sent before the message is stored locally; without
                                    // a session yet, nothing is sent and the text stays.
                                    if (connection == null) return;
                                    connection.sendPacket(msg);
                                    // Looking the chat up again picks up a chat the listener may
                                    // have created since the screen opened.
                                    chat = Chat.getByCurrentAccountIdAndCommunicateAccountId(getCurrentAccount()
                                            .getAccountId(), communicateAccount.getId());

                                    if( chat == null){
                                        chat = new Chat();
                                        chat.setCommunicateAccountId(communicateAccount.getId());
                                        chat.setCurrentAccountId(getCurrentAccount()
                                                .getAccountId());
                                    }

                                    chat.setLastConversation(new Date());
                                    chat.save();

                                    ChatMessage massage = new ChatMessage();
                                    massage.setRead(true);
                                    massage.setDate(new Date());
                                    // Owner true marks the message as written by this user.
                                    massage.setOwner(true);
                                    massage.setMassage(text);
                                    massage.setRead(true);
                                    massage.setChat(chat);
                                    massage.save();

                                    // This runs on the UI thread inside the click handler, so no
                                    // post through mHandler is needed.
                                    messageList.add(massage);
                                    messageForListViewAdapter.notifyDataSetChanged();
                                    mList.setSelection(messageForListViewAdapter.getCount() - 1);
                                    // The input is only cleared after a send; on a missing
                                    // connection it keeps the text.
                                    mSendText.setText("");
                                } else {
                                    Toast.makeText(ChatActivity.this, getString(R.string.massageConnotBeEmpty), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure only the base callback's handling runs.
                        super.failure(error);
                    }
                });
    }

    /**
     * Shows a progress dialog, connects and logs in off the UI thread, then dismisses the dialog.
     * Its result is always null and is never used.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        protected String doInBackground(String... args) {
            // Host and port come from string resources, the service name is fixed and the
            // credentials are the current account's XMPP ones.
            String host = getString(R.string.ejabbert_host);
            String port = getString(R.string.ejabbert_port);
            String service = "messaging.example";
            String username = getCurrentAccount().getXmppUsername();
            String password = getCurrentAccount().getXmppPassword();
            Log.i("XMPPClient", "username" + username);
            ConnectionConfiguration config = new ConnectionConfiguration(host,
                    Integer.parseInt(port), service);
            // The screens' older sessions of this user stay closed when this login replaces them.
            config.setReconnectionAllowed(false);
            XMPPConnection newConnection = new XMPPConnection(config);
            try {
                // If connecting fails, the field is cleared and login is not tried.
                newConnection.connect();
                Log.i("XMPPClient",
                        "[SettingsDialog] Connected to "
                                + newConnection.getHost());
            } catch (XMPPException ex) {
                Log.e("XMPPClient",
                        "[SettingsDialog] Failed to connect to "
                                + newConnection.getHost());
                Log.e("XMPPClient", ex.toString());
                setConnection(null);
                return null;
            }
            try {
                // A login failure or a NullPointerException here disconnects this new connection
                // and clears the field, so sending does nothing.
                newConnection.login(username, password);
                Log.i("XMPPClient",
                        "Logged in as " + newConnection.getUser());

                // The listener comes first: the server hands over waiting messages on this presence.
                setConnection(newConnection);
                // Set the status to available
                Presence presence = new Presence(Presence.Type.available);
                newConnection.sendPacket(presence);

            } catch (XMPPException ex) {
                Log.e("XMPPClient", "[SettingsDialog] Failed to log in as "

                        + username);
                Log.e("XMPPClient", ex.toString());
                newConnection.disconnect();
                setConnection(null);
            }catch(NullPointerException ex){
                Log.e("XMPPClient", "[SettingsDialog] Failed to log in as "

                        + username);
                Log.e("XMPPClient", ex.toString());
                newConnection.disconnect();
                setConnection(null);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before connecting. It is dismissed in onPostExecute whatever
            // the outcome, because doInBackground catches its failures and returns normally.
            progressDialog = ProgressDialog.show(ChatActivity.this, "","Wczytywanie...");
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
        }
    }

    /**
     * Requests the "normal" photo of an account, decodes the Base64 reply into a Bitmap, caches it
     * under the account id and redraws the list. Failures are only logged, so the row stays
     * without a photo.
     */
    public void getAccountProfilePhoto(final Long accountId) {
        ApiService apiService = getApp().getApiService();
        apiService.getAccountProfilePhoto(getCurrentAccount().getAuthorizationToken(), accountId, "normal",
                new MyCallback<Photo>() {
                    @Override
                    public void success(Photo photo, Response response) {
                        Log.i("Get account profile photo success", "");
                        Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                        cacheAccountPhotoMap.put(accountId, bitmap);
                        messageForListViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
                    }
                });
    }

    /**
     * Same flow for a pet's photo, cached under the pet id.
     */
    public void getPetProfilePhoto(final Long petId) {
        ApiService apiService = getApp().getApiService();
        apiService.getPetProfilePhoto(getCurrentAccount().getAuthorizationToken(), petId, "normal",
                new MyCallback<Photo>() {
                    @Override
                    public void success(Photo photo, Response response) {
                        Log.i("Get pet profile photo success", "");
                        Bitmap bitmap = ImageTools.changeBase64ToBitmap(photo.getPhoto());
                        cachePetPhotoMap.put(petId, bitmap);
                        messageForListViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.w("Get account profile photo fail", error.getMessage() + " " + error.getBody());
                    }
                });
    }

}
