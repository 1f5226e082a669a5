/*
 * Checks that ShoutInfo and OrderItem, filled from real stub server answers, survive
 * writeParcelable and readParcelable. roundTrip() writes the value, rewinds, reads it back,
 * requires the whole parcel to be consumed, and compares the marshalled bytes of the original and
 * the copy. A field that is written but not read, or read in a different order, therefore fails
 * even when no assertion below names it. The tests then spot-check nested values.
 */
package com.dormeno.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeno.client.http.Gongli7HttpApiV1;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.types.ShoutInfo;
import com.dormeno.client.types.WorkerInfo;

import org.junit.Test;

import stubserver.StubServer;

/** The types the screens pass to each other in intents survive parcelling field by field. */
public class ParcelTest extends AppTest {

	private static byte[] bytes(Parcelable value) {
		Parcel parcel = Parcel.obtain();
		// Flag 0 is the plain write with no write-return-value flag.
		parcel.writeParcelable(value, 0);
		return parcel.marshall();
	}

	/** Writes and reads back the value, and checks the copy writes the very same bytes. */
	private static <T extends Parcelable> T roundTrip(T value) {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(value, 0);
		// Writing leaves the position at the end of the data, so without the rewind the read would
		// start past everything written.
		parcel.setDataPosition(0);
		T copy = parcel.readParcelable(value.getClass().getClassLoader());
		// A reader that skips fields stops short of dataSize, and one that reads too much goes
		// past it; either way this check fails.
		assertEquals("all read", parcel.dataSize(), parcel.dataPosition());
		assertArrayEquals(bytes(value), bytes(copy));
		return copy;
	}

	@Test
	public void shoutInfoWithResponders() throws Exception {
		login();
		RespondTest.request("2001", 1, "203007081400", System.currentTimeMillis(), "105", "107");
		ShoutInfo info = Gongli7HttpApiV1.queryRequest("1", "", app()).get(0);
		// Non-default values make sure id and both counts are carried through the parcel, rather
		// than matching because both sides hold zero.
		info.id = 7;
		info.responseCount = 2;
		info.newResponseCount = 1;
		// The nested responder list sends the copy through WorkerInfo parcelling, including
		// service items and certifications.
		info.workerInfos = Gongli7HttpApiV1.queryResponse("2001", app());

		ShoutInfo copy = roundTrip(info);
		assertEquals("2001", copy.requestId);
		assertEquals(info.serviceTime, copy.serviceTime);
		assertEquals(1, copy.newResponseCount);
		WorkerInfo first = copy.workerInfos.get(0).worker;
		assertEquals("傅凤霞", first.workerName);
		assertEquals("保姆", first.serviceItems.get(1).catName);
		assertEquals("3500", first.serviceItems.get(1).salaryMin);
		WorkerInfo second = copy.workerInfos.get(1).worker;
		assertEquals(4, second.workerCertifications.size());
		assertEquals("培训证书", second.workerCertifications.get(3).certName);
		assertEquals("h03", second.headshot);
	}

	@Test
	public void orderItem() throws Exception {
		login();
		OrderItem item = OrderInfoTest.item("1");
		// Gives the coupon field a non-null string to carry through the parcel.
		item.couponCode = "DM2015A1";
		OrderItem copy = roundTrip(item);
		assertEquals("DM2015A1", copy.couponCode);
		assertEquals(StubServer.ORDER_OVER, copy.orderStatus);
		assertEquals(90, copy.itemTotalConsumption);
		assertEquals("2015-03-10 12:00", copy.itemWorkEndTime);
		assertEquals("黄桂兰", copy.worker.workerName);
	}
}
