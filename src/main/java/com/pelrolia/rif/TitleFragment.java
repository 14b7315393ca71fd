/*
 * Builds the title screen and forwards each button press to the hosting MainActivity; both methods
 * cast the activity to that type. The Continue button is enabled only when an autosave exists,
 * Load only when saved games exist, and Create Multiplayer only when the activity reports a Google
 * connection.
 */
package com.pelrolia.rif;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;

public class TitleFragment extends Fragment implements View.OnClickListener {
	/**
	 * These are kept as fields because enableButtons changes their enabled state after the view is
	 * built.
	 */
	private Button buttonContinue;
	private Button buttonLoad;
	private Button buttonCreateMultiplayer;
	private Button buttonHelp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.title_fragment, container, false);

		buttonContinue = rootView.findViewById(R.id.button_continue);
		buttonContinue.setOnClickListener(this);

		Button buttonNew = rootView.findViewById(R.id.button_new_game);
		buttonNew.setOnClickListener(this);

		buttonLoad = rootView.findViewById(R.id.button_load_game);
		buttonLoad.setOnClickListener(this);

		buttonCreateMultiplayer = rootView.findViewById(R.id.button_create_multiplayer);
		buttonCreateMultiplayer.setOnClickListener(this);

		buttonHelp = rootView.findViewById(R.id.button_help);
		buttonHelp.setOnClickListener(this);

		Button buttonSettings = rootView.findViewById(R.id.button_settings);
		buttonSettings.setOnClickListener(this);

		enableButtons();

		return rootView;
	}

	/**
	 * When the fragment is not attached, getActivity returns null and the buttons keep their
	 * current state.
	 */
	public void enableButtons() {
		MainActivity a = (MainActivity) getActivity();

		if (a != null) {
			File saveDir = SaveGamesDialog.getSaveDir(a);
			File autoSaveFile = SaveGamesDialog.getAutoSaveFile(saveDir);

			buttonContinue.setEnabled(autoSaveFile.exists());
			buttonLoad.setEnabled(SaveGamesDialog.getSaveFiles(saveDir, true).length > 0);
			buttonCreateMultiplayer.setEnabled(a.connectedToGoogle());
		}
	}

	@Override
	public void onClick(View v) {
		MainActivity a = (MainActivity) getActivity();

		// Dispatches by view ID, since every button in the layout registered this fragment as its
		// listener.
		switch (v.getId()) {
		case R.id.button_continue:
			a.loadAutoSave();
			break;
		case R.id.button_new_game:
			a.showNewGameDialog();
			break;
		case R.id.button_load_game:
			a.showLoadGameDialog();
			break;
		case R.id.button_create_multiplayer:
			a.showCreateMultiplayerDialog();
			break;
		case R.id.button_settings:
			a.showSettingsDialog();
			break;
		case R.id.button_help:
			a.showHelpSection("gettingstarted");
			break;
		}
	}
}
