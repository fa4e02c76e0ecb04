/*
 * Pages through the bitmaps in SharingCache and shows a "current/total" counter. The selected
 * image is pushed to the room by base64-encoding it and calling presentImage on a new background
 * thread. The first image is sent from onResume only while the cache's firstPresented flag is
 * false, so returning to this screen does not resend it. Every later page selection sends that
 * page's image. Success and failure of each send are only logged.
 */
package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.alto.client.application.AltoFragment;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.ResultListener;
import com.cisco.splunk.Log;

/**
 * This screen displays what is shared from the app to a client in the
 * room. The app can share bitmaps which previously have been taken from the screen
 * displayed by client or bitmaps which have been stored on the phone. The bitmaps
 * which are to be shared are extracted from the common {@link SharingCache}.
 */
public class ShareFragment extends AltoFragment {
    private final static String LOG_TAG = "Alto " + ShareFragment.class.getSimpleName();

    /**
     * Shows the one-based page number over the cache size, for example "3/5".
     */
    private TextView pageCounter;
    private ViewPager pager;
    private SharePagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        pageCounter = (TextView) view.findViewById(R.id.page_counter);
        pager = (ViewPager) view.findViewById(R.id.share_viewpager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position is zero-based, so position 2 in a cache of 5 reads "3/5".
                pageCounter.setText(position + 1 + "/" + getAltoClient().getSharingCache().size());
                shareBitmap(getAltoClient().getSharingCache().get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        adapter = new SharePagerAdapter();
        pager.setAdapter(adapter);
        pager.setKeepScreenOn(true);

        TypefaceUtil.setRegularTypefaceOnAllTextViews((ViewGroup) view);
        return view;
    }

    /**
     * Encoding and sending run off the UI thread. Each call starts its own thread, so quick swipes
     * can have several sends in flight with no ordering between them.
     */
    private void shareBitmap(final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                shareBitmap(bitmap, new ResultListener() {
                    @Override
                    public void ok() {
                        Log.d(LOG_TAG, "New image selected and shared successfully");
                    }

                    @Override
                    public void error(String errorMessage) {
                        Log.e(LOG_TAG, "New image selected but sharing failed: " + errorMessage);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pager != null && !getAltoClient().getSharingCache().isEmpty()) {
            // firstPresented stops a repeat send on every resume; SharingCache.clear resets it so
            // a newly loaded set is shared from its first image.
            if (adapter != null && !getAltoClient().getSharingCache().isFirstPresented()) {
                adapter.notifyDataSetChanged();
                // The counter and first send are set here because moving to item 0 when the pager
                // is already there does not fire onPageSelected.
                pageCounter.setText(1 + "/" + getAltoClient().getSharingCache().size());
                pager.setCurrentItem(0);
                shareBitmap(getAltoClient().getSharingCache().get(0));
                getAltoClient().getSharingCache().setFirstPresented(true);
            }
        }
    }

    private void shareBitmap(Bitmap bitmap, ResultListener resultListener) {
        Log.i(LOG_TAG, "Posting image with width * height: " + bitmap.getWidth() + " * " + bitmap.getHeight());
        // The whole bitmap is encoded to a base64 string before the request, which runs on the
        // caller's background thread.
        final String base64Image = Base64ImageEncoder.base64EncodeImage(bitmap);
        getAltoClient().presentImage(base64Image, resultListener);
    }

    private class SharePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return getAltoClient().getSharingCache().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getAltoApplication().getApplicationContext());
            // Each page shows the cached bitmap at its index as is, without zoom support.
            imageView.setImageBitmap(getAltoClient().getSharingCache().get(position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
