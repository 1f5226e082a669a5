/*
 * Wraps each server endpoint in a static method that builds a string parameter map, picks a parser
 * and passes both to doHttpRequest. That helper fetches the response text through
 * WebUtil.getString, parses it as JSON and hands the whole object to the parser. List endpoints
 * wrap an item parser in a GroupParser together with the JSON key that holds the list. Each public
 * method casts the BaseType result to its expected type, so callers must treat null as "no data"
 * and check for it. The class keeps no mutable state between calls.
 */
package com.dormeno.client.http;

import android.content.Context;

import com.dormeno.client.exceptions.GongliException;
import com.dormeno.client.parsers.AllWorkerInfoParser;
import com.dormeno.client.parsers.CategoryParser;
import com.dormeno.client.parsers.CouponCodeParser;
import com.dormeno.client.parsers.CustomerEvaluationParser;
import com.dormeno.client.parsers.GroupParser;
import com.dormeno.client.parsers.OrderItemParser;
import com.dormeno.client.parsers.Parser;
import com.dormeno.client.parsers.ServiceResponseParser;
import com.dormeno.client.parsers.ShoutInfoParser;
import com.dormeno.client.parsers.WorkerInfoParser;
import com.dormeno.client.types.AllWorkerInfo;
import com.dormeno.client.types.BaseType;
import com.dormeno.client.types.Category;
import com.dormeno.client.types.CouponCode;
import com.dormeno.client.types.CustomerEvaluation;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.types.ServiceResponseInfo;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.types.WorkerInfo;
import com.dormeno.client.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Gongli7HttpApiV1
{

    /**
     * Because this is true, JSON errors in doHttpRequest always print a stack trace.
     */
    protected static final boolean DEBUG = true;

    // Returns the parsed result only when the response reports rs.ok == 1, otherwise null.
    private static BaseType doHttpRequest(String url, Map<String, String> params, Parser<? extends BaseType> parser,
            Context context) throws GongliException
    {
        // Stays null unless every step succeeds, so a missing response, bad JSON and a non-ok
        // status all give the same null result.
        BaseType parsed = null;
        String result = WebUtil.getString(url, params, context);
        if (result != null)
        {
            try
            {
                JSONObject jObject = new JSONObject(result);
                // getJSONObject throws a JSONException when the "rs" object is absent, so such a
                // reply also falls through to the catch and yields null.
                if (jObject.getJSONObject("rs").getInt("ok") == 1)
                    parsed = parser.parse(jObject);
            } catch (JSONException e)
            {
                // The JSONException is swallowed here rather than turned into a GongliException.
                if (DEBUG)
                    e.printStackTrace();
            }
        }
        return parsed;
    }

    public static Group<Category> getCategories(Context context) throws GongliException
    {
        Parser<? extends BaseType> categoryParser = new CategoryParser();
        GroupParser groupParser = new GroupParser(categoryParser, "categories");

        // No parameters are sent for this endpoint. The unchecked cast holds because GroupParser
        // builds the Group from CategoryParser items under the "categories" key.
        return (Group<Category>) doHttpRequest(Constants.GET_ALLCATEGORIES_URL, null, groupParser, context);
    }

    public static AllWorkerInfo getWorkerList(String catId, String lat, String lon, String pageNo, Context context)
            throws GongliException
    {
        Parser<? extends BaseType> workersParser = new AllWorkerInfoParser();

        Map<String, String> params = new HashMap<String, String>();

        params.put("catId", catId);
        // Search radius and page size are fixed here; callers choose only the category, position
        // and page. For example, pageNo "2" requests the second page of 20 workers within distance
        // 7.
        params.put("distance", "7");
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("pageNo", pageNo);
        params.put("pageSize", "20");

        return (AllWorkerInfo) doHttpRequest(Constants.GET_WORKER_LIST_URL, params, workersParser, context);
    }

    public static CustomerEvaluation queryEvaluate(String workerId, Context context) throws GongliException
    {
        Parser<? extends BaseType> evaluteParser = new CustomerEvaluationParser();
        Map<String, String> params = new HashMap<String, String>();

        params.put("workerId", workerId);
        return (CustomerEvaluation) doHttpRequest(Constants.QUERY_EVALUTATE_URL, params, evaluteParser, context);
    }

    public static Group<ShoutInfo> queryRequest(String userId, String requestStatusStr, Context context)
            throws GongliException
    {
        // Results are read from the "serviceRequests" array, filtered on the server by the
        // caller's status string.
        Parser<? extends BaseType> requestParser = new ShoutInfoParser();
        GroupParser groupParser = new GroupParser(requestParser, "serviceRequests");

        Map<String, String> params = new HashMap<String, String>();

        params.put("userId", userId);
        params.put("requestStatus", requestStatusStr);
        return (Group<ShoutInfo>) doHttpRequest(Constants.QUERY_REQUEST_URL, params, groupParser, context);
    }

    public static Group<ServiceResponseInfo> queryResponse(String requestId, Context context) throws GongliException
    {
        Parser<? extends BaseType> responseParser = new ServiceResponseParser();
        // Responses to one request are listed under the "workers" key, not "responses".
        GroupParser groupParser = new GroupParser(responseParser, "workers");

        Map<String, String> params = new HashMap<String, String>();

        params.put("requestId", requestId);

        return (Group<ServiceResponseInfo>) doHttpRequest(Constants.QUERY_RESPONSE_URL, params, groupParser, context);
    }

    public static Group<OrderItem> queryOrder(String userId, String pageNo, Context context) throws GongliException
    {
        Parser<? extends BaseType> orderParser = new OrderItemParser();
        GroupParser groupParser = new GroupParser(orderParser, "orders");

        Map<String, String> params = new HashMap<String, String>();

        params.put("userId", userId);
        params.put("pageNo", pageNo);
        // A large fixed page size of 150 lets one page usually hold a user's whole order history.
        params.put("pageSize", "150");

        return (Group<OrderItem>) doHttpRequest(Constants.QUERY_ORDER_URL, params, groupParser, context);
    }

    public static WorkerInfo getWorker(String workerId, Context context) throws GongliException
    {
        WorkerInfoParser infoParser = new WorkerInfoParser();
        // workerStr is set before the request because parsing happens inside doHttpRequest.
        infoParser.workerStr = "worker";

        Map<String, String> params = new HashMap<String, String>();

        params.put("workerId", workerId);

        return (WorkerInfo) doHttpRequest(Constants.WORKER_URL, params, infoParser, context);
    }

    public static Group<CouponCode> queryCouponCode(String userId, String workerId, Context context)
            throws GongliException
    {
        Parser<? extends BaseType> couponParser = new CouponCodeParser();
        GroupParser groupParser = new GroupParser(couponParser, "coupons");

        Map<String, String> params = new HashMap<String, String>();

        params.put("userId", userId);
        params.put("workerId", workerId);
        // Only coupons flagged "1" for isEnable are requested for this user and worker pair.
        params.put("isEnable", "1");

        return (Group<CouponCode>) doHttpRequest(Constants.QUERY_COUPON_CODE_URL, params, groupParser, context);
    }
}
