/*
 * Runs the onboarding screen: a pager of six titled image slides followed by a last page whose
 * button opens sign-in. A row of seven dots is rebuilt whenever a page is selected, to highlight
 * the current one. Back sends the whole task to the background. An optional "code" extra shows an
 * error dialog on top of the pager.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.screens.BaseActivity;

import com.beldario.captain.R;

public class GetStartedActivity extends BaseActivity {

    public String[] sliderTitles;
    public int[] sliderImages;
    public ViewPager viewPager;
    public LinearLayout dotsLayout;
    public SliderAdapter pagerAdapter;
    public TextView[] dotViews;

    /**
     * Rebuilds all seven dots from scratch on each call and colours the one at pos as active; for
     * example, pos 3 highlights the fourth dot. A pos outside the array leaves every dot inactive.
     */
    public final void updateDots(int pos) {
        // Six slides plus the final page gives seven dots, which matches the adapter's page count.
        dotViews = new TextView[6 + 1];
        dotsLayout.removeAllViews();
        int inactiveColor = ContextCompat.getColor(this, R.color.inactive_dots);
        int activeColor = ContextCompat.getColor(this, R.color.active_dots);

        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setTextSize(36);
            dotViews[i].setText("\u2022");
            dotViews[i].setTextColor(inactiveColor);
            dotsLayout.addView(dotViews[i]);
        }

        if (pos < dotViews.length)
            dotViews[pos].setTextColor(activeColor);
    }

    @Override
    public void onBackPressed() {
        // The task goes to the background instead of this activity finishing, so back never
        // returns to an earlier screen.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_started);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.dots_layout);
        // Titles are indexed by page position 0 to 5, so the array needs at least six entries.
        sliderTitles = getResources().getStringArray(R.array.slider_titles);

        sliderImages = new int[]{
                R.drawable.image1,
                R.drawable.image2,
                R.drawable.image3,
                R.drawable.image4,
                R.drawable.image5,
                R.drawable.image6
        };

        // Draws the dots once before any page is selected, with the first one active.
        updateDots(0);

        pagerAdapter = new SliderAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float pOffset, int pOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        var intent = getIntent();
        if (intent != null && intent.hasExtra("code")) {
            // -2 is the default used when the extra cannot be read as an int, and it suppresses
            // the dialog.
            int code = intent.getIntExtra("code", -2);
            if (code == -2) return;
            AppUtils.showDialog(this, null, R.string.app_name, AppUtils.errorMessage(code));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseViewTree(this.viewPager.getRootView());
        System.gc();
    }

    public class SliderAdapter extends PagerAdapter {

        public LayoutInflater inflater;

        @Override
        public int getCount() {
            // Six image slides plus the final get-started page.
            return 7;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only the last index, 6, uses the final layout with the button; indexes 0 to 5 index
            // into the title and image arrays.
            boolean fromList = (position != getCount() - 1);

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(fromList ? R.layout.slider_view : R.layout.slider_last_view, container, false);

            if (fromList) {
                TextView sliderTitle = view.findViewById(R.id.slider_title);
                ImageView sliderImage = view.findViewById(R.id.slider_image);

                sliderTitle.setText(sliderTitles[position]);
                sliderImage.setImageDrawable(ContextCompat.getDrawable(GetStartedActivity.this, sliderImages[position]));
            } else {
                Button button = view.findViewById(R.id.get_started_button);
                // Sign-in is started without finishing this activity, so this screen stays on the
                // stack beneath it.
                button.setOnClickListener((v -> {
                    var intent = new Intent(GetStartedActivity.this, SignInActivity.class);
                    startActivity(intent);
                }));
            }

            // The page view is added to the container and also returned as the page key, which is
            // why isViewFromObject compares the two by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
