package com.fenromex.story.mobile.android.constant;

/**
 * sp的配置
 * 
 */
public class SharedPreferencesConstant {
	/**
	 * 存储用户设置吧的设置
	 */
	public static final String HTML_CONFIG_NAME = "html_config_name";
	/**
	 * 字体大小设置的键
	 */
	public static final String HTML_CONFIG_KEY = "html_config_key";
}
