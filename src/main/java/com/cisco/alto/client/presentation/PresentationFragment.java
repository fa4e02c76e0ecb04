/*
 * Shows the snapshots held in the shared SnapshotCache as swipeable pages, one page per cached
 * entry, with a draggable PiP showing the newest snapshot. Cache additions and proximity-client
 * presentation changes both feed into the pager. When the user was already on the last page, or a
 * presentation starts, the pager moves to the newest page. The snapshot-cache and proximity
 * listeners are registered in onResume and removed in onPause, so these updates only arrive while
 * the fragment is resumed. User swipes between pages are reported to the session logger as back or
 * forward slides.
 */
package com.cisco.alto.client.presentation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.alto.client.application.AltoFragment;
import com.cisco.alto.client.application.TypefaceUtil;
import com.cisco.alto.client.dialer.ConversationsActivity;
import com.cisco.proximity.client.ProximityClientAdapter;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * This screen displays what is shared from a client in the
 * room to the app. The app can also get a bitmap of what is presented on the
 * screen displayed by client. The image which is displayed is retrieved from the
 * common {@link SnapshotCache}.
 */
public class PresentationFragment extends AltoFragment implements SnapshotCacheListener {
    private final static String LOG_TAG = "Alto " + PresentationFragment.class.getSimpleName();
    private ViewPager pager;
    private PresentationAdapter adapter;
    private PresentationPip presentationPip;
    private ProximityClientAdapter proximityClientAdapter;
    /**
     * Set when a user drag begins and cleared once that drag's settle has been handled, so scrolls
     * started by code are never logged as slides.
     */
    private boolean dragging;
    /**
     * Page index at the start of the current drag, compared with the settled page to tell a back
     * slide from a forward one.
     */
    private int pageOnDrag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presentation_fragment, container, false);

        pager = (ViewPager) view.findViewById(R.id.presentation_view);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePresentationPipVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //log to the session logger if user is sliding back or forward in presented slides
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragging = true;
                    pageOnDrag = pager.getCurrentItem();
                } else if (state == ViewPager.SCROLL_STATE_SETTLING && dragging) {
                    // Example: a drag starting on page 3 that settles on page 2 logs SlidingBack.
                    // Settling back on 3 logs nothing, and dragging is reset in both cases.
                    int currentPage = pager.getCurrentItem();
                    if (pageOnDrag > currentPage) {
                        Log.i(LOG_TAG, "SlideAction=SlidingBack");
                        getAltoClient().getSessionLogger().notifySlideBack();
                    } else if (pageOnDrag < currentPage) {
                        Log.i(LOG_TAG, "SlideAction=SlidingForward");
                        getAltoClient().getSessionLogger().notifySlideForward();
                    }
                    dragging = false;
                }
            }
        });

        adapter = new PresentationAdapter();
        pager.setAdapter(adapter);

        presentationPip = (PresentationPip) view.findViewById(R.id.presentation_pip);
        presentationPip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "SlideAction=GoToLatestSlide");
                getAltoClient().getSessionLogger().notifyGoToLatest();
                // Tapping the PiP jumps to the last cached snapshot, which is the image the PiP
                // itself shows.
                goToLatest(true);
            }
        });

        pager.setKeepScreenOn(true);

        // Snapshots may already be cached before this view exists; in that case the pager is
        // refreshed and moved to the last page straight away.
        if (getActivity() != null && !getAltoClient().getSnapshotCache().isEmpty()) {
            adapter.notifyDataSetChanged();
            goToLatest(true);
        }

        // Created once per view and only registered while resumed. A presentation start jumps to
        // the newest page, and both start and stop re-evaluate whether the PiP should show.
        proximityClientAdapter = new ProximityClientAdapter() {
            @Override
            public void presentationStateChanged(boolean started) {
                if (started) {
                    goToLatest(true);
                }
                updatePresentationPipVisibility();
            }
        };

        TypefaceUtil.setRegularTypefaceOnAllTextViews(container);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SnapshotCache snapshotCache = getAltoClient().getSnapshotCache();
        snapshotCache.addSnapshotCacheListener(this);
        // snapshotCacheAddedLast only reports later additions, so the PiP is primed here with the
        // current newest snapshot.
        if (presentationPip != null && !snapshotCache.isEmpty()) {
            presentationPip.setImageBitmap(snapshotCache.getLast().getBitmap());
        }
        updatePresentationPipVisibility();
        getAltoClient().addProximityClientListener(proximityClientAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so no cache or proximity callback touches the
        // views while paused.
        getAltoClient().getSnapshotCache().removeSnapshotCacheListener(this);
        getAltoClient().removeProximityClientListener(proximityClientAdapter);
    }

    @Override
    public void snapshotCacheAddedLast(int oldSize, boolean removedFirst) {
        presentationPip.setImageBitmap(getAltoClient().getSnapshotCache().getLast().getBitmap());
        // Must be computed against the old size before notifyDataSetChanged. Example: oldSize 5
        // with the pager on index 4 means the user was on the newest page, so the pager follows to
        // the new last page without smooth scrolling. A user looking at an older page stays where
        // they are.
        boolean wasCurrentPageLatest = isCurrentPageLatest(oldSize);
        adapter.notifyDataSetChanged();
        if (wasCurrentPageLatest) {
            goToLatest(false);
        }
    }

    /**
     * @return the bitmap of the currently visible image if there is one, otherwise null
     */
    public Bitmap getCurrentBitmap() {
        Bitmap bitmap = null;
        // Returns null when the view is not created, the fragment is detached, or the cache is
        // empty; otherwise it returns the entry at the pager's current index.
        if (pager != null && pager.getCurrentItem() != -1 && getActivity() != null && !getAltoClient().getSnapshotCache().isEmpty()) {
            bitmap = getAltoClient().getSnapshotCache().get(pager.getCurrentItem()).getBitmap();
        }
        return bitmap;
    }

    /**
     * Each page is a zoomable image view tagged with its snapshot id, which lets pages be matched
     * to cache entries after the cache changes.
     */
    private class PresentationAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {
            // Looks the page's snapshot id up in the cache so pages keep their content when
            // entries shift position. An id that is no longer cached returns POSITION_NONE, making
            // the pager destroy that page.
            String bitmapId = ((BitmapImageViewTouch) object).getBitmapId();
            SnapshotCache snapshotCache = getAltoClient().getSnapshotCache();
            for (int i = 0; i < snapshotCache.size(); i++) {
                if (bitmapId.equals(snapshotCache.get(i).getId())) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return getAltoClient().getSnapshotCache().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            BitmapImageViewTouch photoView = new BitmapImageViewTouch(getAltoApplication().getApplicationContext());
            photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            photoView.setImageBitmap(getAltoClient().getSnapshotCache().get(position).getBitmap());
            photoView.setBitmapId(getAltoClient().getSnapshotCache().get(position).getId());
            photoView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    // A single tap toggles the conversation menu. getActivity is null once
                    // detached, so the tap is ignored then.
                    ConversationsActivity conversationsActivity = (ConversationsActivity) getActivity();
                    if (conversationsActivity != null)
                        conversationsActivity.getMenuController().toggleVisibility();
                }
            });
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private void goToLatest(boolean smoothScroll) {
        // The newest snapshot is always at index size - 1.
        pager.setCurrentItem(getAltoClient().getSnapshotCache().size() - 1, smoothScroll);
    }

    private boolean isCurrentPageLatest() {
        return isCurrentPageLatest(getAltoClient().getSnapshotCache().size());
    }

    private boolean isCurrentPageLatest(int listSize) {
        // An empty cache counts as being on the latest page.
        return listSize == 0 || pager.getCurrentItem() == listSize - 1;
    }

    private void updatePresentationPipVisibility() {
        // The PiP shows only while a presentation is running and the user is viewing an older
        // page, since on the latest page it would duplicate the main image.
        if (isCurrentPageLatest() && getAltoClient().isPresenting())
            presentationPip.setVisibility(View.GONE);
        else if (getAltoClient().isPresenting())
            presentationPip.setVisibility(View.VISIBLE);
        else
            presentationPip.setVisibility(View.GONE);
    }
}
