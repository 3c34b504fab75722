/*
 * Adapts a list of StyleGroup sections to a pinned-header list. Each section's header is either a
 * tab bar or, when the lone placeholder group is shown, an empty-content message, and each row is
 * a StyleView bound to the form of the section's selected tab. The selected tab is kept in three
 * places that setTabIndex keeps in step: the StyleGroup, a per-section Bundle cached in bundles,
 * and styleLayout's int store under getTabIndexKey(section). setData seeds every group's selection
 * from that store, and a tab click rewrites it and calls notifyDataSetChanged so the rows rebind.
 */
package com.lorvotor.trial.style.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.lorvotor.trial.style.StyleGroup;
import com.lorvotor.trial.style.StylePagination;
import com.lorvotor.trial.style.form.StyleForm;
import com.solmevo.trial.util.AppUtils;
import com.lorvotor.trial.view.Padding;
import com.lorvotor.trial.view.ViewPageBarView;

import java.util.ArrayList;

public class StyleListAdapter extends com.ssk.libs.pinnedheaderlistview.a_2 {
	private Context context;
	private ArrayList<StyleGroup> sections;
	/**
	 * Per-section state bundles keyed by styleLayout.encodeState(section), filled lazily by
	 * getItemBundle and emptied by clearData.
	 */
	public SparseArray<Bundle> bundles;
	private StyleLayout styleLayout;
	private String emptyHint;

	public StyleListAdapter(Context context, StyleLayout styleLayout) {
		super();
		this.context = context;
		this.styleLayout = styleLayout;
		bundles = new SparseArray<Bundle>();
	}

	/**
	 * Restores each group's selected tab from styleLayout, with tab 0 when nothing is stored. A
	 * null list is replaced, and an empty one is filled, with one group whose groupIndex is
	 * "NONE_TEMP", so c() is at least 1 right after this call.
	 */
	public void setData(ArrayList<StyleGroup> sections, String emptyHint) {
		this.emptyHint = emptyHint;
		this.sections = sections;
		if (this.sections != null && !this.sections.isEmpty()) {
			int num = this.sections.size();
			for (int i = 0; i < num; i++) {
				sections.get(i).setSelectedIndex(getTabIndexAt(i));
			}
		} else {
			if (this.sections == null) {
				this.sections = new ArrayList<StyleGroup>();
			}
			StyleGroup styleGroup = new StyleGroup();
			styleGroup.groupIndex = "NONE_TEMP";
			this.sections.add(styleGroup);
		}
	}

	/**
	 * Every row of a section resolves to the same selected form; the row index only matters later,
	 * in bindForm.
	 */
	@Override
	public Object b(int section, int index) {
		return getForm(section, index);
	}

	public StyleForm getForm(int section, int index) {
		StyleGroup sectionVo = getSection(section);
		if (sectionVo != null) {
			return sectionVo.getSelectedForm();
		}
		return null;
	}

	/**
	 * Any null list, empty list, negative or too-large section yields null, which callers turn
	 * into null, 0 or a skipped step.
	 */
	private StyleGroup getSection(int section) {
		if (sections == null || sections.isEmpty() || section < 0 || section >= sections.size()) {
			return null;
		}
		return sections.get(section);
	}

	private int getTabIndex(int section) {
		final StyleGroup sectionVo = getSection(section);
		if (sectionVo != null) {
			return sectionVo.getSelectedIndex();
		}
		return 0;
	}

	/**
	 * Writes the selection to the group, to the section bundle under "item_tabindex" and to
	 * styleLayout's store, which is the copy setData and buildArguments read back.
	 */
	private void setTabIndex(int section, int tabIndex) {
		StyleGroup sectionVo = getSection(section);
		if (sectionVo != null) {
			sectionVo.setSelectedIndex(tabIndex);
		}
		Bundle bundle = getItemBundle(section);
		bundle.putInt("item_tabindex", tabIndex);
		styleLayout.setInt(styleLayout.getTabIndexKey(section), tabIndex);
	}

	private int getTabIndexAt(int section) {
		return styleLayout.getInt(styleLayout.getTabIndexKey(section), 0);
	}

