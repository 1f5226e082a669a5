/*
 * Keeps the app's small settings in one private SharedPreferences file named META: login state and
 * user identity, the last known and last edited coordinates, update state, timestamps and one-time
 * flags. Callers reach it through a lazily created singleton. Each setter builds one edit and
 * hands it to commitEditor; each getter reads the key back, with a default for when it was never
 * written. Coordinates are saved as strings and parsed back to double.
 */
package com.dormeno.client.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dormeno.client.utils.CommUtil;

public class PersonalPreference {

	private static final String META = "META";
	/**
	 * The shared singleton. It holds the Context from the first successful getInstance call for as
	 * long as the process lives.
	 */
	private static PersonalPreference instance = null;
	private Context context;
	private SharedPreferences metaPref;

	private PersonalPreference(Context context) {
		this.context = context;
		// MODE_PRIVATE limits the META file to this app.
		metaPref = this.context.getSharedPreferences(META, Context.MODE_PRIVATE);
	}
	
	public boolean isShowUpgradeNotifi() {
		return metaPref.getBoolean("isShowUpgradeNotifi", false);
	}
	
	public void setShowUpgradeNotifi(boolean isShowUpgradeNotifi) {
		Editor edit = metaPref.edit().putBoolean("isShowUpgradeNotifi", isShowUpgradeNotifi);
		commitEditor(edit);
	}
	
	public void setUpgradeUrl(String url){
		Editor edit = metaPref.edit().putString("updateUrl", url);
		commitEditor(edit);
	}
	
	public String getUpgradeUrl(){
		// Returns null when no URL has been saved.
		return metaPref.getString("updateUrl", null);
	}

	/**
	 * @brief 获取PersonalPreference对象
	 * @return 返回PersonalPreference对象
	 */
	public static PersonalPreference getInstance(Context context) {
		// With no instance yet and a null context, this returns null, so callers must pass a
		// Context at least on first use. Once the instance exists, the context argument is
		// ignored.
		if (instance == null && context != null) {
			instance = new PersonalPreference(context);
		}
		return instance;
	}

	/**
	 * @brief 记录上一次获取分类的时间
	 */
	public void setGetCategoriesTime(long time) {
		Editor edit = metaPref.edit().putLong("GetCategoriesTime", time);
		commitEditor(edit);
	}

	public long getGetCategoriesTime() {
		// A result of 0 means categories have never been fetched.
		return metaPref.getLong("GetCategoriesTime", 0);
	}
	
	public void setNotNotifyForever(boolean notNotifyForever){
		Editor edit = metaPref.edit().putBoolean("notNotifyForever", notNotifyForever);
		commitEditor(edit);
	}
	
	public boolean getNotNotifyForever(){
		return metaPref.getBoolean("notNotifyForever", false);
	}

	/**
	 * @brief 记录经纬度
	 */
	public void setLatitude(double latitude) {
		// Stored as text: for example, 31.25 is saved as "31.25", and getLatitude parses it back.
		Editor edit = metaPref.edit().putString("latitude", latitude + "");
		commitEditor(edit);
	}

	public double getLatitude() {
		String latitude = metaPref.getString("latitude", "0");
		// A value that was never saved defaults to "0", giving 0.0. A stored string that is not
		// numeric would make parseDouble throw NumberFormatException.
		return Double.parseDouble(latitude);
	}

	public void setLongitude(double longitude) {
		Editor edit = metaPref.edit().putString("longitude", longitude + "");
		commitEditor(edit);
	}

	public double getLongitude() {
		String longitude = metaPref.getString("longitude", "0");
		return Double.parseDouble(longitude);
	}
	
	/**
	 * @brief 记录最后修改的地址经纬度
	 */
	public void setLastModifyAddrLatitude(double latitude) {
		Editor edit = metaPref.edit().putString("LastModifyAddrLatitude", latitude + "");
		commitEditor(edit);
	}

	public double getLastModifyAddrLatitude() {
		String latitude = metaPref.getString("LastModifyAddrLatitude", "0");
		return Double.parseDouble(latitude);
	}

	public void setLastModifyAddrLongitude(double longitude) {
		Editor edit = metaPref.edit().putString("LastModifyAddrLongitude", longitude + "");
		commitEditor(edit);
	}
	public double getLastModifyAddrLongitude() {
		String longitude = metaPref.getString("LastModifyAddrLongitude", "0");
		return Double.parseDouble(longitude);
	}

	/**
	 * @brief 地址信息，按addrKey保存
	 */
	public void setLocationAddr(String addrKey, String addr) {
		// addrKey is used as the preference key itself. It therefore shares the META namespace
		// with every fixed key in this class, and must not equal one of them.
		Editor edit = metaPref.edit().putString(addrKey, addr);
		commitEditor(edit);
	}

	public String getLocationAddr(String addrKey) {
		String addr = metaPref.getString(addrKey, "");
		return addr;
	}

	/**
	 * @brief 记录上一次的服务类型
	 */
	public void setServiceType(int serviceType) {
		Editor edit = metaPref.edit().putInt("serviceType", serviceType);
		commitEditor(edit);
	}

	public int getServiceType() {
		// Defaults to service type 1 when none has been saved.
		return metaPref.getInt("serviceType", 1);
	}

	/**
	 * @brief 第一次打开客户端
	 */
	public void setUserFirstOpenClient() {
		// Only ever writes false, so getUserFirstOpenClient reports true until this has been
		// called once. The main-screen flag below works the same way.
		Editor edit = metaPref.edit().putBoolean("UserFirstOpenClient", false);
		commitEditor(edit);
	}

	public boolean getUserFirstOpenClient() {
		boolean flag = metaPref.getBoolean("UserFirstOpenClient", true);
		return flag;
	}

