/*
 * Feeds hand-built JSON to WorkerInfoParser, ServiceItemParser and OrderItemParser and checks how
 * they convert values: scaled coordinates, coded fields mapped to text, trimmed or defaulted
 * strings, price text built from a salary range and unit, and an order's salary unit and
 * statement. WORKER is a format template whose two slots take the sex code and extra trailing
 * keys, and order() nests it as the order's worker. org.json accepts the unquoted keys and single
 * quotes used here.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dormeno.client.parsers.OrderItemParser;
import com.dormeno.client.parsers.ServiceItemParser;
import com.dormeno.client.parsers.WorkerInfoParser;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.types.WorkerInfo;

import org.json.JSONObject;
import org.junit.Test;

/** The rules of the server JSON parsers. */
public class ParserTest extends AppTest {
	/**
	 * lat and lon are integers scaled by ten thousand, nativePlaceName holds the literal string
	 * 'null', and the second %s must start with a comma when it is not empty.
	 */
	private static final String WORKER = "{workerId:'7',workerName:' 王芳 ',mobile:'13600000000',sex:%s,age:30,"
			+ "degree:6,nativePlaceName:'null',specialty:'',lat:399114,lon:1163975%s}";

	private static WorkerInfo worker(String sex, String more) throws Exception {
		return new WorkerInfoParser().parse(new JSONObject(String.format(WORKER, sex, more)));
	}

	@Test
	public void workerFieldsAreScaledMappedAndDefaulted() throws Exception {
		WorkerInfo w = worker("0", ",score:'4.8',experience:'3'");
		// 1163975 / 10000 = 116.3975 and 399114 / 10000 = 39.9114.
		assertEquals(116.3975, w.lon, 1e-9);
		assertEquals(39.9114, w.lat, 1e-9);
		assertEquals("女", w.sex);
		// The score string "4.8" becomes the int 4: it is truncated, not rounded.
		assertEquals(4, w.score);
		assertEquals("本科", w.education);
		// Surrounding spaces are trimmed from the name.
		assertEquals("王芳", w.workerName);
		// The string "null" is read as empty.
		assertEquals("", w.nativePlaceName);
		assertEquals("3", w.experience);

		// Missing keys: defaults, and empty groups for the missing arrays.
		w = worker("1", "");
		assertEquals("男", w.sex);
		assertEquals(0, w.score);
		assertEquals("0", w.experience);
		assertEquals(0, w.serviceItems.size());
		assertEquals(0, w.workerCertifications.size());
		// An empty score string also gives 0 instead of an error.
		assertEquals(0, worker("2", ",score:''").score);

		// A single worker answer is read from under "worker".
		WorkerInfoParser nested = new WorkerInfoParser();
		// workerStr names the key the worker object sits under; when it is not set, the top-level
		// object is read as the worker.
		nested.workerStr = "worker";
		// Formatting the int 0 into a %s slot gives "0".
		assertEquals("7", nested.parse(new JSONObject("{worker:" + String.format(WORKER, 0, "") + "}")).workerId);
	}

	private static String price(String salary, String unit) throws Exception {
		return new ServiceItemParser().parse(new JSONObject("{catId:1,catName:'保洁'," + salary
				+ ",salaryUnitName:'" + unit + "'}")).itemPriceDesc;
	}

	@Test
	public void serviceItemPriceTexts() throws Exception {
		// The hour unit adds a two-hour minimum, and a missing maximum drops the range to a single
		// price.
		assertEquals("30-50元/小时，2小时起价。", price("salaryMin:30,salaryMax:50", "小时"));
		assertEquals("30元/小时，2小时起价。", price("salaryMin:30", "小时"));
		// The month unit adds a one-month minimum without a final full stop, the day unit adds
		// nothing, and a maximum of 0 gives the negotiable text instead of a price.
		assertEquals("3000-5000元/月，1个月起价", price("salaryMin:3000,salaryMax:5000", "月"));
		assertEquals("100-200元/天", price("salaryMin:100,salaryMax:200", "天"));
		assertEquals("面议", price("salaryMin:3000,salaryMax:0", "月"));
	}

	private static OrderItem order(String categories, String statement) throws Exception {
		return new OrderItemParser().parse(new JSONObject("{orderId:'9',category:{catId:2,catName:'保姆'},"
				+ "worker:" + String.format(WORKER, 0, categories) + ",orderStatus:10,address:{addressDetail:'某路1号'},"
				+ "agreedSalary:3000,serviceDate:1425778200" + statement + "}"));
	}

	@Test
	public void orderSalaryUnitAndStatement() throws Exception {
		// The order's category has catId 2, and the worker's entry for catId 2 has salaryUnit 2,
		// so the unit id becomes "2". The statement sits under the key "statment".
		OrderItem o = order(",workerCategories:[{catId:1,catName:'保洁',salaryMin:30,salaryUnitName:'小时',salaryUnit:1},"
				+ "{catId:2,catName:'保姆',salaryMin:3000,salaryUnitName:'月',salaryUnit:2}]",
				",statment:{salary:3500,salaryUnit:2,startTimeStr:'2015-03-08 09:30',endTimeStr:'2015-03-08 12:00'}");
		assertEquals("2", o.itemSalaryUnitId);
		// The total comes from the statement's salary of 3500, not from agreedSalary 3000.
		assertEquals(3500, o.itemTotalConsumption);
		assertEquals("2015-03-08 09:30", o.itemWorkBeginTime);
		assertEquals("2015-03-08 12:00", o.itemWorkEndTime);
		assertEquals("某路1号", o.itemAddr);
		// serviceDate is kept as its decimal string, unconverted.
		assertEquals("1425778200", o.serviceDateStr);
		assertEquals("王芳", o.worker.workerName);

		// No category list: unit 1; no statement: no total and no times.
		o = order("", "");
		assertEquals("1", o.itemSalaryUnitId);
		assertEquals(0, o.itemTotalConsumption);
		assertNull(o.itemWorkBeginTime);
	}
}
