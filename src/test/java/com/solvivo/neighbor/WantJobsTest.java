package com.solvivo.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.entity.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The "I want" jobs: categories, lists by near / neighbour / friend, posting, my wants and their responses. */
@RunWith(RobolectricTestRunner.class)
public class WantJobsTest {
    /**
     * Grid positions of the carpool and secondhand cells in the want menu; open() passes the
     * chosen value as both the position and the id of the item click.
     */
    private static final int CARPOOL = 0, SECONDHAND = 1;

    @Before
    public void setUp() {
        AppDriver.prepare();
        // typeList is a static field, so it outlives a single test; clearing it keeps one test's
        // loaded types from carrying into the next.
        NeighborApplication.typeList = null;
    }

    @Test
    public void categoriesShowEachTypesCountAndACellListsThatTypeNearAndAmongNeighbours() {
        // ann posts and bob registers afterwards, so bob is the logged-in viewer who sees ann's
        // want.
        neighbour("ann");
        post("拼车", "明早去机场，有人同路吗");
        neighbour("bob");
        IWantMenuActivity menu = wantTab();
        GridView grid = menu.findViewById(R.id.gv_iWant);
        // Six type cells are expected, and only the carpool cell, the one type that has a post,
        // shows its iv_wantin marker.
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(i == CARPOOL, grid.getChildAt(i).findViewById(R.id.iv_wantin).isShown());
        }
        IWantTabActivity tab = open(menu, CARPOOL);
        assertTrue(AppDriver.screen(tab).contains("拼车"));
        // The trailing newline makes the check match ann's name as a whole line of the row, not
        // part of longer text.
        assertTrue(AppDriver.screen(tab.getCurrentActivity()).contains("ann\n"));
        assertTrue(AppDriver.screen(tab.getCurrentActivity()).contains("明早去机场，有人同路吗"));
        // Tab 1 is the neighbour list; both users picked 望京花园 in neighbour(), so the same want
        // must show there too.
        tab.mTabButtons[1].performClick();
        AppDriver.settle();
        assertTrue(AppDriver.screen(tab.getCurrentActivity()).contains("明早去机场，有人同路吗"));
    }

    @Test
    public void nearWantsComeTwentyAPageByTheMoreFooter() {
        neighbour("ann");
        // 41 posts give two full pages of 20 and a last page of one row, so the footer must be
        // used twice.
        for (int i = 1; i <= 41; i++) {
            post("拼车", "想法" + i);
        }
        neighbour("bob");
        ListView list = list(open(wantTab(), CARPOOL).getCurrentActivity());
        // Each pass checks one loaded state, first 20 rows and then 40, with the footer still
        // attached and idle before it is tapped.
        for (int rows : new int[] {20, 40}) {
            View more = footer(list);
            assertEquals(rows, list.getCount() - list.getFooterViewsCount());
            assertEquals(1, list.getFooterViewsCount());
            assertEquals("更多", ((TextView) more.findViewById(R.id.tv_more_text)).getText().toString());
            assertFalse(more.findViewById(R.id.pb_loading).isShown());
            more.performClick();
            // While the page loads the footer takes no taps, so a tap on it reaches the list.
            list.performItemClick(more, list.getCount() - 1, 0);
            AppDriver.settle();
        }
        // After the third page brings the single remaining row, all 41 rows are shown and the
        // footer is gone, so getCount equals the row count.
        assertEquals(41, list.getCount());
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aWantListOpenedWithoutATabShowsItsTitle() {
        // Started directly with only a typeName extra rather than from a tab, and the type name
        // must still be the first line on screen.
        Activity list = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), IWantListActivity.class)
                .putExtra("typeName", "拼车"));
        assertTrue(AppDriver.screen(list).startsWith("拼车\n"));
    }

    @Test
    public void aWantOpensAChatAndItsPostersProfileWhoseCommunityAndWantsListIt() {
        // ann's id is kept so that the chat opened from her want can be checked to address her.
        String ann = neighbour("ann");
        post("拼车", "明早去机场，有人同路吗");
        neighbour("bob");
        ListView near = list(open(wantTab(), CARPOOL).getCurrentActivity());
        // Tapping the first near row opens a chat with the poster, and the chat shows the want's
        // text.
        near.performItemClick(near.getChildAt(0), 0, 0);
        ChatActivity chat = AppDriver.open(ChatActivity.class);
        assertEquals(ann, chat.getIntent().getStringExtra("userid"));
        assertTrue(AppDriver.screen(chat).contains("明早去机场，有人同路吗"));

        // The head picture on the same row opens the poster's profile instead of the chat.
        near.getChildAt(0).findViewById(R.id.iv_headPic).performClick();
        UserInfoActivity profile = AppDriver.open(UserInfoActivity.class);
        profile.findViewById(R.id.rl_xiaoqu).performClick();
        CommunityOfTAActivity community = AppDriver.open(CommunityOfTAActivity.class);
        GridView kinds = community.findViewById(R.id.their_motion);
        // The first cell of ann's community grid is expected to list her carpool want under a "拼车"
        // title.
        kinds.performItemClick(kinds.getChildAt(0), 0, 0);
        IWantListActivity theirs = AppDriver.open(IWantListActivity.class);
        assertTrue(AppDriver.screen(theirs).startsWith("拼车\n"));
        assertTrue(AppDriver.screen(theirs).contains("明早去机场，有人同路吗"));

        // rl_want on the profile lists ann's own wants under her name, and a row there again opens
        // a chat with her.
        profile.findViewById(R.id.rl_want).performClick();
        IWantedListActivity wanted = AppDriver.open(IWantedListActivity.class);
        assertTrue(AppDriver.screen(wanted).startsWith("ann想过\n"));
        list(wanted).performItemClick(list(wanted).getChildAt(0), 0, 0);
        assertEquals(ann, AppDriver.open(ChatActivity.class).getIntent().getStringExtra("userid"));
    }

    @Test
    public void theFriendTabListsMyFriendsWants() {
        neighbour("ann");
        post("拼车", "明早去机场，有人同路吗");
        neighbour("bob");
        IWantMenuActivity menu = wantTab();
        IWantTabActivity tab = open(menu, CARPOOL);
        tab.mTabButtons[2].performClick();
        AppDriver.settle();
        // Before any friendship exists, the friend tab (2) shows the empty-list text.
        assertTrue(AppDriver.screen(tab.getCurrentActivity()).contains("暂无数据"));

        // Back on the near tab, ann's head picture leads to her profile, where bob sends a friend
        // request and confirms it with the positive button.
        tab.mTabButtons[0].performClick();
        list(tab.getCurrentActivity()).getChildAt(0).findViewById(R.id.iv_headPic).performClick();
        AppDriver.open(UserInfoActivity.class).findViewById(R.id.rb_friend).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // As ann, the first entry in her notice list is bob's request, and accepting it makes the
        // two friends.
        login("ann");
        ListView notices = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), NotifiListActivity.class))
                .findViewById(R.id.lv_chat_list);
        notices.performItemClick(notices.getChildAt(0), 0, 0);
        AppDriver.open(FriendRequestActivity.class).findViewById(R.id.rb_accept).performClick();
        AppDriver.settle();
        // Back as bob, the grid cell is tapped again so that a fresh tab activity loads the friend
        // list for this session.
        login("bob");
        tab = open(menu, CARPOOL);
        tab.mTabButtons[2].performClick();
        AppDriver.settle();
        assertTrue(AppDriver.screen(tab.getCurrentActivity()).contains("明早去机场，有人同路吗"));
    }

    @Test
    public void loggedOutTheNeighbourAndFriendTabsAskForALoginAndGoBackToNear() {
        // No neighbour() call here, so nobody is logged in.
        IWantTabActivity tab = open(wantTab(), CARPOOL);
        // Tabs 1 and 2 both need a login: each asks, and declining with the negative button must
        // put the host back on tab 0 with its button checked.
        for (int i = 1; i <= 2; i++) {
            tab.mTabButtons[i].performClick();
            assertEquals("当前操作需要登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            confirm(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(0, tab.getTabHost().getCurrentTab());
            assertTrue(tab.mTabButtons[0].isChecked());
        }
    }

    @Test
    public void aPostedWantShowsInMyHistoryAndNearOthers() {
        neighbour("ann");
        IWantMenuActivity menu = wantTab();
        // btn_titleWrite on the carpool tab opens the input screen for that type.
        open(menu, CARPOOL).findViewById(R.id.btn_titleWrite).performClick();
        IWantInputActivity input = AppDriver.open(IWantInputActivity.class);
        // btn_next moves the input from carpool to the next type, secondhand, as the "我想二手" title
        // line shows.
        input.findViewById(R.id.btn_next).performClick();
        assertTrue(AppDriver.screen(input).contains("\n我想二手\n"));
        AppDriver.type(input, R.id.et_content, "出一辆旧自行车");
        input.findViewById(R.id.btn_right).performClick();
        AppDriver.settle();
        // A successful post shows the toast and closes the input screen.
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isFinishing());

        // The menu's right button opens the user's own wants, where a row shows the type name and
        // then the quoted content.
        menu.findViewById(R.id.btn_right).performClick();
        String mine = AppDriver.screen(AppDriver.open(IWantedListActivity.class));
        assertTrue(mine.contains("二手\n“出一辆旧自行车”\n"));
        neighbour("bob");
        // bob, registered in the same community, then finds ann's secondhand want on the near
        // list.
        assertTrue(AppDriver.screen(open(menu, SECONDHAND).getCurrentActivity()).contains("ann\n"));
    }

    @Test
    public void anEmptyWantIsRefusedAndLeavingWithTextAsksFirst() {
        neighbour("ann");
        IWantInputActivity input = (IWantInputActivity) AppDriver.start(
                new Intent(RuntimeEnvironment.getApplication(), IWantInputActivity.class).putExtra("typeName", "拼车"));
        // Content made only of spaces is refused like empty content, so the check ignores
        // surrounding whitespace.
        AppDriver.type(input, R.id.et_content, "  ");
        input.findViewById(R.id.btn_right).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        AppDriver.type(input, R.id.et_content, "明早去机场");
        // Leaving with text typed asks first; the negative button keeps the screen open and the
        // neutral button leaves.
        input.findViewById(R.id.btn_left).performClick();
        assertEquals("是否放弃发布想法？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(input.isFinishing());
        input.findViewById(R.id.btn_left).performClick();
        confirm(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(input.isFinishing());
    }

    @Test
    public void wantTypesThatCannotLoadAreReportedAndBackLeaves() {
        // A one-slot array lets the lambda hand the started activity back, since a lambda cannot
        // assign a local variable.
        Activity[] input = new Activity[1];
        // typeList was cleared in setUp, so the input screen has to fetch the types and fails
        // while offline; the back key must still close it.
        AppDriver.offline(() -> input[0] = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), IWantInputActivity.class)));
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        input[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(input[0].isFinishing());
    }

    @Test
    public void myWantsComeTwentyAPageByTheMoreFooter() {
        neighbour("ann");
        for (int i = 1; i <= 41; i++) {
            post("拼车", "想法" + i);
        }
        // Started directly for ann, who is still logged in, so the list holds her 41 wants.
        ListView list = list(AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), IWantedListActivity.class)));
        for (int rows : new int[] {20, 40}) {
            View more = footer(list);
            // Here the footer is counted in getCount, so 20 rows show as 21 and 40 rows as 41.
            assertEquals(rows + 1, list.getCount());
            assertEquals(1, list.getFooterViewsCount());
            more.performClick();
            list.performItemClick(more, list.getCount() - 1, 0);
            AppDriver.settle();
        }
        // After the last page, 41 is the row count alone, with no footer left.
        assertEquals(41, list.getCount());
    }

    @Test
    public void myWantsAreDeletedAfterTheConfirmUntilNoneIsLeft() {
        neighbour("ann");
        post("拼车", "明早去机场");
        post("运动", "周末打球");
        IWantedListActivity mine = (IWantedListActivity) AppDriver.start(
                new Intent(RuntimeEnvironment.getApplication(), IWantedListActivity.class));
        ListView list = list(mine);
        // Cancelling the delete dialog with the negative button keeps both wants; two rows are
        // fewer than a page, so no footer is counted.
        list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, list.getCount());
        // The top row is deleted each pass: the newest want (周末打球) goes first and leaves 明早去机场,
        // then the last one goes and leaves the empty-list text.
        for (String left : new String[] {"明早去机场", null}) {
            list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
            confirm(AlertDialog.BUTTON_POSITIVE);
            assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
            assertEquals(left == null ? 0 : 1, list.getChildCount());
            assertEquals(left == null, AppDriver.screen(mine).contains("暂无数据"));
        }
        assertFalse(AppDriver.screen(mine).contains("明早去机场"));
    }

    @Test
    public void responsesListWhoRepliedAndAJustPostedWantOpensItsOwn() {
        neighbour("ann");
        post("拼车", "明早去机场");
        // bob's id is kept to check that the reply and head tap lead back to him.
        String bob = neighbour("bob");
        IWantMenuActivity menu = wantTab();
        ListView near = list(open(menu, CARPOOL).getCurrentActivity());
        // bob opens a chat from ann's carpool want and sends a reply, which makes him a responder
        // to that want.
        near.performItemClick(near.getChildAt(0), 0, 0);
        ChatActivity chat = AppDriver.open(ChatActivity.class);
        AppDriver.type(chat, R.id.et_message, "我也去，一起吧");
        chat.findViewById(R.id.tv_send).performClick();
        AppDriver.settle();

        // As ann, her own wants list opens the responses screen for the tapped want, with the
        // count header followed by bob and his message.
        login("ann");
        menu.findViewById(R.id.btn_right).performClick();
        IWantedListActivity mine = AppDriver.open(IWantedListActivity.class);
        list(mine).performItemClick(list(mine).getChildAt(0), 0, 0);
        ResponsesActivity responses = AppDriver.open(ResponsesActivity.class);
        assertTrue(AppDriver.screen(responses).contains("1次回应\nbob\n"));
        assertTrue(AppDriver.screen(responses).contains("我也去，一起吧"));
        ListView repliers = responses.findViewById(R.id.lv_response);
        // A replier's row opens a chat with him, and his head picture opens his profile.
        repliers.performItemClick(repliers.getChildAt(0), 0, 0);
        assertEquals(bob, AppDriver.open(ChatActivity.class).getIntent().getStringExtra("userid"));
        repliers.getChildAt(0).findViewById(R.id.iv_head).performClick();
        assertEquals(bob, AppDriver.open(UserInfoActivity.class).getIntent().getStringExtra("userid"));

        // The right button on the wants list opens the input screen for a new want.
        mine.findViewById(R.id.btn_right).performClick();
        IWantInputActivity input = AppDriver.open(IWantInputActivity.class);
        AppDriver.type(input, R.id.et_content, "周末打球");
        input.findViewById(R.id.btn_right).performClick();
        AppDriver.settle();
        // Robolectric does not send a finished activity's result back by itself, so the input's
        // result code and intent are handed to the wants list as its onActivityResult would
        // receive them.
        shadowOf(mine).receiveResult(input.getIntent(), shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        AppDriver.settle();
        // The new want shows at the top as just posted, and its responses screen lists nobody,
        // because bob replied to the other want.
        assertTrue(AppDriver.screen(mine).contains("“周末打球”\n刚刚\n"));
        list(mine).performItemClick(list(mine).getChildAt(0), 0, 0);
        responses = AppDriver.open(ResponsesActivity.class);
        assertTrue(AppDriver.screen(responses).contains("周末打球\n刚刚\n"));
        assertFalse(AppDriver.screen(responses).contains("bob"));
    }

    @Test
    public void responsesComeTwentyAPageAndAFailedPageCanBeAskedAgain() throws Exception {
        String ann = neighbour("ann");
        // With these extras, the input screen returns the new want's id in its result intent under
        // "wantId".
        Activity input = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), IWantInputActivity.class)
                .putExtra("typeName", "拼车").putExtra("typeId", "forResult"));
        AppDriver.type(input, R.id.et_content, "明早去机场");
        input.findViewById(R.id.btn_right).performClick();
        AppDriver.settle();
        String want = shadowOf(input).getResultIntent().getStringExtra("wantId");
        // 21 repliers, one more than a page: each registers, which logs them in, and then sends a
        // type-2 chat tied to the want straight through NetUtils.
        for (int i = 1; i <= 21; i++) {
            AppDriver.register("r" + i, "r" + i, "secret1");
            Map<String, String> reply = new HashMap<>();
            reply.put("method", "add");
            reply.put("type", "2");
            reply.put("userid", NeighborApplication.getSelf().getUID());
            reply.put("touserid", ann);
            reply.put("wantid", want);
            reply.put("content", "我也去");
            // A result of "1" confirms that each reply was stored before the list is read.
            assertEquals("1", NetUtils.getBeanByPullXml("chat.do", reply, Result.class).result);
        }
        login("ann");
        ListView list = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ResponsesActivity.class)
                .putExtra("wantId", want)).findViewById(R.id.lv_response);
        View more = footer(list);
        // 20 rows of repliers plus the footer.
        assertEquals(21, list.getCount());
        // A page that fails offline must show the failure toast and leave the footer idle and
        // clickable, so it can be asked again.
        AppDriver.offline(() -> {
            more.performClick();
            list.performItemClick(more, list.getCount() - 1, 0);
            AppDriver.settle();
        });
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals("更多", ((TextView) more.findViewById(R.id.tv_more_text)).getText().toString());
        assertTrue(more.isClickable());
        // Online again, the retry brings the 21st replier and the footer is removed.
        more.performClick();
        AppDriver.settle();
        assertEquals(21, list.getCount());
        assertEquals(0, list.getFooterViewsCount());
    }

    /** Registers a user through the app, who then picks 望京花园 as home; gives the user's id. */
    private static String neighbour(String name) {
        AppDriver.register(name, name, "secret1");
        // Registration leads to the community editor; searching 望京花园 and picking the first result
        // sets the user's home.
        EditCommunityActivity edit = AppDriver.open(EditCommunityActivity.class);
        edit.findViewById(R.id.ll_communityname).performClick();
        SelectCommunityActivity select = AppDriver.open(SelectCommunityActivity.class);
        AppDriver.type(select, R.id.inputcontent, "望京花园");
        select.findViewById(R.id.search).performClick();
        AppDriver.settle();
        ((android.view.ViewGroup) select.findViewById(R.id.linearLayout3)).getChildAt(0).findViewById(R.id.textView1).performClick();
        // The selector's result is handed back by hand, as in the responses test, before the
        // choice is confirmed.
        shadowOf(edit).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        edit.findViewById(R.id.btn_confirm).performClick();
        AppDriver.settle();
        return NeighborApplication.getSelf().getUID();
    }

    private static void login(String name) {
        // A fresh login screen each time; every user in these tests shares the password "secret1".
        LoginActivity login = (LoginActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppDriver.type(login, R.id.EditName, name);
        AppDriver.type(login, R.id.EditPassword, "secret1");
        login.findViewById(R.id.ButtonLogin).performClick();
        AppDriver.settle();
    }

    private static void post(String type, String text) {
        // Started directly with a typeName, so the want is posted under that type by whoever is
        // logged in.
        Activity input = AppDriver.start(
                new Intent(RuntimeEnvironment.getApplication(), IWantInputActivity.class).putExtra("typeName", type));
        AppDriver.type(input, R.id.et_content, text);
        input.findViewById(R.id.btn_right).performClick();
        AppDriver.settle();
    }

    /** A new phone at 望京花园 starts the app, passes the guide, gets its fix on the nearby tab and opens tab 2. */
    private static IWantMenuActivity wantTab() {
        NeighborTabActivity tabs = AppDriver.mainTabs();
        // The phone gets its fix, then the user pulls the nearby list.
        AppDriver.standAt(116.471, 39.996);
        ((NearbyNeighborListActivity) ((NearbyTabActivity) tabs.getCurrentActivity()).getCurrentActivity()).onRefresh();
        tabs.mTabButtons[2].performClick();
        AppDriver.settle();
        return (IWantMenuActivity) tabs.getCurrentActivity();
    }

    private static IWantTabActivity open(IWantMenuActivity menu, int type) {
        GridView grid = menu.findViewById(R.id.gv_iWant);
        // The type value is used as both the item position and the item id of the click.
        grid.performItemClick(grid.getChildAt(type), type, type);
        return AppDriver.open(IWantTabActivity.class);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.lv_iWant);
    }

    /** Scrolls to the end of the list and gives its "more" footer. */
    private static View footer(ListView list) {
        // Selecting the last position scrolls the list so the footer is laid out, and it is then
        // the last child view.
        list.setSelection(list.getCount() - 1);
        AppDriver.settle();
        return list.getChildAt(list.getChildCount() - 1);
    }

    private static void confirm(int button) {
        // Clicks the chosen button on the most recent dialog and settles before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppDriver.settle();
    }
}
