/*
 * Binds one history type to the DAO: the searchType fixed at construction is passed to every save,
 * delete, clear and query call, and exceptions are logged instead of thrown. It also turns query
 * results into SearchHistoryItem lists for the adapter, pads an empty list with blank rows, and
 * opens the search input screen.
 */
package com.lorvotor.trial.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;
import com.solmevo.trial.util.Logger;

import java.util.ArrayList;

public class SearchHistoryManager {
	/**
	 * These values are what the DAO stores in its searchtype column; the fields are public and not
	 * final.
	 */
	public static int TYPE_RECENT = 0;
	public static int TYPE_HISTORY = 1;
	public static int TYPE_ALL = 2;
	
	public int searchType = TYPE_RECENT;
	public SearchHistoryManager(int type) {
		searchType = type;
		dao = new SearchHistoryDao();
	}
	
	/**
	 * A null activity does nothing; a non-null bundle is copied into the intent's extras.
	 */
	public static void startSearchActivity(Activity activity, Bundle bundle) {
        if (activity != null) {
        	Intent intent = new Intent(activity, SearchInputActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }
	
	public void saveHistory(String keyword) {
		try {
			dao.insertOrUpdate(keyword, searchType);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	public void deleteHistory(String keyword) {
		try {
			dao.delete(keyword, searchType);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	public void clearHistoryByType() {
		try {
			dao.deleteByType(searchType);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	public String[] queryHistory(String keyword) {
		String[] result = null;
		try {
			result = dao.query(keyword, searchType);
		} catch (Exception e) {
			Logger.error(e);
		}
		return result;
	}
	
	/**
	 * Every text becomes an item with the same typePointer; null or empty input returns null, not
	 * an empty list.
	 */
	public ArrayList<SearchHistoryItem> toItems(int typePointer, String[] history) {
		ArrayList<SearchHistoryItem> items = null;
		if (history != null && history.length > 0) {
			items = new ArrayList<SearchHistoryItem>(history.length);
			for (int i = 0; i < history.length; i++) {
				items.add(new SearchHistoryItem(typePointer, history[i]));
			}
		}
		return items;
	}
	
	/**
	 * Only a null or empty list is padded, and it gets recentCount blank type 0 rows. Example:
	 * null and 3 give three blank items, while a list holding one real item comes back unchanged.
	 */
	public ArrayList<SearchHistoryItem> padItems(ArrayList<SearchHistoryItem> items, int recentCount) {
		if (items == null) {
			items = new ArrayList<SearchHistoryItem>();
		}
		if (items.size() == 0) {
			if (items.size() < recentCount) {
				for (int i = 0, j = recentCount - items.size(); i < j; i++) {
					items.add(emptyItem());
				}
			}
		}
		return items;
	}
	
	private SearchHistoryItem emptyItem() {
        return new SearchHistoryItem(0, "");
    }
	
	private SearchHistoryItem clearItem() {
        return new SearchHistoryItem(3, ApplicationInit.context.getString(R.string.clear_search_history));
    }
	
	private SearchHistoryDao dao;
}
