/*
 * Shows a full-screen, swipeable guide of four pages, either the first-time guide or a second
 * guide chosen by an intent extra, and on pause records whether the guide should be shown again at
 * startup. PageAdapter creates one PageFragment per FragmentInfo, and each fragment's arguments
 * carry its layout id, its page index and a map from image view ids to MatrixInfo. While the pager
 * scrolls, the activity's listener turns the scroll into a distance relative to the current page
 * and sends it as a message, and each page's handler shifts its images by one and a half times
 * that distance, giving a parallax effect. Pages also talk back through messages: a next button
 * sends a message that the activity's fad7Messenger answers by moving to the following page.
 */
package app.activities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.AmateurViewPager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.R;
import app.fragments.BaseFragment;
import app.utils.AppSettings;
import app.widgets.ViewPagerIndicator;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.utils.Views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An intro about this app for first-time users.
 */
public class FirstTimeGuideActivity extends BaseActivity {

    /**
     * Set as the default result when the first-time guide opens, so closing that guide with back
     * still reports it; the finish image also finishes with it.
     */
    public static final int RESULT_GET_STARTED = RESULT_FIRST_USER;
    /**
     * Returned when a page's got-it command closes the guide.
     */
    public static final int RESULT_GOT_IT      = RESULT_FIRST_USER + 1;

    /**
     * Values of EXTRA_GUIDE; onCreate treats any other value as FIRST_TIME_GUIDE, while
     * IntentBuilder.setGuide ignores it.
     */
    public static final int FIRST_TIME_GUIDE = 0;
    public static final int NETFLIX_GUIDE    = 1;
    /**
     * Hides the status and navigation bars and uses sticky immersive mode, where a swipe only
     * shows the bars for a moment.
     */
    public static final int SYSTEM_UI_VISIBILITY_FLAGS = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Task id that PageAdapter gives every page fragment; getMessenger and fad7Messenger match on
     * it to tell page messages from others.
     */
    private static final int TASK_ID_PAGE_FRAGMENT = 99;

    private ViewPager          pager;
    private ViewPagerIndicator pagerIndicator;
    /**
     * Its state is loaded from AppSettings in onResume and written back in onPause.
     */
    private CompoundButton     checkBoxShowAtStartup;

    /**
     * Receives messages from page fragments, handed out by getMessenger to requesters whose task
     * id is TASK_ID_PAGE_FRAGMENT.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad, int taskId, Message msg) {
            super.handleMessage(fad, taskId, msg);

            switch (taskId) {
                case TASK_ID_PAGE_FRAGMENT: {
                    switch (msg.what) {
                        case PageFragment.MSG_NEXT_BUTTON_CLICKED: {
                            int currentIndex = pager.getCurrentItem();
                            // On the last page a next click does nothing; otherwise the pager
                            // moves on one page with a smooth scroll.
                            if (currentIndex < pager.getAdapter().getCount() - 1)
                                pager.setCurrentItem(currentIndex + 1, true);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    });

    /**
     * Converts the pager's scroll values, which are relative to the leftmost visible page, into a
     * scroll relative to the current item.
     */
    private final ViewPager.OnPageChangeListener pagerOnPageChangeListener
            = new AmateurViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            final int currentIndex = pager.getCurrentItem();
            final float offset;
            // Dragging back toward an earlier page: the current page has moved right by the page
            // width minus positionOffsetPixels, and the width is recovered as positionOffsetPixels
            // / positionOffset. With a 1000 px page and positionOffset 0.3, pixels become -(300 /
            // 0.3 - 300) = -700 and offset 0.7.
            if (position < currentIndex) {
                offset = 1 - positionOffset;
                positionOffsetPixels = (int) -((float) positionOffsetPixels / positionOffset - positionOffsetPixels);
            } else if (position == currentIndex) {
                offset = positionOffset;
            } else {
                offset = positionOffset + 1;
                positionOffsetPixels = (int) ((float) positionOffsetPixels / positionOffset + positionOffsetPixels);
            }

