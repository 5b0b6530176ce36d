/*
 * Footer row whose click opens, through startDetailWeb, the customer-service URL given by
 * setListener, with 0 as the ad number.
 */
package com.brabelor.lib;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private HolderInterface mListener;
    private String mCsUrl;

    public FooterHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);
    }

    public void setListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }

    @Override
    public void onClick(View v) {
        mListener.startDetailWeb(mCsUrl, 0);
    }
}
