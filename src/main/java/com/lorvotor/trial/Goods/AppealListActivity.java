/*
 * Shows the paged appeal records for one goods and trial process in a pull-to-refresh list, and
 * opens the appeal form from the title bar. onCreate reads both ids from the intent and builds the
 * loaders and adapter. It closes the screen unless both ids are positive; otherwise it sets up the
 * views and loads page 1. loadData fetches ten rows per page. On success showData replaces or
 * appends the adapter's rows and decides whether more pages may load; on failure it shows the
 * empty view or undoes the page step. pageIndex, reachedEnd and appealData are shared by these
 * calls, and onDestroy drops the loaders so later loadData calls do nothing.
 */
package com.lorvotor.trial.Goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.BaseActivity;
import com.lorvotor.trial.R;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.image.selector.ImageSelectorHelper;
import com.lorvotor.trial.netprotocol.AppealListData;
import com.lorvotor.trial.netprotocol.AppealListData.AppealItem;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;
import com.solmevo.trial.util.UrlUtils;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.DateUtils;
import com.lorvotor.trial.view.MetaRefreshGroup;
import com.lorvotor.trial.view.RefreshGroup;
import com.lorvotor.trial.view.SpecialListView;
import com.lorvotor.trial.view.StyleAvatarView;

import java.util.ArrayList;
import java.util.Date;

/**
 * 申诉列表
 */
