/*
 * Shows the end-of-game screen: the result, two score lines and, in single-player after a win, a
 * list of promotable units from which the player must pick exactly mMaxUnits. setup fills
 * everything and must run after onCreateView has bound the views. The UnitArrayAdapter reports
 * each toggle through onUnitSelectionChanged, which recounts mListItems to refresh the counter.
 * The host then checks isValidSelection before reading getSelectedUnits.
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
import com.pelrolia.rif.game.Game;
import com.pelrolia.rif.game.Player;
import com.pelrolia.rif.game.Unit;

import java.util.ArrayList;
import java.util.List;

public class LastLevelFragment extends Fragment implements UnitArrayAdapterListener {
	
	private	UnitListItem[] mListItems;
	private ListView	mNewUnitsList;
	private TextView	mResultText;
	private TextView	mScoreTopLineText;
	private TextView	mScoreBottomLineText;
	private TextView	mScoreTopLineLabel;
	private TextView	mScoreBottomLineLabel;
	private TextView	mUnitsLeftText;
	private int			mMaxUnits;
	private View		mPromoteUnitLayout;
	
	TextView			mSelectPromoteUnitsText;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
		View rootView = null;
		
		// The wide_view resource picks between two layouts, so both layouts must define every id
		// looked up below.
		if (this.getResources().getBoolean(R.bool.wide_view)) {
			rootView = inflater.inflate(R.layout.last_level_fragment_wide, container, false);
		} else {
			rootView = inflater.inflate(R.layout.last_level_fragment, container, false);
		}
		

		mResultText			= (TextView)rootView.findViewById(R.id.textResult);
		mScoreTopLineText	= (TextView)rootView.findViewById(R.id.textScoreTopLine);
		mScoreBottomLineText	= (TextView)rootView.findViewById(R.id.textScoreBottomLine);
		mScoreTopLineLabel		= (TextView)rootView.findViewById(R.id.textScoreTopLineLabel);
		mScoreBottomLineLabel	= (TextView)rootView.findViewById(R.id.textScoreBottomLineLabel);
		mNewUnitsList		= (ListView)rootView.findViewById(R.id.listNewUnits);
		mUnitsLeftText		= (TextView)rootView.findViewById(R.id.textUnitsLeft);
		mSelectPromoteUnitsText = (TextView)rootView.findViewById(R.id.textSelectPromoteUnits);
		mPromoteUnitLayout	= rootView.findViewById(R.id.layoutPromoteUnit);
		return rootView;
	}
	
	public void setup(Player player, Game game, int maxUnits) {
		
		// Multiplayer hides the promotion area and shows this player's level score against the
		// opponent's.
		if (game.isMultiplayer()) {
			mPromoteUnitLayout.setVisibility(View.INVISIBLE);
			
			// The winner is matched by reference identity against the given player.
			if (game.getWinner() == player) {
				mResultText.setText(R.string.mp_winner);
			} else {
				mResultText.setText(R.string.mp_loser);
			}
			
			mScoreTopLineLabel.setText(R.string.your_score);
			mScoreBottomLineLabel.setText(R.string.their_score);
			mScoreTopLineText.setText(String.valueOf(player.getLevelScore()));
			mScoreBottomLineText.setText(String.valueOf(player.getOppositionPlayer().getLevelScore()));
			
		} else {

			// Set player specific things
			if (game.getWinner() == player) {
				mResultText.setText(R.string.winner);
				mPromoteUnitLayout.setVisibility(View.VISIBLE);
				mMaxUnits = maxUnits;

				// Only units whose canPromote returns true are offered.
				List<Unit> units = player.getUnits();
				
				List<Unit> promoUnits = new ArrayList<Unit>();

				for (Unit u : units) {
					if (u.canPromote()) {
						promoUnits.add(u);
					}
				}

				// With fewer promotable units than maxUnits the target drops to their count, so
				// selecting them all passes. Example: maxUnits 3 with no promotable units shows
				// "0 of 0".
				if (promoUnits.size() < mMaxUnits) {
					mMaxUnits = promoUnits.size();
				}

				// One list item per promotable unit, all starting unselected, so the counter below
				// begins at 0.
				mListItems = new UnitListItem[promoUnits.size()];
				int i = 0;		
				for (Unit u : promoUnits) {
					mListItems[i] = new UnitListItem();
					mListItems[i].unit = u;
					mListItems[i].selected = false;
					i++;
				}

				UnitArrayAdapter adapter = new UnitArrayAdapter(getActivity(), mListItems, this);
				adapter.isPromotionList = true;
				mNewUnitsList.setAdapter(adapter);

				// The counter starts red because no unit is selected yet; onUnitSelectionChanged
				// replaces the red once the count reaches mMaxUnits.
				mUnitsLeftText.setText("0 of " + mMaxUnits);
				mUnitsLeftText.setTextColor(Color.RED);
			} else {
				// A target of 0 lets isValidSelection pass when nothing is selected.
				mMaxUnits = 0;
				mResultText.setText(R.string.game_over);
				mPromoteUnitLayout.setVisibility(View.INVISIBLE);
			}
			// Single-player shows this level's score above the running total.
			mScoreTopLineLabel.setText(R.string.level_score);
			mScoreBottomLineLabel.setText(R.string.total_score);
			mScoreTopLineText.setText(String.valueOf(player.getLevelScore()));
			mScoreBottomLineText.setText(String.valueOf(player.getTotalScore()));
		}
	}

	
	/**
	 * Collects the selected units in list order; it depends on mListItems built by the winning
	 * single-player branch of setup.
	 */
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
	 * Requires an exact match, so too many fails as well as too few: with mMaxUnits 2, three
	 * selected returns false. A null mListItems counts as zero selected.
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
	
	
	/**
	 * Recounts every item instead of using the item argument, so the label reflects the whole
	 * list; for example, two of three selected shows "2 of 3" in red.
	 */
	@Override
	public void onUnitSelectionChanged(UnitListItem item) {
        
		int selCount = 0;
		
		for (UnitListItem listItem : mListItems) {
			if (listItem.selected) {
				selCount++;
			}
		}
		
		mUnitsLeftText.setText(selCount + " of " + mMaxUnits);
		
		if (selCount != mMaxUnits) {
			mUnitsLeftText.setTextColor(Color.RED);
		} else {
			// Reaching the target swaps the red colour for the platform medium text appearance.
			mUnitsLeftText.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
		}
	}

	
	/**
	 * Rank clicks have no effect on this screen.
	 */
	@Override
	public void onRankClicked(UnitListItem item) {
		// Do nothing
	}

}
