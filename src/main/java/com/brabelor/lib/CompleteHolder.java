/*
 * Binds a completed-ad row with a grayscale thumbnail, the title, and the point amount followed by
 * the point name. Clicks go to the listener's startDetailWeb with the URL and ad number stored by
 * the last bind. setListener has to run before the first click.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.CompleteItem;
import com.brabelor.http.util.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class CompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context mContext;
    private HolderInterface mListener;

    private ImageView mIvThumb;
    private TextView mTvTitle;
    private TextView mTvPoint;

    private String mDetUrl;
    private int mAdNo;

    /**
     * Constructor
     *
     * @param itemView
     */
    public CompleteHolder(View itemView, Context context) {
        super(itemView);

        mContext = context;
        // Views are found once per holder and reused across binds.
        mIvThumb = this.itemView.findViewById(R.id.img_thumbnail);
        mTvTitle = this.itemView.findViewById(R.id.ad_title);
        mTvPoint = this.itemView.findViewById(R.id.ad_point);

        mTvTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mTvPoint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        TextView tvFooter = this.itemView.findViewById(R.id.enquiry);
        tvFooter.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        itemView.setOnClickListener(this);
    }

    /**
     * Bind item
     * @param item
     */
    public void bindCompleted(CompleteItem item, String pointName) {

        Picasso picasso = Picasso.get();

        // The thumbnail is drawn in grayscale, setting completed rows apart from open ones.
        picasso.load(item.getThumbImg())
                .transform(new GrayscaleTransformation(picasso))
                .into(mIvThumb);

        mTvTitle.setText(item.getAdSubject());

        // Groups digits, e.g. 1234567 gives "1,234,567" in a comma-grouping locale, followed by a
        // space and the point name.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String point = formatter.format(item.getFrontPoint()) + " " + pointName;
        mTvPoint.setText(point);

        // Kept for onClick, which opens whatever the last bind stored.
        mDetUrl = item.getDetUrl();
        mAdNo = item.getAdNo();
    }

    /**
     * Register listener
     * @param listener
     */
    public void setListener(HolderInterface listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        mListener.startDetailWeb(mDetUrl, mAdNo);
    }
}
