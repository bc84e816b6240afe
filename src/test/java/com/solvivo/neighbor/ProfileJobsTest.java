/*
 * Robolectric tests that drive the profile screens against the server at HOST. Each test first
 * builds server state over plain HTTP through neighbours, user, photo and call, as other phones
 * would. It then logs in through LoginActivity and selects the profile tab, which leaves the
 * MyInfoActivity in the field me. Every tap goes through click, which settles the looper
 * afterwards. A finished child screen's result reaches its parent only when back passes it on.
 * text, pictures and list read me, so they work only after login or profile.
 */
package com.solvivo.neighbor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.view.PhotoGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The profile jobs: my profile, uploading and managing my photos, editing my info and the lists it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Base address for every request made by call and photo; the trailing slash lets an action
     * such as "user.do" be appended directly.
     */
    private static final String HOST = "http://client.example/";
    /**
     * Set only by profile; the profile screen currently shown in the tab host.
     */
    private MyInfoActivity me;

    @Before
    public void setUp() {
        AppDriver.prepare();
        // typeList is static, so clearing it keeps a list filled by an earlier test from shaping
        // what this one sees.
        NeighborApplication.typeList = null;
    }

    @Test
    public void profileShowsCountsWantCommunityStoresPhotosAndDetailsAndItsTitleButtonsReloadAndOpenSettings() throws IOException {
        // li and zhang share community 1 and are friends; the array holds li's id, li's verify
        // code and zhang's id.
        String[] li = neighbours("li", "zhang");
        // Sex 1 and a birthday in 1990 are set on the server so the profile can show a sex icon
        // and an age.
        call("user.do", li, "method", "update", "sex", "1", "birthday_y", "1990", "birthday_m", "5", "birthday_d", "3");
        call("shoucang.do", li, "type", "1", "xiaoquid", "2");
        call("want.do", li, "method", "add", "content", "借梯子", "wanttypeid", "1");
        // Five photos go up, yet the strip checked below is expected to hold only four of them.
        for (int i = 0; i < 5; i++) {
            photo(li);
        }
        login("li");
        assertEquals("1|1|2", text(R.id.tv_friend) + "|" + text(R.id.tv_neighbor) + "|" + text(R.id.tv_hits));
        assertTrue(AppDriver.screen(me).contains("我想过（1）\n借梯子\n"));
        assertTrue(AppDriver.screen(me).contains("望京花园\n2人居住  | 0人收藏\n北京\n"));
        assertTrue(AppDriver.screen(me).contains("我收藏的小区（1）"));
        assertEquals(4, pictures().getChildCount());
        // The expected age is the current year minus 1990, so it stays right in any year; the name
        // shows as LI because user registers nicknames upper-cased.
        assertEquals("LI|" + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(R.id.tv_name) + "|" + text(R.id.tv_age));
        assertTrue(me.findViewById(R.id.iv_sex).isShown());
        // -1 means the avatar drawable was not created from a resource id, so the image shown is
        // not one built into the app.
        assertEquals(-1, shadowOf(((ImageView) me.findViewById(R.id.iv_user_img)).getDrawable()).getCreatedFromResId());

        // wang only joins community 1 and does not befriend li; after the left title button
        // reloads, the neighbour count goes from 1 to 2.
        neighbours("wang");
        click(me, R.id.btn_left);
        assertEquals("2", text(R.id.tv_neighbor));
        click(me, R.id.btn_right);
        AppDriver.open(SetActivity.class);
    }

    @Test
    public void withoutACommunityTheProfileAsksForOneAndShowsTheOneChosen() {
        // Registered but never given a community, so the profile asks for one.
        AppDriver.register("li", "Li", "secret1");
        // Starts the tab host directly, without logging in, and switches to the profile tab.
        profile((NeighborTabActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), NeighborTabActivity.class)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有设置小区", shadowOf(ask).getMessage());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        EditCommunityActivity edit = AppDriver.open(EditCommunityActivity.class);
        click(edit, R.id.ll_communityname);
        SelectCommunityActivity select = AppDriver.open(SelectCommunityActivity.class);
        AppDriver.type(select, R.id.inputcontent, "望京");
        click(select, R.id.search);
        click(select, R.id.textView1);
        // back hands the chosen community to the edit screen, and then the confirmed edit to the
        // profile below it.
        back(edit, select);
        click(edit, R.id.btn_confirm);
        back(me, edit);
        assertTrue(AppDriver.screen(me).contains("望京花园\n1人居住  | 0人收藏\n"));
    }

    @Test
    public void withoutAStoredUserTheProfileOpensEmpty() {
        // No login first, so no user is stored; the screen must still open and not finish.
        me = (MyInfoActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MyInfoActivity.class));
        assertFalse(me.isFinishing());
    }

    @Test
    public void aPhotoFromTheCameraAndOneFromTheAlbumAreUploadedAndShownInTheProfileAndTheViewer() throws IOException {
        // Registers PhoneMediaStore under the "media" authority, so calls to that authority get a
        // plain file Uri back.
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        neighbours("li");
        login("li");
        click(me, R.id.iv_upload_img);
        // Item 0 of the chooser is the camera; item 1, used below, is the album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shot = shadowOf(me).getNextStartedActivityForResult().intent;
        // Writes a real JPEG at the path the app gave the camera, because the camera result below
        // carries no data intent.
        picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(me).receiveResult(shot, Activity.RESULT_OK, null);
        AppDriver.settle();
        assertEquals("图片已上传到相册 ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pictures().getChildCount());

        click(me, R.id.iv_upload_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
        File album = new File(me.getExternalFilesDir(null), "garden.jpg");
        picture(album);
        // An album pick, unlike the camera, returns the chosen file's Uri as the result data.
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        AppDriver.settle();
        assertEquals(2, pictures().getChildCount());
        // Tapping the second photo opens the viewer at index 1, shown as "2 / 2".
        pictures().getChildAt(1).findViewById(R.id.iv_pic).performClick();
        assertEquals("2 / 2", ((TextView) AppDriver.open(UserInfoPicActivity.class).findViewById(R.id.tv_title)).getText());
    }

    @Test
    public void myPhotosPageSetOneAsAvatarAndDeleteAnotherAfterConfirming() throws IOException {
        String[] li = neighbours("li");
        // Both addresses are kept to check later which photo became the avatar and which was
        // deleted.
        String first = photo(li), second = photo(li);
        login("li");
        click(me, R.id.iv_user_img);
        UserInfoPicActivity pics = AppDriver.open(UserInfoPicActivity.class);
        TextView title = pics.findViewById(R.id.tv_title);
        // A leftward fling of 150 px moves from the first photo to the second.
        swipe(pics, -150);
        assertEquals("2 / 2", title.getText());
        // On this screen iv_pre is the button that makes the shown photo, here the second, the
        // avatar.
        click(pics, R.id.iv_pre);
        assertEquals("头像设置成功", ShadowToast.getTextOfLatestToast());
        // Flinging right returns to the first photo; iv_next then asks before deleting it.
        swipe(pics, 150);
        click(pics, R.id.iv_next);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除图片成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 1", title.getText());
        click(pics, R.id.ib_back);
        back(me, pics);
        assertEquals(1, pictures().getChildCount());
        // The stored user's photo is the second address, and the server's detail no longer lists
        // the first.
        assertEquals(second, NeighborApplication.getSelf().getCurrentUser().L_photo);
        assertFalse(call("user.do", li, "method", "detail").contains(first));
    }

    @Test
    public void editMyInfoSavesNicknameSexAndBirthdayToTheProfileAndTheStoredUser() throws IOException {
        neighbours("li");
        login("li");
        UserEditActivity edit = edit("Lily");
        click(edit, R.id.rl_sex);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(edit, R.id.rl_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the birthday is stored as 1990-5-3.
        date.updateDate(1990, 4, 3);
        click(date, DialogInterface.BUTTON_POSITIVE);
        click(edit, R.id.btn_right);
        assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
        back(me, edit);
        assertEquals("Lily|" + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(R.id.tv_name) + "|" + text(R.id.tv_age));
        assertTrue(me.findViewById(R.id.iv_sex).isShown());
        Map<String, ?> stored = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).getAll();
        assertEquals("Lily|1|1990-5-3", stored.get("L_nickname") + "|" + stored.get("L_sex") + "|" + stored.get("L_birthday"));
    }

    @Test
    public void editMyInfoRefusesAnEmptyNickname() throws IOException {
        neighbours("li");
        login("li");
        UserEditActivity edit = edit("");
        click(edit, R.id.btn_right);
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aFirstWantPostedFromTheProfileShowsThereAndMyListsOpenFromIt() throws IOException {
        // wang is registered but joins no community; li's only tie to him is the blacklist entry
        // made next.
        String[] li = neighbours("li", "zhang"), wang = user("wang");
        // Friend type 5 from li to wang is what puts WANG on li's blacklist checked below.
        call("friend.do", li, "type", "5", "touserid", wang[0]);
        call("shoucang.do", li, "type", "1", "xiaoquid", "2");
        login("li");
        // Before any want exists, the want row is expected to open the input screen.
        click(me, R.id.rl_want_no);
        IWantInputActivity input = AppDriver.open(IWantInputActivity.class);
        AppDriver.type(input, R.id.et_content, "借梯子");
        click(input, R.id.btn_right);
        back(me, input);
        assertTrue(AppDriver.screen(me).contains("我想过（1）\n借梯子\n刚刚\n"));
        // Each list check taps a profile row, reads the screen it opens and leaves that screen
        // open.
        assertTrue(list(R.id.rl_want, IWantedListActivity.class).contains("借梯子"));
        assertTrue(list(R.id.ll_friend, TheyStorePersonActivity.class).startsWith("我的好友\nZHANG\n"));
        assertTrue(list(R.id.ll_neighbor, TheyStorePersonActivity.class).startsWith("我的邻居\nZHANG\n"));
        assertTrue(list(R.id.rl_xiaoqu_text, CommunityOfTAActivity.class).contains("他们居住(2)\nZHANG\n"));
        assertTrue(list(R.id.rl_shoucang, MyStoreActivity.class).contains("我收藏的小区\n阳光家园\n"));
        assertTrue(list(R.id.rl_blacklist, BlackListActivity.class).contains("黑名单\nWANG\n"));
    }

    /**
     * Taps a profile row and returns the whole text of the screen of the given type that it
     * opened.
     */
    private String list(int row, Class<? extends Activity> type) {
        click(me, row);
        return AppDriver.screen(AppDriver.open(type));
    }

    /**
     * Opens the edit screen from the profile, types the nickname into the name dialog's text field
     * and confirms it; the edit screen stays open for more changes and is returned.
     */
    private UserEditActivity edit(String nickname) {
        click(me, R.id.rl_info);
        UserEditActivity edit = AppDriver.open(UserEditActivity.class);
        click(edit, R.id.rl_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(nickname);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        return edit;
    }

    private void login(String name) {
        LoginActivity login = (LoginActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppDriver.type(login, R.id.EditName, name);
        // Every person is registered by user with this password.
        AppDriver.type(login, R.id.EditPassword, "secret1");
        click(login, R.id.ButtonLogin);
        profile(AppDriver.open(NeighborTabActivity.class));
    }

    private void profile(NeighborTabActivity tabs) {
        // Tab button 5 is the profile tab; settling lets the tab start its activity before
        // getCurrentActivity reads it.
        tabs.mTabButtons[5].performClick();
        AppDriver.settle();
        me = (MyInfoActivity) tabs.getCurrentActivity();
    }

    private String text(int id) {
        return ((TextView) me.findViewById(id)).getText().toString();
    }

    private ViewGroup pictures() {
        return me.findViewById(R.id.ll_pic_list);
    }

    private static void click(Activity activity, int id) {
        // Settling after every click lets posted work and requests finish before the next
        // assertion reads the screen.
        activity.findViewById(id).performClick();
        AppDriver.settle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppDriver.settle();
    }

    /** The finished screen's result goes back to the screen that asked for it. */
    private static void back(Activity to, Activity from) {
        // Robolectric matches from's starting intent against the activities to started for result
        // to find the request code, so from must have been started for result by to.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppDriver.settle();
    }

    /** A finger's swipe across the photos; the gallery scrolls on the clock, so time passes a frame at a time. */
    private static void swipe(Activity activity, int dx) {
        // Both events share the current uptime as down time; the up event comes 50 ms later at x
        // 160 + dx, with velocity dx * 10 px/s, so -150 gives a left fling at -1500.
        long t = SystemClock.uptimeMillis();
        ((PhotoGallery) activity.findViewById(R.id.gallery)).onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160 + dx, 200, 0), dx * 10, 0);
        // 80 frames of 16 ms move the clock 1280 ms in all, running one main-looper task per frame
        // so the scroll steps forward.
        for (int frame = 0; frame < 80; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        AppDriver.settle();
    }

    private static void picture(File file) throws IOException {
        // The camera's target folder or the external files folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg());
    }

    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 16 by 16 all-black RGB image: small, but a JPEG the app can decode.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Registers people on the stand-in, as from their own phones, all living in 望京花园; the first befriends the others. */
    private static String[] neighbours(String name, String... friends) throws IOException {
        // The array gets a third item with the first friend, after the person's own id and code;
        // with no friends it keeps two items.
        String[] first = user(name);
        call("user.do", first, "method", "setxiaoqu", "xiaoquid", "1");
        for (String friend : friends) {
            String[] u = user(friend);
            call("user.do", u, "method", "setxiaoqu", "xiaoquid", "1");
            // For each friend, type 1 goes from the friend to the first person and type 3 goes
            // back from the first person.
            call("friend.do", u, "type", "1", "touserid", first[0]);
            call("friend.do", first, "type", "3", "touserid", u[0]);
            // Each pass replaces the third item, so only the last friend's id is returned.
            first = new String[] {first[0], first[1], u[0]};
        }
        return first;
    }

    /** The person's id and verify code. */
    private static String[] user(String name) throws IOException {
        // No one is logged in yet, so an empty id and verify code are sent; the nickname is the
        // name upper-cased, which is why the screens show LI or ZHANG.
        String xml = call("user.do", new String[] {"", ""}, "method", "register", "username", name, "password", "secret1",
                "nickname", name.toUpperCase());
        // Either item is null when the reply lacks its tag.
        return new String[] {tag(xml, "L_ID"), tag(xml, "vcode")};
    }

    /** Uploads a picture into the person's album from their phone; gives its address. */
    private static String photo(String[] user) throws IOException {
        // Posts the raw JPEG bytes; the reply body is the stored picture's address.
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + "upload.do?filename=p.jpg").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.getOutputStream().write(jpeg());
        String url = new String(c.getInputStream().readAllBytes(), UTF_8);
        // The album call needs the login name, so it is first read from the person's own detail.
        String name = tag(call("user.do", user, "method", "detail"), "L_name");
        call("user.do", user, "method", "uploadpic", "username", name, "pic", url);
        return url;
    }

    private static String call(String action, String[] user, String... kv) throws IOException {
        // userid and verifycode always come first and each pair follows, so user.do with method
        // detail gives user.do?userid=7&verifycode=c&method=detail.
        StringBuilder q = new StringBuilder("?userid=" + user[0] + "&verifycode=" + user[1]);
        for (int i = 0; i < kv.length; i += 2) {
            // Only values are URL-encoded, so keys must need no escaping; an odd number of kv
            // items throws ArrayIndexOutOfBoundsException.
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        return new String(new URL(HOST + action + q).openStream().readAllBytes(), UTF_8);
    }

    private static String tag(String xml, String name) {
        // Captures the text after the first opening tag up to the next '<', so "<L_ID>7</L_ID>"
        // gives "7"; a tag with attributes is not matched.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
