/*
 * Shows one help slide: an image and its instruction text. Each slide's arguments come from
 * HelpAdapter. The text formatting depends on the slide index: some slides get a bolded range, and
 * one slide also reveals the help code view.
 */
package com.lanvefen.ingheartbeat.help;

import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvefen.ingheartbeat.R;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_help_slide_page)
public class InstructionsFragment extends Fragment {

    @ViewById
    ImageView ivInstruction;
    @ViewById
    TextView tvInstruction;
    @ViewById
    TextView helpCode;
    @FragmentArg("image")
    int image;
    @FragmentArg("instruction")
    String instruction;
    @FragmentArg("index")
    int index;

    @AfterViews
    void init() {
        // helpCode starts hidden for every slide; only index 2 makes it visible.
        helpCode.setVisibility(View.GONE);
        if (index == 0) {
            SpannableString spanString = new SpannableString(instruction);
            // Bolds characters 0 to 8 of the first slide's text. A string shorter than 9
            // characters makes setSpan throw IndexOutOfBoundsException.
            spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvInstruction.setText(spanString);
        } else if (index == 2) {
            helpCode.setVisibility(View.VISIBLE);
            SpannableString spanString = new SpannableString(instruction);
            // Same rule here for the range 51 to 62, which needs at least 63 characters.
            spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 51, 63, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvInstruction.setText(spanString);
        } else {
            tvInstruction.setText(instruction);
        }
        // Picasso loads the drawable resource id asynchronously into the image view.
        Picasso.with(getActivity()).load(image).into(ivInstruction);
    }
}
