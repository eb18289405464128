package belrerex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import belrerex.pojos.Chat;
import belrerex.pojos.ChatMessage;
import belrerex.testing.TestSupport;
import belrerex.testing.TestSupport.User;

/** Job 19: chat over XMPP (prosody) between two friends. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Ann sends and logs out before Bob's dashboard opens in the same process. The assertions then
     * check Bob's side: the message is stored unread, the badge shows it, and a notification leads
     * back to the chat with Ann.
     */
    @Test
    public void messageSentFromChatIsStoredUnreadByTheFriendWithBadgeAndNotification() {
        User ann = TestSupport.newUser("Ann", "Rex", "MALE");
        User bob = TestSupport.newUser("Bob", "Max", "MALE");
        TestSupport.befriend(ann, bob);

        // Ann: dashboard -> chat list -> new message -> Bob -> chat; sends while Bob is offline.
        DashboardActivity dashboard = TestSupport.open(DashboardActivity.class, TestSupport.logIn(ann));
        // The history screen is not launched directly. It is opened from the intent the dashboard
        // started, so it sees exactly the extras the dashboard passes.
        TestSupport.click(dashboard, R.id.chatButton);
        ChatHistoryActivity history = TestSupport.open(ChatHistoryActivity.class,
                shadowOf(dashboard).getNextStartedActivity());
        // The sandMessButton on the history screen leads on to ChatFriendListActivity, which is
        // again opened from the started intent.
        TestSupport.click(history, R.id.sandMessButton);
        ChatActivity chat = chatWithTheOnlyFriend(TestSupport.open(ChatFriendListActivity.class,
                shadowOf(history).getNextStartedActivity()));
        ((EditText) chat.findViewById(R.id.sendText)).setText("Hello Bob");
        TestSupport.click(chat, R.id.send);
        // One row right after the click, with no waiting, shows that the sent message is added to
        // the list at once.
        assertEquals(1, ((ListView) chat.findViewById(R.id.listMessages)).getCount());
        // Ann's session ends here, before Bob's dashboard is opened in the same process.
        chat.logOut();

        // Bob logs in: his dashboard's listener gets the message, stores it unread, notifies, badges.
        DashboardActivity bobsDashboard = TestSupport.open(DashboardActivity.class, TestSupport.logIn(bob));
        TextView badge = (TextView) bobsDashboard.findViewById(R.id.unReadMessagesTextView);
        // The badge fills in asynchronously, so the text is polled for "1" rather than read once.
        // contentEquals compares the CharSequence without converting it.
        TestSupport.idleUntil("the unread badge", () -> "1".contentEquals(badge.getText()));
        // The stored message is picked by owner = 0, the value this test expects on a message that
        // arrived from the friend.
        ChatMessage stored = ChatMessage.find(ChatMessage.class, "owner = 0").get(0);
        assertEquals("Hello Bob", stored.getMassage());
        assertFalse(stored.isRead());
        // The notification's content intent must open ChatActivity for the sender. Its accountId
        // extra must be Ann's id, and 0 is returned if the extra is missing.
        Notification n = shadowOf((NotificationManager) bobsDashboard.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ann.id, tap.getLongExtra("accountId", 0));
    }

    /**
     * Dan has no pet. The test checks that such a friend can still be chatted with and still shows
     * in the chat history and the friend picker.
     */
    @Test
    public void aFriendWithoutAPetIsListedChattedWithAndPicked() throws Exception {
        User ann = TestSupport.newUser("Ann", "Rex", "MALE");
        User dan = TestSupport.newUserWithoutPet("Dan");
        TestSupport.befriend(ann, dan);

        TestSupport.logIn(ann);
        ChatActivity chat = chatWithTheOnlyFriend(TestSupport.open(ChatFriendListActivity.class, new Intent()));
        // Two messages are sent so that the list holds two rows whose date fields can be compared.
        for (String text : new String[] {"Hi Dan", "Still there?"}) {
            ((EditText) chat.findViewById(R.id.sendText)).setText(text);
            TestSupport.click(chat, R.id.send);
        }
        // the first message's row, dated, shows no date once it is used for the second one
        ListView messages = (ListView) chat.findViewById(R.id.listMessages);
        // Row 0 is built fresh and then passed as convertView for row 1. The empty date therefore
        // proves that a reused row drops the first message's date instead of keeping it.
        View dated = messages.getAdapter().getView(0, null, messages);
        assertEquals("", text(messages.getAdapter().getView(1, dated, messages), R.id.dateTextView));

        // Only the end of the name text is matched against "Dan Tester", so whatever precedes the
        // full name in the row is not pinned down.
        ListView chats = (ListView) TestSupport.open(ChatHistoryActivity.class, new Intent()).findViewById(R.id.massageViewList);
        TestSupport.idleUntil("Dan's chat", () -> chats.getCount() == 1
                && text(chats.getAdapter().getView(0, null, chats), R.id.namesTextView).endsWith("Dan Tester"));
        ListView picker = (ListView) TestSupport.open(FriendPickerActivity.class, new Intent()).findViewById(R.id.friendViewList);
        // The picker loads its rows asynchronously, so the count is polled before the first row is
        // read.
        TestSupport.idleUntil("the picker", () -> picker.getCount() == 1);
        assertEquals("Dan Tester", text(picker.getAdapter().getView(0, null, picker), R.id.namesTextView));
    }

    /** Picks the one friend on the chat friend list and waits for the chat's XMPP session. */
    private static ChatActivity chatWithTheOnlyFriend(ChatFriendListActivity friends) {
        // Polls until the single befriended user is listed, because the row arrives
        // asynchronously.
        ListView friendList = (ListView) friends.findViewById(R.id.friendViewList);
        TestSupport.idleUntil("the friend list", () -> friendList.getCount() == 1);
        // The item click on row 0 is what starts ChatActivity. Its intent is then taken from the
        // friend list's started activities.
        shadowOf(friendList).performItemClick(0);
        ChatActivity chat = TestSupport.open(ChatActivity.class, shadowOf(friends).getNextStartedActivity());
        // The session counts as ready once a dialog has been shown and is no longer showing.
        // Waiting for it to exist avoids passing before the connecting dialog ever appears.
        TestSupport.idleUntil("the chat connection", () -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return chat;
    }

    /**
     * Assumes the id names a TextView in the row. Another view type throws ClassCastException, and
     * a missing id throws NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Covers three cases in one run: a send refused before the session exists, routing of a
     * message from a third user, and a reply arriving on an open chat with no stored conversation
     * yet.
     */
    @Test
    public void aReplyShowsOnTheOpenChatOfANewConversationAndSendingGoesOn() throws Exception {
        User ann = TestSupport.newUser("Ann", "Rex", "MALE");
        User bob = TestSupport.newUser("Bob", "Max", "MALE");
        User carol = TestSupport.newUser("Carol", "Fox", "MALE");
        TestSupport.befriend(ann, bob);
        // Bob is connected through a bare Smack XMPPConnection rather than the app, so the test
        // can see exactly what Ann's chat sends.
        XMPPConnection bobs = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "messaging.example"));
        bobs.connect();
        bobs.login(bob.xmppUsername, bob.xmppPassword);
        // The collector is created before Ann sends anything, so "Great" is caught whenever it
        // arrives. Only chat-type messages are kept.
        PacketCollector bobReceives = bobs.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        // Ann's dashboard connects, then her chat with Bob, which has no stored conversation yet
        TestSupport.open(DashboardActivity.class, TestSupport.logIn(ann));
        // From here on, AsyncTasks are held in a paused executor. The chat screen comes up while
        // its session task is still queued, which lets an early send be tried.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ChatActivity chat = TestSupport.open(ChatActivity.class, new Intent().putExtra("accountId", bob.id));
        ListView messages = (ListView) chat.findViewById(R.id.listMessages);
        // Waits only for the adapter; the session setup still sits unrun in the paused executor.
        TestSupport.idleUntil("the chat screen", () -> messages.getAdapter() != null);
        // before her session is there, nothing is sent and the text stays
        EditText sendText = (EditText) chat.findViewById(R.id.sendText);
        sendText.setText("Too early");
        TestSupport.click(chat, R.id.send);
        // The text left in the field is the sign that the send was refused rather than sent and
        // cleared.
        assertEquals("Too early", sendText.getText().toString());
        // Restores the default executor for later tasks first, then runs the held ones, which lets
        // the chat's session be set up.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        TestSupport.idleUntil("the chat connection", () -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        // A message from Carol meanwhile goes to Ann's chat with Carol, not to the open one
        XMPPConnection carols = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "messaging.example"));
        carols.connect();
        carols.login(carol.xmppUsername, carol.xmppPassword);
        // Addressed to Ann's JID with no resource. The app has to file it by its sender, Carol,
        // who is not befriended in this test, into a separate Chat.
        Message other = new Message(ann.xmppUsername + "@messaging.example", Message.Type.chat);
        other.setBody("Hi from Carol");
        carols.sendPacket(other);
        TestSupport.idleUntil("Carol's chat", () -> Chat.getByCurrentAccountIdAndCommunicateAccountId(ann.id, carol.id) != null);
        Chat withCarol = Chat.getByCurrentAccountIdAndCommunicateAccountId(ann.id, carol.id);
        assertEquals("Hi from Carol", withCarol.getMassageList(withCarol.getId()).get(0).getMassage());
        // Carol disconnects before Bob replies, so the next message Ann receives is Bob's reply.
        carols.disconnect();
        Message reply = new Message(ann.xmppUsername + "@messaging.example", Message.Type.chat);
        reply.setBody("Sure! See you at 5");
        bobs.sendPacket(reply);
        // A count of exactly 1 shows that neither the refused "Too early" nor Carol's message
        // landed on the open chat with Bob.
        TestSupport.idleUntil("the reply on the chat screen", () -> messages.getCount() == 1);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("Sure! See you at 5", ((TextView) row.findViewById(R.id.massageTextView)).getText().toString());
        // The reply is stored already read because it arrived while its chat was open.
        assertTrue(ChatMessage.find(ChatMessage.class, "massage = ?", "Sure! See you at 5").get(0).isRead());

        sendText.setText("Great");
        TestSupport.click(chat, R.id.send);
        // nextResult waits up to 10000 ms. On a timeout it gives null and getBody throws, so this
        // also proves that sending works after the refused attempt.
        assertEquals("Great", ((Message) bobReceives.nextResult(10000)).getBody());
        bobs.disconnect();

        // the chat list: the row that showed Carol's unread chat loses its highlight for Bob's read one
        ListView chats = (ListView) TestSupport.open(ChatHistoryActivity.class, new Intent()).findViewById(R.id.massageViewList);
        // Names fill in after the rows appear, so the wait also requires both name fields to be
        // non-empty before any row is compared.
        TestSupport.idleUntil("both chats", () -> chats.getCount() == 2
                && !text(chats.getAdapter().getView(0, null, chats), R.id.namesTextView).isEmpty()
                && !text(chats.getAdapter().getView(1, null, chats), R.id.namesTextView).isEmpty());
        // Row order is not fixed. Carol's row index is found from its name, and Bob's is the other
        // one, 1 - carolsRow.
        int carolsRow = text(chats.getAdapter().getView(0, null, chats), R.id.namesTextView).endsWith("Carol Tester") ? 0 : 1;
        // Bob's read row is built into the view first made for Carol's unread row. A background
        // left over from that view would fail the transparent check.
        View recycled = chats.getAdapter().getView(1 - carolsRow, chats.getAdapter().getView(carolsRow, null, chats), chats);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) recycled.getBackground()).getColor());
    }
}
