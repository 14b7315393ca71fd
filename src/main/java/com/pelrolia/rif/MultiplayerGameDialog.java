/*
 * Offers a list of maps as single-choice radio rows inside an AlertDialog and reports OK or Cancel
 * to the host activity. setLevels must be called before the dialog is created, since
 * onCreateDialog asks mLevels for the map list. MapListAdapter keeps the chosen row in
 * selectedPosition, which defaults to the first map. getSelectedMap maps that index back into
 * mMaps, which holds the same maps in the same order as the adapter's array.
 */
package com.pelrolia.rif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrolia.rif.game.Levels;

import java.util.List;

public class MultiplayerGameDialog extends DialogFragment {

	public interface MultiplayerGameDialogListener {
		public void onDialogOkClick(DialogFragment dialog);
		public void onDialogCancelClick(DialogFragment dialog);
	}
	
	private MultiplayerGameDialogListener	mListener;
	
	private ListView	mMapList;
	
	private Levels	mLevels;
	private List<Levels.Map>	mMaps;
	private MapListAdapter		mAdapter;
	
	
	/**
	 * The host activity must implement MultiplayerGameDialogListener, or the cast below fails with
	 * ClassCastException.
	 */
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity receives the dialog events
		mListener = (MultiplayerGameDialogListener)activity;
	}

	@Override
	public void onDetach() {
		// Clearing the reference keeps the dialog from holding on to a detached activity.
		mListener = null;
		super.onDetach();
	}

	public void setLevels(Levels levels) {
		mLevels = levels;
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView	textMapName;
		TextView	textMapInfo;
		RadioButton radioSelected;
	}
	
	class MapListAdapter extends ArrayAdapter<Levels.Map>
	implements OnCheckedChangeListener, View.OnClickListener {
		
		/**
		 * Index of the checked row; it starts at 0 so the first map is selected before any tap.
		 */
		Integer	selectedPosition = 0;
		
		private final LayoutInflater inflater;
		private final Levels.Map[] values;
		
		public MapListAdapter(Context context, Levels.Map[] values) {
			super(context, R.layout.map_row_layout, values);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.map_row_layout, parent, false);
				holder = new ViewHolder();
				rowView.setTag(holder);

				holder.textMapName	= (TextView)rowView.findViewById(R.id.textMapName);
				holder.textMapInfo	= (TextView)rowView.findViewById(R.id.textMapInfo);
				holder.radioSelected	= (RadioButton)rowView.findViewById(R.id.radioMapSelected);
				// The adapter itself handles both radio changes and taps anywhere on the row,
				// registered once per newly inflated row.
				holder.radioSelected.setOnCheckedChangeListener(this);
				rowView.setOnClickListener(this);
			} else {
				holder = (ViewHolder)rowView.getTag();
			}

			Levels.Map map = values[position];
			
			holder.textMapName.setText(map.name);
			holder.textMapInfo.setText(map.size.x + " x " + map.size.y);
			// Tagging the radio with its current position tells onCheckedChanged which row was
			// checked, even after the row view is recycled.
			holder.radioSelected.setTag(Integer.valueOf(position));
			// equals boxes position and compares values, since selectedPosition is an Integer.
			boolean checked = selectedPosition.equals(position);
			if (holder.radioSelected.isChecked() != checked) {
				// The listener is detached while the state is set from selectedPosition, so
				// binding does not call onCheckedChanged and notifyDataSetChanged again.
				holder.radioSelected.setOnCheckedChangeListener(null);
				holder.radioSelected.setChecked(checked);
				holder.radioSelected.setOnCheckedChangeListener(this);
			}
			
			return rowView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a newly checked radio matters; rebinding all rows then unchecks the previous
			// one, which gives single selection.
			if (isChecked) {
				selectedPosition = (Integer)buttonView.getTag();
				notifyDataSetChanged();
			}
		}

		@Override
		public void onClick(View view) {
			// A row's tag is its ViewHolder; checking its radio goes through onCheckedChanged, and
			// tapping an already checked row changes nothing.
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.radioSelected.setChecked(true);
		}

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
        View view = inflater.inflate(R.layout.multiplayer_game_dialog, null);
        
        mMapList = (ListView)view.findViewById(R.id.ListMapList);
        
    	mMaps = mLevels.getMapList(true, 12);

    	// The adapter gets an array holding mMaps in the same order, so selectedPosition indexes
    	// both.
    	mAdapter = new MapListAdapter(getActivity(), mMaps.toArray(new Levels.Map[mMaps.size()]));
    	mMapList.setAdapter(mAdapter);

        builder
        .setTitle(R.string.new_game_dialog_title)
        .setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// Both buttons pass this dialog to the listener, which can then call
        		// getSelectedMap.
        		mListener.onDialogOkClick(MultiplayerGameDialog.this);
        	}
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		mListener.onDialogCancelClick(MultiplayerGameDialog.this);
        	}
        });
        
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	/**
	 * Valid only after onCreateDialog has built mMaps and mAdapter.
	 */
	public Levels.Map	getSelectedMap() {
		return mMaps.get(mAdapter.selectedPosition);
	}

}