	private StylePagination getPagination(int section) {
		StyleGroup sectionVo = getSection(section);
		if (sectionVo != null) {
			return sectionVo.getSelectedPagination();
		}
		return null;
	}

	@Override
	public int c() {
		return sections != null ? sections.size() : 0;
	}

	/**
	 * The row count follows the selected tab, so switching tabs can change how many rows the
	 * section shows.
	 */
	@Override
	public int e(int section) {
		if (sections != null && !sections.isEmpty()) {
			if (section >= 0 && section < sections.size()) {
				StyleGroup sectionVo = sections.get(section);
				if (sectionVo != null) {
					return sectionVo.getSelectedRowCount();
				}
			}
		}
		return 0;
	}

	@Override
	public long c(int section, int index) {
		return index;
	}

	/**
	 * A new StyleView is wired to styleLayout's collaborators only when it is created; a recycled
	 * one keeps that wiring and is only rebound.
	 */
	@Override
	public View a(int section, int index, View convertView, ViewGroup parent) {
		StyleView convertStyleView = null;
		if (styleLayout != null) {
			if (convertView == null) {
				convertStyleView = new StyleView(context);
				if (convertStyleView != null) {
					convertStyleView.setStyleLayout(styleLayout);
					convertStyleView.setStyleViewBuilder(styleLayout.styleViewBuilder);
					convertStyleView.setDataPullover(styleLayout.dataPullover);
					convertStyleView.setDrawablePullover(styleLayout.drawablePullover);
					convertStyleView.setStyleDrawableObserver(styleLayout.drawableObserver);
					convertStyleView.setStyleMoreObserver(styleLayout.styleManager);
					convertStyleView.setViewPageDampingSupport(styleLayout.viewPageDampingSupport);
				}
			} else {
				convertStyleView = (StyleView) convertView;
			}
			StyleForm form = getForm(section, index);
			if (form != null) {
				convertStyleView.setHasFooterView(false);
				StylePagination pagination = getPagination(section);
				int groupCount = c();
				// With 3 sections, sections 0 and 1 get hasNext true and section 2 gets false.
				boolean hasNext = section < groupCount - 1;
				// Only the last row of a section touches paging: in the last section its
				// pagination goes to styleLayout, elsewhere a footer shows when that pagination
				// has a next page.
				if (index == e(section) - 1) {
					if (!hasNext) {
						if (styleLayout != null) {
							styleLayout.setPageInfo(pagination);
						}
					} else {
						convertStyleView.setHasFooterView(pagination != null && pagination.hasNext());
					}
				}
				convertStyleView.setPageInfo(pagination);
				convertStyleView.setHasNext(hasNext);
				Bundle bundle = buildArguments(section, index, getTabIndex(section));
				convertStyleView.initStateBundle(bundle);
				convertStyleView.setArguments(styleLayout.arguments);
				convertStyleView.setModelCode(styleLayout.modelCode);
				convertStyleView.setOnlyOne(e(section) == 1);
				convertStyleView.bindForm(form, index, false);
			}
		}
		return convertStyleView;
	}

	/**
	 * The empty-content layout is used only when the "NONE_TEMP" group is the sole section; its
	 * text is a fixed prefix followed by emptyHint, or by a default word when emptyHint is empty.
	 */
	@Override
	public View a(int section, View convertView, ViewGroup parent) {
		StyleGroup sectionVo = getSection(section);
		View itemView;
		if (sectionVo != null && "NONE_TEMP".equals(sectionVo.groupIndex) && sections != null && sections.size() == 1) {
			itemView = View.inflate(context, R.layout.item_none_content, null);
			((TextView) itemView.findViewById(R.id.nonetext)).setText("暂无" + (TextUtils.isEmpty(emptyHint) ? "数据" : emptyHint));
		} else {
			ViewPageBarView barView = null;
			// Any other convertView, such as a recycled empty-content view, is dropped; a new bar
			// starts hidden until bindTabBar decides.
			if (convertView instanceof ViewPageBarView) {
				barView = (ViewPageBarView) convertView;
			} else {
				barView = new ViewPageBarView(context);
				barView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				barView.setVisibility(View.GONE);
			}
			bindTabBar(section, barView, sectionVo);
			if (barView != null && sectionVo != null) {
				barView.setTag(barKey(section, sectionVo));
			}
			itemView = barView;
		}
		return itemView;
	}

