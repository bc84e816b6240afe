/*
 * Drives the app's chat list, chat, notice, friend-request, blacklist and notification screens
 * under Robolectric, while other users, modelled by Phone, act through the server's HTTP form
 * interface. Each test registers the logged-in user through AppDriver, has Phone instances post
 * messages, requests or blacklist entries, then opens screens and checks both the rendered rows
 * and what the server later returns to a Phone. Rows are reached through row, which scrolls before
 * reading a child view, or through shown and press, which read and touch the row as it is so that
 * a tap or long press can land while a page is still loading. NotifiService keeps static state
 * across tests, so setUp clears it before every test.
 */
package com.solvivo.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.service.NotifiService;
import com.solvivo.util.entity.Chat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Asynchronous work shows on screen only after the tests let it run, which is why most actions
 * below are followed by AppDriver.settle or an explicit looper idle.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Image bytes used both as the file picked from the gallery and as an uploaded avatar.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    @Before
    public void setUp() {
        AppDriver.prepare();
        // A new process: no chat screen is open (the statics outlive a test's activities).
        NotifiService.activityList.clear();
        // Cleared together with activityList so that a value left by an earlier test's chat cannot
        // carry into this one.
        NotifiService.touserId = null;
    }

    @Test
    public void conversationListIsPagedOpensAChatAndDeletesAConversation() {
        AppDriver.register("alice", "Alice", "secret1");
        // Twenty-one partners is one more than a page, so the first page ends with a footer at
        // position 20 that loads the rest.
        for (int i = 0; i < 21; i++) {
            new Phone("p" + i).say(uid(), "hi " + i);
        }
        NeighborTabActivity tabs = tabs();
        ChatListActivity list = (ChatListActivity) tab(tabs, 1);
        ListView rows = list.findViewById(R.id.lv_chat_list);
        // Twenty conversations plus the footer; the count without footers reaches 21 only after
        // the second page loads.
        assertEquals(21, rows.getCount());
        // The newest partner, p20, heads the list.
        assertTrue(AppDriver.screen(list).startsWith("聊天\n1\np20\n"));
        // While offline the footer tap fails, and the footer must stay usable for the retry below.
        AppDriver.offline(() -> {
            // row scrolls the footer into view first, because shown reads the child without
            // scrolling.
            row(rows, 19);
            shown(rows, 20).performClick();
            AppDriver.settle();
        });
        row(rows, 19);
        // A zero-length press is a plain tap on the footer, now with the connection back.
        press(rows, 20, 0);
        AppDriver.settle();
        assertEquals(21, rows.getCount() - rows.getFooterViewsCount());

        // Opening the first conversation shows the partner and the latest message, hi 20.
        rows.performItemClick(row(rows, 0), 0, 0);
        assertTrue(AppDriver.screen(AppDriver.open(ChatActivity.class)).matches("(?s)p20\np20\n.*\nhi 20\n.*"));
        row(rows, 0);
        // A long press must open a menu rather than the chat, so no ChatActivity start is
        // recorded.
        press(rows, 0, LONG_PRESS);
        assertNull(last(ChatActivity.class));
        // Menu item 0 deletes the conversation once the dialog is confirmed.
        choose(0);
        confirm();
        // With p20's conversation gone, p19 moves up to the first row.
        assertEquals("p19", item(rows, 0).L_other_nickname);
        // Switching away and back reloads the list, and the deletion holds.
        tab(tabs, 0);
        tab(tabs, 1);
        assertEquals(20, rows.getCount());
    }

    @Test
    public void loggedOutChatTabAsksToLogIn() {
        // No register call here, so no user is logged in when the chat tab opens.
        ChatListActivity list = (ChatListActivity) tab(tabs(), 1);
        assertEquals("请登录后操作！", ((TextView) list.findViewById(R.id.tv_nodata)).getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void chatShowsHistoryAndSendsTextEmoticonsPicturesAndLocation() throws Exception {
        Phone bob = new Phone("bob");
        AppDriver.register("alice", "Alice", "secret1");
        // Twenty-one messages: the chat first shows the newest 20, and ll_more loads the older
        // one, putting m1 at the top.
        for (int i = 1; i <= 21; i++) {
            bob.say(uid(), "m" + i);
        }
        // Where the nearby tab last located the phone.
        app().setX("116.4");
        app().setY("39.9");
        ChatActivity chat = chatWithFirstPartner();
        ListView lv = chat.findViewById(R.id.lv_chat);
        // The newest page of the 21 messages.
        assertEquals(20, lv.getCount());
        chat.findViewById(R.id.ll_more).performClick();
        AppDriver.settle();
        assertEquals("m1", item(lv, 0).L_content);

        AppDriver.type(chat, R.id.et_message, "hi ");
        ((EditText) chat.findViewById(R.id.et_message)).setSelection(3);
        more(chat, R.id.rb_emotion);
        ((GridView) chat.findViewById(R.id.gv_emotion)).performItemClick(null, 0, 0);
        chat.findViewById(R.id.tv_send).performClick();
        AppDriver.settle();
        // Row 21 follows the 21 received messages; status "6" is the value these tests expect for
        // a message the server accepted.
        assertEquals("6", item(lv, 21).L_status);
        Spanned text = (Spanned) ((TextView) row(lv, 21).findViewById(R.id.tv_content_right)).getText();
        ImageSpan emotion = text.getSpans(0, text.length(), ImageSpan.class)[0];
        assertEquals(R.drawable.emotion_001, shadowOf(emotion.getDrawable()).getCreatedFromResId());

        // Lets the camera option create the Uri it passes as EXTRA_OUTPUT.
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        more(chat, R.id.rb_camera);
        // The test writes a 1600x1200 JPEG to the file named in EXTRA_OUTPUT before returning
        // RESULT_OK, as a camera would.
        Intent shot = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A camera's photo, larger than the screen.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, new Intent());
        AppDriver.settle();
        more(chat, R.id.rb_photos);
        // The gallery result points at a cache-dir file holding PNG.
        File picked = new File(chat.getCacheDir(), "garden.png");
        Files.write(picked.toPath(), PNG);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        AppDriver.settle();
        more(chat, R.id.rb_location);
        AppDriver.settle();
        // Read from the other side, the server holds, in order, the text, two picture URLs with
        // dataType 2 and the location with dataType 3.
        String seen = bob.call("chat.do", "method", "list", "type", "2", "touserid", uid());
        assertTrue(seen, seen.matches(".*<L_content>hi &lt;000&gt;</L_content>.*"
                + "(<L_content>http://client.example/pic/[^<]+</L_content><L_dataType>2</L_dataType>.*){2}"
                + "<L_content>116.4,39.9</L_content><L_dataType>3</L_dataType>.*"));
        // Indexes: 0 to 20 are m1 to m21, 21 the text, 22 the camera photo, 23 the gallery
        // picture, 24 the location; a drawable with no resource id was built from a loaded image.
        ImageView map = row(lv, 24).findViewById(R.id.iv_content_right);
        assertEquals(-1, shadowOf(map.getDrawable()).getCreatedFromResId());

        // Tapping the camera photo opens the viewer, which must show it narrower than its 1600
        // pixels.
        row(lv, 22).findViewById(R.id.iv_content_right).performClick();
        UserInfoPicActivity viewer = AppDriver.open(UserInfoPicActivity.class);
        assertFalse(viewer.isFinishing());
        ImageView big = viewer.findViewById(R.id.big_image);
        assertTrue(((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() < 1600);
        // Row 20 is m21 from bob; its avatar opens bob's profile.
        row(lv, 20).findViewById(R.id.iv_head_left).performClick();
        assertTrue(AppDriver.screen(AppDriver.open(UserInfoActivity.class)).startsWith("bob\n"));
        row(lv, 20).performLongClick();
        // Menu item 1 copies the text; item 0, below, deletes the message after confirmation.
        choose(1);
        assertEquals("m21", ((ClipboardManager) chat.getSystemService("clipboard")).getText().toString());
        row(lv, 20).performLongClick();
        choose(0);
        confirm();
        // With m21 deleted, row 20 now holds the sent text, whose content keeps the emoticon
        // token.
        assertEquals("hi <000>", item(lv, 20).L_content);
        // A Phone built from the app's own uid and verify code, so its calls act as the logged-in
        // user.
        Phone alice = new Phone(uid(), app().getVERIFYCODE());
        assertFalse(alice.call("chat.do", "method", "list", "type", "2", "touserid", bob.id).contains("m21"));
        // btn_right clears the whole conversation after confirmation, on screen and on the server.
        chat.findViewById(R.id.btn_right).performClick();
        confirm();
        assertEquals(0, lv.getCount());
        assertEquals("0", Phone.field(alice.call("chat.do", "method", "list", "type", "2", "touserid", bob.id), "count"));
    }

    @Test
    public void twoMessagesSentAtOnceAreBothMarkedSent() {
        Phone bob = new Phone("bob");
        AppDriver.register("alice", "Alice", "secret1");
        bob.say(uid(), "hello");
        ChatActivity chat = chatWithFirstPartner();
        // Both sends are clicked before any settle, so the two requests are pending together, and
        // rows 1 and 2 must each end with status "6".
        AppDriver.type(chat, R.id.et_message, "one");
        chat.findViewById(R.id.tv_send).performClick();
        AppDriver.type(chat, R.id.et_message, "two");
        chat.findViewById(R.id.tv_send).performClick();
        AppDriver.settle();
        ListView lv = chat.findViewById(R.id.lv_chat);
        assertEquals("6", item(lv, 1).L_status);
        assertEquals("6", item(lv, 2).L_status);
    }

    @Test
    public void emptyTextIsRefused() {
        Phone bob = new Phone("bob");
        AppDriver.register("alice", "Alice", "secret1");
        bob.say(uid(), "hello");
        ChatActivity chat = chatWithFirstPartner();
        chat.findViewById(R.id.tv_send).performClick();
        assertEquals("请您输入聊天内容！", ShadowToast.getTextOfLatestToast());
        // Only bob's hello is in the list; the empty send added no row.
        assertEquals(1, ((ListView) chat.findViewById(R.id.lv_chat)).getCount());
    }

    @Test
    public void replyToAWantShowsTheWantAndSendsTheReplyWithIt() {
        Phone bob = new Phone("bob");
        bob.call("user.do", "method", "setxiaoqu", "xiaoquid", "1");
        // send posts the raw PNG to upload.do, and its reply is passed as the pic value.
        bob.call("user.do", "method", "uploadpic", "username", "bob", "pic", Phone.send("upload.do?filename=a.png", PNG, "image/png"));
        // The want's L_ID is kept to read the replies to it at the end.
        String want = Phone.field(bob.call("want.do", "method", "add", "wanttypeid", "1", "content", "明早去机场"), "L_ID");
        AppDriver.register("alice", "Alice", "secret1");
        app().setX("116.470");
        app().setY("39.995");
        // The near tab of type 1 lists bob's want at row 0.
        Activity wants = AppDriver.start(new Intent(app(), IWantListActivity.class).putExtra("tab", "near").putExtra("typeId", "1"));
        ListView lv = wants.findViewById(R.id.lv_iWant);
        lv.performItemClick(row(lv, 0), 0, 0);
        ChatActivity chat = AppDriver.open(ChatActivity.class);
        // The chat opened from a want shows the want's content as bob's first message.
        View head = row(chat.findViewById(R.id.lv_chat), 0);
        assertEquals("明早去机场", ((TextView) head.findViewById(R.id.tv_content_left)).getText().toString());
        ImageView avatar = head.findViewById(R.id.iv_head_left);
        // No resource id means the avatar came from the uploaded picture.
        assertEquals(-1, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        AppDriver.type(chat, R.id.et_message, "我也去");
        chat.findViewById(R.id.tv_send).performClick();
        AppDriver.settle();
        // type 3 lists the replies to a want by wantid; the first entry is the reply just sent.
        String responses = bob.call("chat.do", "method", "list", "type", "3", "wantid", want);
        assertEquals("Alice", Phone.field(responses, "datalistL_nickname"));
        assertEquals("我也去", Phone.field(responses, "datalistL_content"));
    }

    @Test
    public void noticesOpenARequestAndAreDeletedOneOrAll() {
        AppDriver.register("alice", "Alice", "secret1");
        // type 1 of friend.do sends a friend request; two requests make two notices.
        new Phone("bob").call("friend.do", "type", "1", "touserid", uid());
        new Phone("carol").call("friend.do", "type", "1", "touserid", uid());
        ChatListActivity list = (ChatListActivity) tab(tabs(), 1);
        // The badge counts the two unread requests.
        assertEquals("2", ((TextView) list.findViewById(R.id.tv_number)).getText().toString());
        list.findViewById(R.id.iv_notice).performClick();
        NotifiListActivity notices = AppDriver.open(NotifiListActivity.class);
        // Newest first: carol's request is above bob's.
        assertTrue(AppDriver.screen(notices).matches("(?s).*carol\n.*\n请求加你为好友,快去接受吧\nbob\n.*"));
        ListView lv = notices.findViewById(R.id.lv_chat_list);
        lv.performItemClick(row(lv, 0), 0, 0);
        assertTrue(AppDriver.screen(AppDriver.open(FriendRequestActivity.class)).contains("carol向你发送了好友请求"));
        // Long press, menu item 0 and confirm delete only that notice.
        row(lv, 0).performLongClick();
        choose(0);
        confirm();
        assertFalse(AppDriver.screen(notices).contains("carol"));
        // btn_right deletes all remaining notices.
        notices.findViewById(R.id.btn_right).performClick();
        confirm();
        assertEquals(0, lv.getCount());
        // A fresh screen loads from the server, so its empty text proves the deletions reached the
        // server.
        Activity again = AppDriver.start(new Intent(notices, NotifiListActivity.class));
        assertTrue(AppDriver.screen(again).contains(notices.getString(R.string.no_notice)));
    }

    @Test
    public void noticesPageAndDeleteAfterALostConnection() {
        AppDriver.register("alice", "Alice", "secret1");
        // Twenty-one requests give one page of 20 plus the footer at position 20.
        for (int i = 0; i < 21; i++) {
            new Phone("p" + i).call("friend.do", "type", "1", "touserid", uid());
        }
        Activity notices = AppDriver.start(new Intent(app(), NotifiListActivity.class));
        ListView lv = notices.findViewById(R.id.lv_chat_list);
        View progress = notices.findViewById(R.id.progress);
        // The footer is scrolled into view before going offline, since shown and press do not
        // scroll.
        row(lv, 19);
        AppDriver.offline(() -> {
            shown(lv, 20).performClick();
            // A second tap while the page loads, and the page fails.
            press(lv, 20, 0);
            AppDriver.settle();
            // After the failed load the progress view is hidden again.
            assertEquals(View.GONE, progress.getVisibility());
            shown(lv, 20).performClick();
            // A long press while the page loads again.
            press(lv, 20, LONG_PRESS);
            AppDriver.settle();
        });
        // A long press on the footer while it loads must not open a notice's delete menu.
        assertFalse(AppDriver.screen(notices).contains("删除该通知"));
        // Back online, a tap on the footer loads the second page.
        press(lv, 20, 0);
        AppDriver.settle();
        assertEquals(21, lv.getCount() - lv.getFooterViewsCount());

        row(lv, 0);
        // A long press on the first notice opens the menu rather than the request screen.
        press(lv, 0, LONG_PRESS);
        assertNull(last(FriendRequestActivity.class));
        choose(0);
        // Confirming the delete offline fails, so the progress view is hidden and all 21 notices
        // remain.
        AppDriver.offline(ChatJobsTest::confirm);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(21, lv.getCount() - lv.getFooterViewsCount());
    }

    @Test
    public void friendRequestAcceptRejectChatAndProfile() {
        Phone bob = new Phone("bob");
        Phone carol = new Phone("carol");
        AppDriver.register("alice", "Alice", "secret1");
        bob.call("friend.do", "type", "1", "touserid", uid());
        carol.call("friend.do", "type", "1", "touserid", uid());
        Activity notices = AppDriver.start(new Intent(app(), NotifiListActivity.class));
        ListView lv = notices.findViewById(R.id.lv_chat_list);

        // Row 1 is bob's request, the older of the two.
        lv.performItemClick(row(lv, 1), 1, 1);
        FriendRequestActivity request = AppDriver.open(FriendRequestActivity.class);
        request.findViewById(R.id.rb_accept).performClick();
        AppDriver.settle();
        assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
        request.findViewById(R.id.iv_head).performClick();
        assertTrue(AppDriver.screen(AppDriver.open(UserInfoActivity.class)).contains("-好友\n+黑名单\n1\n好友"));
        // bob's friend list, type 3, now names Alice.
        assertTrue(bob.call("user.do", "method", "list", "type", "3").contains("<L_nickname>Alice</L_nickname>"));

        lv.performItemClick(row(lv, 0), 0, 0);
        request = AppDriver.open(FriendRequestActivity.class);
        request.findViewById(R.id.rb_reject).performClick();
        AppDriver.settle();
        assertEquals("已拒绝好友请求", ShadowToast.getTextOfLatestToast());
        // After a rejection, accepting the same request fails with a toast.
        request.findViewById(R.id.rb_accept).performClick();
        AppDriver.settle();
        assertEquals("好友请求已失效", ShadowToast.getTextOfLatestToast());
        // rb_chat still opens a chat with carol after the rejection.
        request.findViewById(R.id.rb_chat).performClick();
        assertTrue(AppDriver.screen(AppDriver.open(ChatActivity.class)).startsWith("carol\n"));
    }

    @Test
    public void blacklistReleasesAUser() {
        Phone bob = new Phone("bob");
        Phone carol = new Phone("carol");
        AppDriver.register("alice", "Alice", "secret1");
        Phone alice = new Phone(uid(), app().getVERIFYCODE());
        // type 5 of friend.do blacklists the target user.
        alice.call("friend.do", "type", "5", "touserid", bob.id);
        alice.call("friend.do", "type", "5", "touserid", carol.id);
        // Tab 5 holds rl_blacklist, which opens the blacklist screen.
        tab(tabs(), 5).findViewById(R.id.rl_blacklist).performClick();
        BlackListActivity black = AppDriver.open(BlackListActivity.class);
        assertTrue(AppDriver.screen(black).contains("bob\n解除\ncarol\n解除\n"));
        // Releasing the first row must remove bob on screen and from the server's type 5 list.
        row(black.findViewById(R.id.lv_iWant), 0).findViewById(R.id.btn_release_relation).performClick();
        AppDriver.settle();
        assertEquals("移除黑名单成功", ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.screen(black).contains("bob"));
        assertFalse(alice.call("user.do", "method", "list", "type", "5").contains("bob"));
    }

    @Test
    public void aBlacklistPageThatFailsOffersMoreAgain() {
        AppDriver.register("alice", "Alice", "secret1");
        Phone alice = new Phone(uid(), app().getVERIFYCODE());
        for (int i = 0; i < 21; i++) {
            // Twenty-one blacklisted users give one page plus the more row at position 20.
            alice.call("friend.do", "type", "5", "touserid", new Phone("u" + i).id);
        }
        tab(tabs(), 5).findViewById(R.id.rl_blacklist).performClick();
        ListView list = AppDriver.open(BlackListActivity.class).findViewById(R.id.lv_iWant);
        // Alice logs in on another phone, so the server refuses this phone's next page.
        Phone.form("user.do", "method", "login", "username", "alice", "password", "secret1");
        View more = row(list, 20);
        more.performClick();
        AppDriver.settle();
        // After the failed page the row shows its original text again and stays clickable, so it
        // can be tried again.
        assertEquals("更多", ((TextView) more.findViewById(R.id.tv_more_text)).getText().toString());
        assertTrue(more.isClickable());
    }

    @Test
    public void backgroundNotificationsFollowTheOpenChat() throws Exception {
        Phone bob = new Phone("bob");
        AppDriver.register("alice", "Alice", "secret1");
        bob.say(uid(), "hello");
        // The two checkboxes are set before the service starts; the message notification below
        // carries only DEFAULT_VIBRATE.
        ActivityController<NotiSetActivity> set = Robolectric.buildActivity(NotiSetActivity.class).setup();
        ((CheckBox) set.get().findViewById(R.id.cb_noti_set2)).setChecked(false);
        ((CheckBox) set.get().findViewById(R.id.cb_noti_set3)).setChecked(true);
        set.pause().stop();
        AppDriver.launch();
        // AppDriver.launch starts NotifiService; its intent is kept so the service can be built
        // and rebuilt by hand below.
        Intent service = shadowOf(app()).getNextStartedService();
        ActivityController<NeighborTabActivity> tabs = Robolectric.buildActivity(NeighborTabActivity.class).setup();
        ListView rows = tab(tabs.get(), 1).findViewById(R.id.lv_chat_list);
        rows.performItemClick(row(rows, 0), 0, 0);
        // The chat is built from the recorded intent so that its lifecycle can later be driven to
        // destroy.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, last(ChatActivity.class)).setup();
        AppDriver.settle();

        // While the chat with bob is open, bob's new message reaches the chat and NoticeOne stays
        // empty, but the friend request still raises NoticeTwo.
        ServiceController<NotifiService> notifi = Robolectric.buildService(NotifiService.class, service).create();
        bob.say(uid(), "are you there");
        bob.call("friend.do", "type", "1", "touserid", uid());
        NotificationManager manager = (NotificationManager) app().getSystemService("notification");
        poll(() -> AppDriver.screen(chat.get()).contains("are you there"));
        assertNull(shadowOf(manager).getNotification(NotifiService.NoticeOne));
        Notification request = shadowOf(manager).getNotification(NotifiService.NoticeTwo);
        assertEquals("bob请求加你为好友", shadowOf(request).getContentText());
        // The request notification opens NotifiListActivity.
        assertEquals(NotifiListActivity.class.getName(), shadowOf(request.contentIntent).getSavedIntent().getComponent().getClassName());

        // The chat closes; then the service stops and starts again, as logging out and in does.
        chat.pause().stop().destroy();
        notifi.destroy();
        // Rebuilding from the same intent resumes polling now that no chat is open.
        notifi = Robolectric.buildService(NotifiService.class, service).create();
        bob.say(uid(), "bye");
        // With no chat open, bob's message raises NoticeOne.
        poll(() -> shadowOf(manager).getNotification(NotifiService.NoticeOne) != null);
        Notification message = shadowOf(manager).getNotification(NotifiService.NoticeOne);
        notifi.destroy();
        assertTrue(shadowOf(message).getContentText().toString().endsWith("条新消息"));
        assertEquals(Notification.DEFAULT_VIBRATE, message.defaults);
        // Delivering the message notification's intent to the tab activity must switch it to the
        // chat list.
        tabs.newIntent(shadowOf(message.contentIntent).getSavedIntent());
        assertTrue(tabs.get().getCurrentActivity() instanceof ChatListActivity);
        // The new intent must leave the logged-in tabs as they were: button 5 visible and tab_4
        // never created.
        assertEquals(View.VISIBLE, tabs.get().mTabButtons[5].getVisibility());
        assertNull(tabs.get().getLocalActivityManager().getActivity("tab_4"));
    }

    /** Waits (up to 5 s) for the service's first poll, a second after it starts, to show its result. */
    static void poll(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // Fifty tries of 100 ms give the 5-second limit; settle after each sleep lets what the
        // service posted reach the screen.
        for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) {
            Thread.sleep(100);
            AppDriver.settle();
        }
        // Checked once more after the loop, so a timeout fails the test.
        assertTrue(shown.getAsBoolean());
    }

    static NeighborApplication app() {
        return NeighborApplication.getSelf();
    }

    static String uid() {
        return app().getUID();
    }

    static NeighborTabActivity tabs() {
        // Starts a new tab activity on every call.
        return (NeighborTabActivity) AppDriver.start(new Intent(app(), NeighborTabActivity.class));
    }

    /**
     * Clicks the tab button and returns the activity that tab now hosts; the tests use 0, 1 for
     * the chat list, and 5 for the tab with the blacklist entry.
     */
    static Activity tab(NeighborTabActivity tabs, int index) {
        tabs.mTabButtons[index].performClick();
        AppDriver.settle();
        return tabs.getCurrentActivity();
    }

    /**
     * Needs a partner who has already sent a message, so that row 0 exists.
     */
    static ChatActivity chatWithFirstPartner() {
        ListView rows = tab(tabs(), 1).findViewById(R.id.lv_chat_list);
        rows.performItemClick(row(rows, 0), 0, 0);
        return AppDriver.open(ChatActivity.class);
    }

    /**
     * Scans every recorded start in order and keeps the last match, so the newest start of that
     * class wins; null if there is none.
     */
    static Intent last(Class<?> type) {
        Intent found = null;
        for (Intent intent : AppDriver.started()) {
            found = type.getName().equals(intent.getComponent().getClassName()) ? intent : found;
        }
        return found;
    }

    static void more(ChatActivity chat, int option) {
        // iv_more opens the extra panel, and then the option inside it is clicked.
        chat.findViewById(R.id.iv_more).performClick();
        chat.findViewById(option).performClick();
        AppDriver.settle();
    }

    static Chat item(ListView lv, int position) {
        // The rows read this way hold Chat entities whose L_ fields are checked directly.
        return (Chat) lv.getItemAtPosition(position);
    }

    /** The row at that position, scrolled into view. */
    static View row(ListView lv, int position) {
        // setSelection and settle lay out the list so the child exists; the child index is the
        // position minus the first visible one, e.g. position 20 with position 5 first shown is
        // child 15.
        lv.setSelection(position);
        AppDriver.settle();
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    static void choose(int item) {
        // Taps an item in the latest dialog's list, such as a row's long-press menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void confirm() {
        // The positive button of the latest dialog, then settle so the chosen action runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /**
     * Milliseconds to hold a finger down for a long press; press with 0 is a tap.
     */
    static final long LONG_PRESS = 1000;

    /** The row at that position, as it is shown now. */
    static View shown(ListView lv, int position) {
        // No setSelection or settle, so nothing queued runs before the caller acts; the row must
        // already be on screen.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    /** A finger on the shown row at that position, held for that long, then lifted; nothing else runs first. */
    static void press(ListView lv, int position, long millis) {
        View row = shown(lv, position);
        // The touch lands in the row's centre, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by millis lets the list's long-press timer fire when millis is
        // long enough; with 0 the down and up make a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The up event keeps the down event's down time, so the list sees one gesture.
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A short idle delivers the click the list posts after the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Another phone: a user who talks to the stand-in server over HTTP. */
    static final class Phone {
        /**
         * The server's user id and verify code, sent first with every call.
         */
        final String id;
        final String vcode;

        /**
         * Wraps an existing account, such as the app's logged-in user.
         */
        Phone(String id, String vcode) {
            this.id = id;
            this.vcode = vcode;
        }

        /**
         * Registers a new account with the name as both username and nickname, then reads id and
         * vcode from the reply XML.
         */
        Phone(String name) {
            String xml = form("user.do", "method", "register", "username", name, "nickname", name, "password", "secret1");
            id = field(xml, "L_ID");
            vcode = field(xml, "vcode");
        }

        void say(String to, String text) {
            // type 1 with datatype 1 is a text message to the user id to.
            call("chat.do", "method", "add", "type", "1", "datatype", "1", "touserid", to, "content", text);
        }

        String call(String action, String... pairs) {
            // Prepends the account to the pairs, e.g. "method","list" becomes userid, id,
            // verifycode, vcode, method, list.
            String[] all = new String[pairs.length + 4];
            System.arraycopy(new String[] {"userid", id, "verifycode", vcode}, 0, all, 0, 4);
            System.arraycopy(pairs, 0, all, 4, pairs.length);
            return form(action, all);
        }

        /**
         * Pairs alternate name and value; only values are URL-encoded as UTF-8, and names go as
         * written. With an odd count, pairs[i + 1] throws and is wrapped in IllegalStateException.
         */
        static String form(String action, String... pairs) {
            StringBuilder form = new StringBuilder();
            try {
                for (int i = 0; i < pairs.length; i += 2) {
                    form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // substring(1) drops the '&' written before the first pair.
            return send(action, form.substring(1).getBytes(), "application/x-www-form-urlencoded");
        }

        /**
         * setDoOutput makes this a POST to the path under the server's base URL, and the whole
         * reply is read as UTF-8; any failure, including the exception getInputStream throws on an
         * error status, becomes IllegalStateException.
         */
        static String send(String path, byte[] body, String type) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://client.example/" + path).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                try (InputStream in = c.getInputStream()) {
                    return new String(in.readAllBytes(), "UTF-8");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static String field(String xml, String tag) {
            // Returns the text of the first element with that tag, or null if none; the text must
            // hold no '<', and entities such as &lt; stay escaped.
            Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
            return m.find() ? m.group(1) : null;
        }
    }
}
