/*
 * Binds an array of units to list rows. Each row shows an editable name, the look, shoot and move
 * values as whole numbers, a checkbox, and rank and weapon links into the help pages. The adapter
 * itself listens to each row's checkbox and name field, and finds the row's item through the tag
 * that widget carries. Checking a row updates the item, notifies the external listener and, in
 * promotion mode, redraws the rows so that selected units preview their next rank and weapon.
 * Edited names are written to the unit when the user presses Done on the keyboard or when the
 * field loses focus.
 */
package com.pelrolia.rif;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrolia.rif.common.AppTextView;
import com.pelrolia.rif.game.Unit;

public class UnitArrayAdapter extends ArrayAdapter<UnitArrayAdapter.UnitListItem>
		implements CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {
	public static interface UnitArrayAdapterListener {
		void onUnitSelectionChanged(UnitListItem listItem);

		void onRankClicked(UnitListItem listItem);
	}

	private static class ViewHolder {
		AppTextView textRank;
		EditText editUnitName;
		TextView textLookSkill;
		TextView textShootSkill;
		TextView textMoveSkill;
		AppTextView textWeapon;
		CheckBox checkbox;
	}

	/**
	 * Mutable row state held in the caller's array; the checkbox changes selected in place.
	 */
	public static class UnitListItem {
		Unit unit;
		boolean selected;
	}

	/**
	 * When true, checked rows show the rank and weapon the unit would get on promotion instead of
	 * its current ones.
	 */
	public boolean isPromotionList;

	private final LayoutInflater inflater;
	private final UnitListItem[] values;
	private UnitArrayAdapterListener listener;

	public UnitArrayAdapter(Context context, UnitListItem[] values, UnitArrayAdapterListener listener) {
		super(context, R.layout.unit_row_layout, values);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.values = values;
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListViews recycle their views as the user scrolls, so we need to
		// retain the
		// reference to the field data, which we can do with a "View Holder".
		// The view holder stores the contents for the view, and is retained
		// using a tag object.
		View rowView;
		ViewHolder viewHolder;

		if (convertView == null) {
			rowView = inflater.inflate(R.layout.unit_row_layout, parent, false);
			viewHolder = new ViewHolder();
			rowView.setTag(viewHolder);
			viewHolder.textRank = (AppTextView) rowView.findViewById(R.id.textRank);
			viewHolder.editUnitName = (EditText) rowView.findViewById(R.id.editUnitName);
			viewHolder.editUnitName.setOnEditorActionListener(this);
			viewHolder.editUnitName.setOnFocusChangeListener(this);
			viewHolder.textLookSkill = (TextView) rowView.findViewById(R.id.textLookSkill);
			viewHolder.textShootSkill = (TextView) rowView.findViewById(R.id.textShootSkill);
			viewHolder.textMoveSkill = (TextView) rowView.findViewById(R.id.textMoveSkill);
			viewHolder.textWeapon = (AppTextView) rowView.findViewById(R.id.textUnitWeapon);
			viewHolder.checkbox = (CheckBox) rowView.findViewById(R.id.checkBoxSelected);
		} else {
			rowView = convertView;
			viewHolder = (ViewHolder) convertView.getTag();
		}

		UnitListItem item = values[position];

		viewHolder.editUnitName.setText(item.unit.getName());
		// Tags are set on every bind because recycled views move between items, and the listeners
		// read the tags to know which unit to change.
		viewHolder.editUnitName.setTag(item);
		// The cast truncates, so a range of 3.7 shows as 3.
		viewHolder.textLookSkill.setText("" + (int) item.unit.getLookRange());
		viewHolder.textShootSkill.setText("" + (int) item.unit.getShootRange());
		viewHolder.textMoveSkill.setText("" + (int) item.unit.getMoveRange());

		String rankName;
		String weaponName;

		if (isPromotionList && item.selected) {
			rankName = item.unit.getNextRankName();
			weaponName = item.unit.getNextWeaponName();
		} else {
			rankName = item.unit.getRankName();
			weaponName = item.unit.getWeaponName();
		}

		String section = "ranks-" + rankName.toLowerCase();
		viewHolder.textRank.setHtmlText("<a href='help://" + section + "'>" + rankName + "</a>");
		viewHolder.textWeapon.setHtmlText("<a href='help://" + section + "'>" + weaponName + "</a>");

		viewHolder.checkbox.setTag(item);
		// Detaching the listener first stops setChecked on a recycled row from firing
		// onCheckedChanged for the new item.
		viewHolder.checkbox.setOnCheckedChangeListener(null);
		viewHolder.checkbox.setChecked(item.selected);
		viewHolder.checkbox.setOnCheckedChangeListener(this);

		return rowView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		UnitListItem item = (UnitListItem) buttonView.getTag();

		item.selected = buttonView.isChecked();

		if (isPromotionList) {
			// Update the UI with the new promotion text
			notifyDataSetChanged();
		}

		if (listener != null) {
			// Let the listener know the selection changed
			listener.onUnitSelectionChanged(item);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		UnitListItem item = (UnitListItem) v.getTag();

		if (actionId == EditorInfo.IME_ACTION_DONE) {
			item.unit.setName(v.getText().toString());
		}

		// Returning false leaves the editor action to the default handling.
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		UnitListItem item = (UnitListItem) v.getTag();

		// Saves the name when focus is lost as well, which covers edits where Done is never
		// pressed.
		if (!hasFocus) {
			item.unit.setName(((TextView) v).getText().toString());
		}
	}
}
