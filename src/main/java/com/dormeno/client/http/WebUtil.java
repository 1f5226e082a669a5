/*
 * Wraps one shared Apache HttpClient for the app's GET and POST traffic and turns network failures
 * into GongliException with localized messages. A static initializer builds the client with
 * timeouts, a user agent and http/https schemes, and picks a proxy from the current connection
 * type. Request builders add query pairs and headers, executeOnce or executeRetryable sends the
 * request, and the response readers check for status 200 and unwrap gzip or deflate bodies.
 * getString also adds a device id, a timestamp and a signature, first fetching and storing a
 * random salt when none is saved. The connectivity helpers read the active network from the
 * application's ConnectivityManager.
 */
package com.dormeno.client.http;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dormeno.client.Gongli7Application;
import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;
import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Http 请求的工具类
 */
public class WebUtil {
    public static final String HOST = "ting.sohu.com";
    /**
     * Filled by initUserAgentString before init hands it to the params; the value built there is
     * always "android 7gongli/1.1".
     */
    private static String userAgentString;
    /**
     * In bytes, used as the socket buffer size; the body copy loop in getResponseContentBytes uses
     * its own 1024-byte array instead.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Shared by all static methods; each run of init replaces it with a new client and connection
     * manager.
     */
    private static DefaultHttpClient client;
    private static int requestCount = 0;
    /**
     * Both are 60,000 ms: the first bounds connection setup, the second bounds each wait for
     * socket data.
     */
    private static final int mConnectionTimeout = 60 * 1000;
    private static final int mSoTimeout = 60 * 1000;

    static {
    	// Runs once when the class loads, so the client exists before any static method touches
    	// it.
    	WebUtil.init();
	}
    
    /**
     * Each new instance runs init again, replacing the shared client and re-reading the proxy for
     * the network of that moment.
     */
    public WebUtil() {
        init();
    }

    /**
     * 初始化HttpClient
     */
    private static void init() {
        // 相关配置
        HttpParams params = new BasicHttpParams();

        HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
        paramsBean.setVersion(HttpVersion.HTTP_1_1);
        paramsBean.setContentCharset("UTF-8");
        // Wait at most 1000 ms for a free pooled connection before the request fails.
        ConnManagerParams.setTimeout(params, 1000);
        // Stale checking is off, so a pooled connection is not probed before reuse; executeOnce
        // closes expired connections before and after each request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, mConnectionTimeout);
        HttpConnectionParams.setSoTimeout(params, mSoTimeout);
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
        // Must run before the next line, which reads userAgentString.
        initUserAgentString();
        HttpProtocolParams.setUserAgent(params, userAgentString);
        
        // Redirects are followed by the client, so callers only see the final response.
        HttpClientParams.setRedirecting(params, true);  
        
         
        // 支持HTTP、HTTPS
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
        Scheme s = new Scheme("http", plainSocketFactory, 80);
        schemeRegistry.register(s);
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        Scheme s1 = new Scheme("https", sslSocketFactory, 443);
        schemeRegistry.register(s1);

        // The thread-safe manager lets several threads send requests through the one shared client
        // at once.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(manager, params);

        // On WiFi the default proxy is cleared; on any other network the proxy comes from the
        // application's APN manager.
        if (isWiFi()) {
            setProxy(null);
        } else {
            setProxy(Gongli7Application.getInstance().getAPNManager().getProxy());
        }
    }

    private static void initUserAgentString() {
        userAgentString = new StringBuilder("android")
                .append(" 7gongli/1.1")
                .toString();
    }


