/*
 * Shows a swipeable first-run guide of four pages with a row of dots marking the current page.
 * initViewPager builds the page views and gives them to GuidePagerAdapter. It also sets
 * GuideOnPageChangeListener, so each page change recolors the dots through selectDot. The last
 * page's enter button starts MainActivity only on the first launch, and always closes the guide.
 */
package com.dormeno.client.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dormeno.client.R;
import com.dormeno.client.db.PersonalPreference;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class UserGuideActivity extends BaseActivity {

	/**
	 * Must equal the number of pages getViews adds (four), because initDots and selectDot loop
	 * over this count, not the list size.
	 */
	private final int GUIDE_IMAGE_COUNT = 4;

	private ImageView guideImage;

	private ViewPager mPager;

	private List<View> mListViews;

	private LinearLayout mDotsLayout;

	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); // set notitle
		setContentView(R.layout.guide);

		inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		mPager = (ViewPager) findViewById(R.id.vGuidePagers);
		mDotsLayout = (LinearLayout) findViewById(R.id.guide_dots);

		initViewPager();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 初始化
	 */
	private void initViewPager() {
		mListViews = new ArrayList<View>();
		getViews(GUIDE_IMAGE_COUNT);

		mPager.setAdapter(new GuidePagerAdapter(mListViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new GuideOnPageChangeListener());

		// The dots must exist before selectDot(0), since selectDot finds each dot by its id.
		initDots(GUIDE_IMAGE_COUNT);
		selectDot(0);
	}

	private void getViews(int imageNum) {
		mListViews.clear();
		/**
		 * 初始化
		 */
		LinearLayout guideLayout = (LinearLayout) inflater.inflate(
				R.layout.guide_item, null);
		// No image is set on this first page, so it shows whatever guide_item itself defines.
		mListViews.add(guideLayout);

		/**
		 * 设置图片
		 */
		LinearLayout guideLayout1 = (LinearLayout) inflater.inflate(
				R.layout.guide_item, null);
		// guideImage is reused for each page and ends up holding the last page's image view.
		guideImage = (ImageView) guideLayout1.findViewById(R.id.guideimage);
		guideImage.setImageResource(R.drawable.guide2);
		mListViews.add(guideLayout1);

		LinearLayout guideLayout2 = (LinearLayout) inflater.inflate(
				R.layout.guide_item, null);
		guideImage = (ImageView) guideLayout2.findViewById(R.id.guideimage);
		guideImage.setImageResource(R.drawable.guide3);
		mListViews.add(guideLayout2);

		/**
		 * 设置最后的按钮
		 */
		RelativeLayout lastGuideLayout = (RelativeLayout) inflater.inflate(
				R.layout.guide_item_last, null);

		ImageButton enterButton = (ImageButton) lastGuideLayout
				.findViewById(R.id.enter_button);
		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only on the first open is the flag recorded and MainActivity started; later
				// opens just finish back to whatever launched the guide.
				if (PersonalPreference.getInstance(
						UserGuideActivity.this).getUserFirstOpenClient()) {
					PersonalPreference.getInstance(
							UserGuideActivity.this)
							.setUserFirstOpenClient();
					Intent intent = new Intent(UserGuideActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		});
		mListViews.add(lastGuideLayout);
	}

	private class GuidePagerAdapter extends PagerAdapter {
		public List<View> views;

		public GuidePagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Adds the stored page view at index 0 and returns that same view as the page key, which
		 * isViewFromObject matches by identity. An exception from addView is ignored, and the view
		 * is still returned.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			try{
				((ViewPager) container).addView(views.get(position), 0);
			} catch(Exception e) {
			}
			return views.get(position);
		}

		/**
		 * Nothing is removed, so pages stay attached to the pager once added.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

	}

	private class GuideOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			selectDot(position);
		}

	}

	private void initDots(int count) {
		for (int i = 0; i < count; i++) {
			ImageView guideDot = new ImageView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			guideDot.setLayoutParams(params);
			guideDot.setImageResource(R.drawable.dot1);
			// The dot's id is its page index (0 to count-1), which is how selectDot finds it.
			guideDot.setId(i);
			mDotsLayout.addView(guideDot);
		}
	}

	/**
	 * Marks the dot at position with dot2 and all the others with dot1. A position outside 0 to 3
	 * leaves every dot as dot1.
	 */
	public void selectDot(int position) {
		for (int i = 0; i < GUIDE_IMAGE_COUNT; i++) {
			if (i == position) {
				((ImageView) mDotsLayout.findViewById(i))
						.setImageResource(R.drawable.dot2);
			} else {
				((ImageView) mDotsLayout.findViewById(i))
						.setImageResource(R.drawable.dot1);
			}
		}
	}
}
