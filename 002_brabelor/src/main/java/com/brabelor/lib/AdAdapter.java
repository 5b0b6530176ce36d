package com.brabelor.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.BannerItem;
import com.brabelor.http.api.CompleteItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row layout is: header at 0, then ads with banners placed at their seq positions, then the
     * completed header, completed items, and the footer last.
     */
    private enum ItemType {HEADER, AD_ITEM, BANNER, COMPLETE_HEADER, COMPLETED, FOOTER}

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_BANNER = 2;
    private static final int VIEW_TYPE_COMPLETED_HEADER = 3;
    private static final int VIEW_TYPE_COMPLETED = 4;
    private static final int VIEW_TYPE_FOOTER = 5;

    private List<AdItem> mAdList, mFullList;
    private List<BannerItem> mBannerList;
    private List<CompleteItem> mCompleteList;
    private List<AdItem> mFiltered = new ArrayList<>();   // 필터 리스트
    private List<Integer> mBannerIndex;
    private Context mContext;
    private int mSavePoint, mSavePointFull;
    private int mTotalSize, mCompleteHeaderIndex;
    private String mPointName;
    private HolderInterface mListener;
    private String mCsUrl;

    /**
     * The banner list passed in can be shortened by setBannerAndDone.
     */
    public AdAdapter(Context context, List<AdItem> ad, List<BannerItem> banner, List<CompleteItem> comp, int point, String pointName) {
        mContext = context;
        mAdList = ad;
        mSavePoint = point;
        mBannerList = banner;
        mCompleteList = comp;
        mBannerIndex = new ArrayList<>();
        mPointName = pointName;

        setBannerAndDone();
        setTotalSize();

        // The unfiltered list and point are kept so that ListType.ALL can restore them after
        // filtering.
        mFullList = new ArrayList<>(mAdList);
        mSavePointFull = mSavePoint;

        LogUtil.d("ad = " + mAdList.size() + ", banner = " + mBannerList.size() + ", complete = " + mCompleteList.size()
                + ", total size = " + mTotalSize + ", pointName = " + mPointName);
    }

    public void setData(List<AdItem> ad, List<BannerItem> banner, List<CompleteItem> comp, int point, String pointName) {
        // While a filter is active, the new ad list is ignored and the filtered one is kept.
        // mFullList and mSavePointFull are not updated here.
        mAdList = mFiltered.isEmpty() ? ad : mFiltered;
        mBannerList = banner;
        mCompleteList = comp;
        mSavePoint = point;
        mPointName = pointName;

        mBannerIndex.clear();
        setBannerAndDone();
        setTotalSize();
    }

    // 광고 필터
    protected void filterList(String type) {
        int sumPoint = 0;
        for (AdItem item : mFullList) {
            if (item.getAdActionType().equals(type)) {
                mFiltered.add(item);
                sumPoint += item.getFrontPointInt();
            }
        }
        mAdList = mFiltered;
        mSavePoint = sumPoint;
    }

    // 광고 필터
    public void filterListData(ListType type) {
        mFiltered.clear();

        switch (type) {
            case ALL:
                mAdList = mFullList;
                mSavePoint = mSavePointFull;
                break;
            case CPA:
                filterList("CPA");
                break;
            case CPI:
                filterList("CPI");
                break;
            case CPS:
                filterList("CPS");
                break;
        }
        notifyDataSetChanged();
        setTotalSize();
    }

    public void setHolderListener(HolderInterface listener, String csUrl) {
        mListener = listener;
        mCsUrl = csUrl;
    }

    /**
     * Example: 3 ads, 1 banner and 2 completed give 3+1+2+3 = 9 rows.
     */
    private void setTotalSize() {
        mTotalSize = mAdList.size() + mBannerList.size() + mCompleteList.size();
        if (mCompleteList.isEmpty()) {
            mTotalSize += 2;            // ad header, ad footer
        } else {
            mTotalSize += 3;            // ad header, complete header, ad footer
        }
    }

    /**
     * A banner whose seq is beyond the ad-plus-banner slot count is removed. The index maps assume
     * seqs are distinct, ascending and at least 1.
     */
    private void setBannerAndDone() {
        int totalAdSize = mAdList.size() + mBannerList.size();
        Iterator<BannerItem> iterator = mBannerList.iterator();
        while (iterator.hasNext()) {
            BannerItem item = iterator.next();
            if (item.getSeq() <= totalAdSize) {
                mBannerIndex.add(item.getSeq());
            } else {
                iterator.remove();
            }
        }

        if (mCompleteList.isEmpty()) {
            mCompleteHeaderIndex = 0;
        } else {
            // Example: 3 ads and 1 banner put the completed header at position 5.
            mCompleteHeaderIndex = mAdList.size() + mBannerList.size() + 1;
        }
    }

    @Override
    public int getItemCount() {
        return mTotalSize;
    }

    @Override
    public int getItemViewType(int position) {
        switch (getItemType(position)) {
            case HEADER:
                return VIEW_TYPE_HEADER;
            case BANNER:
                return VIEW_TYPE_BANNER;
            case AD_ITEM:
                return VIEW_TYPE_ITEM;
            case COMPLETE_HEADER:
                return VIEW_TYPE_COMPLETED_HEADER;
            case COMPLETED:
                return VIEW_TYPE_COMPLETED;
            case FOOTER:
                return VIEW_TYPE_FOOTER;
            default:
                return VIEW_TYPE_FOOTER;
        }
    }

    /**
     * Banner positions are checked before the completed ranges, and position 0 is always the
     * header.
     */
    private ItemType getItemType(int position) {
        if (position == 0) {
            return ItemType.HEADER;
        } else {
            if (mBannerList.size() > 0) {
                if (mBannerIndex.contains(position)) {
                    return ItemType.BANNER;
                } else {
                    return getTypeAfterComplet(position);
                }
            } else {
                return getTypeAfterComplet(position);
            }
        }
    }

    /**
     * With no completed items, every row between the header and the last row that is not a banner
     * is an ad.
     */
    private ItemType getTypeAfterComplet(int position) {
        if (mCompleteList.size() > 0) {
            if (position < mCompleteHeaderIndex) {
                return ItemType.AD_ITEM;
            } else if (position == mCompleteHeaderIndex) {
                return ItemType.COMPLETE_HEADER;
            } else {
                if (position < getItemCount() - 1) {
                    return ItemType.COMPLETED;
                } else {
                    return ItemType.FOOTER;
                }
            }
        } else {
            if (position < getItemCount()-1) {
                return ItemType.AD_ITEM;
            } else {
                return ItemType.FOOTER;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case VIEW_TYPE_HEADER:
                View headerView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_header, parent, false);
                AdHeaderHolder headerHolder = new AdHeaderHolder(headerView, mContext, mPointName);
                headerHolder.setListener(mListener, mCsUrl);
                return headerHolder;

            case VIEW_TYPE_ITEM:
                View view = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad, parent, false);
                AdHolder holder = new AdHolder(view, mContext);
                holder.setListener(mListener);
                return holder;

            case VIEW_TYPE_BANNER:
                View bannerView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_banner, parent, false);
                return new BannerHolder(bannerView, mContext);

            case VIEW_TYPE_COMPLETED_HEADER:
                TextView tvHeader = new TextView(mContext);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvHeader.setPadding(10, 10, 10, 10);
                tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tvHeader.setLayoutParams(lp);
                tvHeader.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

                return new CommonHolder(tvHeader);

            case VIEW_TYPE_COMPLETED:
                View compItem = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_completed, parent, false);
                CompleteHolder completeHolder = new CompleteHolder(compItem, mContext);
                completeHolder.setListener(mListener);
                return completeHolder;

            case VIEW_TYPE_FOOTER:
                View footerView = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_footer, parent, false);
                TextView tvFooter = footerView.findViewById(R.id.guide_enquiry);
                String strEnquiry = mContext.getString(R.string.guide_enquiry, mPointName);
                SpannableStringBuilder sb = new SpannableStringBuilder(strEnquiry);
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ca0d16"));
                // This styles 5 characters starting 11 after the point name's length. The offsets
                // depend on the wording of R.string.guide_enquiry, and setSpan throws if the text
                // is shorter.
                sb.setSpan(fcs, mPointName.length() + 11, mPointName.length() + 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), mPointName.length() + 11, mPointName.length() + 16, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tvFooter.setText(sb);

                TextView tvAdsync = footerView.findViewById(R.id.adsync);
                tvAdsync.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

                FooterHolder footerHolder = new FooterHolder(footerView);
                footerHolder.setListener(mListener, mCsUrl);
                return footerHolder;

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The footer has no case here. Its text is set once at creation, using mPointName as it
        // was then.
        switch (getItemType(position)) {
            case HEADER:
                // The grouping pattern formats 12345 as "12,345", using the locale's separator.
                DecimalFormat formatter = new DecimalFormat("#,###");
                ((AdHeaderHolder) viewHolder).bindHeader(formatter.format(mSavePoint), mPointName);
                break;

            case BANNER:
                ((BannerHolder) viewHolder).bindBanner(mBannerList.get(getBannerIndex(position)));
                break;

            case AD_ITEM:
                int adIndex = getAdIndex(position);
                ((AdHolder) viewHolder).bindAd(mAdList.get(adIndex), adIndex, mPointName);
                break;

            case COMPLETE_HEADER:
                TextView tvHeader = (TextView) viewHolder.itemView;
                tvHeader.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                tvHeader.setText(R.string.completed);
                tvHeader.setTextColor(Color.parseColor("#ffffff"));
                tvHeader.setBackgroundColor(Color.parseColor("#747474"));
                break;

            case COMPLETED:
                ((CompleteHolder) viewHolder).bindCompleted(mCompleteList.get(position - mCompleteHeaderIndex - 1), mPointName);
                break;
        }
    }

    // banner index에 따라서 ad item index 어떻게 되는지 계산
    private int getAdIndex(int pos) {
        int i = 1;
        for (int index : mBannerIndex) {
            if (pos < index) {
                return pos - i;
            }
            i++;
        }
        return pos - i;
    }

    /**
     * mBannerIndex was filled in mBannerList order, so the match position is the list index. A row
     * that is not a banner yields the list size.
     */
    private int getBannerIndex(int pos) {
        int i = 0;
        for (int index : mBannerIndex) {
            if (pos == index) {
                return i;
            }
            i++;
        }
        return i;
    }

    public enum ListType {ALL, CPA, CPI, CPS}
}
