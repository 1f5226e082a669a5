/*
 * Builds every endpoint once, at class load, from the SERVER_URL meta-data, so the base address
 * stays fixed for the life of the process. Loading this class calls CommUtil.getMetaData, which
 * needs the application instance to exist. The class also holds the degree-name dictionary and the
 * list of monthly categories that CommUtil.getPriceDesc checks.
 */
package com.dormeno.client.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server addresses and fixed dictionaries. Every URL already carries its "?", because
 * WebUtil.makeRequstUrl joins each parameter with "&".
 */
public class Constants {
	/**
	 * The server's base address, the manifest meta-data SERVER_URL, ending with "/".
	 */
	public static final String SERVER_URL = CommUtil.getMetaData("SERVER_URL");

	/**
	 * If the meta-data is missing, SERVER_URL is "" and each address below is only its path, such
	 * as "device/randomSalt?".
	 */
	public static final String GET_RANDOMSALT = SERVER_URL + "device/randomSalt?";
	public static final String GET_ALLCATEGORIES_URL = SERVER_URL + "category/all?";
	/**
	 * These depend on SERVER_URL being declared above them, since static fields are initialized in
	 * textual order.
	 */
	public static final String GET_WORKER_LIST_URL = SERVER_URL + "worker/near?";
	public static final String WORKER_URL = SERVER_URL + "worker/get?";
	public static final String QUERY_EVALUTATE_URL = SERVER_URL + "evaluation/query?";
	public static final String ADD_EVALUATION_URL = SERVER_URL + "evaluation/add?";
	public static final String GET_VERIFYCODE_URL = SERVER_URL + "user/verifyCode?";
	public static final String LOGIN_URL = SERVER_URL + "user/login?";
	public static final String USER_UPATE_URL = SERVER_URL + "user/update?";
	public static final String ADD_REQUEST_URL = SERVER_URL + "request/add?";
	public static final String QUERY_REQUEST_URL = SERVER_URL + "request/query?";
	public static final String QUERY_RESPONSE_URL = SERVER_URL + "request/responses?";
	public static final String TERMINATE_REQUEST_URL = SERVER_URL + "request/terminate?";
	public static final String LOCATION_URL = SERVER_URL + "location/get?";
	public static final String ADD_ORDER_URL = SERVER_URL + "order/add?";
	public static final String QUERY_ORDER_URL = SERVER_URL + "order/query?";
	public static final String CANCEL_ORDER_URL = SERVER_URL + "order/cancel?";
	public static final String DELETE_ORDER_URL = SERVER_URL + "order/delete?";
	public static final String ADD_STATEMENT_URL = SERVER_URL + "order/statement?";
	public static final String QUERY_COUPON_CODE_URL = SERVER_URL + "coupon/query?";
	public static final String BIND_COUPON_CODE_URL = SERVER_URL + "coupon/bind?";
	public static final String FEEDBACK_URL = SERVER_URL + "feedback/add?";
	/**
	 * The headshot id is appended directly.
	 */
	public static final String HEADSHOT_URL = SERVER_URL + "headshot?id=";

	/**
	 * Degree code, as the server sends it, to its name.
	 */
	public static final Map<Integer, String> degreeDic = new HashMap<Integer, String>();
	static {
		// Codes outside 1 to 6 have no entry, so get returns null for them.
		degreeDic.put(1, "小学");
		degreeDic.put(2, "初中");
		degreeDic.put(3, "高中");
		degreeDic.put(4, "中专");
		degreeDic.put(5, "大专");
		degreeDic.put(6, "本科");
	}

	/**
	 * Categories paid by the month; every other category is paid by the hour.
	 */
	public static final List<Integer> MONTHLY_CATEGORIES = Arrays.asList(2, 3, 4);
}