	public void clearData() {
		if (bundles != null) {
			this.bundles.clear();
		}
		if (sections != null) {
			this.sections.clear();
		}
	}

	/**
	 * The highlight is set before the reuse check, so a bar that returns early still shows the
	 * current selection.
	 */
	private void bindTabBar(final int section, final ViewPageBarView barView, StyleGroup sectionVo) {
		if (barView != null && sectionVo != null) {
			barView.setTabNameColor(sectionVo.getSelectedIndex());
			// The tag holds the section, groupIndex and tab names of the last group bound, so a bar
			// reused for the same group at the same position with the same tabs skips rebuilding its
			// tabs and listener and only updates the tab highlight.
			if (barView.getTag() != null && sectionVo.groupIndex != null && barKey(section, sectionVo).equals(barView.getTag().toString())) {
				return;
			}
			// A bar is built only for a group with multiple tabs and a groupIndex other than ""
			// and "0"; every other group hides it.
			if (sectionVo.hasMultipleTabs() && !"".equals(sectionVo.groupIndex) && !"0".equals(sectionVo.groupIndex)) {
				barView.setTabGroup(getTabNames(sectionVo));
				barView.setPadding(new Padding(AppUtils.dpToPx(20.0F), 0, AppUtils.dpToPx(20.0F), 0));
				barView.setOnTitleItemClick(new ViewPageBarView.OnTitleItemClickListener() {
					@Override
					public void onItemClick(View v) {
						// The clicked title's tag is read as the tab index; clicking the tab
						// already selected changes nothing.
						int tabIndex = (Integer) v.getTag();
						if (tabIndex != getTabIndex(section)) {
							setTabIndex(section, tabIndex);
							barView.setTabNameColor(tabIndex);
							StyleListAdapter.this.notifyDataSetChanged();
						}
					}
				});
				barView.refresh();
				barView.setTabNameColor(sectionVo.getSelectedIndex());
				barView.setVisibility(View.VISIBLE);
			} else {
				barView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Section 2 with groupIndex "7" and tabs A and B gives "2:7:[A, B]"; a group with no tabs
	 * gives "null" for the list part.
	 */
	private String barKey(int section, StyleGroup sectionVo) {
		return section + ":" + sectionVo.groupIndex + ":" + getTabNames(sectionVo);
	}

	/**
	 * Gives null rather than an empty list when there are no items, and skips null items, so the
	 * result can be shorter than items.
	 */
	private ArrayList<String> getTabNames(StyleGroup sectionVo) {
		ArrayList<StyleGroup.TabItem> items = sectionVo.items;
		ArrayList<String> strs = null;
		if (items != null && !items.isEmpty()) {
			int size = items.size();
			strs = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				StyleGroup.TabItem item = items.get(i);
				if (item != null) {
					strs.add(item.name);
				}
			}
		}
		return strs;
	}

	/**
	 * On a cache miss, a new bundle flagged "is_styleview_frist" is cached under the encoded key;
	 * without styleLayout, every section shares key -1.
	 */
	private Bundle getItemBundle(int position) {
		Bundle bundle = null;
		int state = -1;
		if (styleLayout != null) {
			state = styleLayout.encodeState(position);
			if (bundles != null) {
				bundle = bundles.get(state);
			}
		}
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putBoolean("is_styleview_frist", true);
			if (this.bundles != null) {
				this.bundles.put(state, bundle);
			}
		}
		return bundle;
	}

	/**
	 * Rewrites position, row and tab index on the cached bundle at each bind; the tab index comes
	 * from styleLayout's store, defaulting to 0.
	 */
	public Bundle buildArguments(int position, int subPosition, int tabIndex) {
		Bundle bundle = getItemBundle(position);
		bundle.putInt("item_position", position);
		bundle.putInt("item_sub_position", subPosition);
		bundle.putInt("item_tabindex", styleLayout.getInt(styleLayout.getTabIndexKey(position), 0));
		return bundle;
	}
}
