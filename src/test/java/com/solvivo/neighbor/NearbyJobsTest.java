/*
 * Tests the nearby tab and the profile screen it opens: locating, paging nearby people, the
 * neighbour list's login and community rules, photo and map views, the view menu, sending one's
 * place and profile actions. Other users are made by `Phone`, which talks to the server over HTTP
 * and registers and logs in at a given place. The phone under test then starts through `tabs`,
 * which fills `main` and `nearby` for the helpers that click inside them. Gestures are sent as raw
 * motion events, and each step settles before anything is read.
 */
package com.solvivo.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;
import com.solvivo.neighbor.base.NeighborApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
    /**
     * Set by `tabs`. `neighbours`, `pattern` and the tests that read `nearby` need `tabs` to have
     * run first, or they throw NullPointerException.
     */
    private NeighborTabActivity main;
    private NearbyTabActivity nearby;

    @Before
    public void setUp() {
        AppDriver.prepare();
    }

    @Test
    public void locateMeTakesTheDevicesFixAndCityAndWithoutOneSaysNotLocated() throws Exception {
        // Without a fix, the list holds only its tap-to-refresh note and the phone's X stays null.
        NearbyNeighborListActivity list = tabs();
        assertEquals("定位失败，无法获取新数据", ShadowToast.getTextOfLatestToast());
        assertEquals("点击刷新\n", AppDriver.screen(list));
        assertEquals(null, NeighborApplication.getSelf().getX());

        // A GPS fix in Beijing becomes the map's GCJ-02 point, worked out from the conversion formula.
        AppDriver.locate(116.470, 39.995);
        pull(list.lv_nearby_user);
        assertEquals(116.476128, Double.parseDouble(NeighborApplication.getSelf().getX()), 1e-6);
        assertEquals(39.996311, Double.parseDouble(NeighborApplication.getSelf().getY()), 1e-6);
        // The city name arrives separately from the fix, so the test polls up to 100 × 50 ms.
        for (int wait = 0; wait < 100 && NeighborApplication.getSelf().getLocationCity() == null; wait++) {
            Thread.sleep(50);
        }
        assertEquals("北京", NeighborApplication.getSelf().getLocationCity());
        // Outside China the fix stays as measured.
        AppDriver.locate(139.69, 35.69);
        pull(list.lv_nearby_user);
        // An unconverted fix keeps the exact strings it was given.
        assertEquals("139.69", NeighborApplication.getSelf().getX());
        assertEquals("35.69", NeighborApplication.getSelf().getY());
    }

    @Test
    public void nearbyPeopleComeByDistanceAndPageThroughTheCount() throws Exception {
        for (int i = 0; i < 21; i++) {
            // far0 to far20 stand at longitudes 116.50 to 116.70 and latitude 40.1, which puts
            // far0 11.94 km away. With amy that makes 22 users, so the first page is cut at 20.
            new Phone("far" + i, String.valueOf(116.5 + i / 100.0), "40.1");
        }
        new Phone("amy", "116.471", "39.996");
        AppDriver.standAt(116.470, 39.995);
        NearbyNeighborListActivity list = tabs();
        assertTrue(AppDriver.screen(list), AppDriver.screen(list).matches("amy\n[-0-9]+\n0.14km\nfar0\n[-0-9]+\n11.94km\n(?s).*"));
        assertEquals(20, list.mAdpater1.getCount());
        assertEquals(1, list.lv_nearby_user.getFooterViewsCount());

        tapMore(list.lv_nearby_user);
        // The more row loads the last 2 users, and the footer goes once nothing is left.
        assertEquals(22, list.mAdpater1.getCount());
        assertEquals(0, list.lv_nearby_user.getFooterViewsCount());

        pull(list.lv_nearby_user);
        // Pulling reloads from the first page, so the count and footer return to 20 and 1.
        assertEquals(20, list.mAdpater1.getCount());
        assertEquals(1, list.lv_nearby_user.getFooterViewsCount());
    }

    @Test
    public void myNeighboursAskALoggedOutUserToLogInThenShowMyCommunity() throws Exception {
        // ann and me are in community 1 and ben is in 2, so me's neighbour list holds only ann.
        new Phone("ann", "116.47", "39.99").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        new Phone("ben", "116.48", "40.0").ask("user.do", "method=setxiaoqu&xiaoquid=2");
        new Phone("me", "116.46", "39.98").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        NearbyNeighborListActivity list = tabs();
        neighbours();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前操作需要登录", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        login(AppDriver.open(LoginActivity.class), "me");

        neighbours();
        assertTrue(AppDriver.screen(list), AppDriver.screen(list).contains("\nann\n"));
        assertEquals(1, list.mAdpater2.getCount());
    }

    @Test
    public void aNeighbourWithoutAPlaceShowsNoDistanceInTheRowsThatShowedOne() throws Exception {
        // ann, 1.4 km from the spot below, first fills the photo grid. She then moves to community
        // 2 and dan, with no place, joins community 1.
        Phone ann = new Phone("ann", "116.47", "39.99");
        ann.ask("user.do", "method=setxiaoqu&xiaoquid=1");
        new Phone("me", "116.46", "39.98").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        login((LoginActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "me");
        AppDriver.standAt(116.46, 39.98);
        NearbyNeighborListActivity list = tabs();
        neighbours();
        pattern(R.id.btn_picture_pattern);
        NearbyNeighborPhotoActivity photo = (NearbyNeighborPhotoActivity) nearby.getCurrentActivity();
        assertEquals("1.4km\n", AppDriver.screen(photo));
        pattern(R.id.btn_tabulation_pattern);
        ann.ask("user.do", "method=setxiaoqu&xiaoquid=2");
        // Empty lon and lat make this login send an empty location.
        new Phone("dan", "", "").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        pull(list.lv_neighbor_user);
        // The row and the cell that showed ann's distance now show dan, who has no place.
        assertTrue(AppDriver.screen(list), AppDriver.screen(list).matches("(?s).*\ndan\n[-0-9]+\n望京花园\n"));
        pattern(R.id.btn_picture_pattern);
        // The grid cell that showed ann's distance is now empty.
        assertEquals("", AppDriver.screen(photo));
    }

    @Test
    public void aLoggedInPhoneWithoutAFixStillShowsItsNeighbours() throws Exception {
        new Phone("ann", "116.47", "39.99").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        new Phone("me", "116.46", "39.98").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        // No `standAt` is called, so the phone has no fix. The neighbour list still loads, because
        // it goes by community.
        login((LoginActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "me");
        NearbyNeighborListActivity list = tabs();
        neighbours();
        assertTrue(AppDriver.screen(list), AppDriver.screen(list).contains("\nann\n"));
    }

    @Test
    public void myNeighboursWithoutACommunityOfferToSetOne() {
        AppDriver.register("zoe", "zoe", "secret1");
        tabs();
        neighbours();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有设置小区", shadowOf(dialog).getMessage());
        // While the dialog is up, the nearby radio button stays checked.
        assertTrue(((RadioButton) nearby.findViewById(R.id.rb_nearby)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.open(EditCommunityActivity.class);
    }

    @Test
    public void photoGridAndMapShowTheSameCurrentUsersAndOpenThem() throws Exception {
        Phone amy = new Phone("amy", "116.471", "39.996");
        amy.ask("user.do", "method=setxiaoqu&xiaoquid=1");
        AppDriver.standAt(116.470, 39.995);
        NearbyNeighborListActivity list = tabs();
        pattern(R.id.btn_picture_pattern);
        NearbyNeighborPhotoActivity photo = (NearbyNeighborPhotoActivity) nearby.getCurrentActivity();
        assertEquals("0.14km\n", AppDriver.screen(photo));
        pattern(R.id.btn_tabulation_pattern);
        // cat stands closer than amy, at 0.07 km, so cat sorts first in both views.
        new Phone("cat", "116.4705", "39.9955");
        pull(list.lv_nearby_user);
        // The first row, which showed amy and her community, now shows cat, who has none.
        assertTrue(AppDriver.screen(list), AppDriver.screen(list).matches("(?s).*\ncat\n[-0-9]+\n0.07km\namy\n[-0-9]+\n望京花园\n0.14km\n"));
        pattern(R.id.btn_picture_pattern);
        assertEquals("0.07km\n0.14km\n", AppDriver.screen(photo));
        // The grid row's second cell is amy's, because cat fills the first.
        photo.lv_nearby_user.getChildAt(0).findViewById(R.id.rl_user_p2).performClick();
        assertEquals(amy.id, AppDriver.open(UserInfoActivity.class).getIntent().getStringExtra("userid"));

        pattern(R.id.btn_map_pattern);
        NearbyNeighborMapActivity map = (NearbyNeighborMapActivity) nearby.getCurrentActivity();
        MapView view = (MapView) map.findViewById(R.id.main_map);
        // GeoPoint takes microdegrees, so 39996000 and 116471000 are amy's 39.996 and 116.471.
        Point at = view.getProjection().toPixels(new GeoPoint(39996000, 116471000), new Point());
        long t = SystemClock.uptimeMillis();
        // The tap lands 5 px above the projected point of amy's place.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
        AppDriver.settle();
        // The popup opened by the tap is the map's last child.
        View pop = view.getChildAt(view.getChildCount() - 1);
        assertTrue(AppDriver.screen(map), AppDriver.screen(map).startsWith("amy\n"));
        pop.performClick();
        assertEquals(amy.id, AppDriver.open(UserInfoActivity.class).getIntent().getStringExtra("userid"));
    }

    @Test
    public void aQuickSecondTapOnAViewInThePatternMenuIsHarmless() throws Exception {
        new Phone("amy", "116.471", "39.996");
        AppDriver.standAt(116.470, 39.995);
        tabs();
        // Each item is clicked twice in a row before the delayed work runs. The test ends on the
        // list view, which must still be the current one.
        for (int id : new int[] {R.id.btn_picture_pattern, R.id.btn_tabulation_pattern}) {
            nearby.findViewById(R.id.btn_pattern).performClick();
            View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
            view.performClick();
            view.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            AppDriver.settle();
        }
        assertTrue(nearby.getCurrentActivity() instanceof NearbyNeighborListActivity);
    }

    @Test
    public void aLoggedInPhoneSendsItsPlaceSoOthersFindTheUserNearby() throws Exception {
        new Phone("bob", "121.48", "31.24");
        AppDriver.register("zoe", "zoe", "secret1");
        AppDriver.standAt(121.47, 31.23);
        tabs();
        // The welcome toast shows that this phone logged in as zoe.
        assertEquals("欢迎回来，zoe,人气+2", ShadowToast.getTextOfLatestToast());
        String near = new Phone("cat", "121.48", "31.24").ask("user.do", "method=list&type=1&location1=121.48&location2=31.24");
        // The coordinates may be written with trailing float digits. For example,
        // "121.470000000001" matches the optional nine zeros followed by more digits.
        assertTrue(near, near.matches("(?s).*<L_name>zoe</L_name>.*?<L_last_location1>121\\.47(0{9}\\d*)?</L_last_location1>"
                + "<L_last_location2>31\\.23(0{9}\\d*)?<.*"));
    }

    @Test
    public void doubleTapOnTheNearbyTabSelectsTheFirstRow() throws Exception {
        for (int i = 0; i < 8; i++) {
            // String concatenation puts u0 to u7 at 116.470 to 116.477, giving enough rows to
            // scroll.
            new Phone("u" + i, "116.47" + i, "39.99");
        }
        AppDriver.standAt(116.470, 39.99);
        NearbyNeighborListActivity list = tabs();
        list.lv_nearby_user.setSelection(6);
        AppDriver.settle();
        View tab = main.mTabButtons[0];
        long t = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        AppDriver.settle();
        // Two taps with the same timestamp count as a double tap. Position 1 is the first user
        // row, since the list's position 0 is not a user.
        assertEquals(1, list.lv_nearby_user.getFirstVisiblePosition());
    }

    @Test
    public void aProfileShowsTheUserAndItsRowsOpenTheirScreens() throws Exception {
        Phone bob = new Phone("bob", "116.471", "39.996");
        Phone cat = new Phone("cat", "116.48", "40.0");
        Phone me = new Phone("me", "121.47", "31.23");
        bob.ask("user.do", "method=setxiaoqu&xiaoquid=1");
        // bob is given a want, a stored community, two pictures and a friend.do exchange with cat,
        // so every profile row has content.
        bob.ask("want.do", "method=add&content=walk&wanttypeid=4");
        bob.ask("shoucang.do", "type=1&xiaoquid=2");
        bob.ask("user.do", "method=uploadpic&username=bob&pic=http://client.example/pic/a.png");
        bob.ask("user.do", "method=uploadpic&username=bob&pic=http://client.example/pic/b.png");
        bob.ask("friend.do", "type=1&touserid=" + cat.id);
        cat.ask("friend.do", "type=3&touserid=" + bob.id);
        login((LoginActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "me");
        AppDriver.standAt(116.470, 39.995);
        // me logged in at Shanghai but now stands beside bob, so bob is in the nearby list.
        UserInfoActivity profile = profile(tabs(), "bob");
        String screen = AppDriver.screen(profile);
        assertTrue(screen, screen.contains("bob想过（1）\nwalk\n") && screen.contains("望京花园\n1人居住  | 0人收藏\n")
                && screen.contains("bob收藏的小区（1）"));

        ViewGroup pics = (ViewGroup) profile.findViewById(R.id.ll_pic_list);
        UserInfoPicActivity viewer = opens(pics.getChildAt(0).findViewById(R.id.iv_pic), UserInfoPicActivity.class);
        viewer.findViewById(R.id.iv_next).performClick();
        // Next moves from the first of bob's two pictures to the second.
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        opens(profile.findViewById(R.id.rl_want), IWantedListActivity.class);
        opens(profile.findViewById(R.id.rl_xiaoqu), CommunityOfTAActivity.class);
        opens(profile.findViewById(R.id.rl_shoucang), TheyStoreActivity.class);

        profile.findViewById(R.id.ll_friend).performClick();
        confirm("您还不是bob的好友。成为好友后才能查看");
        // Only after bob's type 3 call toward me does a restarted profile open the friend list
        // instead of the refusal.
        bob.ask("friend.do", "type=3&touserid=" + me.id);
        profile = (UserInfoActivity) AppDriver.start(profile.getIntent());
        assertEquals("3", opens(profile.findViewById(R.id.ll_friend), TheyStorePersonActivity.class).getIntent().getStringExtra("typeId"));
        assertEquals("2", opens(profile.findViewById(R.id.ll_neighbor), TheyStorePersonActivity.class).getIntent().getStringExtra("typeId"));
    }

    @Test
    public void onAProfileOneSaysHiUnfriendsRefriendsBlacklistsAndChats() throws Exception {
        Phone bob = new Phone("bob", "116.471", "39.996");
        Phone me = new Phone("me", "121.47", "31.23");
        me.ask("friend.do", "type=1&touserid=" + bob.id);
        // The two are already friends, so the friend button starts as "-好友".
        bob.ask("friend.do", "type=3&touserid=" + me.id);
        login((LoginActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), "me");
        AppDriver.standAt(116.470, 39.995);
        UserInfoActivity profile = profile(tabs(), "bob");
        profile.findViewById(R.id.rb_hi).performClick();
        AppDriver.settle();
        assertEquals("打招呼成功", ShadowToast.getTextOfLatestToast());

        TextView friend = (TextView) profile.findViewById(R.id.rb_friend);
        TextView black = (TextView) profile.findViewById(R.id.rb_blacklist);
        assertEquals("-好友", friend.getText().toString());
        friend.performClick();
        confirm("从你的好友列表中移除bob");
        // The toast and the button's new label are checked in one string.
        assertEquals("已解除好友关系 +好友", ShadowToast.getTextOfLatestToast() + " " + friend.getText());
        friend.performClick();
        confirm("把bob加入你的好友列表中");
        assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());
        black.performClick();
        confirm("将bob加为黑名单");
        assertEquals("-黑名单", black.getText().toString());
        black.performClick();
        confirm("将bob移除黑名单");
        assertEquals("+黑名单", black.getText().toString());

        assertEquals(bob.id, opens(profile.findViewById(R.id.rb_contact), ChatActivity.class).getIntent().getStringExtra("userid"));
    }

    @Test
    public void loggedOutEachProfileActionAsksForALogin() throws Exception {
        new Phone("bob", "116.471", "39.996");
        AppDriver.standAt(116.470, 39.995);
        UserInfoActivity profile = profile(tabs(), "bob");
        for (int id : new int[] {R.id.rb_hi, R.id.rb_contact, R.id.rb_friend, R.id.rb_blacklist}) {
            profile.findViewById(id).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("当前操作需要登录", shadowOf(dialog).getMessage());
            // Each dialog is dismissed so the next click's dialog is the latest one.
            dialog.dismiss();
        }
    }

    /** Logs in on the app's login screen, as a user with an account does on a new phone. */
    private static void login(LoginActivity login, String name) {
        AppDriver.type(login, R.id.EditName, name);
        // Every `Phone` registers with "secret1", so a user it made can log in here.
        AppDriver.type(login, R.id.EditPassword, "secret1");
        login.findViewById(R.id.ButtonLogin).performClick();
        AppDriver.settle();
    }

    /** Taps the nearby list's row of that user and opens the profile it asks for. */
    private static UserInfoActivity profile(NearbyNeighborListActivity list, String name) {
        // List positions start at 1 for user 0, so `row` is the user's index plus 1. An absent
        // name throws IndexOutOfBoundsException.
        int row = 1;
        while (!name.equals(list.mAdpater1.getUserList().get(row - 1).L_name)) {
            row++;
        }
        list.lv_nearby_user.performItemClick(list.lv_nearby_user.getAdapter().getView(row, null, list.lv_nearby_user), row, row);
        return AppDriver.open(UserInfoActivity.class);
    }

    private static <T extends Activity> T opens(View view, Class<T> screen) {
        view.performClick();
        return AppDriver.open(screen);
    }

    /** Checks the confirm dialog's question and taps its positive button. */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    private void neighbours() {
        nearby.findViewById(R.id.rb_neighbor).performClick();
        AppDriver.settle();
    }

    private void pattern(int id) {
        nearby.findViewById(R.id.btn_pattern).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        // The main looper's clock is advanced 200 ms so work posted with a delay after the menu
        // tap runs before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppDriver.settle();
    }

    /** Starts the app on a new phone, taps through the guide and gives the nearby list the main tabs land on. */
    private NearbyNeighborListActivity tabs() {
        // `main` must be set before `nearby`, which is its current tab.
        main = AppDriver.mainTabs();
        nearby = (NearbyTabActivity) main.getCurrentActivity();
        return (NearbyNeighborListActivity) nearby.getCurrentActivity();
    }

    /** Drags the list down from its top, far enough to scroll back to the header and pull it, and lets go. */
    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // The finger moves from y 10 to 3990 in 20 px steps, with each event timed 1 ms per pixel
        // after the press.
        for (int y = 10; y <= 4000; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 50, 4000, 0));
        AppDriver.settle();
    }

    private static void tapMore(ListView list) {
        // The last position is the more row.
        int last = list.getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        AppDriver.settle();
    }

    /** Another phone, through the server's HTTP interface: registers and logs in at lon/lat. */
    static final class Phone {
        /**
         * Both stay empty until login, so the register call sends empty user and verify fields.
         */
        String id = "", vcode = "";

        Phone(String name, String lon, String lat) throws Exception {
            ask("user.do", "method=register&username=" + name + "&password=secret1&nickname=" + name);
            String login = ask("user.do", "method=login&username=" + name + "&password=secret1&location1=" + lon + "&location2=" + lat);
            id = tag(login, "L_ID");
            vcode = tag(login, "vcode");
        }

        String ask(String action, String query) throws Exception {
            // Every request carries this phone's id and code, so it acts as that user. Values are
            // joined without encoding, so callers pass text that needs none.
            URL url = new URL("http://client.example/" + action + "?" + query + "&userid=" + id + "&verifycode=" + vcode);
            try (InputStream in = url.openStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        }

        static String tag(String xml, String name) {
            // Returns the first tag's text, or "" when the tag is absent. For example,
            // "<L_ID>7</L_ID>" gives "7".
            Matcher m = Pattern.compile("<" + name + ">([^<]*)<").matcher(xml);
            return m.find() ? m.group(1) : "";
        }
    }
}