	/**
	 * @brief 第一次进入客户端首页
	 */
	public void setUserFirstOpenClientMain() {
		Editor edit = metaPref
				.edit().putBoolean("UserFirstOpenClientMain", false);
		commitEditor(edit);
	}

	public boolean getUserFirstOpenClientMain() {
		boolean flag = metaPref.getBoolean("UserFirstOpenClientMain", true);
		return flag;
	}

	/**
	 * @brief 登录状态
	 */
	public void setLoginState(boolean b) {
		Editor edit = metaPref.edit().putBoolean("uc_login_state", b);
		commitEditor(edit);
	}

	/**
	 * @brief 用户所在城市
	 */
	public void setUserCity(String city) {
		Editor edit = metaPref.edit().putString("uc_city", city);
		commitEditor(edit);
	}

	public String getUserCity() {
		String city = metaPref.getString("uc_city", "");
		return city;
	}

	public void setCityLocationId(String city, String id) {
		// The city name itself becomes the key, so it shares the META file with every other key in
		// this class.
		Editor edit = metaPref.edit().putString(city, id);
		commitEditor(edit);
	}

	public String getCityLocationId(String city) {
		String id = metaPref.getString(city, "");
		return id;
	}
	
	/**
	 * @brief 判断是否可以启动更新程序
	 * 
	 */
	public void setUpdateVersionAllowed(boolean UpdateVersionAllowed) {
		Editor edit = metaPref.edit().putBoolean("updateVersionAllowed", UpdateVersionAllowed);
		commitEditor(edit);
	}

	public boolean getUpdateVersionAllowed() {
		// Defaults to true, so updates stay allowed until they are explicitly turned off.
		return metaPref.getBoolean("updateVersionAllowed", true);
	}
	
	/**
	 * @brief 是否正在更新
	 * 
	 */
	public void setUpgradeInLoading(boolean upgradeInLoading) {
		Editor edit = metaPref.edit().putBoolean("upgradeInLoading",upgradeInLoading);
		commitEditor(edit);
	}

	public boolean isUpgradeInLoading() {
		return metaPref.getBoolean("upgradeInLoading", false);
	}
	
	/**
	 * @brief 正在预更新
	 * 
	 */
	public void setUpgradePreDownload(boolean preDownLoad) {
		Editor edit = metaPref.edit().putBoolean("preDownload", preDownLoad);
		commitEditor(edit);
	}

	public boolean getUpgradePreDownload() {
		return metaPref.getBoolean("preDownload", false);
	}
	
	/**
	 * @brief 预更新的文件路径
	 * 
	 */
	public void setUpgradeApkPath(String path) {
		Editor edit = metaPref.edit().putString("upgradeApkPath", path);
		commitEditor(edit);
	}

	public String getUpgradeApkPath() {
		return metaPref.getString("upgradeApkPath", "");
	}
	
	/**
	 * @brief 最新版本的版本号
	 * 
	 */
	public int getNewVersion(Context ctx) {
		// A result of 0 means no newer version number has been recorded.
		return metaPref.getInt("newVersion", 0);
	}
	
	public void setNewVersion(Context ctx, int v) {
		Editor edit = metaPref.edit().putInt("newVersion", v);
		commitEditor(edit);
	}

	/**
	 * @brief 获取用户状态
	 */
	public boolean getLoginState() {
		boolean b = metaPref.getBoolean("uc_login_state", false);
		return b;
	}

	/**
	 * @brief 保存用户ID
	 */
	public void setUserId(String uid) {
		Editor edit = metaPref.edit().putString("uc_uid", uid);
		commitEditor(edit);
	}

	/**
	 * @brief 获取用户ID
	 * @return 返回保存的用户ID
	 */
	public String getUserId() {
		String userId = metaPref.getString("uc_uid", "");
		return userId;
	}

	/**
	 * @brief 保存用户手机号码
	 */
	public void setUserMobile(String mobile) {
		Editor edit = metaPref.edit().putString("uc_mobile", mobile);
		commitEditor(edit);
	}

	/**
	 * @brief 获取用户手机号码
	 */
	public String getUserMobile() {
		String userMobile = metaPref.getString("uc_mobile", "");
		return userMobile;
	}

	/**
	 * @brief 保存设备号
	 */
	public void setUdid(String udid) {
		Editor edit = metaPref.edit().putString("uc_udid", udid);
		commitEditor(edit);
	}

	/**
	 * @brief 获取设备号
	 * @return 返回设备号
	 */
	public String getUdid() {
		String udid = metaPref.getString("uc_udid", "");
		return udid;
	}

	/**
	 * @brief 保存盐值
	 */
	public void setRandomSalt(String s) {
		Editor edit = metaPref.edit().putString("random_salt", s);
		commitEditor(edit);
	}

	/**
	 * @brief 获取盐值
	 * @return 返回盐值
	 */
	public String getRandomSalt() {
		String randomSalt = metaPref.getString("random_salt", "");
		return randomSalt;
	}
	
	/**
	 * @brief 记录上一次获取验证码的时间
	 */
	public void setGetVericodeTime(long time) {
		Editor edit = metaPref.edit().putLong("GetVericodeTime", time);
		commitEditor(edit);
	}

	public long getGetVericodeTime() {
		return metaPref.getLong("GetVericodeTime", 0);
	}

	/**
	 * Null editors are ignored. When CommUtil.hasGingerbread() is true, the edit is written with
	 * apply(), which updates memory at once and writes to disk in the background; otherwise the
	 * blocking commit() is used. Either way, a get right after a set sees the new value.
	 */
	public void commitEditor(Editor editor) {
		if (null == editor) {
			return;
		}

		if (CommUtil.hasGingerbread()) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
