/*
 * Central constants for the app: external-storage folders, the server base address, relative
 * request paths, full web-page addresses, page markers and preference names. Most server values
 * are relative paths such as "ss/node_data/" that callers join onto COMPANY_SERVER, as
 * ServicesConfig does when it builds a story download address. Every WEBVIEW_ page address is
 * computed once, when the class is initialised, from COMPANY_SERVER, so an override of that value
 * must be in place before first use. The one method reads the stored user name from preferences.
 */
package com.fenromex.story.mobile.android.constant;

import android.content.Context;
import android.os.Environment;

import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;

public class MyConstant {
	// media
	public static final String SDSTORAGE = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/com.fenromex.story/";

	/**
	 * Both folder paths are fixed when the class loads, from the external storage root at that
	 * moment; SDSTORAGE ends in a slash so a file name can be appended directly, while this path
	 * has none.
	 */
	public static final String WEB_CAHCE = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/com.fenromex.story/webcahce";

	public static final String LOCAL_RUL = "local:";

	public static final String EDITOR_GUESTIS_IS_LOGIN = "isLogin";

	public static final int SIGNATURE = 432950471; // 正版签名

	// 正式用
	public static final String COMPANY_SERVER = System.getProperty("story.server", "http://server.example/");
	// sign-in hosts, settable like the server
	public static final String WEIXIN_API = System.getProperty("story.weixin", "https://api.weixin.qq.com/");
	/**
	 * Like the two values above, this is read with System.getProperty once, at class
	 * initialisation; a JVM property set later has no effect, and when it is unset the default
	 * string is kept.
	 */
	public static final String BAIDU_API = System.getProperty("story.baidu", "https://openapi.baidu.com/");
	// 开关
	public static final boolean CHECKALL=false;
	/**
	 * These switches are compile-time constants, so other classes inline them and changing one
	 * takes a rebuild.
	 */
	public static final boolean isDebug = false;

	public static final boolean IsSendMail = true;

	/**
	 * The "ss/" paths below are relative to COMPANY_SERVER; those ending in a slash leave room for
	 * an appended segment, as STORY_INFORMATION_RANDOM gets the guide story's nid appended in
	 * ServicesConfig.
	 */
	public static final String NOTIFICATION_SET_ID = "ss/umeng_setDeviceID/";
	public static final String SET_USER_DEVICE = "ss/setUserDevice/";
	public static final String COMMENT_STORY_ACTION = "ss/comment/";
	// 删除node节点，包括连贯文本里面的录音，和征集书的新增
	public static final String NODE = "ss/node/";

	// 第三方登入
	public static final String THREE_LOGIN = "ss/user/login_3rd";

	// 三方登入用户信息修改，使用token在json中传递
	public static final String THREE_USER_MODIFY = "ss/change_user_information/";

	public static final String SYSTEM_DIVECE = "Device_information";
	// 故事广播action
	public static final String BROCAST_LOCK = "com.fenromex.story.mobile.brocast.lock";
	/**
	 * Same path as NODE but without the trailing slash.
	 */
	public static final String ACTION_COMPLAINT = "ss/node";
	// 登出
	public static final String LOGOUT = "ss/user/logout";
	// 故事点赞
	public static final String STORY_LIKED = "ss/votingapi/set_votes";
	// 故事取消点赞
	public static final String STORY_CANCEL_LIKED = "ss/votingapi/delete_votes";
	// 编辑故事所需信息
	public static final String STORY_INFORMATION_RANDOM = "ss/node_data/";
	// 加入比赛
	public static final String JOIN_MATCH = "ss/join_match/";
	// 退出比赛
	public static final String LEAVE_MATCH = "ss/quit_match/";

	/**
	 * A complete address, not joined onto COMPANY_SERVER like the page addresses that follow.
	 */
	public static final String GET_CITY_BY_IP_URL = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";

	/**
	 * Page addresses from here on are COMPANY_SERVER and a path joined with no separator, so
	 * COMPANY_SERVER must end in a slash, as its default does.
	 */
	public static final String WEBVIEW_MATCH = COMPANY_SERVER
			+ "deposition-list";

