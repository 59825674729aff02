/*
 * Supplies the help pager with one InstructionsFragment per slide. Each slide's position, image
 * resource and text are passed as fragment arguments.
 */
package com.lanvefen.ingheartbeat.help;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class HelpAdapter extends FragmentPagerAdapter {
    /**
     * The count is fixed at 4 regardless of the arrays' lengths, so both resource arrays need at
     * least four entries.
     */
    private static int NUM_INSTRUCTIONS = 4;

    TypedArray images;
    String[] instructions;

    public HelpAdapter(FragmentManager fm, TypedArray images, String[] instructions) {
        super(fm);
        this.images = images;
        this.instructions = instructions;
    }

    @Override
    public Fragment getItem(int position) {
        // The index is passed so the fragment can choose its formatting. getResourceId returns 0
        // when the entry is not a resource.
        return InstructionsFragment_.builder().index(position).image(images.getResourceId(position, 0)).instruction(instructions[position]).build();
    }

    @Override
    public int getCount() {
        return NUM_INSTRUCTIONS;
    }
}