public class AppealListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * intent传递参数K 商品ID
	 */
	public static String EXTRA_GOODS_ID = "params_goods_id";
	/**
	 * intent传递参数K 试用流程ID
	 */
	public static String EXTRA_TRIAL_PROCESS_ID = "params_trial_process_id";

	/**
	 * 商品ID
	 */
	private int goodsId;
	/**
	 * 试用流程ID
	 */
	private int trialProcessId;

	public DataPullover dataPullover;
	private AppealAdapter adapter;
	public ImageLoader imagePullover;
	/**
	 * Does nothing when context is null. Both ids go into the extras that checkPhoneCallState
	 * reads back, and a zero or negative id makes the new screen finish at once.
	 */
	public static void start(Activity context, int goodsId,int trialProcessId) {
		if (context != null) {
			Intent intent = new Intent(context, AppealListActivity.class);
			intent.putExtra(EXTRA_GOODS_ID, goodsId);
			intent.putExtra(EXTRA_TRIAL_PROCESS_ID, trialProcessId);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_listview);
		StatusBarUtil.setupTitleBar(findViewById(R.id.titleBar));
		// Must run before the id check below, because this is where goodsId and trialProcessId are
		// read; before it both are 0 and the screen would always finish.
		checkPhoneCallState();
		if (goodsId > 0 && trialProcessId>0) {
			initViews();
			loadData(false);
		} else {
			finish();
		}
	}

	/**
	 * 读取参数并初始化数据加载器和适配器
	 */
	private void checkPhoneCallState() {
		// A missing extra reads as 0, which onCreate treats as invalid.
		goodsId = getIntent().getIntExtra(EXTRA_GOODS_ID, 0);
		trialProcessId = getIntent().getIntExtra(EXTRA_TRIAL_PROCESS_ID, 0);

		dataPullover = new DataPullover();
		imagePullover = new ImageLoader();
		pageIndex = 1;
		adapter = new AppealAdapter(this);
		// Starts with no rows, so getCount returns 0 until the first page arrives.
		adapter.setItems(null);
	}

	private void initViews() {
		findViewById(R.id.common_back).setOnClickListener(this);
		((TextView) findViewById(R.id.name_label)).setText("申诉记录");
		findViewById(R.id.title_driver).setVisibility(View.VISIBLE);
		TextView view = (TextView) findViewById(R.id.right_view);
		view.setVisibility(View.VISIBLE);
		view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		view.setText("我要申诉");
		view.setTextColor(getResources().getColorStateList(R.color.common_text_selector));
		view.setOnClickListener(this);

		refreshGroup = (MetaRefreshGroup) findViewById(R.id.refreshGroup);
		refreshGroup.setBackgroundResource(R.color.common_background);
		refreshGroup.setMode(3);
		refreshGroup.hideError();
		refreshGroup.setOnHeaderViewRefreshListener(refreshListener);
		listView = (SpecialListView) findViewById(R.id.listView);
		listView.setRefreshGroup(refreshGroup);
		listView.setBackgroundResource(R.color.common_background);
		listView.setFastScrollEnabled(true);
		listView.setSelector(getResources().getDrawable(R.color.transparent));
		listView.setDivider(getResources().getDrawable(R.color.transparent));
		listView.setDividerHeight(0);
		listView.setFadingEdgeLength(0);
		listView.setCacheColorHint(0);
		listView.setFooterDividersEnabled(true);
		listView.setOnScrollStateListener(scrollStateListener);

		//设置ListView
		if (listView != null && listView.getAdapter() == null) {
			if (adapter != null) {
				listView.setAdapter(adapter);
			}
		}
	}

	private MetaRefreshGroup refreshGroup;
	private SpecialListView listView;
	/**
	 * True asks for the next page and false reloads from page 1. The page number is advanced
	 * before the request, so a failed load-more must step it back, which the error callback does.
	 * Example: with pages 1 and 2 shown, a failed request moves pageIndex from 2 to 3 and back to
	 * 2, so the next scroll asks for page 3 again.
	 */
	public void loadData(final boolean isLoadingMoreFlag) {
		if(dataPullover!=null) {
			//刷新加载
			if (isLoadingMoreFlag) {
				pageIndex++;
			} else {
				pageIndex = 1;
				reachedEnd = false;
			}
			StringBuffer url = new StringBuffer(ApiUrls.API_3003_URL);
			// The page size of 10 must match the 10 that showData compares row counts against to
			// decide whether another page exists.
			url.append("&goodsid=").append(goodsId).append("&trialprocessid=").append(trialProcessId)
			.append("&pageindex=").append(pageIndex)
			.append("&pagesize=").append(10);
			dataPullover.submitFetchWithoutLatch(DataPullover.Protocol.ACT, //
					UrlUtils.signUrl(null, url.toString()), AppealListData.class, null, null, //
					new DataCallback<AppealListData>() {
				@Override
				public void onResult(AppealListData result, DataPullover.PullOptions options) {
					if (isLoadingMoreFlag && listView != null) {
						listView.hideLoading();
					}
					if (refreshGroup != null) {
						refreshGroup.hideLoading();
						if (!isLoadingMoreFlag && refreshGroup.isLoadingMore()) {
							refreshGroup.loadMore();
						}
					}
					// Only status code 10000 counts as success. Anything else, including a null
					// result, goes to the error overload with code 0, so both failure paths behave
					// the same.
					if (result != null && result.BaseStatusCode == 10000) {
						showData(result,isLoadingMoreFlag);
					} else {
						onResult(0 ,options);
					}
				}

				@Override
				public void onResult(int resultCode, DataPullover.PullOptions options) {
					// A failed load-more keeps the rows already shown and only undoes the page
					// increment; a failed refresh replaces the list with the empty view.
					if (isLoadingMoreFlag) {
						if (listView!=null) {
							listView.hideLoading();
						}
						pageIndex--;
					} else {
						showEmpty();
						if (refreshGroup.isLoadingMore()) {
							refreshGroup.loadMore();
						}
					}
				}
			}, true);
		}
	}

	private boolean reachedEnd = false;
	private int pageIndex = 1;
	/**
	 * 申诉数据
	 */
	private AppealListData appealData;
	/**
	 * appealData is kept even for an empty page, because onClick reads its RepresentationsID to
	 * open the appeal form.
	 */
	private void showData(AppealListData result, boolean isLoadingMoreFlag) {
		if(refreshGroup!=null) {
			refreshGroup.hideError();
			refreshGroup.finishRefresh();
			refreshGroup.hideLoading();
		}
		if(result!=null) {
			appealData = result;
			// An empty page on refresh clears the list and shows the empty view, while an empty
			// page on load-more keeps the current rows. In both cases no further pages are
			// requested.
			if(result.Rows==null || result.Rows.isEmpty()){
				if(!isLoadingMoreFlag) {
					showEmpty();
					adapter.setItems(null);
					adapter.notifyDataSetChanged();
				}
				if(listView!=null) {
					listView.loadMoreEnabled = false;
				}
				return;
			}
			//是否还有更多页
			if (refreshGroup!=null) {
				// A short page means the last page was reached. Example: 10 rows keep load-more on
				// and 7 rows turn it off. This check is skipped when refreshGroup is null.
				if (result.Rows.size() < 10) {
					if(listView != null) {
						listView.loadMoreEnabled = false;
					}
				} else {
					if(listView != null) {
						listView.loadMoreEnabled = true;
					}
				}
			}

			if(listView!=null) {
				listView.setVisibility(View.VISIBLE);
			}
			if(adapter==null){
				adapter = new AppealAdapter(this);
			}
			if (listView != null && listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}
			// Load-more appends to the existing rows; a refresh replaces them.
			if(isLoadingMoreFlag){
				adapter.addItems(result.Rows);
			}else{
				adapter.setItems(result.Rows);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private RefreshGroup.OnRefreshListener refreshListener = new RefreshGroup.OnRefreshListener() {
		@Override
		public void onRefreshState(int state) {
		}

		@Override
		public void onRefresh() {
			loadData(false);
		}
	};
	private SpecialListView.OnScrollStateListener scrollStateListener = new SpecialListView.OnScrollStateListener() {
		@Override
		public void onScrollStateChanged3(AbsListView view, int scrollState) {

		}

		@Override
		public void onLoadMore() {
			// reachedEnd is only ever assigned false in this class, so this requests the next
			// page.
			loadData(!reachedEnd);
		}
	};

	private void showEmpty() {
		if (refreshGroup != null) {
			refreshGroup.hideLoading();
		}
		if(listView!=null) {
			listView.setVisibility(View.GONE);
		}
		if(refreshGroup!=null) {
			refreshGroup.setErrorMessage("暂无记录");
			refreshGroup.showEmptyView();
			refreshGroup.hideError();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean isFinishBlocked() {
		onBackPressed();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancelling and nulling the loaders makes any later loadData call return early, since it
		// checks dataPullover first.
		if (dataPullover != null) {
			dataPullover.cancel();
			dataPullover = null;
		}
		if (imagePullover != null) {
			imagePullover.clearPendingViews();
			imagePullover.recycle();
			imagePullover.cancelTasks();
			imagePullover = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_back:
				onBackPressed();
				break;
			//我要申诉
			case R.id.right_view:
				//申诉Id有效
				if(appealData!=null && appealData.RepresentationsID>=0) {
					// Runs only once appealData has loaded and RepresentationsID is not negative;
					// otherwise the tap does nothing. The goods and trial process ids are passed
					// on under this class's extra keys.
					Intent intent = new Intent(AppealListActivity.this,AppealActivity.class);
					intent.putExtra(AppealActivity.appealGroupIdExtra,appealData.RepresentationsID);
					intent.putExtra(AppealListActivity.EXTRA_GOODS_ID, goodsId);
					intent.putExtra(AppealListActivity.EXTRA_TRIAL_PROCESS_ID, trialProcessId);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the appeal rows in the order the server returned them and draws each row on the right
	 * or the left according to its Status.
	 */
	public class AppealAdapter extends BaseAdapter {
		private Activity context;
		private ArrayList<AppealItem> items;

		/**
		 * Stores the given list itself rather than a copy; null empties the adapter.
		 */
		public void setItems(ArrayList<AppealItem> indentList) {
			this.items = indentList;
		}

		/**
		 * Creates the list on first use, so appending after setItems(null) works.
		 */
		public void addItems(ArrayList<AppealItem> result){
			if(items==null){
				items = new ArrayList<>();
			}
			items.addAll(result);
		}

		@Override
		public int getCount() {
			return items == null || items.isEmpty() ? 0 : items.size();
		}

		public AppealItem getItemAt(int position) {
			// Returns null for any out-of-range position, or when there are no rows, instead of
			// throwing.
			return items == null || position < 0 || position >= items.size() ? null : items.get(position);
		}

		@Override
		public Object getItem(int arg0) {
			return getItemAt(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public AppealAdapter(Activity context) {
			this.context = context;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled view is reused only when its holder's status matches the row's, because
			// status 1 and other values use different layouts; otherwise a new view is inflated.
			boolean isViewAbsent = true;
			AppealItem item = getItemAt(position);
			if(item!=null){
				if (view != null && view.getTag() instanceof ViewHolder) {
					ViewHolder vHold = (ViewHolder) view.getTag();
					isViewAbsent = vHold.status != item.Status;
				}
				ViewHolder holder = null;
				if (isViewAbsent) {
					holder = new ViewHolder();
					holder.status = item.Status;
					// Status 1 selects the right-hand layout and every other value the left-hand
					// one.
					view = View.inflate(context, holder.status == 1 ? R.layout.item_order_appeal_right:R.layout.item_order_appeal_left, null);
					view.setTag(holder);
					holder.avatarView = (StyleAvatarView) view.findViewById(R.id.avatar);
					holder.avatarView.setDrawablePullover(imagePullover);
					holder.nameView = (TextView) view.findViewById(R.id.name);
					AppUtils.setBoldText(holder.nameView);
					holder.contentView = (TextView)view.findViewById(R.id.content);
					holder.imgPanel = (LinearLayout)view.findViewById(R.id.img_panel);
					holder.typeView = (TextView)view.findViewById(R.id.type);
					holder.timeView = (TextView)view.findViewById(R.id.time);
					holder.driverView = view.findViewById(R.id.driver);
				} else {
					Object tag = view.getTag();
					if (tag != null && tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					}
				}
				if(holder!=null) {
					// The Sk avatar and name are used for status 1 and the Sj fields for any other
					// status, matching the side chosen at inflation.
					if(item.Status == 1){//试客
						holder.avatarView.setAvatarUrl(item.SkUImg);
						holder.nameView.setText("试客：" + item.SkUserName);
					}else{//商家
						holder.avatarView.setAvatarUrl(item.SjUImg);
						holder.nameView.setText("商家：" + item.SjUserName);
					}
					holder.contentView.setText(item.Remarks);
					ImageSelectorHelper.showImages(context,holder.imgPanel,item.ImgUrl,150);
					holder.typeView.setText("类型：" + item.Reasons);
					// CreateTime is read as milliseconds since the epoch and turned into a Date
					// before formatting.
					holder.timeView.setText("时间：" + DateUtils.friendlyTime(new Date(Long.valueOf(item.CreateTime))));
					// The divider is hidden on the last row only. For example, with 5 rows,
					// positions 0 to 3 show it and position 4 does not.
					holder.driverView.setVisibility(position < getCount()-1 ? View.VISIBLE:View.GONE);
				}
			}
			return view;
		}
	}

	/**
	 * Remembers the status a view was inflated for, so getView can tell whether a recycled view
	 * fits the row.
	 */
	public static class ViewHolder extends ImageTask {
		public int status;//1右边，其余左边
		//头像
		public StyleAvatarView avatarView;
		//用户名
		public TextView nameView;
		//内容
		public TextView contentView;
		//图片集合
		public LinearLayout imgPanel;
		//类型
		public TextView typeView;
		//时间
		public TextView timeView;
		//分割线
		public View driverView;
	}
}
