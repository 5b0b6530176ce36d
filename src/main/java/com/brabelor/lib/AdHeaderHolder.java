/*
 * The header row of the ad list. It shows the total points, with the point value in red, and an
 * enquiry guide in which five characters are red and bold. A click on the row opens the stored
 * customer service URL through the listener, using ad number 0. setListener must run before the
 * row is clicked.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;

public class AdHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final int START_POINT = 3;                          //  형광펜 칠하기 처음 시작 인덱스

    private TextView mTvTotalPoint, mTvEnquire;
    private Context mContext;
    private HolderInterface mListener;
    /**
     * mPointName comes from the constructor and is used only in the enquiry line; the total line
     * uses the pointName passed to bindHeader.
     */
    private String mPointName;
    private String mCsUrl;

    public AdHeaderHolder(View itemView, Context c, String pointName) {
        super(itemView);

        mContext = c;
        mTvTotalPoint = itemView.findViewById(R.id.total_point);
        mTvTotalPoint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mTvEnquire = itemView.findViewById(R.id.guide_enquiry);
        mPointName = pointName;
        itemView.setOnClickListener(this);
    }

    public void bindHeader(String point, String pointName) {
        // The formatted resource text comes first, and pointName is appended after it.
        SpannableString totalPoint = new SpannableString(mContext.getString(R.string.title_total_point, point) + pointName);
        // The red span runs from index 3 to 3 + point.length(), so it covers point only if the
        // resource places the value at index 3. For example, "1,200" colors indices 3 up to 8,
        // exclusive.
        totalPoint.setSpan(new ForegroundColorSpan(Color.parseColor("#ca0d16")),START_POINT, point.length()+START_POINT, 0);
        mTvTotalPoint.setText(totalPoint);

        String strEnquiry = mContext.getString(R.string.guide_enquiry, mPointName);
        SpannableStringBuilder sb = new SpannableStringBuilder(strEnquiry);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ca0d16"));
        // Both spans cover five characters that start 11 past the name length; a 4-character name
        // gives indices 15 to 20. If the formatted text is shorter than that, setSpan throws.
        sb.setSpan(fcs, mPointName.length()+11, mPointName.length()+16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), mPointName.length()+11, mPointName.length()+16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mTvEnquire.setText(sb);
    }

    public void setListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }

    @Override
    public void onClick(View view) {
        // 0 is passed as the ad number because the header belongs to no ad.
        mListener.startDetailWeb(mCsUrl, 0);
    }
}
