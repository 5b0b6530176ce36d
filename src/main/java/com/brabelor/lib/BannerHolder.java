/*
 * Binds one banner row: Picasso loads the normal and pressed images, and the pressed one stays
 * hidden until a click. A click shows it and, for any ad type other than 0x26, opens the ad URL
 * through an ACTION_VIEW intent.
 */
package com.brabelor.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.BannerItem;
import com.squareup.picasso.Picasso;

public class BannerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Ad type for which a click only shows the pressed image and opens nothing.
     */
    private final int AD_TYPE_VUNGLE = 0x26;  // Vungle Type

    private Context mContext;
    private String mUrl;
    private ImageView mOnImage;
    private BannerItem mBannerItem;

    /**
     * Constructor
     * @param itemView
     */
    public BannerHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        // The listener is attached once here, and bindBanner fills the fields onClick reads, so a
        // bind must happen before any click.
        itemView.setOnClickListener(this);
    }

    /**
     * Bind item
     * @param bannerItem
     */
    public void bindBanner(BannerItem bannerItem) {
        Picasso.get().load(bannerItem.getThumbImg()).into((ImageView)this.itemView.findViewById(R.id.img_banner));

        mOnImage = itemView.findViewById(R.id.img_banner_on);
        Picasso.get().load(bannerItem.getThumbImgOn()).into(mOnImage);
        // Reset on every bind so a recycled row does not keep the pressed look.
        mOnImage.setVisibility(View.GONE);

        mUrl = bannerItem.getAdUrl();
        mBannerItem = bannerItem;
    }

    @Override
    public void onClick(View v) {
        mOnImage.setVisibility(View.VISIBLE);

        if(mBannerItem.getAdType() != AD_TYPE_VUNGLE) {   // adtype 값이 38일때 배너 부분 실행 안되도록
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            mContext.startActivity(i);
        }
    }
}
