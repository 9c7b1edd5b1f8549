/*
 * Runs the five-page onboarding walkthrough: a ViewPager of WalkthroughPageFragment pages with dot
 * indicators, a parallax background and Skip/Continue buttons. Page scrolling feeds a percentage
 * into the parallax background. Page selection updates the dots and the Continue label, and
 * Continue advances until the last page, where it falls through to the same exit as Skip. That
 * exit records that the walkthrough was skipped and hands the keychain fragment to the fragment
 * helper; on a first run with no stored device it also passes the device-search fragment. When
 * state is saved, a snapshot of the screen is laid over it as a still image until the fragment
 * resumes.
 */
package eu.syderio.keychain.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;
import eu.syderio.keychain.controls.ParallaxBackground;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;

import java.util.List;

public class WalkthroughFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private Button btn_skip;
    private Button btn_continue;
    /**
     * One dot per page, in page order; onPageSelected indexes this array by page position, so its
     * length must match the adapter's count of 5.
     */
    private View[] indicators;
    /**
     * Overlay that shows the screen snapshot taken in onSaveInstanceState; onResume hides it
     * again.
     */
    private ImageView ivForeground;
    /**
     * Holds the snapshot bitmap only during onSaveInstanceState and is cleared right after it is
     * handed to ivForeground.
     */
    private Bitmap bg;
    private ParallaxBackground parallaxBackground;
    /**
     * Created in onViewStateRestored before the page listener is added, so onPageScrolled can read
     * its count.
     */
    private WalkthroughPagerAdapter adapter;
    private ViewGroup vgFooter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and click listeners; the pager, adapter and background are set up in
        // onViewStateRestored, which runs after this each time the view is created.
        View view = inflater.inflate(R.layout.walkthrough, container, false);
        viewPager=(ViewPager)Assets.findViewById(view,R.id.viewPager);
        vgFooter=(ViewGroup)Assets.findViewById(view,R.id.vgFooter);
        btn_skip=(Button)Assets.findViewById(view,R.id.btn_skip);
        btn_continue=(Button)Assets.findViewById(view,R.id.btn_continue);
        parallaxBackground=(ParallaxBackground)Assets.findViewById(view,R.id.masterBackground);
        ivForeground=(ImageView)Assets.findViewById(view,R.id.ivForeground);
        // Five indicator ids, matching the five pages the adapter returns.
        int[] indicatorResIds={R.id.indicator_1,R.id.indicator_2,R.id.indicator_3,R.id.indicator_4,R.id.indicator_5};
        indicators=new View[indicatorResIds.length];
        for(int i=0;i<indicatorResIds.length;++i){
            indicators[i]=Assets.findViewById(view,indicatorResIds[i]);
        }

        Assets.setOnClickListener(this, btn_continue, btn_skip);
        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The child fragment manager makes the page fragments children of this fragment instead of
        // the activity.
        adapter=new WalkthroughPagerAdapter(getChildFragmentManager());
        viewPager.addOnPageChangeListener(this);
        // true asks the pager to draw pages in reverse order while the transformer scales and
        // shifts them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setAdapter(adapter);
        // Always starts at the first page without animation, also after state is restored.
        viewPager.setCurrentItem(0, false);


        // Decoding is posted to the view's message queue, so it runs after this lifecycle callback
        // returns.
        parallaxBackground.post(new Runnable() {
            @Override
            public void run() {
                Bitmap walkthrough_bg=BitmapFactory.decodeResource(getResources(), R.drawable.walkthrough_bg);
                parallaxBackground.setBackgroundDrawable(new BitmapDrawable(getResources(),walkthrough_bg));
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Removes the snapshot overlay laid over the screen in onSaveInstanceState.
        ivForeground.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Draws the whole fragment view into a bitmap and shows it in ivForeground, so a still
            // copy covers the live views after state is saved. A view with zero width or height
            // makes Bitmap.createBitmap throw, which the catch below absorbs.
            bg = loadBitmapFromView(getView());
            BitmapDrawable bd = new BitmapDrawable(bg);
            ivForeground.setImageDrawable(bd);
            ivForeground.setVisibility(View.VISIBLE);

            // Only the field is cleared; the drawable set above still holds the bitmap.
            bg = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                skip();
                break;
            case R.id.btn_continue:
                next();
                break;
            default:
                break;
        }
    }

    /**
     * Exits the walkthrough; reached from the Skip button and from Continue on the last page. Any
     * exception is printed and swallowed, so a failure leaves the user on the walkthrough.
     */
    private void skip(){
        try {
            // firstUse ends up as the negation of isWalkthroughSkipped(): the condition below,
            // !x==false, is true exactly when x is true.
            boolean firstUse;
            PreferenceHelper preferenceHelper=new PreferenceHelper(getActivity());
            /**
             * User has skipped the walkthrough in the past before - so it isnt their first time.
             */
            if (!preferenceHelper.isWalkthroughSkipped()==false){
                firstUse=false;
            }else{
                firstUse=true;
            }
            /**
             * On first use, go to the device search only if no device is stored yet.
             */
            boolean isFirstRun=false;
            // The database is opened only on first use; a device list of size 0 marks a first run.
            if (firstUse) {
                DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
                List<String> deviceList = databaseHelper.getDeviceList();
                databaseHelper.close();
                isFirstRun = deviceList.size() <= 0;
            }
            // Set before navigating, so every later exit skips the database check even if the
            // navigation below throws.
            preferenceHelper.setWalkthroughSkipped(true);

            Bundle args = new Bundle();

            if (isFirstRun) {
                getMainActivity().getFragmentHelper().replacePageWithHistorySetup(
                        KeychainFragment.class,
                        SearchDeviceFragment.class,
                        args);
            } else {
                getMainActivity().getFragmentHelper().changePage(KeychainFragment.class, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Advances one page with animation, or exits through skip() on the last page. Example: on page
     * 3 of indices 0..4, nextPosition is 4 and the pager scrolls; on page 4 it is 5, not below the
     * count of 5, so skip() runs.
     */
    private void next(){
        // These guards cover a click arriving before the pager or its adapter is set up.
        if (viewPager==null) return;
        if (viewPager.getAdapter()==null) return;
        int nextPosition=viewPager.getCurrentItem()+1;
        if (nextPosition<viewPager.getAdapter().getCount()){
            viewPager.setCurrentItem(nextPosition, true);
        }else{
            skip();
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Maps the scroll position to a percentage of the whole strip: position 2 with offset 0.5
        // over 5 pages gives (2.5*100)/5 = 50. The cast truncates, so 50.8 becomes 50, and the
        // last page sits at 4*100/5 = 80.
        int totalpages = adapter.getCount();
        float finalPercentage = ((position + positionOffset) * 100) / totalpages;
        int computed=(int)finalPercentage;

        setBackgroundX(computed);

    }

    private void setBackgroundX(int finalPercentage){
        parallaxBackground.setPercent(finalPercentage);
    }

    @Override
    public void onPageSelected(int position) {
       // Only the dot at the selected position is filled; the Continue label switches to Start at
       // index 4, the last of the five pages, where next() also hands over to skip().
       if (indicators!=null) {
           for (int i = 0; i < indicators.length; i++) {
               indicators[i].setBackgroundResource(i == position ? R.drawable.shape_circle_fill : R.drawable.shape_circle_unfill);
           }
           btn_continue.setText(position < 4 ? R.string.btn_NEXT : R.string.btn_START);
       }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * position is the page's offset from the centre in page widths: 0 is centred, -1 and 1 are one
     * page to either side.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // a页滑动至b页 ； a页从 0.0 ~ -1 ；b页从1 ~ 0.0
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // scaleFactor is max(0.85, 1 - |position|), so 0.1 gives 0.9 and 0.5 is clamped to
                // 0.85. The margins are the space freed by shrinking: a 1080x1920 page at 0.9
                // frees 54 px horizontally and 96 px vertically per side.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left pages shift right and right pages shift left by horzMargin - vertMargin/2,
                // 54 - 48 = 6 px in that example, pulling neighbours toward the centre.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // In the same example this is (1080 - 972) + (1920 - 1728)/-2 = 108 - 96 = 12 px
                // down. The alpha below then runs linearly from 0.5 at the minimum scale to 1 at
                // full size; scale 0.9 gives 0.5 + (0.05/0.15)*0.5 ≈ 0.67.
                view.setTranslationY((int)Math.ceil((pageWidth-pageWidth*scaleFactor) +(pageHeight-pageHeight*scaleFactor)/-2 ));

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            }else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }




    /**
     * Back always goes to the keychain screen with the device_address argument and returns true so
     * the press counts as handled, even when the page change throws.
     */
    @Override
    public boolean onBackPressed() {
        try{
            Bundle args = new Bundle();
            args.putString("device_address", deviceAddress);
            getMainActivity().getFragmentHelper().changePage(KeychainFragment.class, args);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Lays the view out at its current size at the origin and draws it into a new ARGB_8888 bitmap
     * of the same size, 4 bytes per pixel.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getWidth(), v.getHeight());
        v.draw(c);
        return b;
    }

    /**
     * FragmentPagerAdapter calls getItem only when the child manager has no fragment for that
     * index yet, so each page is built once per manager.
     */
    public class WalkthroughPagerAdapter extends FragmentPagerAdapter {



        public WalkthroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            WalkthroughPageFragment fragment;
            // Indices 0 to 3 each get their own title, description and image; any other index, in
            // practice 4, gets the fifth set, which WalkthroughPageFragment treats as the last
            // page.
            switch(position) {
                case 0:
                    fragment = WalkthroughPageFragment.newInstance(getActivity(), position,R.string.walkthrough_title_1,R.string.walkthrough_description_1,R.drawable.walkthrough_image_1,R.drawable.ic_vpn_key_black_48px);
                    break;
                case 1:
                    fragment = WalkthroughPageFragment.newInstance(getActivity(), position,R.string.walkthrough_title_2,R.string.walkthrough_description_2,R.drawable.walkthrough_image_2,R.drawable.ic_vpn_key_black_48px);
                    break;
                case 2:
                    fragment = WalkthroughPageFragment.newInstance(getActivity(), position,R.string.walkthrough_title_3,R.string.walkthrough_description_3,R.drawable.walkthrough_image_3,R.drawable.ic_vpn_key_black_48px);
                    break;
                case 3:
                    fragment = WalkthroughPageFragment.newInstance(getActivity(), position,R.string.walkthrough_title_4,R.string.walkthrough_description_4,R.drawable.walkthrough_image_4,R.drawable.ic_vpn_key_black_48px);
                    break;
                default:
                    fragment = WalkthroughPageFragment.newInstance(getActivity(), position,R.string.walkthrough_title_5,R.string.walkthrough_description_5,R.drawable.walkthrough_image_,R.drawable.ic_vpn_key_black_48px);
                    break;
            }
            return fragment;


        }

        @Override
        public int getCount() {
            // Must stay in step with the five indicator ids and the index-4 checks in
            // onPageSelected and WalkthroughPageFragment.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            if (object instanceof WalkthroughFragment){

            }

            return super.isViewFromObject(view, object);
        }
    }


}
