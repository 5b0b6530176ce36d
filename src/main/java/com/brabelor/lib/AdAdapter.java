/*
 * Lays out a RecyclerView list with a points header at position 0, then ad rows with banners at
 * the positions their seq values name. When completed items exist, a completed section header and
 * the completed rows follow, and a footer always comes last. setBannerAndDone and setTotalSize
 * turn the three lists into banner positions, the completed header position and the item count.
 * getItemType maps each position back to a row kind, and onBindViewHolder turns that into an index
 * into the matching list. filterListData and setData switch the ad list and point total between
 * the full snapshot and a per-action-type subset, then rerun both layout steps.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
	 * ALL restores the full snapshot; each other value keeps only ads whose action type string
	 * equals the value's name.
	 */
	public enum ListType{
		ALL,
		CPA,
		CPI,
		CPS
	}

	private enum ItemType {
		HEADER,
		AD_ITEM,
		BANNER,
		COMPLETE_HEADER,
		COMPLETED,
		FOOTER,
	}

	private Context mContext;
	private List<BannerItem> mBannerList;
	private List<CompleteItem> mCompleteList;
	private List<AdItem> mAdList;
	private List<AdItem> mFullList;
	private List<BannerItem> mBannerFull;
	/**
	 * Adapter positions of the kept banners, in the same order as mBannerList, so an entry's place
	 * here is also that banner's index there.
	 */
	private List<Integer> mBannerIndex;
	/**
	 * Zero when there are no completed items; getTypeAfterComplet reads it only when that list is
	 * non-empty.
	 */
	private int mCompleteHeaderIndex;
	private int mTotalSize;
	private int mSavePoint;
	private int mSavePointFull;
	private String mPointName;
	private HolderInterface mListener;
	/**
	 * Ads matching the current type filter. setData treats an empty list as no filter, even when a
	 * filter matched nothing.
	 */
	private List<AdItem> mFiltered = new ArrayList<>();

	private String mCsUrl;

	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	private static final int VIEW_TYPE_BANNER = 2;
	private static final int VIEW_TYPE_COMPLETED_HEADER = 3;
	private static final int VIEW_TYPE_COMPLETED = 4;
	private static final int VIEW_TYPE_FOOTER = 5;

	/**
	 * Layout is computed before the snapshots are taken, so mBannerFull starts with only the
	 * banners that fit the full ad list.
	 */
	public AdAdapter(Context context, List<AdItem> adItems, List<BannerItem> bannerItems, List<CompleteItem> completeItems, int savePoint, String pointName) {
		this.mContext = context;
		this.mAdList = adItems;
		this.mSavePoint = savePoint;
		this.mBannerList = bannerItems;
		this.mCompleteList = completeItems;
		mBannerIndex = new ArrayList<>();
		mPointName = pointName;
		setBannerAndDone();
		setTotalSize();
		mFullList = new ArrayList<>(mAdList);
		mBannerFull = new ArrayList<>(mBannerList);
		mSavePointFull = mSavePoint;
		LogUtil.d("ad = " + mAdList.size() + ", banner = " + mBannerList.size() + ", complete = " + mCompleteList.size() + ", total size = " + mTotalSize + ", pointName = " + mPointName);
	}

	public void setData(List<AdItem> adItems, List<BannerItem> bannerItems, List<CompleteItem> completeItems, int savePoint, String pointName) {
		// 필터된 경우 광고 재설정 되도 필터대로 나오게 함.
		this.mAdList = mFiltered.isEmpty() ? adItems : mFiltered;
		this.mBannerList = bannerItems;
		this.mCompleteList = completeItems;
		this.mSavePoint = savePoint;
		this.mPointName = pointName;
		// The snapshots that ALL restores follow the new data, and a filter in use runs again on it.
		mFullList = new ArrayList<>(adItems);
		mBannerFull = new ArrayList<>(bannerItems);
		mSavePointFull = savePoint;
		// The type to reapply is read from the first old match. mFiltered is cleared before
		// filterList because filterList only appends, and the new matches then replace mAdList and
		// mSavePoint.
		if (!mFiltered.isEmpty()) {
			String type = mFiltered.get(0).getAdActionType();
			mFiltered.clear();
			filterList(type);
		}
		// Cleared because setBannerAndDone appends to it. mBannerList is still the caller's list
		// here, so the trim edits that list, while mBannerFull was copied above before any trim.
		mBannerIndex.clear();
		setBannerAndDone();
		setTotalSize();
	}

	/**
	 * AdActionType에 따라 필터링
	 * @param adActionType
	 */
	protected void filterList(String adActionType) {
		// Sums front points over the matches; for example, two CPA ads worth 100 and 50 give
		// mSavePoint 150. When nothing matches, the list is empty and the point is 0.
		int point = 0;
		for(AdItem adItem :mFullList) {
			if(adItem.getAdActionType().equals(adActionType)) {
				mFiltered.add(adItem);
				point += adItem.getFrontPointInt();
			}
		}
		mAdList = mFiltered;
		mSavePoint = point;
	}

	/**
	 * type 에 따라 광고 리스트 필터링
	 * @param type : 광고 필터링 타입
	 */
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
		// Banner positions and the completed header index follow the filtered list.
		mBannerList = new ArrayList<>(mBannerFull);
		mBannerIndex.clear();
		setBannerAndDone();
		setTotalSize();
	}

	public void setHolderListener(HolderInterface listener, String csUrl) {
		this.mListener = listener;
		this.mCsUrl = csUrl;
	}
	
	private void setTotalSize() {
		// Adds the header and footer rows, plus the completed header when completed items exist; 3
		// ads, 1 banner and 2 completed give 3+1+2+3 = 9.
		mTotalSize = mAdList.size() + mBannerList.size() + mCompleteList.size();
		if (mCompleteList.isEmpty()) {
			mTotalSize += 2;
		} else {
			mTotalSize += 3;
		}
	}
	
	/**
	 * A banner's seq is its adapter position. Banners whose seq falls past the ads plus the banners
	 * kept, itself included, are removed from mBannerList, which is the list the caller passed in.
	 */
	private void setBannerAndDone() {
		// A seq is kept when it is at most one past the rows counted so far (ads plus kept
		// banners). With 3 ads, seqs 2 and 6 keep 2 (limit 4) and drop 6 (limit 5).
		int adCount = mAdList.size();
		Iterator<BannerItem> iterator = mBannerList.iterator();
		while (iterator.hasNext()) {
			BannerItem item = iterator.next();
			if (item.getSeq() <= adCount + 1) {
				mBannerIndex.add(item.getSeq());
				adCount++;
			} else {
				iterator.remove();
			}
		}
		if (mCompleteList.isEmpty()) {
			mCompleteHeaderIndex = 0;
		} else {
			// The top header, every ad and every kept banner come before it; with 3 ads and 1
			// banner it sits at 5.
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
		case AD_ITEM:
			return VIEW_TYPE_ITEM;
		case BANNER:
			return VIEW_TYPE_BANNER;
		case COMPLETE_HEADER:
			return VIEW_TYPE_COMPLETED_HEADER;
		case COMPLETED:
			return VIEW_TYPE_COMPLETED;
		default:
			return VIEW_TYPE_FOOTER;
		}
	}

	/**
	 * Banner positions are checked first, so a banner seq takes its position ahead of any ad or
	 * completed row.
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

	private ItemType getTypeAfterComplet(int position) {
		if (mCompleteList.size() > 0) {
			if (position < mCompleteHeaderIndex) {
				return ItemType.AD_ITEM;
			} else if (position == mCompleteHeaderIndex) {
				return ItemType.COMPLETE_HEADER;
			} else if (position < getItemCount() - 1) {
				return ItemType.COMPLETED;
			} else {
				return ItemType.FOOTER;
			}
		} else {
			if (position < getItemCount() - 1)
				return ItemType.AD_ITEM;
			else
				return ItemType.FOOTER;
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view; 
		switch (viewType) {
		case VIEW_TYPE_HEADER:
			view = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_header, parent, false);
			AdHeaderHolder headerHolder = new AdHeaderHolder(view, mContext, mPointName);
			headerHolder.setListener(mListener, mCsUrl);
			return headerHolder;
		case VIEW_TYPE_BANNER:
			view = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_banner, parent, false);
			return new BannerHolder(view, mContext);
		case VIEW_TYPE_ITEM:
			view = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad, parent, false);
			AdHolder adHolder = new AdHolder(view, mContext);
			adHolder.setListener(mListener);
			return adHolder;
		case VIEW_TYPE_COMPLETED:
			view = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_completed, parent, false);
			CompleteHolder completeHolder = new CompleteHolder(view, mContext);
			completeHolder.setListener(mListener);
			return completeHolder;
		case VIEW_TYPE_COMPLETED_HEADER:
			TextView header = new TextView(mContext);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			header.setPadding(10, 10, 10, 10);
			header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			header.setLayoutParams(lp);
			header.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			return new CommonHolder(header);
		case VIEW_TYPE_FOOTER:
			view = LayoutInflater.from(mContext).inflate(R.layout.as2_sdk_item_ad_footer, parent, false);
			TextView inquiry = view.findViewById(R.id.guide_enquiry);
			String text = mContext.getString(R.string.guide_enquiry, mPointName);
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#ca0d16"));
			// The span is offset by the point name's length, so the same five characters after the
			// name are coloured and bolded whatever the name is.
			ssb.setSpan(fcs, 11 + mPointName.length(), 16 + mPointName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			StyleSpan bss = new StyleSpan(Typeface.BOLD);
			ssb.setSpan(bss, 11 + mPointName.length(), 16 + mPointName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			inquiry.setText(ssb);
			TextView adsync = view.findViewById(R.id.adsync);
			adsync.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			FooterHolder footerHolder = new FooterHolder(view);
			footerHolder.setListener(mListener, mCsUrl);
			return footerHolder;
		}
		return null;
	}

	/**
	 * Clamps an index into 0..size-1 before get is called; for example, idx 5 with size 3 gives 2.
	 */
	protected int checkLimit(int idx, int size) {
		if (idx < 0)
			return 0;
		else if (idx >= size)
			return size-1;
		else
			return idx;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemType(position)) {
		case HEADER:
			// Groups thousands, so 12345 shows as 12,345.
			DecimalFormat formatter = new DecimalFormat("#,###");
			((AdHeaderHolder) holder).bindHeader(formatter.format(mSavePoint), mPointName);
			break;
		case AD_ITEM:
			int aIdx = getAdIndex(position);
			aIdx = checkLimit(aIdx, mAdList.size());
			((AdHolder) holder).bindAd(mAdList.get(aIdx), aIdx, mPointName);
			break;
		case BANNER:
			int bIdx = getBannerIndex(position);
			bIdx = checkLimit(bIdx, mBannerList.size());
			((BannerHolder) holder).bindBanner(mBannerList.get(bIdx));
			break;
		case COMPLETE_HEADER:
			TextView view = (TextView) holder.itemView;
			view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			view.setText(R.string.completed);
			view.setTextColor(Color.WHITE);
			view.setBackgroundColor(Color.parseColor("#747474"));
			break;
		case COMPLETED:
			((CompleteHolder) holder).bindCompleted(mCompleteList.get(position - mCompleteHeaderIndex - 1), mPointName);
			break;
		}
	}

	/**
	 * Subtracts the header and each banner position met in list order before the first one greater
	 * than position. With a banner at 2, position 1 gives ad 0 and position 3 gives ad 1.
	 */
	private int getAdIndex(int position) {
		int index = 1;
		for (int i: mBannerIndex) {
			if (position < i) {
				return position - index;
			}
			index++;
		}
		return position - index;
	}

	/**
	 * The index in mBannerIndex matches the banner's index in mBannerList. A position not found
	 * yields the list size, which checkLimit turns into the last index.
	 */
	private int getBannerIndex(int position) {
		int index = 0;
		for (int i: mBannerIndex) {
			if (position == i) {
				return index;
			}
			index++;
		}
		return index;
	}
}
