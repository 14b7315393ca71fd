/*
 * Shows the next level's name and tip and a list of offered units, of which exactly mMaxUnits must
 * be selected. setup runs after onCreateView, preselects the first units and draws the counter.
 * The adapter reports toggles through onUnitSelectionChanged, and the host checks isValidSelection
 * before reading getSelectedUnits.
 */
package com.pelrolia.rif;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolia.rif.UnitArrayAdapter.UnitArrayAdapterListener;
import com.pelrolia.rif.UnitArrayAdapter.UnitListItem;
import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;
import java.util.List;

public class NextLevelFragment extends Fragment implements UnitArrayAdapterListener {
	
	private ListView	mNewUnitsList;
	private TextView	mLevelNameText;
	private TextView	mLevelTipText;
	private TextView	mUnitsLeftText;
	private int			mMaxUnits;
	private UnitListItem[] mListItems;
	
	TextView			mSelectNewUnitsText;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
		
		// The wide_view resource picks between two layouts, so both layouts must define every id
		// looked up below.
		if (this.getResources().getBoolean(R.bool.wide_view)) {
			rootView = inflater.inflate(R.layout.next_level_fragment_wide, container, false);
		} else {
			rootView = inflater.inflate(R.layout.next_level_fragment, container, false);
		}
		
		mNewUnitsList	= (ListView)rootView.findViewById(R.id.listNewUnits);
		mLevelNameText	= (TextView)rootView.findViewById(R.id.textNextLevelName);
		mLevelTipText	= (TextView)rootView.findViewById(R.id.textNextLevelTip);
		mUnitsLeftText	= (TextView)rootView.findViewById(R.id.textUnitsLeft);
		mSelectNewUnitsText = (TextView)rootView.findViewById(R.id.textSelectNewUnits);
		return rootView;
	}
	
	public void setup(List<Unit> units, int maxUnits, String levelName, String levelTip) {
		
		mMaxUnits = maxUnits;
		
		mListItems = new UnitListItem[units.size()];
		for (int i = 0; i < units.size(); i++) {
			mListItems[i] = new UnitListItem();
			mListItems[i].unit = units.get(i);
			// Preselects the first maxUnits units: with 5 units and maxUnits 3, items 0 to 2 start
			// selected and the counter shows "3 of 3". With 2 units and maxUnits 3, both start
			// selected and the counter stays red at "2 of 3".
			mListItems[i].selected = i < mMaxUnits;
		}
		
		mNewUnitsList.setAdapter(new UnitArrayAdapter(getActivity(), mListItems, this));
		mLevelNameText.setText(levelName);
		mLevelTipText.setText(levelTip);
		// Passing null just draws the counter for the initial selection; the item argument is not
		// used.
		onUnitSelectionChanged(null);
	}

	
	public List<Unit> getSelectedUnits() {
		ArrayList<Unit> ret = new ArrayList<Unit>();
		
		for (UnitListItem listItem : mListItems) {
			if (listItem.selected) {
				ret.add(listItem.unit);
			}
		}
		
		return ret;
	}
	
	/**
	 * An exact match is required, so selecting too many fails as well as too few; a null
	 * mListItems counts as zero selected.
	 */
	public boolean isValidSelection() {
		int selCount = 0;
				
		if (mListItems != null) {
			for (UnitListItem listItem : mListItems) {
				if (listItem.selected) {
					selCount++;
				}
			}
		}
		
		if (selCount == mMaxUnits) {
			return true;
		} else {
			return false;
		}

	}


	@Override
	public void onUnitSelectionChanged(UnitListItem item) {
        
		int selCount = 0;
		
		// Recounting all items keeps the label correct whichever item changed.
		for (UnitListItem listItem : mListItems) {
			if (listItem.selected) {
				selCount++;
			}
		}
		
		mUnitsLeftText.setText(selCount + " of " + mMaxUnits);
		
		if (selCount != mMaxUnits) {
			mUnitsLeftText.setTextColor(Color.RED);
		} else {
			mUnitsLeftText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		}
	}

	/**
	 * Rank clicks are ignored here.
	 */
	@Override
	public void onRankClicked(UnitListItem item) {
		// Do nothing
	}

}
