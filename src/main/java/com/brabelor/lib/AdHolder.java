/*
 * Binds one AdItem to a row of the ad list. The row shows a thumbnail loaded by Picasso, the
 * title, an action label on a rounded background in the ad's color, and the point value in that
 * same color. A new or not-applied badge is chosen by click code, and row backgrounds alternate by
 * position. A click either goes to the listener's setCpi, when the click code is 10 and the action
 * type is "I", or opens the detail page. An ad with an age limit first asks for confirmation in a
 * dialog. bindAd and setListener must both run before the row is clicked.
 */
package com.brabelor.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.util.DialogUtil;
import com.squareup.picasso.Picasso;

public class AdHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView mIvThumb, mIvIconNew;
    private TextView mTvTitle, mTvAction, mTvPoint, mTvPointName, mTvNotApplied;
    private Context mContext;
    private HolderInterface mListener;
    /**
     * The item most recently bound, which onClick reads; rows are reused, so each bind replaces
     * it.
     */
    private AdItem mAdItem;

    public AdHolder(View itemView, Context c) {
        super(itemView);
        mContext = c;

        mIvThumb = itemView.findViewById(R.id.img_thumbnail);
        mIvIconNew = itemView.findViewById(R.id.ic_new);
        mTvNotApplied = itemView.findViewById(R.id.ic_not_applied);
        mTvTitle = itemView.findViewById(R.id.ad_title);
        mTvAction = itemView.findViewById(R.id.ad_action);
        mTvPoint = itemView.findViewById(R.id.ad_point);
        mTvPointName = itemView.findViewById(R.id.ad_point_txt);

        mTvTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mTvAction.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mTvPoint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mTvPointName.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mTvNotApplied.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        itemView.setOnClickListener(this);
    }

    public void bindAd(AdItem item, int position, String pointName) {
        mAdItem = item;
        Picasso.get().load(item.getThumbImg()).into(mIvThumb);
        mTvTitle.setText(item.getAdSubject());
        mTvAction.setText(item.getAdAction());

        // setBackground exists only from API 16, so older devices use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTvAction.setBackground(getBgDrawable(item.getColor()));
        } else {
            mTvAction.setBackgroundDrawable(getBgDrawable(item.getColor()));
        }

        String point = item.getFrontPoint();
        // Front points longer than 4 characters switch to 21dip so that they fit; shorter ones get the
        // layout's 24dip back on a reused row.
        if (point.length() > 4) {
            mTvPoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        } else {
            mTvPoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        }

        mTvPoint.setText(point);
        // item.getColor() must be a color string that parseColor accepts; a null color falls back to
        // black text, as getBgDrawable falls back to a white background.
        mTvPoint.setTextColor(item.getColor() == null ? Color.BLACK : Color.parseColor(item.getColor()));
        mTvPointName.setText(pointName);

        // Click code 0 shows the new badge unless the ad number is an entry of the stored
        // "key_ad_no" list ("101|102|"). Code 10 shows the not-applied label instead. Any other
        // code hides both.
        switch (item.getClickCode()) {
            case (0):
                // The application context is used for preferences, so the lookup does not depend
                // on the row's context.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                String adList = pref.getString("key_ad_no", "");
                // The leading "|" lets the first entry match too. For example, ad 10 searches
                // "|10|" in "|101|102|", finds nothing, and shows the badge. An empty stored list
                // never matches, so every click-code-0 ad shows it.
                if (("|" + adList).contains("|" + item.getAdNo() + "|")) {
                    mIvIconNew.setVisibility(View.GONE);
                } else {
                    mIvIconNew.setVisibility(View.VISIBLE);
                }
                mTvNotApplied.setVisibility(View.GONE);
                break;

            case (10):
                mIvIconNew.setVisibility(View.GONE);
                mTvNotApplied.setVisibility(View.VISIBLE);
                break;

            default:
                mIvIconNew.setVisibility(View.GONE);
                mTvNotApplied.setVisibility(View.GONE);
        }

        // Both branches set a color on every bind, so a reused row never keeps the stripe from its
        // previous position: even rows are light gray and odd rows are white.
        if (position % 2 == 0) {
            itemView.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        } else {
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    private Drawable getBgDrawable(String color) {
        // Each call builds a new shape, so rows do not share one mutable drawable.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        if (color == null) {
            shape.setColor(Color.WHITE);
        } else {
            // parseColor throws IllegalArgumentException for a string it does not recognize.
            shape.setColor(Color.parseColor(color));
        }
        // The eight values are x/y radius pairs for the four corners, in pixels.
        shape.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});

        return shape;
    }

    public void setListener(HolderInterface listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // getAdActionType() is read only when the click code is 10, and it must then be non-null.
        if (mAdItem.getClickCode() == 10  && mAdItem.getAdActionType().equals("I")) {
            mListener.setCpi(mAdItem);
        } else {
            checkAgeLimitAndStartDetail(mAdItem);
        }
    }

    private void checkAgeLimitAndStartDetail(final AdItem adItem) {
        // A positive age limit shows the ad's alert message first, and the detail page opens only
        // after OK. The cancel listener is null, so Cancel just closes the dialog.
        if (adItem.getAgeLimit() > 0) {
            DialogUtil.getInsance(mContext).showMessageConfirm(adItem.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mListener.startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
                }
            },null);
        } else {
            mListener.startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
        }
    }
}
