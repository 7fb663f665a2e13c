/*
 * Runs a looping three-page intro carousel together with a row of dot indicators. getCount reports
 * 60 pages and startPosition places the pager at 30, so the user can swipe many times in either
 * direction. Each position is reduced modulo 3 to pick the radio, list or offline content, and
 * onPageSelected applies the same reduction to light the matching dot.
 */
package com.lanrodex.arifzefen.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.arifzefen.R;

public class AuthPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Page indexes after reduction modulo COUNT; the same numbers index the dot children.
     */
    private static final int POS_RADIO = 0;
    private static final int POS_LIST = 1;
    private static final int POS_OFFLINE = 2;

    private static final int COUNT = 3;

    private Context context;
    private ImageView[] dotImages = new ImageView[COUNT];

    /**
     * dots must hold an ImageView child for each of the three pages, in page order. The
     * constructor lights the start page's dot itself, so the indicator is correct before any page
     * change is reported.
     */
    public AuthPagerAdapter(ViewGroup dots) {
        context = dots.getContext();

        dotImages[POS_OFFLINE] = (ImageView) dots.getChildAt(POS_OFFLINE);
        dotImages[POS_RADIO]   = (ImageView) dots.getChildAt(POS_RADIO);
        dotImages[POS_LIST]    = (ImageView) dots.getChildAt(POS_LIST);

        onPageSelected(startPosition());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The page is inflated without attaching and then added explicitly. The view itself is
        // returned as the page key, and isViewFromObject compares it by identity.
        View view = inflater.inflate(R.layout.page_auth, container, false);

        ImageView pageImage = view.findViewById(R.id.auth_page_image);
        TextView display = view.findViewById(R.id.auth_page_display);
        TextView heading = view.findViewById(R.id.auth_page_heading);

        // Position 31 gives 31 % 3 = 1, which is the list page.
        switch (position % COUNT) {
            case POS_RADIO:
                pageImage.setImageResource(R.drawable.icon_auth_radio);
                display.setText(R.string.auth_radio_title);
                heading.setText(R.string.auth_radio_text);
                break;

            case POS_LIST:
                pageImage.setImageResource(R.drawable.icon_auth_list);
                display.setText(R.string.auth_list_title);
                heading.setText(R.string.auth_list_text);
                break;

            case POS_OFFLINE:
                pageImage.setImageResource(R.drawable.icon_auth_offline);
                display.setText(R.string.auth_offline_title);
                heading.setText(R.string.auth_offline_text);
                break;
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Twenty copies of the three pages make the loop appear endless; positions 0 to 59 are
        // valid.
        return COUNT * 20;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < dotImages.length; i++) {
            // Position 31 gives 31 % 3 = 1, so only the list dot is active.
            dotImages[i].setImageResource(i == position % COUNT ? R.drawable.page_dot_active : R.drawable.page_dot);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /* NOP */
    }

    public int startPosition() {
        // 30 is a multiple of 3, so the pager starts on the radio page, with 30 pages behind it
        // and 29 ahead.
        return COUNT * 10;
    }

}
