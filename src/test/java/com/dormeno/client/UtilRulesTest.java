/*
 * Checks helpers the screens rely on. DateUtils turns date texts into Dates and back, and CommUtil
 * builds a price text from a category number, a price and a minimum. CategoryDB stores, lists and
 * deletes Category rows, and DBHelper.onUpgrade is shown to leave the tables empty.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormeno.client.db.CategoryDB;
import com.dormeno.client.db.DBHelper;
import com.dormeno.client.types.Category;
import com.dormeno.client.utils.CommUtil;
import com.dormeno.client.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Date texts, price descriptions and the category table the screens rest on. */
public class UtilRulesTest extends AppTest {

	@Test
	public void dateTextsRoundTrip() throws Exception {
		// The text goes no finer than minutes, so formatting the parsed Date gives the same string
		// back.
		Date date = DateUtils.parse("2015-03-08 09:30");
		assertEquals("2015-03-08 09:30", DateUtils.dateFormat(date));
		// The server's order dates are seconds.
		assertEquals("03-08 09:30", DateUtils.dateFormatSecond(date.getTime() / 1000));
	}

	@Test
	public void priceDescriptionByCategory() {
		// Category 1 reads as an hourly price with the third argument as the minimum number of
		// hours; category 3 reads as a monthly floor, and its 2 is not used.
		assertEquals("30元/小时，2小时起价。", CommUtil.getPriceDesc(1, "30", "2"));
		assertEquals("3000元/月及以上。", CommUtil.getPriceDesc(3, "3000", "2"));
	}

	@Test
	public void categoryTableInsertReadDelete() {
		CategoryDB db = new CategoryDB(app());
		db.open();
		for (int i = 1; i <= 2; i++) {
			Category c = new Category();
			c.catId = i;
			c.catName = "类" + i;
			assertTrue(db.insertCategory(c));
		}
		db.close();
		// Reading works after close(), so listing needs no open call.
		List<Category> all = db.getAllEffectiveCategory();
		assertEquals(2, all.size());
		assertEquals(2, all.get(1).catId);
		assertEquals("类2", all.get(1).catName);

		db.open();
		assertTrue(db.deleteAllCategory());
		// The second delete finds no rows, so it returns false.
		assertFalse(db.deleteAllCategory());
		db.close();
		assertEquals(0, db.getAllEffectiveCategory().size());
	}

	@Test
	public void upgradeMakesTheTablesAnew() {
		CategoryDB db = new CategoryDB(app());
		Category c = new Category();
		c.catId = 1;
		c.catName = "类1";
		db.open();
		assertTrue(db.insertCategory(c));
		db.close();
		DBHelper helper = new DBHelper(app());
		// Calling onUpgrade directly from version 1 to 2 leaves no categories, and the insert
		// after it shows the table still exists.
		helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
		helper.close();
		assertEquals(0, db.getAllEffectiveCategory().size());
		db.open();
		assertTrue(db.insertCategory(c));
		db.close();
	}
}