	public static final String WEBVIEW_DEPOSITION_LIST = COMPANY_SERVER
			+ "match-search";

	public static final String WEBVIEW_MATCH_SELECT = COMPANY_SERVER
			+ "mywork-match";

	public static final String WEBVIEW_PRODUCT_LIST = COMPANY_SERVER + "purchasedfiles";

	public static final String WEBVIEW_CHECK = COMPANY_SERVER
			+ "mreview";

	public static final String WEBVIEW_HOMEPAGE_URL = COMPANY_SERVER + "main";
	public static final String WEBVIEW_SEARCH = COMPANY_SERVER
			+ "storytext-search";
	public static final String WEBVIEW_STORY_HOME_LIST = COMPANY_SERVER
			+ "mywork";
	public static final String WEBVIEW_MEMBERSHIP_LIST = COMPANY_SERVER
			+ "membership-list";
	public static final String WEBVIEW_STORY_FEED_BACK = COMPANY_SERVER
			+ "feedback-add";

	public static final String WEBVIEW_RECOMMEND_URL = COMPANY_SERVER
			+ "recommendation";
	public static final String WEBVIEW_RECOMMEND_URL_HAS_TYPE = COMPANY_SERVER
			+ "customization";
	public static final String WEBVIEW_COPYRIGHT_URL = COMPANY_SERVER
			+ "copyright";
	public static final String WEBVIEW_TOPLIST_URL = COMPANY_SERVER
			+ "toplist";

	// 分类 bussiness
	public static final String WEBVIEW_BUSINESS_URL = COMPANY_SERVER
			+ "business";
	public static final String WEBVIEW_CLASSIFICATION_URL = COMPANY_SERVER
			+ "classification";
	public static final String WEBVIEW_DEVELOPMENT_URL = COMPANY_SERVER
			+ "development";
	public static final String WEBVIEW_LICENSE_URL = COMPANY_SERVER
			+ "license";
	public final static String WEBVIEW_AGREEMENT_URL = COMPANY_SERVER
			+ "agreement";

	// 参考文本列表
	 public static final String WEBVIEW_REFERENCE_LIST = COMPANY_SERVER +
	 "reference-list";
	 public static final String WEBVIEW_STORYTEXT = COMPANY_SERVER +
	 "reference-main";
	
	/**
	 * Unlike the pages above, this is a bare relative path with a trailing slash, left for the
	 * caller to join with the server and a further segment.
	 */
	public static final String WEBVIEW_STORIES_DETAIL = "stories-detail/";

	// 网页跳转的selector
	public static final String WEBVIEW_RANDOM_LABEL = "/da/";

	/**
	 * Bracketed markers in the same style as the web_try and web_download fields of
	 * ServicesConfig.
	 */
	public static final String WEBVIEW_TYPE_PURCHASED = "[purchased]";
	public static final String WEBVIEW_TYPE_BUY_REFILL = "[buyrefill]";
	public static final String WEBVIEW_TYPE_PURCHASED_LINK = "[link]";
	public static final String WEBVIEW_TYPE_BUY_VIP = "[buyvip]";
	public static final String WEBVIEW_TYPE_ADD_STORY_MATCH = "[add_story]";

	public static final String WEBVIEW_TYPE_WATCH_MATCH = "[watch_match]";
	public static final String WEBVIEW_TYPE_JOIN_MATCH = "[join_match]";

	// 任务
	public static final String USER_TASK = "ss/taskCompleted";
	/**
	 * Has no "ss/" prefix, unlike the neighbouring task paths.
	 */
	public static final String USER_TASK_LIST = "gettaskinfo";
	public static final String USER_TASK_RANK = "ss/getTaskRank";

	public static final String USER_POINTS_ALL = "ss/userpoints/";

	// 用户积分
	public static final String USER_POINTS = "userpoints_detail/";

	public static final String STORY_TAG = "storytag-list-json-access";

	public static final String GET_STORY_HOME_STATE = "getprofile";