            /* Tell the pages the current item and the scrolled pixels, relative to it. */
            Message msg = Message.obtain(null, PageFragment.MSG_PAGE_SCROLLED);
            // arg1 tells each page which item is current, arg2 carries the converted pixels that
            // the page handler multiplies by X_TRANSLATION_FACTOR, and obj carries the offset as a
            // Float.
            msg.arg1 = currentIndex;
            msg.arg2 = positionOffsetPixels;
            msg.obj = offset;
            sendMessageToMessengers(msg);
        }
    };

    /**
     * Handles only the skip command; page commands go through PageFragment's own listener.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cmd__skip:
                    // Replaces any result set in onCreate with RESULT_CANCELED before finishing.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The builder is configured before super.onCreate, so the layout id and toolbar choice are
        // in place when the base class's onCreate runs.
        assignIntentBuilder().setUseToolbarAsActionBar(false).setLayoutId(R.layout.activity__first_time_guide);

        super.onCreate(savedInstanceState);

        // setSystemUiVisibility exists from API level 11, so older devices keep their normal bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getRootView().setSystemUiVisibility(SYSTEM_UI_VISIBILITY_FLAGS);

        pager = Views.findViewById(this, R.id.pager);
        pagerIndicator = Views.findViewById(this, R.id.pager_indicator);
        checkBoxShowAtStartup = Views.findViewById(this, R.id.check_box__show_at_startup);

        PageAdapter adapter;
        // The default label shares the first-time branch, so a missing or unknown guide value
        // shows the first-time guide.
        switch (getIntent().getIntExtra(EXTRA_GUIDE, FIRST_TIME_GUIDE)) {
            default:
            case FIRST_TIME_GUIDE:
                adapter = new PageAdapter(getSupportFragmentManager(), buildFirstTimeGuideFragmentInfoList());
                // Only this guide sets a result up front; for the other guide the activity's
                // default result remains.
                setResult(RESULT_GET_STARTED);
                break;
            case NETFLIX_GUIDE:
                adapter = new PageAdapter(getSupportFragmentManager(), buildNetflixGuideFragmentInfoList());
                break;
        }
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pagerOnPageChangeListener);
        pagerIndicator.setViewPager(pager);

        // The check box shows unless the intent explicitly carries false; IntentBuilder.setGuide
        // passes false for the second guide.
        checkBoxShowAtStartup.setVisibility(getIntent().getBooleanExtra(EXTRA_SHOW_CHECK_BOX_SHOW_AT_STARTUP, true)
                ? View.VISIBLE : View.GONE);

        findViewById(R.id.cmd__skip).setOnClickListener(commandViewsOnClickListener);

        // onCreate runs on the UI thread, so runOnUiThread executes this at once rather than
        // posting it; opening the guide once clears the first-time flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppSettings.setFirstTime(getContext(), false);
            }
        });
    }

    @Override
    protected void onResume() {
        // Loaded on each resume, so the box reflects the stored setting whenever the guide returns
        // to the front.
        checkBoxShowAtStartup.setChecked(AppSettings.shouldShowQuickGuideAtStartup(this));
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the choice persists however the guide is left, including skip
        // and back.
        AppSettings.setShowQuickGuideAtStartup(this, checkBoxShowAtStartup.isChecked());
    }

    @Override
    public Messenger getMessenger(Fad7 requester) {
        switch (requester.getTaskId()) {
            case TASK_ID_PAGE_FRAGMENT:
                return fad7Messenger;
            default:
                return super.getMessenger(requester);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ActivityWithFragments.FragmentInfo<PageFragment>> buildFirstTimeGuideFragmentInfoList() {
        final List<ActivityWithFragments.FragmentInfo<PageFragment>> result = new ArrayList<>();

        Bundle args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__first_time_guide__fragment_0);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        SparseArray<MatrixInfo> matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_2, new MatrixInfo(0.05f, 0f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__first_time_guide__fragment_1);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_1, new MatrixInfo(0.5f, 0f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__first_time_guide__fragment_2);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_1, new MatrixInfo(0.5f, -0.82f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__first_time_guide__fragment_3);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_1, new MatrixInfo(0.5f, -0.815f, true));
        matrixInfoMap.put(R.id.image_2, new MatrixInfo(0.5f, -0.3f, false));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<ActivityWithFragments.FragmentInfo<PageFragment>> buildNetflixGuideFragmentInfoList() {
        final List<ActivityWithFragments.FragmentInfo<PageFragment>> result = new ArrayList<>();

        Bundle args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__netflix_guide__fragment_0);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        SparseArray<MatrixInfo> matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_2, new MatrixInfo(0.5f, -0.5f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__netflix_guide__fragment_1);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_2, new MatrixInfo(0.5f, -0.38897f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__netflix_guide__fragment_2);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_2, new MatrixInfo(0.5f, -0.0989f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        args = new Bundle();
        args.putInt(PageFragment.EXTRA_LAYOUT_ID, R.layout.activity__netflix_guide__fragment_3);
        args.putInt(PageFragment.EXTRA_PAGE_INDEX, result.size());
        matrixInfoMap = new SparseArray<>();
        matrixInfoMap.put(R.id.image_2, new MatrixInfo(0.5f, -0.5f, true));
        args.putSparseParcelableArray(PageFragment.EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO, matrixInfoMap);
        result.add(new ActivityWithFragments.FragmentInfo(PageFragment.class, args));

        return result;
    }

    // -- PRIVATE CLASSES --

    private class PageAdapter extends AmateurFragmentStatePagerAdapter {

        /**
         * Indexed by pager position in getItem and sized in getCount.
         */
        private final List<ActivityWithFragments.FragmentInfo<PageFragment>> fragmentInfoList;

        public PageAdapter(FragmentManager fm, List<ActivityWithFragments.FragmentInfo<PageFragment>> fragmentInfoList) {
            super(fm);
            this.fragmentInfoList = fragmentInfoList;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment from the stored FragmentInfo, adds the parent
            // activity as its messenger provider and tags it with TASK_ID_PAGE_FRAGMENT, which is
            // what routes its next-button messages to fad7Messenger.
            return fragmentInfoList.get(position).newFragment().addMessengerProviderAsParentActivity()
                    .setTaskId(TASK_ID_PAGE_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragmentInfoList.size();
        }

    }//PageAdapter

    // -- PRIVATE STATIC FIELDS --

    private static final String CLASSNAME = FirstTimeGuideActivity.class.getName();

    /**
     * Extra keys are prefixed with the class name so they do not clash with other extras on the
     * same intent.
     */
    public static final String EXTRA_GUIDE = CLASSNAME + ".GUIDE";
    public static final String EXTRA_SHOW_CHECK_BOX_SHOW_AT_STARTUP = CLASSNAME + ".SHOW_CHECK_BOX_SHOW_AT_STARTUP";

    // -- PUBLIC CLASSES --

    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        public static IntentBuilder newBuilder(Context context) {
            return new IntentBuilder(context);
        }

        /**
         * Private, so instances come from newBuilder; the builder always targets
         * FirstTimeGuideActivity.
         */
        private IntentBuilder(Context context) {
            super(context, FirstTimeGuideActivity.class);
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setGuide(int guide) {
            switch (guide) {
                case FIRST_TIME_GUIDE:
                case NETFLIX_GUIDE:
                    getIntent().putExtra(FirstTimeGuideActivity.EXTRA_GUIDE, guide);
                    setShowCheckBoxShowAtStartup(guide == FIRST_TIME_GUIDE);
                    break;
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setShowCheckBoxShowAtStartup(boolean showCheckBoxShowAtStartup) {
            getIntent().putExtra(EXTRA_SHOW_CHECK_BOX_SHOW_AT_STARTUP, showCheckBoxShowAtStartup);
            return (T) this;
        }

    }//IntentBuilder

    /**
     * One guide page: inflates the layout named in its arguments, collects its image views and, on
     * each page-scroll message, repositions those images through image matrices.
     */
    public static class PageFragment extends BaseFragment {

        private static final String CLASSNAME = PageFragment.class.getName();

        public static final String EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO
                = CLASSNAME + ".MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO";
        public static final String EXTRA_LAYOUT_ID                        = CLASSNAME + ".LAYOUT_ID";
        public static final String EXTRA_PAGE_INDEX                       = CLASSNAME + ".PAGE_INDEX";

        /**
         * Sent to the messenger providers when cmd__next is clicked; fad7Messenger checks it in
         * msg.what.
         */
        public static final int MSG_NEXT_BUTTON_CLICKED = 0;
        public static final int MSG_PAGE_SCROLLED = 0;

        /**
         * Images move one and a half times as far as the page with the opposite sign, so a 300 px
         * scroll moves the current page's images by -450 px.
         */
        private static final float X_TRANSLATION_FACTOR = -1.5f;

        /**
         * Image views found in onCreateView, each mapped to its base matrix; a null value means
         * the base matrix is not yet computed, which waits until the view has a width.
         */
        private final Map<ImageView, Matrix> mapImageViewsMatrixes = new HashMap<>();
        private final Messenger messenger = new Messenger(new Handler() {

            // Read from the arguments on the first scroll message and kept afterwards.
            private SparseArray<MatrixInfo> mapImageViewIdsToMatrixInfo;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_PAGE_SCROLLED: {
                        final int pageIndex = getArguments().getInt(EXTRA_PAGE_INDEX);
                        final int position = msg.arg1;
                        final int positionOffsetPixels = msg.arg2;

                        if (mapImageViewIdsToMatrixInfo == null)
                            mapImageViewIdsToMatrixInfo = getArguments().getSparseParcelableArray(
                                    EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO);

                        for (ImageView imageView : mapImageViewsMatrixes.keySet()) {
                            final int imageViewWidth = imageView.getWidth();
                            if (imageViewWidth == 0) {
                                /* Ignore if the view width hasn't been measured yet. */
                                continue;
                            }
                            Matrix matrix = mapImageViewsMatrixes.get(imageView);
                            final MatrixInfo matrixInfo = mapImageViewIdsToMatrixInfo != null
                                    ? mapImageViewIdsToMatrixInfo.get(imageView.getId()) : null;
                            // The base matrix is computed once per image and cached in
                            // mapImageViewsMatrixes; later messages reuse it.
                            if (matrix == null) {
                                final Drawable imageDrawable = imageView.getDrawable();
                                int bitmapWidth = imageDrawable.getIntrinsicWidth();
                                // image_0 and image__finish are centred; every other image is
                                // placed by its MatrixInfo.
                                switch (imageView.getId()) {
                                    case R.id.image_0:
                                    case R.id.image__finish: {
                                        /* We will center these images. */
                                        final int imageViewHeight = imageView.getHeight();
                                        int bitmapHeight = imageDrawable.getIntrinsicHeight();

                                        // Fits the drawable inside the view but only ever scales
                                        // down. With a 500 x 800 view and a 1000 x 400 drawable,
                                        // scale is min(0.5, 2.0) = 0.5, the drawable becomes 500 x
                                        // 200 and it is translated by (0, 300).
                                        final float scale = Math.min((float) imageViewWidth / (float) bitmapWidth
                                                , (float) imageViewHeight / (float) bitmapHeight);

                                        matrix = new Matrix();
                                        if (scale < 1) {
                                            bitmapWidth = (int) ((float) bitmapWidth * scale);
                                            bitmapHeight = (int) ((float) bitmapHeight * scale);
                                            matrix.postScale(scale, scale);
                                        }
                                        matrix.postTranslate((imageViewWidth - bitmapWidth) / 2f,
                                                (imageViewHeight - bitmapHeight) / 2f);
                                        break;
                                    }
                                    default: {
                                        matrix = new Matrix();
                                        // Horizontal start is the view width times
                                        // imageViewXTranslateFactor plus the drawable width times
                                        // bitmapXTranslateFactor. For MatrixInfo(0.5f, -0.82f)
                                        // with a 1000 px view and a 2000 px drawable that is 500 -
                                        // 1640 = -1140 px.
                                        matrix.postTranslate((imageViewWidth * matrixInfo.imageViewXTranslateFactor)
                                                + (bitmapWidth * matrixInfo.bitmapXTranslateFactor), 0);
                                        // Images without effects get their matrix once here and
                                        // are then skipped by the check below, so they never move
                                        // with scrolling.
                                        if (!matrixInfo.useEffects)
                                            imageView.setImageMatrix(matrix);
                                        break;
                                    }
                                }//switch
                                mapImageViewsMatrixes.put(imageView, matrix);
                            }

                            if (matrixInfo != null && !matrixInfo.useEffects) continue;

                            // The scroll shift goes on a copy, so the cached base matrix stays the
                            // reference for every message.
                            final Matrix matrixCopy = new Matrix(matrix);

                            // Pages before the current one add one and a half view widths to the
                            // left on top of the scroll shift, and pages after it add the same to
                            // the right. With a 1000 px view and a scroll of 1300 px, the next
                            // page's images move by -1950 + 1500 = -450 px.
                            if (pageIndex < position) {
                                matrixCopy.postTranslate(((float) positionOffsetPixels * X_TRANSLATION_FACTOR)
                                        - (imageViewWidth * Math.abs(X_TRANSLATION_FACTOR)), 0);
                            } else if (pageIndex == position) {
                                matrixCopy.postTranslate((float) positionOffsetPixels * X_TRANSLATION_FACTOR, 0);
                            } else {
                                matrixCopy.postTranslate(((float) positionOffsetPixels * X_TRANSLATION_FACTOR)
                                        + (imageViewWidth * Math.abs(X_TRANSLATION_FACTOR)), 0);
                            }

                            imageView.setImageMatrix(matrixCopy);
                        }//for

                        break;
                    }//MSG_PAGE_SCROLLED
                }//switch
            }
        });

        /**
         * Returns null when the fragment is hosted by another activity or is not attached.
         */
        protected FirstTimeGuideActivity getFirstTimeGuideActivity() {
            final FragmentActivity activity = getActivity();

            if (activity instanceof FirstTimeGuideActivity)
                return (FirstTimeGuideActivity) activity;
            return null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout id comes from the arguments built by the two list builders.
            final int layoutId = getArguments().getInt(EXTRA_LAYOUT_ID);

            final View rootView = inflater.inflate(layoutId, container, false);

            // Every entry starts with a null matrix, so the scroll handler computes its base
            // matrix on first use.
            mapImageViewsMatrixes.put((ImageView) rootView.findViewById(R.id.image_0), null);

            // Not every layout has a finish image; when present it is moved by scrolls and closes
            // the guide when clicked.
            ImageView imageFinish = Views.findViewById(rootView, R.id.image__finish);
            if (imageFinish != null) {
                mapImageViewsMatrixes.put(imageFinish, null);

                imageFinish.setOnClickListener(commandViewsOnClickListener);
            }

            // Each id in the MatrixInfo map is added too, so the handler moves exactly image_0,
            // the finish image and the listed ids.
            final SparseArray<Parcelable> sparseArray = getArguments()
                    .getSparseParcelableArray(EXTRA_MAP_IMAGE_VIEW_IDS_TO_MATRIX_INFO);
            if (sparseArray != null) {
                for (int i = 0; i < sparseArray.size(); i++) {
                    mapImageViewsMatrixes.put((ImageView) rootView.findViewById(sparseArray.keyAt(i)), null);
                }
            }

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // cmd__next and cmd__got_it are optional in each layout; only the views found get the
            // listener.
            for (int id : new int[]{R.id.cmd__next, R.id.cmd__got_it}) {
                View cmdView = view.findViewById(id);
                if (cmdView != null)
                    cmdView.setOnClickListener(commandViewsOnClickListener);
            }

            /* *** HANDLE MESSENGER AFTER THE FRAGMENT IS CREATED VIEW *** */
            getAwf().addMessengers(messenger);
        }

        /**
         * Removes the messenger that onViewCreated added, pairing the registration with the
         * fragment's life.
         */
        @Override
        public void onDestroy() {
            getAwf().removeMessengers(messenger);
            super.onDestroy();
        }

        /**
         * Finish image and got-it close the activity with RESULT_GET_STARTED or RESULT_GOT_IT;
         * next sends MSG_NEXT_BUTTON_CLICKED to the messenger providers so the activity can turn
         * the page.
         */
        private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.image__finish:
                        PageFragment.this.finishActivity(RESULT_GET_STARTED);
                        break;
                    case R.id.cmd__got_it:
                        PageFragment.this.finishActivity(RESULT_GOT_IT);
                        break;
                    case R.id.cmd__next: {
                        PageFragment.this.sendMessageToMessengerProviders(MSG_NEXT_BUTTON_CLICKED);
                        break;
                    }
                }//switch
            }
        };

    }//PageFragment

    /**
     * Starting horizontal placement of one image and whether it follows scrolling; it is
     * Parcelable because it travels in fragment argument bundles through putSparseParcelableArray.
     */
    private static class MatrixInfo implements Parcelable {

        /**
         * Multiplied by the image view's width.
         */
        public final float   imageViewXTranslateFactor;
        /**
         * Multiplied by the drawable's intrinsic width; negative values shift the image left.
         */
        public final float   bitmapXTranslateFactor;
        /**
         * When false the image keeps its base matrix and ignores scroll messages.
         */
        public final boolean useEffects;

        public MatrixInfo(float imageViewXTranslateFactor, float bitmapXTranslateFactor, boolean useEffects) {
            this.imageViewXTranslateFactor = imageViewXTranslateFactor;
            this.bitmapXTranslateFactor = bitmapXTranslateFactor;
            this.useEffects = useEffects;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor: two floats, then the flag as an
            // int.
            dest.writeFloat(imageViewXTranslateFactor);
            dest.writeFloat(bitmapXTranslateFactor);
            dest.writeInt(useEffects ? 1 : 0);
        }

        protected MatrixInfo(Parcel in) {
            this.imageViewXTranslateFactor = in.readFloat();
            this.bitmapXTranslateFactor = in.readFloat();
            // Only 1 reads as true, matching the 1 written for true.
            useEffects = in.readInt() == 1;
        }

        /**
         * Rebuilds MatrixInfo when an arguments bundle holding it is unparcelled.
         */
        public static final Parcelable.Creator<MatrixInfo> CREATOR = new Parcelable.Creator<MatrixInfo>() {
            @Override
            public MatrixInfo createFromParcel(Parcel source) {
                return new MatrixInfo(source);
            }

            @Override
            public MatrixInfo[] newArray(int size) {
                return new MatrixInfo[size];
            }
        };

    }//MatrixInfo

}
