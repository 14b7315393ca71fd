/*
 * Dialog for the volume sliders and the brightness and tips checkboxes. Every change takes effect
 * as soon as it is made: slider moves go to the host activity through SettingsDialogListener, and
 * checkbox clicks update Settings or call the host directly. Stored volumes from 0 to 1 map
 * logarithmically to slider progress and back. The settings are saved through MainActivity when
 * the fragment detaches. The OK button only closes the dialog.
 */
package com.pelrolia.rif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class SettingsDialog extends DialogFragment
	implements SeekBar.OnSeekBarChangeListener,
	View.OnClickListener,
	DialogInterface.OnClickListener {
	public interface SettingsDialogListener {
		public void onDialogMusicVolumeChange(DialogFragment dialog, float newVolume);
		public void onDialogEffectsVolumeChange(DialogFragment dialog, float newVolume);
	}

	private SettingsDialogListener mListener;
	private CheckBox mGlowEnabledCheckBox;
	private CheckBox mAdjustBrightnessCheckBox;
	private CheckBox mShowTipsCheckBox;
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The host activity must implement SettingsDialogListener. The code also casts it to
        // MainActivity elsewhere.
        mListener = (SettingsDialogListener)activity;
    }
	
	@Override
	public void onDetach() {
		// Settings are saved once, on detach, which covers every change made while the dialog was
		// open.
		MainActivity activity = (MainActivity)getActivity();
		if (activity != null) {
			activity.saveSettings();
		}
		mListener = null;
		super.onDetach();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View layoutSettings = layoutInflater.inflate(R.layout.settings_dialog, null);
		SeekBar mMusicVolumeSeekbar = (SeekBar) layoutSettings.findViewById(R.id.seekMusicVolume);
		mMusicVolumeSeekbar.setOnSeekBarChangeListener(SettingsDialog.this);
		// This inverts the mapping in onProgressChanged, and adding 0.5 before truncating rounds
		// to the nearest step. A volume of 1 gives 101 - e^0 = 100, 0 gives 101 - 101 = 0, and
		// about 0.148 gives 101 - 51 = 50.
		float newProgress = 101 - (float)Math.exp((1 - Settings.MusicVolume) * Math.log(101));
		mMusicVolumeSeekbar.setProgress((int)(0.5f + newProgress));

		SeekBar mEffectsVolumeSeekbar = (SeekBar) layoutSettings.findViewById(R.id.seekEffectsVolume);
		mEffectsVolumeSeekbar.setOnSeekBarChangeListener(SettingsDialog.this);
		newProgress = 101 - (float)Math.exp((1 - Settings.EffectsVolume) * Math.log(101));
		mEffectsVolumeSeekbar.setProgress((int)(0.5f + newProgress));

		// The glow setting is hidden
		layoutSettings.findViewById(R.id.layoutGlowSettings).setVisibility(View.GONE);
		
		mAdjustBrightnessCheckBox = (CheckBox) layoutSettings.findViewById(R.id.checkboxAdjustBrightness);
		mAdjustBrightnessCheckBox.setOnClickListener(SettingsDialog.this);
		mAdjustBrightnessCheckBox.setChecked(Settings.AdjustBrightness);
		
		mShowTipsCheckBox = (CheckBox) layoutSettings.findViewById(R.id.checkboxShowTips);
		mShowTipsCheckBox.setOnClickListener(SettingsDialog.this);
		mShowTipsCheckBox.setChecked(Settings.ShowTips);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.settings)
				.setView(layoutSettings)
				.setPositiveButton(R.string.ok,  this);
		return builder.create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Calling setProgress in onCreateDialog also fires this callback, with fromUser false. The
		// check keeps those initial positions from being sent back as volume changes.
		if (fromUser) {
			// Progress 100 gives 1 - ln1/ln101 = 1, progress 0 gives 0, and progress 50 gives 1 -
			// ln51/ln101 ≈ 0.148. Low slider positions therefore give small volumes.
			float newProgress = (float)(1 - Math.log(101 -  progress) / Math.log(101));
			switch (seekBar.getId()) {
			case R.id.seekMusicVolume:
	  			mListener.onDialogMusicVolumeChange(SettingsDialog.this, newProgress);
				break;
			case R.id.seekEffectsVolume:
				mListener.onDialogEffectsVolumeChange(SettingsDialog.this, newProgress);
				break;
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkboxShowTips:
			((MainActivity)getActivity()).setShowTips(mShowTipsCheckBox.isChecked());
			// Turning tips back on also restarts the tutorial messages, so they appear again.
			if (mShowTipsCheckBox.isChecked())
				((MainActivity)getActivity()).restartTutorialMessages();
			break;
		case R.id.checkboxGlowEnabled:
			((MainActivity)getActivity()).setGlowEnabled(mGlowEnabledCheckBox.isChecked());
			break;
		case R.id.checkboxAdjustBrightness:
			// The change is written straight to Settings; it is persisted when the dialog
			// detaches.
			Settings.AdjustBrightness = mAdjustBrightnessCheckBox.isChecked();
			break;
		}
	}
}
