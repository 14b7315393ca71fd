/*
 * Lets the player choose a difficulty and, when enabled, a starting level, and reports OK or
 * Cancel to the host activity. The host can preset values with setDifficulty, setLevel and
 * setShowLevel. These are stored in fields and applied to the views in onCreateDialog, or pushed
 * straight into the views if those already exist. After OK the host reads getDifficulty, which
 * list taps update, and getLevel, which is read from the text field. Only the show-level flag is
 * kept across recreation, through the saved state bundle.
 */
package com.pelrolia.rif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelrolia.rif.game.GameDifficulty;

public class NewGameDialog extends DialogFragment
implements OnItemClickListener, OnEditorActionListener {

	public interface NewGameDialogListener {
		public void onDialogOkClick(DialogFragment dialog);
		public void onDialogCancelClick(DialogFragment dialog);
	}
	
	private ListView		mDifficultyList;
	private TextView		mLevelLabel;
	private EditText		mLevelText;
	private NewGameDialogListener	mListener;
	private int				mLevel = 1;
	private GameDifficulty	mDifficulty = GameDifficulty.normal;
	private boolean			mShowLevel = false;
	
	
	private static final String STATE_SHOW_LEVEL = "ShowLevel";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the show-level flag written by onSaveInstanceState.
		if (savedInstanceState != null) {
			mShowLevel = savedInstanceState.getBoolean(STATE_SHOW_LEVEL);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_SHOW_LEVEL, mShowLevel);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The host activity must implement NewGameDialogListener, or the cast below fails with
	 * ClassCastException.
	 */
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity receives the dialog events
		mListener = (NewGameDialogListener)activity;
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}


	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.new_game_dialog, null);
        
        mDifficultyList	= (ListView)view.findViewById(R.id.gameDifficultyList);
		// List positions are treated as GameDifficulty ordinals here and in onItemClick, so the
		// array resource must list difficulties in enum order.
		mDifficultyList.setAdapter(ArrayAdapter.createFromResource(getActivity(),
				R.array.game_difficulty_array, android.R.layout.simple_list_item_single_choice));
		mDifficultyList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDifficultyList.setOnItemClickListener(this);
		mDifficultyList.setItemChecked(mDifficulty.ordinal(), true);
		
		mLevelText		= (EditText)view.findViewById(R.id.levelText);
		mLevelText.setText(String.valueOf(mLevel));
		// Selecting the whole number lets typing replace it rather than append to it.
		mLevelText.selectAll();
		mLevelText.setOnEditorActionListener(this);
		
		mLevelLabel		= (TextView)view.findViewById(R.id.textUnitSkillsLabel);
		// With the level hidden, getLevel still returns the text field's value, which holds
		// mLevel.
		if (!mShowLevel) {
			mLevelText.setVisibility(View.GONE);
			mLevelLabel.setVisibility(View.GONE);
		}

		
        builder
	        .setTitle(R.string.new_game_dialog_title)
	        .setView(view)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		mListener.onDialogOkClick(NewGameDialog.this);
	        	}
	        })
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		mListener.onDialogCancelClick(NewGameDialog.this);
	        	}
	        });
	        
	        // Create the AlertDialog object and return it
	        return builder.create();
        
	}
	
	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
		// For example, tapping the second row stores GameDifficulty.values()[1].
		mDifficulty = GameDifficulty.values()[position];
	}




	public void setDifficulty(GameDifficulty difficulty) {
		mDifficulty = difficulty;
		// Before onCreateDialog the list is null; the stored value is then checked when the dialog
		// is built.
		if (mDifficultyList != null) {
			mDifficultyList.setItemChecked(difficulty.ordinal(), true);
		}
	}



	public GameDifficulty getDifficulty() {
		return mDifficulty;
	}

	public void setLevel(int level) {
		mLevel = level;
		// Before the view exists, the text is filled from mLevel in onCreateDialog instead.
		if (mLevelText != null) {
			mLevelText.setText(String.valueOf(level));
		}
	}



	/**
	 * Reads the current text rather than mLevel, so it needs the dialog's views; empty text gives
	 * 1, and "7" gives 7.
	 */
	public int getLevel() {
		return (!mLevelText.getText().toString().equals("")) ?
				Integer.parseInt(mLevelText.getText().toString()) : 1;
	}
	

	public void setShowLevel(boolean show) {
		mShowLevel = show;
	}

	public boolean getShowLevel() {
		return mShowLevel;
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The Done key acts like OK: the listener is notified and the dialog is dismissed here,
		// because this path does not go through the AlertDialog button. Other actions return
		// false, so their default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			mListener.onDialogOkClick(this);
			dismiss();
			handled = true;
		}
		
		return handled;
	}
	
	
}
