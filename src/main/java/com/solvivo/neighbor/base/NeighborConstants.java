/*
 * Constants shared by the base classes and screens: the exit broadcast action, the navigation
 * types stored in BaseActivity.activityType, storage paths, the hot city list, integer codes and
 * string keys.
 */
package com.solvivo.neighbor.base;

public class NeighborConstants {
	/**
	 * NeighborApplication.exit broadcasts this action, and each BaseActivity registers for it and
	 * finishes when it arrives.
	 */
	public static final String INTENT_ACTION_EXIT_APP = "com.solvivo.neighbor.intent.action.EXIT_APP";
	/**
	 * In BaseActivity.exitActivity only MAIN changes behaviour; SUB is the default and OTHER is
	 * handled the same way as SUB.
	 */
	public static final byte NAVIGATION_TYPE_MAIN = 0;
	public static final byte NAVIGATION_TYPE_SUB = 1;
	public static final byte NAVIGATION_TYPE_OTHER = 2;

	public static final boolean isTest = false;

	public static final String APP_COMPANY = "";
	public static final String APP_NAME = "linju_android";
	public static final String ROOT_DIR_PATH = "/.solvivo/neighbor";
	/**
	 * Built from ROOT_DIR_PATH, giving /.solvivo/neighbor/cache.
	 */
	public static final String CACHE_DIR_PATH = ROOT_DIR_PATH + "/cache";

	/**
	 * NeighborApplication.setCurrentCity falls back to the same name as this array's first entry.
	 */
	public static final String[] hotCitysCn = { "北京", "上海", "广州", "深圳", "武汉",
			"天津", "成都", "苏州", "长春", "常州", "重庆", "大连", "东莞", "贵阳", "哈尔滨", "海南",
			"杭州", "合肥", "呼和浩特", "惠州", "济南", "昆明", "昆山", "兰州", "南昌", "南京", "南宁",
			"南通", "宁波", "秦皇岛", "青岛", "泉州", "沈阳", "石家庄", "泰州", "太原", "唐山", "威海",
			"潍坊", "无锡", "厦门", "西安", "徐州", "扬州", "烟台", "郑州", "珠海" };

	/**
	 * NeighborApplication.mFilterHandler switches on these two values of Message.what.
	 */
	public static final int CODE_AUTO_UPDATE = 10; // 自动更新检查
	public static final int CODE_MANUAL_UPDATE = 20; // 手动更新检查
	public static final int CODE_USER_EDIT = 99;// 编辑我的信息
	public static final int CODE_FOR_COMMUNITY = 105;

	public static final String UPGRADE = "upgrade";

	public static final String CITY_NAME = "cityname";

	// 图片上传
	public static final int CHOOSE_COMERA = 101; // 相机
	/**
	 * The integer codes 99 and 101 to 105 do not overlap each other or the update codes 10 and 20.
	 */
	public static final int CHOOSE_ALBUM = 102; // 相册

	public static final String PIC = "pic";
	public static final String PHOTO = "photo";

	public static final String TYPE = "typeId";
	public static final String TYPENAME = "typeName";
	public static final String CONTENT = "content";
	public static final String CREATETIME = "createTime";
	public static final String USERID = "userid";
	/**
	 * PAGESIZE and the three CHAT values are strings, not ints.
	 */
	public static final String PAGESIZE = "20";
	public static final String METHOD = "method";
	public static final String PHOTOIDS = "picid";
	public static final String X = "x";
	public static final String Y = "y";
	public static final String VERIFYCODE = "verifycode";
	public static final String CHAT_TYPE = "2";
	public static final String CHAT_WANT_TYPE = "3";
	public static final String CHAT_LIST_TYPE = "1";
	// 我的信息
	public static final int CODE_SET_PHOTO = 103;
	public static final int CODE_SWITCH_CITY = 104; // 切换城市Code

	/**
	 * NeighborApplication.onCreate reads the saved User through ShareUtils under this key.
	 */
	public static final String USER_INFO = "user_info";
	public static final String IS_NEW_USER = "isnewuser";
	public static final String PHOTOS = "photos";
	public static final String USER_SEX = "sex";
	public static final String USER_BIRTHDAY = "birthday";
	public static final String USER_NICKNAME = "nickname";
	public static final String WANTID = "wantId";
	public static final String KEYWORD = "keyword";
	public static final String CONTACT_INFO = "contactInfo";

	public static final String ISMYINFO = "ismyinfo";
	public static final String XIAOQUID = "xiaoquId";
	public static final String COMMUNITY_NAME = "communityname";
	public static final String USERNAME = "username";
	public static final String TO_USER = "touser";
	public static final String TAB = "tab";
	public static final String NOTI = "notification";
	public static final String FRIEND_NOTICE = "notice";

}