	public static final String GCHECK_STORY_HOME_NAME = "checkspname";

	public static final String STORY_TYPE = "storytype-list-json";
	// Story Home
	public static final String STORY_HOME_SERVER = "services-list-json";
	public static final String USER_BALANCE = "ss/getBalance";
	// 认证
	public static final String SEARCH_CHECK_TYPE = "storytag-list-json-check";

	// Search_advanced
	public static final String SEARCH_ADVANCED_TAG = "story-list-for-search-advance-tag";
	public static final String SEARCH_ADVANCED = "story-list-for-search-advance";

	public static final String SEARCH_ORDINARY = "story-list-for-search-basic";

	// 系统配置
	public static final String SYSTEM_CONFIG = "sysconfig";

	public static final String USER_TOKEN = "ss/user/token";

	// 登入功能
	public static final String USER_LOGIN = "ss/user/login";

	// 忘记密码
	public static final String SERVER_FORGET_PASSWORD = "ss/user/request_new_password";

	public static final String USER_REGISTER = "ss/user/register";
	// 注册登入
	public static final String USER_REGISTER_CODE = "ss/user/register_with_code";
	// 找回密码
	public static final String USER_FIND_PASSWORD = "ss/retrieve_password_by_code";

	/**
	 * Shared prefix of the "ss/" endpoints, but only USER_MODIFY and the two *_ALI_PAYMENT paths
	 * are built from it; the other paths repeat the literal, so changing this value alone does not
	 * move them.
	 */
	public static final String SERVER_NAME = "ss/";
	// 修改用户信息
	public static final String USER_MODIFY = SERVER_NAME + "user/";
	public static final String SERVER_PAYMENT = "ss/getpayment/";
	public static final String SERVER_ORDER = "entity_services_commerce_order/";

	public static final String STORIES_DETAIL = "getstories/";

	public static final String STORIES_STORY_LIST = "getstorieslist/";

	public static final String STORY_SHARED = "storyshare/";

	// 分享服务器链接
	public static final String SHARED = "appshare/";

	public static final String SP_NAME_UMENG = "UMengToken";
	public static final String SP_NAME_UMENG_IS_UPLOAD = "is_upload";

	public static final int AudioSamplingRat = 22050;

	public static final String HTTP = "http://";

	// 支付宝相关接口
	public final static String CREATE_ALI_PAYMENT = SERVER_NAME
			+ "createAliOrder";
	/**
	 * Resolves to "ss/checkAliPayment"; like the other relative paths it has no leading slash.
	 */
	public final static String CHECK_ALI_PAYMENT = SERVER_NAME
			+ "checkAliPayment";

	// 提交商品Url
	public static final String PUBLISH_PRODUCT = "ss/entity_commerce_product";

	/* 用户登录标记 */
	public static final String SP_USER_LOGIN = "uesrIsLogin";

	/* 游客登录标记 */
	public static final String SP_GUEST_LOGIN = "guestIsLogin";

	public static final String RSHAR = "RSHAR";

	// 获取用户名
	public static String getUserName(Context context) {
		// Reads the "name" entry of the preferences named by SP_USER_LOGIN, the same file where
		// ServicesConfig writes the "vip" flag; ServicesConfig uses the result as the prefix of a
		// per-user preferences file name.
		return SharedPreferenceUtils.getSPInformation(context, SP_USER_LOGIN,
				"name");
	}

	/**
	 * SQL_FAVORITE and SQL_CUSTOM share the value "TRUE", so a stored value alone cannot tell
	 * which of the two was meant; the same strings recur in MyDbConstant.
	 */
	public static final String SQL_DEL = "DEL";
	public static final String SQL_FAVORITE = "TRUE";
	public static final String SQL_CUSTOM = "TRUE";
	
	public static final String GST_MAIL = "@no.server.example";

	
	/**
	 * 下载列表最多数量
	 */
	public static final int LIST_MUST_LARGE_COUNT = 3;
	
	/**
	 * 下载中列表最多数量
	 */
	public static final int LIST_DOWNLOADING_MUST_LARGE_COUNT = 2;


}
