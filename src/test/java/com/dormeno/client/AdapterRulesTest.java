/*
 * Checks three list adapters using plain model objects: the certificate icon lists that two worker
 * adapters build, the masking of mobile numbers in evaluation rows, and how order rows set their
 * text color and labels by state when a single row view is reused.
 */
package com.dormeno.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeno.client.app.adapter.CustomerEvalutionAdapter;
import com.dormeno.client.app.adapter.NearAdapter;
import com.dormeno.client.app.adapter.OrderAdapter;
import com.dormeno.client.app.adapter.RespondAdapter;
import com.dormeno.client.types.CustomerEvaluationItem;
import com.dormeno.client.types.Group;
import com.dormeno.client.types.OrderItem;
import com.dormeno.client.types.WorkerCertification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import stubserver.StubServer;

/** The rules the worker, evaluation and order rows are drawn by. */
public class AdapterRulesTest extends AppTest {

	/**
	 * Builds a certificate group with one entry per given type, in the given order, with
	 * duplicates kept.
	 */
	private static Group<WorkerCertification> certs(int... types) {
		Group<WorkerCertification> group = new Group<WorkerCertification>();
		for (int type : types) {
			WorkerCertification c = new WorkerCertification();
			c.certType = type;
			group.add(c);
		}
		return group;
	}

	@Test
	public void certificateTypesGiveIconsAndType2TheRzMark() {
		// Types 1, 3 and 4 map to one icon each, type 7 maps to none, and a repeated type repeats
		// its icon.
		List<Object> icons = Arrays.<Object>asList(R.drawable.icon_sfz, R.drawable.icon_jkz, R.drawable.icon_jn,
				R.drawable.icon_sfz);
		// Type 2 adds icon_bx and also makes the rz view visible.
		List<Object> withInsurance = Arrays.<Object>asList(R.drawable.icon_jn, R.drawable.icon_bx);
		// The static getIconList of both adapters must follow the same rules.
		for (boolean near : new boolean[] { true, false }) {
			ImageView rz = new ImageView(app());
			rz.setVisibility(View.INVISIBLE);
			assertEquals(icons, near ? NearAdapter.getIconList(certs(1, 3, 7, 4, 1), rz)
					: RespondAdapter.getIconList(certs(1, 3, 7, 4, 1), rz));
			assertEquals(View.INVISIBLE, rz.getVisibility());
			assertEquals(withInsurance, near ? NearAdapter.getIconList(certs(4, 2), rz)
					: RespondAdapter.getIconList(certs(4, 2), rz));
			assertEquals(View.VISIBLE, rz.getVisibility());
			// The same view, as on a reused row, loses the mark for a worker without type 2.
			assertEquals(Arrays.<Object>asList(R.drawable.icon_sfz), near ? NearAdapter.getIconList(certs(1), rz)
					: RespondAdapter.getIconList(certs(1), rz));
			assertEquals(View.INVISIBLE, rz.getVisibility());
		}
	}

	@Test
	public void evaluationMobilesAreMasked() {
		CustomerEvalutionAdapter adapter = new CustomerEvalutionAdapter(app());
		Group<CustomerEvaluationItem> items = new Group<CustomerEvaluationItem>();
		// Covers a full-length number, a number longer than four digits, exactly four digits, and
		// null.
		for (String mobile : new String[] { "13812345678", "12345", "1234", null }) {
			CustomerEvaluationItem item = new CustomerEvaluationItem();
			item.userMobile = mobile;
			items.add(item);
		}
		adapter.setData(items);
		// Any number longer than four digits keeps its first four digits followed by seven
		// asterisks; four digits are shown whole, and null shows as empty.
		String[] shown = { "1381*******", "1234*******", "1234", "" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], text(adapter.getView(i, null, null), R.id.evname));
		}
	}

	@Test
	public void orderRowsShowTheirState() {
		OrderAdapter adapter = new OrderAdapter(app());
		List<OrderItem> orders = new ArrayList<OrderItem>();
		for (int state : new int[] { StubServer.ORDER_OVER, StubServer.ORDER_ACTIVE, StubServer.ORDER_CANCELLED }) {
			OrderItem o = new OrderItem();
			o.orderStatus = state;
			// The expected text treats this value as seconds, multiplying by 1000 and formatting
			// in the default time zone.
			o.serviceDateStr = "1428926400";
			o.itemServiceTypeDesc = "保洁";
			orders.add(o);
		}
		adapter.setData(orders);
		int grey = app().getResources().getColor(R.color.info_color);
		int black = app().getResources().getColor(R.color.black);
		// A null entry marks the active state, shown with a black description, overTextView gone
		// and overTextView1 visible; the finished and cancelled states show their label in grey.
		String[] label = { app().getString(R.string.orderOverStr), null, app().getString(R.string.orderCancelStr) };
		View row = null;
		for (int i = 0; i < 3; i++) {
			// Passing the previous row back as convertView checks that each state resets the color
			// and visibility left by the one before.
			row = adapter.getView(i, row, null); // one recycled row through all states
			TextView desc = (TextView) row.findViewById(R.id.item_desc);
			assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(1428926400000L)) + " 保洁",
					desc.getText().toString());
			assertEquals(label[i] == null ? black : grey, desc.getCurrentTextColor());
			assertEquals(label[i] == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.overTextView).getVisibility());
			assertEquals(label[i] == null ? View.VISIBLE : View.GONE, row.findViewById(R.id.overTextView1).getVisibility());
			if (label[i] != null) {
				assertEquals(label[i], text(row, R.id.overTextView));
			}
		}
	}
}
