/*
 * Full-screen help screen that pages through instruction slides. After its views are injected, it
 * loads the instruction strings and images from resources and hands them to a HelpAdapter. It then
 * ties the page indicator to the pager. Immersive system UI flags are applied on every resume.
 * Closing, by back key or help button, always runs the same slide-down exit animation.
 */
package com.lanvefen.ingheartbeat.help;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lanvefen.ingheartbeat.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@EActivity(R.layout.activity_help)
@Fullscreen
public class HelpActivity extends AppCompatActivity {

    @ViewById
    ViewPager helpPager;
    @ViewById
    CustomPageIndicator indicator;

    HelpAdapter helpAdapter;
    String[] instructions;
    TypedArray images;

    /**
     * AndroidAnnotations runs this once the layout's views are bound, so helpPager and indicator
     * are non-null here. Index i of both arrays describes slide i.
     */
    @AfterViews
    void init() {
        instructions = getResources().getStringArray(R.array.instructions);
        images = getResources().obtainTypedArray(R.array.images_instructions);

        helpAdapter = new HelpAdapter(getSupportFragmentManager(), images, instructions);

        helpPager.setAdapter(helpAdapter);

        // Starting the indicator at 0 matches the pager's initial page.
        indicator.setViewPager(helpPager, 0);
    }

    /**
     * The flags are reapplied on every resume so the bars are hidden again when the activity
     * returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setFullScreen();
    }

    /**
     * The version check keeps setSystemUiVisibility from running on platforms older than
     * Honeycomb, where it does not exist.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This must follow super.onBackPressed() so the finishing activity leaves with the modal
        // slide-down animation instead of the default one.
        overridePendingTransition(R.anim.animation_modal_in_up, R.anim.animation_modal_out_down);
    }

    /**
     * Routes the button through onBackPressed so both exits share the same animation.
     */
    @Click(R.id.btnHelp)
    void closeHelp() {
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