    /**
     * 封装HttpClient.execute()，相当于Socket尝试一次连接，异常立即抛出
     */
    public static HttpResponse executeOnce(HttpUriRequest request) throws GongliException {
        // No request is attempted without an active, available, connected network; the caller gets
        // the no_net_error message.
        if (!isConnected()) {
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.no_net_error));
        }

        HttpResponse response = null;
        try {
            // 关闭过期连接
        	client.getConnectionManager().closeExpiredConnections();
            response = client.execute(request);
        } catch (IllegalArgumentException e) {
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_encode_error));
        } catch (UnsupportedEncodingException e) {
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_encode_error));
        } catch (OutOfMemoryError e) {
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_http_error));
        } catch (NullPointerException e) {
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_http_error));
        } catch (UnknownHostException e) {
            //DNS解析错误
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_http_error));
        } catch (ClientProtocolException e) {
            //协议错误
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_protocol_error));
        } catch (SocketTimeoutException e) {
            //超时错误
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_timeout_error));
        } catch (IOException e) {
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_http_error));
        } catch (Exception e) {
            Log.i("Exception", e.toString());
            throw new GongliException(Gongli7Application.getInstance().getString(R.string.net_fail_http_error));
        } finally {

            // Runs on success and on every failure path alike.
            ClientConnectionManager connectionManager = client.getConnectionManager();
            if (connectionManager != null) {
                //关闭过期连接
                connectionManager.closeExpiredConnections();
            }

        }

        // The response is returned whatever its status; readers such as getResponseContentBytes
        // are the ones that check for 200.
        return response;
    }

    /**
     * 执行executeOnce，出现异常时重试
     */
    private static HttpResponse executeRetryable(HttpUriRequest request) throws GongliException {
    	
        HttpResponse response = null;
        // The loop counts from 3 down to 0, so the request is sent up to four times with no pause
        // between tries. Failures on the first three tries are swallowed and only the fourth is
        // rethrown; for example fail, fail, success returns the third response. An error status is
        // not an exception here, so it is never retried.
        int maxTryCount = 3;
        for (int retryCount = maxTryCount; retryCount >= 0; retryCount--) {
            try {
                response = executeOnce(request);
                if (response != null) {
                    break;
                }
            } catch (GongliException e) {
                if (retryCount == 0) {
                    throw e;
                }
            }
        }

        return response;
    }




    // 构造Http.Get请求HttpGet
    public static HttpGet makeGetRequest(String url, Map<String, String> params) {
    	// Both gzip and deflate are advertised; getResponseContentBytes and getInputStream unwrap
    	// either one.
    	String strUrl = makeRequstUrl(url, params);
        HttpGet get = new HttpGet(strUrl);
        get.addHeader("Accept-Encoding", "gzip, deflate");
        get.addHeader("Connection", "Keep-Alive");
        
        return get;
    }
    
    /**
     * The server is not asked for compression; getResponseEntity uses this because it hands the
     * entity to the caller with no decoding.
     */
    public static HttpGet makeGetRequestWithOutGZIP(String url, Map<String, String> params) {
    	String strUrl = makeRequstUrl(url, params);
        HttpGet get = new HttpGet(strUrl);
        get.addHeader("Connection", "Keep-Alive");
        
        return get;
    }

    // 构造Http.Post请求HttpPost
    public static HttpPost makePostRequest(String url, Map<String, String> params) {
    	// The parameters go into the URL query; this POST carries no body.
    	String strUrl = makeRequstUrl(url, params);
        HttpPost post = new HttpPost(strUrl);
        post.addHeader("Accept-Encoding", "gzip, deflate");
        post.addHeader("Connection", "Keep-Alive");
        return post;
    }
    
    /**
     * addHeader appends rather than replaces, so a caller-supplied Accept-Encoding or Connection
     * is sent alongside the default one.
     */
    public static HttpPost makePostRequest(String url, Map<String, String> params, HttpEntity mEntity, Map<String, String> headers) {
    	String strUrl = makeRequstUrl(url, params);
        HttpPost post = new HttpPost(strUrl);
        post.addHeader("Accept-Encoding", "gzip, deflate");
        post.addHeader("Connection", "Keep-Alive");
        if (null != headers){
         	for (Map.Entry<String, String> entry : headers.entrySet()) {
    			String key = entry.getKey();
    			String value = entry.getValue();
    			post.addHeader(key, value);
    		}
         }
         if (null != mEntity) {
         	 post.setEntity(mEntity);
         }
        return post;
    }

    // 构建请求URL，参数编码后以&拼接在uri之后
    private static String makeRequstUrl(String uri, Map<String, String> params) {

        if ((null != params) && (!params.isEmpty())) {
            StringBuilder sbURL = new StringBuilder(uri);
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                sbURL.append("&");
                try {
                    String key = entry.getKey();
                    key = URLEncoder.encode(key, "UTF-8");
                    sbURL.append(key).append("=");
                    String value = entry.getValue();
                    value = URLEncoder.encode(value, "UTF-8");
                    sbURL.append(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.e("WebUtil", sbURL.toString());
            return sbURL.toString();
        } else {
            // A null or empty map returns uri unchanged.
            return uri;
        }
    }

    public static void setProxy(HttpHost proxy) {
        // A null proxy means requests connect directly; the setting lasts until the next call or
        // the next init.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    /**
     * Http.get和Http.Post提取返回数据,String
     */
    public static String getResponseContentString(HttpResponse response) throws GongliException {
        // A null byte array, from a non-streaming entity, gives a null string. The bytes are
        // always decoded as UTF-8, whatever charset the response declares.
        byte[] result = getResponseContentBytes(response);
        String doc = null;
        if (result != null) {
            try {
                doc = new String(result, "UTF-8");
            } catch (Exception e) {
                Log.i("HttpRequest ", e.toString());
                throw new GongliException(e.toString());
            }
        }

        return doc;
    }

    /**
     * Http.get和Http.Post提取返回数据， bytes[]
     */
    public static byte[] getResponseContentBytes(HttpResponse response) throws GongliException {

        // Any status other than 200 throws, including other 2xx codes. Its body is read away
        // first, which gives the connection back to the pool.
        int retCode = response.getStatusLine().getStatusCode();
        if (retCode != HttpStatus.SC_OK) {
            consume(response);
            throw new GongliException("Http request error code:" + retCode);
        }

        byte[] bytes = null;
        // Only a streaming entity is read below; for any other entity bytes stays null and null is
        // returned.
        HttpEntity entity = response.getEntity();

        // 判断HttpEntity是否是流

        if (entity.isStreaming()) {
            InputStream inputStream = null;
            ByteArrayOutputStream out = null;
            try {
                // 读压缩的HTTP响应流
                Header header = response.getFirstHeader("Content-Encoding");
                // The exact values "gzip" and "deflate", both asked for, are unwrapped. Any other
                // Content-Encoding is returned as received.
                if (header != null && header.getValue().equals("gzip")) {
                    inputStream = entity.getContent();
                    // GZIPInputStream reads the gzip header as soon as it is built, so a malformed
                    // body throws here and is rethrown below as GongliException.
                    inputStream = new GZIPInputStream(inputStream);
                } else if (header != null && header.getValue().equals("deflate")) {
                    // InflaterInputStream with its default Inflater expects zlib-wrapped deflate
                    // data.
                    inputStream = new InflaterInputStream(entity.getContent());
                } else {
                    inputStream = entity.getContent();
                }

                // 保存从网络上获得的二进制数据
                byte[] data = new byte[1024];
                int count;
                out = new ByteArrayOutputStream();
                // Reads until end of stream, so the whole decoded body is held in memory.
                while ((count = inputStream.read(data, 0, data.length)) != -1) {
                    out.write(data, 0, count);
                }
                bytes = out.toByteArray();

            } catch (Exception e) {
                Log.i("HttpRequest", e.toString());
                throw new GongliException(e.toString());

            } finally {
                // Closing the stream ends the entity content on success and after an error alike.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

        return bytes;

    }

    /**
     * Reads away the body of a response that is not used, so its connection goes back to the pool.
     */
    private static void consume(HttpResponse response) {
        try {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A single attempt with no retry; a non-200 status throws from getResponseContentBytes.
     */
    public static byte[] getBytes(String uri, Map<String, String> params) throws GongliException {
        HttpGet getRequest = makeGetRequest(uri, params);
        HttpResponse response = executeOnce(getRequest);
        return getResponseContentBytes(response);
    }

    /**
     * Up to four attempts, then the status check; a non-200 status is not retried because it
     * raises no exception.
     */
    public static byte[] getBytesWithRetry(String uri, Map<String, String> params) throws GongliException {
        HttpGet getRequest = makeGetRequest(uri, params);
        HttpResponse response = executeRetryable(getRequest);
        return getResponseContentBytes(response);
    }

    /**
     * Uses the same status check and decoding as getResponseContentBytes, but returns the stream
     * open instead of reading it. The caller owns the stream and must close it so the connection
     * goes back to the pool. Null comes back when the entity is not streaming.
     */
    public static InputStream getInputStream(String uri, Map<String, String> params) throws GongliException {
        HttpGet getRequest = makeGetRequest(uri, params);
        HttpResponse response = executeOnce(getRequest);

        int retCode = response.getStatusLine().getStatusCode();
        if (retCode != HttpStatus.SC_OK) {
            consume(response);
            throw new GongliException("Http request error code:" + retCode);
        }

        InputStream inputStream = null;
        HttpEntity entity = response.getEntity();
        // 判断HttpEntity是否是流
        if (entity.isStreaming()) {
            try {
                // 读压缩的HTTP响应流
                Header header = response.getFirstHeader("Content-Encoding");
                if (header != null && header.getValue().equals("gzip")) {
                    inputStream = entity.getContent();
                    inputStream = new GZIPInputStream(inputStream);
                } else if (header != null && header.getValue().equals("deflate")) {
                    inputStream = new InflaterInputStream(entity.getContent());
                } else {
                    inputStream = entity.getContent();
                }
            } catch (Exception e) {
                Log.i("HttpRequest", e.toString());
                throw new GongliException(e.toString());
            }
        }
        return inputStream;
    }
    
    public static String getString(String uri, Map<String, String> params, Context context) throws GongliException {

        // A random salt is fetched only while the stored one is empty. The request carries
        // deviceId and sign; when rs.ok is 1 the trimmed randomSalt is saved. Any failure here,
        // including a non-200 status, is swallowed, so the main request still goes out with the
        // salt left empty.
        if (PersonalPreference.getInstance(context).getRandomSalt().length()==0) {
        	// 获得随机盐字符串
        	try {
        		String strResponse=null; 
        	    Map<String, String> p = new HashMap<String, String>();
        	    String iemi = CommUtil.getIEMI();
        	    p.put("deviceId", iemi);
        	    String sign = CommUtil.getRequestRandomSaltSign();
        	    p.put("sign", sign);
            
        	    HttpGet getRandomSaltRequest = makeGetRequest(Constants.GET_RANDOMSALT, p);
        	    HttpResponse response = executeOnce(getRandomSaltRequest);
  
        	    strResponse = getResponseContentString(response);//获取的是解压出来的字符串。
        	   
        	    if (strResponse != null) {
                	JSONObject jsonobject = new JSONObject(strResponse);
                	int ok = jsonobject.getJSONObject("rs").getInt("ok");
                	if (ok==1){   	
                		String randomSalt = jsonobject.getString("randomSalt").trim();
                		PersonalPreference.getInstance(context).setRandomSalt(randomSalt);
                	}
                }
        	} catch (GongliException e) { 
            } catch(Exception e) {
        	}
        }
        
    	// A copy leaves the caller's map unchanged. deviceId and timestamp are put after putAll,
    	// so they override caller values under the same keys.
    	Map<String, String> newParams =new HashMap<String, String>(); 
    	    
        if (params!=null) {
        	newParams.putAll(params);
        }
	    
        String timestamp = CommUtil.getTimeStamp();
	    newParams.put("deviceId", CommUtil.getIEMI());
	    newParams.put("timestamp", timestamp);
	    	    
	    // Pair order follows HashMap iteration and is unspecified; the same built string is both
	    // signed and sent, so the order is consistent between them.
	    String strTempUrl = makeRequstUrl(uri, newParams);
	    // 去掉第一个&
	    int first = strTempUrl.indexOf('&');
	    // Every pair from makeRequstUrl starts with "&", and deviceId and timestamp are always
	    // present, so at least one '&' exists. When uri has no '&' of its own, this turns
	    // "u?&deviceId=1&timestamp=2" into "u?deviceId=1&timestamp=2".
	    strTempUrl = strTempUrl.substring(0, first) + strTempUrl.substring(first+1);
	    
	    // The signature is computed from the timestamp and the URL as built so far, then appended
	    // as the last pair, so the sign pair is not part of the string it signs.
	    String sign = CommUtil.getRequestSign(timestamp, strTempUrl, context);
	    strTempUrl += "&sign=" + sign;
	    	
        HttpGet get = new HttpGet(strTempUrl);
        get.addHeader("Accept-Encoding", "gzip, deflate");
        get.addHeader("Connection", "Keep-Alive");
        // A single attempt with no retry, read with the usual status-200 check.
        HttpResponse response = executeOnce(get);
        return getResponseContentString(response);
    }

    /**
     * Unlike getString, no deviceId, timestamp or sign is added; up to four attempts are made.
     */
    public static String getStringWithRetry(String uri, Map<String, String> params) throws GongliException {
        HttpGet getRequest = makeGetRequest(uri, params);
        HttpResponse response = executeRetryable(getRequest);
        return getResponseContentString(response);
    }
    
    /**
     * No status check and no decompression: the entity comes back even for an error status, and
     * the caller must read or release it.
     */
    public static HttpEntity getResponseEntity(String uri, Map<String, String> params) throws GongliException {
        HttpGet getRequest = makeGetRequestWithOutGZIP(uri, params);
        HttpResponse response = executeOnce(getRequest);
        return response.getEntity();
    }
    
    public static HttpEntity getResponseEntityWithRetry(String uri, Map<String, String> params) throws GongliException {
        HttpGet getRequest = makeGetRequestWithOutGZIP(uri, params);
        HttpResponse response = executeRetryable(getRequest);
        return response.getEntity();
    }


    /**
     * Parameters travel in the URL query and the body is empty; a single attempt.
     */
    public static String post(String url, Map<String, String> params) throws GongliException {
        HttpPost postRequest = makePostRequest(url, params);
        HttpResponse response = executeOnce(postRequest);
        return getResponseContentString(response);
    }
    
    /**
     * Parameters travel in the URL query while mEntity, when not null, is the body.
     */
    public static String post(String url, Map<String, String> params, HttpEntity mEntity, Map<String, String> headers) throws GongliException {
        HttpPost postRequest = makePostRequest(url, params, mEntity, headers);
        HttpResponse response = executeOnce(postRequest);
        return getResponseContentString(response);
    }

    public static String postWithRetry(String url, Map<String, String> params) throws GongliException {
        HttpPost postRequest = makePostRequest(url, params);
        HttpResponse response = executeRetryable(postRequest);
        return getResponseContentString(response);
    }
    
    public static String postWithRetry(String url, Map<String, String> params, HttpEntity mEntity, Map<String, String> headers) throws GongliException {
        HttpPost postRequest = makePostRequest(url, params, mEntity, headers);
        HttpResponse response = executeRetryable(postRequest);
        return getResponseContentString(response);
    }


		/**
	 * 网络连接是否可用
	 *
	 * @return	true			可用
	 * 			false 			网络不可用
	 */

    public static boolean isConnected() {
        ConnectivityManager conn = Gongli7Application.getInstance().getConnectivityManager();
        NetworkInfo network = conn.getActiveNetworkInfo();

        // All three checks must hold; with no active network, getActiveNetworkInfo gives null and
        // the result is false.
        return (network != null && network.isAvailable() && network.isConnected());
    }

    public static boolean isNet(String compare) {
        boolean wap = false;
        ConnectivityManager conn = Gongli7Application.getInstance().getConnectivityManager();
        NetworkInfo network = conn.getActiveNetworkInfo();

        if (network != null && network.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The APN name is lower-cased before the prefix test, so compare must be lower case.
            // Only mobile networks can match.
            // Some devices report no extra info, which matches nothing.
            String apn = network.getExtraInfo();
            if (apn != null && apn.toLowerCase().startsWith(compare)) {
                wap = true;
            }
        }

        return wap;
    }

    /**
     * 是否是WiFi环境
     *
     * @return true：WiFi ，false：非WiFi
     */
    public static boolean isWiFi() {
        ConnectivityManager conn = Gongli7Application.getInstance().getConnectivityManager();
        NetworkInfo network = conn.getActiveNetworkInfo();
        // Same checks as isConnected plus the WiFi type, so a connected mobile network gives
        // false.
        return (network != null && network.isAvailable() && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 关闭HttpClient连接
     */
    public static void close() {
        // After shutdown only the constructor rebuilds the client, by running init again.
        client.getConnectionManager().shutdown();
    }

    /**
     * 下载网络图片
     */
    public static Bitmap getImage(String url) throws Exception {
        byte[] result = getBytes(url, null);
        // BitmapFactory returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(result, 0, result.length);
    }

    /**
     * The pairs become a form-encoded UTF-8 body with no query parameters; this is the only member
     * that needs an instance.
     */
    public String post(String url, List<NameValuePair> params) throws Exception {
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        return post(url, null, entity, null);
    }
    
    /**
     * True only when ConnectivityManager is missing or the active network is mobile with one of
     * the listed subtypes; WiFi, no network and every other type give false.
     */
    public static boolean isNetWork2G(Context context) {
		boolean result = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) (context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			if (cm == null) {
				// A missing ConnectivityManager is treated as a 2G network.
				return true;
			}
			// WiFi counts even while still connecting, and even when it is not the active network.
			NetworkInfo wifiNetInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// wifi连接并可用
			if (wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting()) {
				// 使用wifi网络
				return false;
			} else {
				// 没有活动网络时不算2g网络
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo == null) {
					result = false;
				} else {

					if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						int subType = netInfo.getSubtype();
						if (subType == TelephonyManager.NETWORK_TYPE_1xRTT
								|| subType == TelephonyManager.NETWORK_TYPE_EDGE
								|| subType ==  TelephonyManager.NETWORK_TYPE_EVDO_0 || subType == TelephonyManager.NETWORK_TYPE_EVDO_A || subType == TelephonyManager.NETWORK_TYPE_GPRS) {

							result = true;
						} else {
							// 说明不是2g网络
							result = false;
						}

					} else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						// wifi网络
						result = false;
					} else {
						// 其他网络
						result = false;
					}

				}
			}
		} catch (Exception e) {
		}

		// Any exception thrown above is swallowed and leaves result false.
		return result;
	}
    
    /**
     * Opens the system wireless settings screen with the given context.
     */
    public static void openWirelessSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
    
}
