/*
 * Runs the app's account screens under Robolectric the way a user would. Each test starts the tab
 * screen, taps its buttons, opens the screens the app asks for through AppDriver, and checks
 * toasts, dialogs and which tab shows. AppDriver.prepare gives every test an empty StandInServer,
 * so a user exists only after AppDriver.register. The tabs field holds the NeighborTabActivity
 * controller; startTabs must run before tab, logOut, openLogin, openSet or assertSelfTab, which
 * all read it.
 */
package com.solvivo.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.neighbor.service.NotifiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private ActivityController<NeighborTabActivity> tabs;

    @Before
    public void setUp() {
        AppDriver.prepare();
    }

    @Test
    public void registerRefusesAShortPasswordThenOpensTheCommunityEditorAndTheSelfTab() {
        startTabs();
        click(openLogin(), R.id.btn_right);
        // The right button of the login screen leads to the register screen.
        RegistActivity regist = AppDriver.open(RegistActivity.class);
        AppDriver.type(regist, R.id.ed_firstName, "wang");
        AppDriver.type(regist, R.id.ed_email, "Wang");
        // Five characters are refused; six pass.
        AppDriver.type(regist, R.id.ed_passWord, "12345");
        click(regist, R.id.btn_regist);
        assertEquals("密码不能少于6位!", ShadowToast.getTextOfLatestToast());
        AppDriver.type(regist, R.id.ed_passWord, "123456");
        click(regist, R.id.btn_regist);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        // After a successful register, the app asks for the community editor and waits for its
        // result.
        Intent edit = shadowOf(regist).getNextStartedActivityForResult().intent;
        assertEquals(EditCommunityActivity.class.getName(), edit.getComponent().getClassName());
        // Answering RESULT_OK closes the register screen and sends the tabs an intent that follow
        // delivers, which brings up the self tab.
        shadowOf(regist).receiveResult(edit, Activity.RESULT_OK, null);
        follow();
        assertTrue(regist.isFinishing());
        assertSelfTab(true);
    }

    @Test
    public void aUserRegisteredThroughRegistActivityCanLogInThroughLoginActivityWithTheSameNameAndPassword() {
        // Registering also logs li in, so the test logs out before trying the login screen.
        AppDriver.register("li", "Li", "secret1");
        startTabs();
        logOut();
        LoginActivity login = openLogin();
        AppDriver.type(login, R.id.EditName, "li");
        AppDriver.type(login, R.id.EditPassword, "secret1");
        click(login, R.id.ButtonLogin);
        follow();
        assertTrue(login.isFinishing());
        assertSelfTab(true);
        logOut();
        // After the second log-out, the login screen shows the last account name already filled
        // in.
        assertEquals("li", text(openLogin(), R.id.EditName));
    }

    @Test
    public void loginRefusesAnEmptyAccountAnEmptyPasswordAndAWrongPassword() {
        startTabs();
        LoginActivity login = openLogin();
        // Each click reports the first problem only: an empty account, then an empty password,
        // then the server's refusal of the wrong password.
        click(login, R.id.ButtonLogin);
        assertEquals("账户不能为空！", ShadowToast.getTextOfLatestToast());
        AppDriver.type(login, R.id.EditName, "li");
        click(login, R.id.ButtonLogin);
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        AppDriver.type(login, R.id.EditPassword, "secret2");
        click(login, R.id.ButtonLogin);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // A refused login keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void logOutShowsTheAccountTabAndClearsTheStoredUser() {
        AppDriver.register("li", "Li", "secret1");
        startTabs();
        logOut();
        assertSelfTab(false);
        assertEquals("-1", NeighborApplication.getSelf().getUID());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0).getAll().isEmpty());
    }

    @Test
    public void changePasswordIsCheckedByTheServerAndOnlyTheNewOneLogsIn() {
        AppDriver.register("li", "Li", "secret1");
        startTabs();
        // The password row belongs to the settings screen, which is reached from the self tab's
        // right button.
        click(openSet(), R.id.rl_password);
        ModifyPasswordActivity modify = AppDriver.open(ModifyPasswordActivity.class);
        AppDriver.type(modify, R.id.et_old_password, "secret9");
        AppDriver.type(modify, R.id.et_newword1, "secret2");
        AppDriver.type(modify, R.id.et_newword2, "secret3");
        // The mismatch of the two new passwords is reported before the wrong old password is.
        click(modify, R.id.btn_confirm);
        assertEquals("两次密码不一致!", ShadowToast.getTextOfLatestToast());
        AppDriver.type(modify, R.id.et_newword2, "secret2");
        click(modify, R.id.btn_confirm);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        AppDriver.type(modify, R.id.et_old_password, "secret1");
        click(modify, R.id.btn_confirm);
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
        logOut();
        // The account name is not typed; the login screen still holds li from the last login.
        LoginActivity login = openLogin();
        AppDriver.type(login, R.id.EditPassword, "secret1");
        click(login, R.id.ButtonLogin);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        AppDriver.type(login, R.id.EditPassword, "secret2");
        click(login, R.id.ButtonLogin);
        follow();
        assertSelfTab(true);
    }

    @Test
    public void feedbackIsSentAndClosesTheScreenButNotEmptyOrOverLong() {
        startTabs();
        // Feedback opens from the account tab, with no user logged in.
        click(tab(4), R.id.ll_feedback);
        FeedBackActivity feedback = AppDriver.open(FeedBackActivity.class);
        click(feedback, R.id.confirm_feed);
        assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
        // A string of 1001 identical characters, one past the 1000-character limit.
        AppDriver.type(feedback, R.id.feedback, new String(new char[1001]).replace('\0', '字'));
        click(feedback, R.id.confirm_feed);
        assertEquals("內容不能多于1000字！", ShadowToast.getTextOfLatestToast());
        AppDriver.type(feedback, R.id.feedback, "小区门口的路灯坏了");
        click(feedback, R.id.confirm_feed);
        assertEquals("发送成功，感谢您对邻居手机客戶端的支持！", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void notificationSettingsAreSavedAndReadBackByTheService() {
        AppDriver.register("li", "Li", "secret1");
        startTabs();
        click(openSet(), R.id.rl_notiset);
        ActivityController<NotiSetActivity> settings = controller(NotiSetActivity.class);
        // The first click on the main switch disables the second switch, and the next click
        // enables it again.
        click(settings.get(), R.id.cb_noti_set1);
        assertFalse(settings.get().findViewById(R.id.cb_noti_set2).isEnabled());
        click(settings.get(), R.id.cb_noti_set1);
        assertTrue(settings.get().findViewById(R.id.cb_noti_set2).isEnabled());
        settings.pause().stop();
        // A new process starts with the defaults, then the service reads the saved switches back.
        NotifiService.open = NotifiService.voice = NotifiService.vibrate = true;
        Robolectric.buildService(NotifiService.class).create().destroy();
        // The fields are copied before voice and vibrate are put back on, so later tests start
        // with them on even when the check below fails.
        boolean[] read = {NotifiService.open, NotifiService.voice, NotifiService.vibrate};
        NotifiService.voice = NotifiService.vibrate = true;
        // The service reads open as on, and voice and vibrate as off.
        assertEquals("[true, false, false]", Arrays.toString(read));
    }

    @Test
    public void aboutOpensFromTheAccountTab() {
        startTabs();
        // screen gathers the visible texts of the about screen, so the check passes wherever the
        // title sits.
        click(tab(4), R.id.ll_about);
        assertTrue(AppDriver.screen(AppDriver.open(AboutActivity.class)).contains("关于邻居"));
    }

    @Test
    public void inviteAsksToLogInThenSendsTheTextsBySmsAndEmailAndOpensTheMarket() {
        startTabs();
        click(tab(3), R.id.btn_yaoqing);
        // Without a user, the invite button shows a dialog asking to log in.
        assertEquals("当前操作需要登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppDriver.register("li", "Li", "secret1");
        click(tab(3), R.id.btn_yaoqing);
        InvitedActivity invited = AppDriver.open(InvitedActivity.class);
        String url = "http://client.download.example/neighbor.apk";
        click(invited, R.id.rl_phone);
        // The SMS text names the logged-in user and ends with the download address.
        assertEquals("我是li，我在用邻居认识身边的邻居，你也来试试吧，下载地址：" + url,
                AppDriver.started().get(0).getStringExtra("sms_body"));
        click(invited, R.id.rl_mail);
        // The mail goes out through a chooser, so the mail intent is the one wrapped in
        // EXTRA_INTENT.
        Intent mail = AppDriver.started().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("邀请你加入邻居", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("你好！我是li，我在用邻居认识身边的邻居，邀请你一起加入。下载地址：" + url,
                mail.getStringExtra(Intent.EXTRA_TEXT));
        click(invited, R.id.rl_scoring);
        // Rating opens the market page for the app's own package.
        assertEquals("http://market.android.com/details?id=com.solvivo.neighbor",
                AppDriver.started().get(0).getDataString());
    }

    @Test
    public void aRecommendedAppStartsWhenInstalledOrIsDownloadedAndHandedToTheInstaller() throws Exception {
        AppDriver.register("li", "Li", "secret1");
        startTabs();
        SetActivity set = openSet();
        ListView list = set.findViewById(R.id.lv_set_recommend);
        // Two downloads one after the other: each ends with its own file and closes its own dialog.
        String[][] downloads = {{"0", "搜房", "Solvivo_3.2.0.apk"}, {"3", "游天下", "Youtx_1.0.0.apk"}};
        for (String[] download : downloads) {
            shadowOf(list).performItemClick(Integer.parseInt(download[0]));
            // Item 0 of the app's choice dialog starts the download.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Once the choice is made, the download's progress dialog is the newest dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(AppDriver.screen(set).contains("正在下载" + download[1] + "中，请稍后..."));
            List<Intent> install = AppDriver.started();
            // The download runs off the main thread and may outlast settle, so this polls up to
            // 200 × 20 ms = 4 s for the installer request.
            for (int i = 0; i < 200 && install.isEmpty(); i++) {
                Thread.sleep(20);
                install = AppDriver.started();
            }
            assertFalse(progress.isShowing());
            File apk = new File(set.getFilesDir(), download[2]);
            assertEquals(Uri.fromFile(apk), install.get(0).getData());
            // The saved file must be as long as the server's copy under stubs/server-files.
            assertEquals(new File("stubs/server-files/" + download[2]).length(), apk.length());
        }

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.solvivo"));
        // With a market app able to handle the search, item 1 of the dialog opens that market
        // search.
        shadowOf(set.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        shadowOf(list).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(market.getData(), AppDriver.started().get(0).getData());

        ComponentName travel = new ComponentName("com.solvivo.travel", "com.solvivo.travel.Main");
        shadowOf(set.getPackageManager()).addActivityIfNotPresent(travel);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(set.getPackageManager()).addIntentFilterForActivity(travel, launcher);
        // Once the package has a launcher activity, tapping row 3 starts that activity directly.
        shadowOf(list).performItemClick(3);
        assertEquals(travel, AppDriver.started().get(0).getComponent());
    }

    @Test
    public void backOnAMainTabAsksThenClosesEveryScreen() {
        startTabs();
        Activity account = tab(4);
        click(account, R.id.ll_about);
        AboutActivity about = AppDriver.open(AboutActivity.class);
        // Back goes to the account tab's activity even while the about screen is open above it.
        account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出吗？", shadowOf(exit).getMessage());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertTrue(about.isFinishing());
        assertTrue(account.isFinishing());
    }

    /**
     * The settings screen is reached through the self tab's right button.
     */
    private SetActivity openSet() {
        click(tab(5), R.id.btn_right);
        return AppDriver.open(SetActivity.class);
    }

    /**
     * Unlike AppDriver.open, this keeps the controller so a test can drive the screen's lifecycle,
     * takes the first matching request, and skips the manifest check; started() drops every other
     * request.
     */
    private static <T extends Activity> ActivityController<T> controller(Class<T> type) {
        for (Intent intent : AppDriver.started()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
                AppDriver.settle();
                return controller;
            }
        }
        throw new AssertionError("the app did not open " + type.getSimpleName());
    }

    private void logOut() {
        // Tab 5 is the self tab, which carries the log-out button.
        tab(5);
        click(tabs.get().getCurrentActivity(), R.id.btn_login_out);
        follow();
    }

    private LoginActivity openLogin() {
        // The account tab shows when no user is logged in, and its login row opens the login
        // screen.
        click(tab(4), R.id.ll_login);
        return AppDriver.open(LoginActivity.class);
    }

    private void assertSelfTab(boolean self) {
        assertEquals(self, tabs.get().getCurrentActivity() instanceof MyInfoActivity);
        assertEquals(self ? View.VISIBLE : View.GONE, tabs.get().mTabButtons[5].getVisibility());
        assertEquals(self ? View.GONE : View.VISIBLE, tabs.get().mTabButtons[4].getVisibility());
    }

    private static void click(Activity activity, int id) {
        // Every click is followed by settle, so toasts and requested screens are there for the
        // next check.
        activity.findViewById(id).performClick();
        AppDriver.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void startTabs() {
        // setup runs the tab activity through create, start and resume to visible.
        tabs = Robolectric.buildActivity(NeighborTabActivity.class).setup();
        AppDriver.settle();
    }

    /** Taps a tab's button and gives the activity it shows. */
    private Activity tab(int index) {
        tabs.get().mTabButtons[index].performClick();
        AppDriver.settle();
        return tabs.get().getCurrentActivity();
    }

    /** Hands the tabs the intents the app sent them (they are singleTask), and drops the rest. */
    private void follow() {
        for (Intent intent : AppDriver.started()) {
            if (NeighborTabActivity.class.getName().equals(intent.getComponent().getClassName())) {
                // newIntent hands the intent to the existing tab activity instead of building a
                // second one.
                tabs.newIntent(intent);
            }
        }
        AppDriver.settle();
    }
}
