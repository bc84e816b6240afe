/*
 * Drives the community screens through real clicks on a Robolectric phone and checks them as
 * on-screen text. It covers browsing and searching communities, a community's page, storing and
 * unstoring communities, listing stored communities, switching city and choosing one's own
 * community. Server data is seeded before the screens open, either through `call` as the logged-in
 * user or through `NearbyJobsTest.Phone` as another phone. Most checks compare text: `row`
 * flattens one adapter row and `shows` looks for a substring of the whole screen. The helpers
 * `tap`, `back`, `find` and `refresh` each settle after acting, so the next assertion reads what
 * the action led to.
 */
package com.solvivo.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solvivo.neighbor.base.NeighborApplication;
import com.solvivo.util.common.NetUtils;
import com.solvivo.util.common.ShareUtils;
import com.solvivo.util.entity.Result;
import com.solvivo.util.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
    /**
     * Every test starts from a prepared app with the phone at the same spot, so distances and list
     * orders come out the same each run. A test that needs another place calls `standAt` again.
     */
    @Before
    public void setUp() {
        AppDriver.prepare();
        AppDriver.standAt(116.470, 39.995);
    }

    @Test
    public void findsCommunitiesNearMePageByPageAndByName() {
        // Switching to the search tab shows the community search first, so its current activity is
        // cast without choosing a radio button.
        SearchXQActivity near = (SearchXQActivity) find(AppDriver.mainTabs()).getCurrentActivity();
        AdapterView<?> list = (AdapterView<?>) near.findViewById(R.id.lv_search_proj);
        // Each visible text is followed by a space, so a row reads "name counts " with a trailing
        // blank.
        assertEquals("望京花园 0人居住/0人收藏 ", row(list, 0));
        // The first page holds rows 0 to 19, so row 20 is the "more" row and not a community.
        assertEquals("更多 ", row(list, 20));
        tap(list, 20);
        // After the more row loads the next page, the list has 22 rows and row 21 is a community
        // that opens its own page.
        assertEquals(22, list.getCount());
        tap(list, 21);
        shows(AppDriver.open(CommunityOfTAActivity.class), "将台家园\n");

        near.findViewById(R.id.btn_search_proj).performClick();
        // An empty name is refused with a toast before any search starts.
        assertEquals("请输入小区名称", ShadowToast.getTextOfLatestToast());
        AppDriver.type(near, R.id.et_search_proj, "家园");
        near.findViewById(R.id.btn_search_proj).performClick();
        NearXQActicity found = AppDriver.open(NearXQActicity.class);
        // The results screen reports the match count and the search text together, here 3 matches
        // for "家园".
        shows(found, "找小区\n找到3个小区-家园\n");
        tap((AdapterView<?>) found.findViewById(R.id.lv_near_xiaoqu), 0);
        shows(AppDriver.open(CommunityOfTAActivity.class), "阳光家园\n");
    }

    @Test
    public void findsPeopleNearbyAndByName() {
        // lily registers before the main tabs open. bob registers next and is the phone's user
        // when the list refreshes, so the nearby people list shows lily.
        AppDriver.register("lily", "莉莉", "123456");
        NeighborTabActivity tabs = AppDriver.mainTabs();
        AppDriver.register("bob", "小波", "123456");
        refresh(tabs);
        SearchTabActivity find = find(tabs);
        find.findViewById(R.id.radio_person).performClick();
        AppDriver.settle();
        SearchPersonActivity people = (SearchPersonActivity) find.getCurrentActivity();
        AdapterView<?> list = (AdapterView<?>) people.findViewById(R.id.lv_search_proj);
        shows(people, "搜索\n附近的人\n莉莉\n");
        tap(list, 0);
        shows(AppDriver.open(UserInfoActivity.class), "莉莉\n");

        people.findViewById(R.id.btn_search_proj).performClick();
        assertEquals("请输入需要找的人名", ShadowToast.getTextOfLatestToast());
        // The name is typed with spaces around it, and the results title reads "莉" without them,
        // so the input is trimmed before searching.
        AppDriver.type(people, R.id.et_search_proj, " 莉 ");
        people.findViewById(R.id.btn_search_proj).performClick();
        TheyStorePersonActivity found = AppDriver.open(TheyStorePersonActivity.class);
        shows(found, "找人\n找到1个人-莉\n莉莉\n");
        tap((AdapterView<?>) found.findViewById(R.id.lv_iWant), 0);
        shows(AppDriver.open(UserInfoActivity.class), "莉莉\n");
    }

    @Test
    public void peopleNearbyFoundAfterTheListOpenedReplaceItsEmptyNoteAndKeepTheirOwnRows() throws Exception {
        NeighborTabActivity tabs = AppDriver.mainTabs();
        SearchTabActivity find = find(tabs);
        find.findViewById(R.id.radio_person).performClick();
        AppDriver.settle();
        SearchPersonActivity people = (SearchPersonActivity) find.getCurrentActivity();
        // The person list opened before anyone else was nearby, so it starts with only its empty
        // note.
        shows(people, "附近的人\n暂无数据\n");
        // amy logs in from another phone and sets community 1. bob logs in with no community, so
        // rows that showed a community must also show rows without one.
        new NearbyJobsTest.Phone("amy", "116.471", "39.996").ask("user.do", "method=setxiaoqu&xiaoquid=1");
        new NearbyJobsTest.Phone("bob", "116.472", "39.996");
        AppDriver.standAt(116.470, 39.995);
        // Going back to the first tab is needed because `refresh` pulls the nearby list shown
        // there. Switching to the search tab afterwards lets the person list pick up the new
        // users.
        tabs.setTab(0);
        refresh(tabs);
        find(tabs);
        String shown = AppDriver.screen(people);
        assertTrue(shown, shown.contains("\namy\n") && !shown.contains("暂无数据"));
        // A row scrolled out of view is bound again to the next user.
        AdapterView<?> list = (AdapterView<?>) people.findViewById(R.id.lv_search_proj);
        StringBuilder reused = new StringBuilder();
        // The view built for row 0 is passed back as the recycled view for row 1. The result must
        // read exactly like a fresh row 1, with nothing left over from row 0.
        texts(list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list), reused);
        assertEquals(row(list, 1), reused.toString());
    }

    @Test
    public void communityPageShowsItsPeopleNeighboursAndWantsAndOpensEachList() throws Exception {
        AppDriver.register("lily", "莉莉", "123456");
        // lily becomes a resident of community 1, stores it and posts a want, so each count on the
        // page below is 1.
        call("user.do", "method", "setxiaoqu", "xiaoquid", "1");
        call("shoucang.do", "method", "add", "type", "1", "xiaoquid", "1");
        call("want.do", "method", "add", "wanttypeid", "1", "content", "明早去国贸，谁拼车");
        CommunityOfTAActivity page = page("1");
        shows(page, "1人居住 | 1人收藏\n他们居住(1)\n莉莉\n");
        shows(page, "他们收藏(1)\n莉莉\n");
        shows(page, "周边小区(21)\n望京西园\n0人居住      0人收藏\n他们想\n拼车\n1次\n");
        // group_31, group_42 and group_51 open the residents, storers and nearby-communities
        // lists, in that order.
        page.findViewById(R.id.group_31).performClick();
        shows(AppDriver.open(TheyStorePersonActivity.class), "他们居住\n莉莉\n");
        page.findViewById(R.id.group_42).performClick();
        shows(AppDriver.open(TheyStorePersonActivity.class), "他们收藏过\n莉莉\n");
        page.findViewById(R.id.group_51).performClick();
        NearXQActicity near = AppDriver.open(NearXQActicity.class);
        shows(near, "周边小区\n共21个小区\n");
        assertEquals("望京西园 0人居住/0人收藏 ", row((AdapterView<?>) near.findViewById(R.id.lv_near_xiaoqu), 0));
        // Tapping a want row opens the list of that want's posts, here lily's carpool post.
        tap((AdapterView<?>) page.findViewById(R.id.their_motion), 0);
        shows(AppDriver.open(IWantListActivity.class), "拼车\n莉莉\n");

        // An unknown id makes the page toast and finish itself, so no content is checked.
        CommunityOfTAActivity unknown = page("999");
        assertEquals("没有该小区", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void storesAndUnstoresACommunityFromItsPage() {
        // While logged out, the store button is hidden. The same page id is opened again after
        // registering.
        assertEquals(View.INVISIBLE, page("2").findViewById(R.id.btn_right).getVisibility());
        AppDriver.register("lily", "莉莉", "123456");
        CommunityOfTAActivity page = page("2");
        View store = page.findViewById(R.id.btn_right);
        // The shadow of the button's background shows which drawable it was made from, which is
        // how the stored or unstored state is read.
        assertEquals(R.drawable.a_btn_store, shadowOf(store.getBackground()).getCreatedFromResId());
        store.performClick();
        AppDriver.settle();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.a_btn_stored, shadowOf(store.getBackground()).getCreatedFromResId());
        // A freshly started page reads the counts again, so the new storer count comes from the
        // server and not from the button's state.
        shows(page("2"), "0人居住 | 1人收藏\n");
        // The same button toggles back, with its own toast and drawable.
        store.performClick();
        AppDriver.settle();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.a_btn_store, shadowOf(store.getBackground()).getCreatedFromResId());
        shows(page("2"), "0人居住 | 0人收藏\n");
    }

    @Test
    public void listsMyStoredCommunitiesAndAnotherUsers() throws Exception {
        AppDriver.register("lily", "莉莉", "123456");
        // lily stores 2 and 3, and bob stores 3 and 4. Community 3 therefore shows "2人收藏" in bob's
        // list, and community 4 shows "1人收藏".
        call("shoucang.do", "method", "add", "type", "1", "xiaoquid", "2");
        call("shoucang.do", "method", "add", "type", "1", "xiaoquid", "3");
        // lily's id is kept before bob registers, because `getSelf` then returns bob.
        String lily = NeighborApplication.getSelf().getUID();
        AppDriver.register("bob", "小波", "123456");
        call("shoucang.do", "method", "add", "type", "1", "xiaoquid", "3");
        call("shoucang.do", "method", "add", "type", "1", "xiaoquid", "4");
        NeighborTabActivity tabs = AppDriver.mainTabs();
        // Tab 5 is the "me" tab.
        tabs.setTab(5);
        AppDriver.settle();
        MyInfoActivity me = (MyInfoActivity) tabs.getCurrentActivity();
        me.findViewById(R.id.rl_shoucang).performClick();
        MyStoreActivity mine = AppDriver.open(MyStoreActivity.class);
        AdapterView<?> list = (AdapterView<?>) mine.findViewById(R.id.lv_iWant);
        shows(mine, "我收藏的小区\n东湖小区\n0人居住/2人收藏\n丽都新城\n0人居住/1人收藏\n");
        // The row's store button only asks for confirmation. The positive button is what removes
        // the row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_store_list_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
        shows(mine, "我收藏的小区\n丽都新城\n");
        assertEquals(1, list.getCount());

        UserInfoActivity profile = (UserInfoActivity) AppDriver.start(new Intent(me, UserInfoActivity.class)
                .putExtra("userid", lily).putExtra("nickname", "莉莉"));
        profile.findViewById(R.id.rl_shoucang).performClick();
        TheyStoreActivity hers = AppDriver.open(TheyStoreActivity.class);
        // lily's list now shows community 3 with "1人收藏", because bob's store of it was removed
        // above.
        shows(hers, "收藏的小区\n阳光家园\n0人居住/1人收藏\n东湖小区\n0人居住/1人收藏\n");
        tap((AdapterView<?>) hers.findViewById(R.id.lv_iWant), 1);
        shows(AppDriver.open(CommunityOfTAActivity.class), "东湖小区\n");
    }

    @Test
    public void unstoringTwoCommunitiesAtOnceRemovesTheirOwnRows() throws Exception {
        AppDriver.register("lily", "莉莉", "123456");
        for (String id : new String[] { "2", "3", "4" }) {
            call("shoucang.do", "method", "add", "type", "1", "xiaoquid", id);
        }
        // The screen is opened directly with the user's own id, without going through the profile
        // tab.
        MyStoreActivity mine = (MyStoreActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(),
                MyStoreActivity.class).putExtra("userid", NeighborApplication.getSelf().getUID()).putExtra("nickname", "我"));
        AdapterView<?> list = (AdapterView<?>) mine.findViewById(R.id.lv_iWant);
        shows(mine, "阳光家园\n0人居住/1人收藏\n东湖小区\n0人居住/1人收藏\n丽都新城\n");
        // Both confirmations are tapped before settling, so the two removals finish together. Only
        // the third community may remain, which shows each removal drops its own row and not
        // whatever row now sits at its old position.
        for (int row = 0; row < 2; row++) {
            list.getAdapter().getView(row, null, list).findViewById(R.id.btn_store_list_item).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppDriver.settle();
        assertEquals(1, list.getCount());
        assertEquals("丽都新城 0人居住/1人收藏 ", row(list, 0));
    }

    @Test
    public void anotherUsersStoredListLoadsItsNextPageAgainAfterTheLineFails() throws Exception {
        AppDriver.register("lily", "莉莉", "123456");
        // Storing 21 communities gives a first page of 20 rows plus the more row at position 20.
        for (int id = 1; id <= 21; id++) {
            call("shoucang.do", "method", "add", "type", "1", "xiaoquid", String.valueOf(id));
        }
        TheyStoreActivity hers = (TheyStoreActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(),
                TheyStoreActivity.class).putExtra("userid", NeighborApplication.getSelf().getUID()));
        AdapterView<?> list = (AdapterView<?>) hers.findViewById(R.id.lv_iWant);
        // While offline, tapping more shows the network error and keeps the more row, so the same
        // row can be tapped again.
        AppDriver.offline(() -> tap(list, 20));
        assertEquals(hers.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertEquals("更多 ", row(list, 20));
        tap(list, 20);
        // 21 means the 20 rows already shown plus the last one, with no more row left.
        assertEquals(21, list.getCount());
    }

    @Test
    public void switchesCityByHotListNameProvinceAndLocation() throws Exception {
        // Standing in Shanghai makes "上海" the located city that the last step expects.
        AppDriver.standAt(121.473, 31.230);
        AppDriver.mainTabs();
        AppDriver.register("lily", "莉莉", "123456");
        EditCommunityActivity edit = AppDriver.open(EditCommunityActivity.class);
        edit.findViewById(R.id.ll_cityname).performClick();
        MainSwitchCityActivity city = AppDriver.open(MainSwitchCityActivity.class);
        shows(city, "当前定位城市\n上海\n按省份选择城市\n热门城市\n北京\n");
        tap((AdapterView<?>) city.findViewById(R.id.city_list), 3);
        back(city, edit);
        assertCity("深圳", edit);

        edit.findViewById(R.id.ll_cityname).performClick();
        city = AppDriver.open(MainSwitchCityActivity.class);
        AutoCompleteTextView name = (AutoCompleteTextView) city.findViewById(R.id.atvCity);
        // Filtering runs apart from the text change, so the loop waits up to 100 × 20 ms until the
        // suggestion count differs from the unfiltered total.
        int all = name.getAdapter().getCount();
        name.setText("州");
        for (int i = 0; i < 100 && name.getAdapter().getCount() == all; i++) {
            Thread.sleep(20);
            AppDriver.settle();
        }
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < name.getAdapter().getCount(); i++) {
            // Column 1 of each suggestion cursor holds the city name that is checked for "州".
            offered.add(((Cursor) name.getAdapter().getItem(i)).getString(1));
            assertTrue(offered.get(i).contains("州"));
        }
        assertTrue(offered.contains("苏州"));
        name.setText("苏州");
        city.findViewById(R.id.submit).performClick();
        back(city, edit);
        assertCity("苏州", edit);

        edit.findViewById(R.id.ll_cityname).performClick();
        city = AppDriver.open(MainSwitchCityActivity.class);
        city.findViewById(R.id.btProvince).performClick();
        SwitchCityByProvinceActivity provinces = AppDriver.open(SwitchCityByProvinceActivity.class);
        AdapterView<?> list = (AdapterView<?>) provinces.findViewById(R.id.lvProvince);
        tap(list, at(list, "江苏 "));
        SwitchCityActivity cities = AppDriver.open(SwitchCityActivity.class);
        list = (AdapterView<?>) cities.findViewById(R.id.lvProvince);
        shows(cities, "江苏\n南京\n无锡\n");
        tap(list, at(list, "无锡 "));
        // The screens are unwound from the deepest outward, each handing its result to the one
        // that opened it.
        back(cities, provinces);
        back(provinces, city);
        back(city, edit);
        assertCity("无锡", edit);

        edit.findViewById(R.id.ll_cityname).performClick();
        city = AppDriver.open(MainSwitchCityActivity.class);
        // Tapping the located-city area picks the city the phone is in, not one from a list.
        city.findViewById(R.id.city_layout).performClick();
        back(city, edit);
        assertCity("上海", edit);
    }

    @Test
    public void setsMyCommunityFromTheNearbyOnesOrByNameAndMyProfileShowsIt() throws Exception {
        NeighborTabActivity tabs = AppDriver.mainTabs();
        // The located city arrives some time after the tabs open. Waiting up to 2 s keeps
        // registration from starting before it is known.
        for (int i = 0; i < 100 && NeighborApplication.getSelf().getLocationCity() == null; i++) {
            Thread.sleep(20);
        }
        RegistActivity regist = AppDriver.register("lily", "莉莉", "123456");
        EditCommunityActivity edit = AppDriver.open(EditCommunityActivity.class);
        edit.findViewById(R.id.ll_communityname).performClick();
        SelectCommunityActivity select = AppDriver.open(SelectCommunityActivity.class);
        shows(select, "附近的小区\n望京花园\n望京西园\n望京东园\n阳光家园\n星源家园\n南湖东园\n丽都新城\n"
                + "东湖小区\n花家地小区\n南湖西园\n");
        AppDriver.type(select, R.id.inputcontent, "园");
        select.findViewById(R.id.search).performClick();
        AppDriver.settle();
        // The first result page holds 10 matches and also has "上一页" in its text.
        String page1 = "搜索结果\n望京花园\n阳光家园\n望京西园\n望京东园\n南湖东园\n南湖西园\n利泽西园\n宝星园\n广顺园\n将台家园\n上一页\n";
        shows(select, page1);
        // The box now says "花园", yet next shows "星源家园", which does not contain it. Next therefore
        // pages through the search last run, not the text now typed.
        AppDriver.type(select, R.id.inputcontent, "花园");
        select.findViewById(R.id.next).performClick();
        AppDriver.settle();
        shows(select, "搜索结果\n星源家园\n上一页\n");
        select.findViewById(R.id.prev).performClick();
        shows(select, page1);
        // The first view whose text matches is tapped. A name shared with another view would pick
        // whichever is found first.
        text(select, "宝星园").performClick();
        back(select, edit);
        shows(edit, "城市\n北京\n小区\n宝星园\n");
        edit.findViewById(R.id.btn_confirm).performClick();
        AppDriver.settle();
        assertEquals("居住小区已设置", ShadowToast.getTextOfLatestToast());
        // The chosen community is also saved in the "user_info" entry the app keeps for the user.
        assertEquals("宝星园", new ShareUtils(edit).getEntryForShare("user_info", User.class).L_xiaoqu);
        back(edit, regist);
        tabs.setTab(5);
        AppDriver.settle();
        shows(tabs, "我居住的小区\n宝星园\n1人居住  | 0人收藏\n北京\n");
    }

    @Test
    public void refusesAnEmptyCityCommunityOrSearchText() {
        AppDriver.register("lily", "莉莉", "123456");
        EditCommunityActivity edit = AppDriver.open(EditCommunityActivity.class);
        // The checks run in order, city first and then community, so each toast appears only once
        // the earlier field is filled.
        edit.findViewById(R.id.btn_confirm).performClick();
        assertEquals("城市不能为空！ ", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.ll_cityname).performClick();
        MainSwitchCityActivity city = AppDriver.open(MainSwitchCityActivity.class);
        tap((AdapterView<?>) city.findViewById(R.id.city_list), 0);
        back(city, edit);
        edit.findViewById(R.id.btn_confirm).performClick();
        assertEquals("小区不能为空！ ", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.ll_communityname).performClick();
        SelectCommunityActivity select = AppDriver.open(SelectCommunityActivity.class);
        select.findViewById(R.id.search).performClick();
        assertEquals("小区名称不能为空", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The whole screen text is the failure message, so a failing check shows what was actually
     * displayed.
     */
    private static void shows(Activity screen, String text) {
        String shown = AppDriver.screen(screen);
        assertTrue(shown, shown.contains(text));
    }

    /**
     * The city is checked both in the app's state and in the edit screen's label, which must
     * agree.
     */
    private static void assertCity(String city, EditCommunityActivity edit) {
        assertEquals(city, NeighborApplication.getSelf().getCurrentCity());
        assertEquals(city, ((TextView) edit.findViewById(R.id.tv_cityname)).getText().toString());
    }

    /**
     * Throws IndexOutOfBoundsException when no view has that text. Matching is by containment, not
     * equality.
     */
    private static TextView text(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    /**
     * The text must include the trailing space that `row` adds. A missing row fails with the text
     * named.
     */
    private static int at(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (row(list, i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /**
     * `from` must have finished. Its result code and data are then handed to `to` against `from`'s
     * starting intent, as a real return would do.
     */
    private static void back(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        AppDriver.settle();
    }

    /**
     * The community id is passed as a string extra, and unknown ids make the page close itself.
     */
    private static CommunityOfTAActivity page(String id) {
        return (CommunityOfTAActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(),
                CommunityOfTAActivity.class).putExtra("xiaoquId", id));
    }

    /** Pulls the nearby list to refresh it, which locates the phone again. */
    private static void refresh(NeighborTabActivity tabs) {
        ((NearbyTabActivity) tabs.getCurrentActivity()).getCurrentActivity().findViewById(R.id.pull_to_refresh_header).performClick();
        // Settling lets the location and reload started by the pull finish before the caller reads
        // the list.
        AppDriver.settle();
    }

    private static SearchTabActivity find(NeighborTabActivity tabs) {
        // Tab index 3 is the search tab.
        tabs.setTab(3);
        AppDriver.settle();
        return (SearchTabActivity) tabs.getCurrentActivity();
    }

    /** Seeds the stand-in through the app's own client, as the logged-in user. */
    private static void call(String action, String... pairs) throws Exception {
        // Pairs alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException.
        // `userid` is put first, so a pair may replace it.
        Map<String, String> params = new HashMap<>();
        params.put("userid", NeighborApplication.getSelf().getUID());
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // A result of "1" counts as success, so any refused seed fails the test at once.
        assertEquals("1", NetUtils.getBeanByPullXml(action, params, Result.class).result);
    }

    private static void tap(AdapterView<?> list, int position) {
        Adapter rows = list.getAdapter();
        // A fresh row view and the adapter's own item id are passed, so the click handler sees
        // what a real tap would give.
        list.performItemClick(rows.getView(position, null, list), position, rows.getItemId(position));
        AppDriver.settle();
    }

    private static String row(AdapterView<?> list, int position) {
        StringBuilder out = new StringBuilder();
        // A null recycled view makes the adapter build a new row, so no earlier row's text can
        // leak in.
        texts(list.getAdapter().getView(position, null, list), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Only visible, non-empty TextViews count, each followed by a space. For example, "望京花园"
        // and "0人居住/0人收藏" become "望京花园 0人居住/0人收藏 ".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        // Children are walked depth first in layout order, so the row text keeps on-screen order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
