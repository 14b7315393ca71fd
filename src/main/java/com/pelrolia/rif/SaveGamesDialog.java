/*
 * Shows the game's save files in a list dialog for either loading or saving, and also provides
 * static helpers that locate the private saves directory and copy the autosave into the level
 * save. On creation the dialog filters the directory's files, decrypts and unzips each one to read
 * its game info, and builds one labelled row per readable file. In save mode it then pads the list
 * with empty "New Save" slots. The list is sorted newest first. A tap hands the chosen file to the
 * host activity, which must implement SaveDialogListener.
 */
package com.pelrolia.rif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrolia.rif.game.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SaveGamesDialog extends DialogFragment implements
	    AdapterView.OnItemClickListener {

	/**
	 * In save mode the list is padded with empty slots up to this count; load mode adds no slots.
	 */
	private static final int MAX_SAVE_SLOTS = 10;

	private static final String STATE_LOAD_DIALOG = "LoadDialog";

	private static final String LEVEL_SAVE_FILENAME = "levelsave";
	private static final String AUTO_SAVE_FILENAME = "autosave";
	private static final String SAVE_FILE_EXT = ".sav";
	private static final String SAVE_DIR_NAME = "saves";

	public interface SaveDialogListener {
		public void onDialogSaveSelected(DialogFragment dialog, File file);
	}

	private SaveDialogListener mListener;
	/**
	 * Chooses load or save mode; it decides the title, whether levelsave.sav is listed and whether
	 * empty slots are added.
	 */
	private boolean mLoadDialog = false;
	private ArrayList<SaveGameItem> mListItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restoring the flag here, before onCreateDialog runs, makes a recreated dialog reopen in
		// the same mode instead of falling back to save mode.
		if (savedInstanceState != null)
			mLoadDialog = savedInstanceState.getBoolean(STATE_LOAD_DIALOG);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_LOAD_DIALOG, mLoadDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The host activity must implement SaveDialogListener, or this cast throws
        // ClassCastException when the fragment is attached.
        mListener = (SaveDialogListener)activity;
    }
	
	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}
	
	/**
	 * Call this before the dialog is shown: onCreateDialog reads the flag only once, to build the
	 * list and the title.
	 */
	public void setLoadDialog(boolean val) {
		mLoadDialog = val;
	}
	
	public boolean getLoadDialog() {
		return mLoadDialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View layoutSaveGames = layoutInflater.inflate(R.layout.save_game_list, null);
		ListView mSaveGamesList = (ListView) layoutSaveGames.findViewById(R.id.listSaveGames);
		mSaveGamesList.setOnItemClickListener(this);
		// This fills and sorts mListItems before the adapter wraps it, so a position passed to
		// onItemClick indexes the same list the adapter displays.
		loadSaveGames(getActivity());
		SaveGamesAdapter adapter = new SaveGamesAdapter(getActivity(), mListItems);
		mSaveGamesList.setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (mLoadDialog)
			builder.setTitle(R.string.load_dialog_title);
		else
			builder.setTitle(R.string.save_dialog_title);
		builder.setView(layoutSaveGames);
		return builder.create();
	}

	public static File getSaveDir(Context context) {
		return context.getDir(SAVE_DIR_NAME, Context.MODE_PRIVATE);
	}
	
	public static File getAutoSaveFile(File saveDir) {
		return new File(saveDir, AUTO_SAVE_FILENAME + SAVE_FILE_EXT);
	}
	
	public static File getLevelSaveFile(File saveDir) {
		return new File(saveDir, LEVEL_SAVE_FILENAME + SAVE_FILE_EXT);
	}

	/**
	 * If autosave.sav is missing, opening the input fails before the output is opened, so the
	 * error is logged and any existing levelsave.sav is left unchanged.
	 */
	public static void makeLevelSave(Context context) {
		File saveDir = getSaveDir(context);
		copyFile(getAutoSaveFile(saveDir), getLevelSaveFile(saveDir));
	}
	
	private static void copyFile(File inputFile, File outputFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(inputFile);
			out = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int read;
			// read returns the number of bytes actually read, so a final partial chunk is written
			// with only that length.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			out.flush();
		} catch (FileNotFoundException e) {
			Log.e("tag", e.getMessage());
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		} finally {
			// Both streams are closed whether or not the copy succeeded, and errors from close are
			// ignored.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * The filter always excludes autosave.sav, and excludes levelsave.sav except in load mode. Any
	 * other name must end in ".sav" after a dot that is not its first character: "save3.sav"
	 * passes, while ".sav" (dot at index 0) and "notes.txt" are rejected.
	 */
	public static File[] getSaveFiles(File saveDir, final boolean loadDialog) {
		FilenameFilter fileNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.equals(AUTO_SAVE_FILENAME + SAVE_FILE_EXT))
					return false;
				if (!loadDialog && name.equals(LEVEL_SAVE_FILENAME + SAVE_FILE_EXT))
					return false;
				if (name.lastIndexOf('.')>0)
				{
					// get last index for '.' char
					int lastIndex = name.lastIndexOf('.');
					// get extension
					String str = name.substring(lastIndex);
					// match path name extension
					if(str.equals(SAVE_FILE_EXT))
						return true;
				}
				return false;
			}
		};

		return saveDir.listFiles(fileNameFilter);
	}
	
	private void loadSaveGames(Context context) {
		File saveDir = getSaveDir(context);
		File[] saveFiles = getSaveFiles(saveDir, mLoadDialog);
		
		ArrayList<SaveGameItem> listItems = new ArrayList<SaveGameItem>();
		//Create secret key for the save files.
		String key = getResources().getString(R.string.FK);
		byte[] encodedKey = Base64.decode(key, Base64.DEFAULT);
		SecretKey secKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");

		//load the game info from each save game file
		for (File f : saveFiles) {
			// Files whose game info cannot be read get a null item and are left out of the list.
			SaveGameItem item = loadFileInfo(f, secKey, context);
			if (item != null)
				listItems.add(item);
		}
		// New slots take the lowest save<n>.sav names that no file has yet.
		int n = 0;
		// Empty slots are added only in save mode. Example: with readable save1 to save3, seven
		// slots save4.sav to save10.sav are added. An unreadable save2.sav still blocks that name,
		// because exists() checks the disk and not the list.
		if (!mLoadDialog)
			while (listItems.size() < MAX_SAVE_SLOTS) {
				SaveGameItem item = new SaveGameItem();
				item.label = "New Save";
				do
					item.file = new File(saveDir, "save" + (++n) + SAVE_FILE_EXT);
				while (item.file.exists());
				listItems.add(item);
			}
		mListItems = listItems;

		// compareTo puts later dates first, and the empty slots have no date.
		Collections.sort(mListItems);
	}

	/**
	 * Returns null when the file can no longer be opened or its info cannot be decoded. Otherwise
	 * the label reads like the localized difficulty string followed by " level 3", and the date is
	 * the file's last-modified time.
	 */
	private static SaveGameItem loadFileInfo(File file, SecretKey key, Context context) {
		SaveGameItem item;
		try {
			item = new SaveGameItem();
			item.file = file;
			item.saveDate = new Date(item.file.lastModified());
			item.info = loadGameInfo(new FileInputStream(file), key);
			if (item.info == null)
				item = null;
			else {
				String sDiff = "";
				switch (item.info.difficulty) {
				case easy:
					sDiff = context.getString(R.string.easy);
					break;
				case normal:
					sDiff = context.getString(R.string.normal);
					break;
				case hard:
					sDiff = context.getString(R.string.hard);
					break;
				}
				item.label = sDiff + " level " + item.info.level;
			}
			
		} catch (FileNotFoundException e) {
			item = null;
		}
		return item;
	}

	/**
	 * The stream is decrypted with AES, then gunzipped, then read as characters by
	 * Game.loadGameInfo. Any exception along the way gives null.
	 */
	private static Game.GameInfo loadGameInfo(InputStream fileStream, SecretKey key) {
		Game.GameInfo info = null;
		InputStreamReader reader = null; 
		try
		{
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.DECRYPT_MODE, key);
			reader = new InputStreamReader(
					new GZIPInputStream(
							new CipherInputStream(fileStream, cipher)));
			info = Game.loadGameInfo(reader);
		}
		catch (Exception e)
		{
			// unreadable save file: no info
			info = null;
		}
		finally {
			try {
				// Closing the reader closes the whole chain down to fileStream. If the chain was
				// never built, for example when GZIPInputStream fails while reading its header,
				// fileStream is closed directly.
				if (reader != null)
					reader.close();
				else
					fileStream.close();
			} catch (IOException ex) {}
		}
		return info;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// The listener decides what to do with the file, whether to load from it or write to it;
		// the dialog then closes itself.
		mListener.onDialogSaveSelected(this, mListItems.get(position).file);
		dismiss();
	}

	/**
	 * Caches a row's child views in its tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView textDate;
		TextView textLabel;
		ImageView imageSave;
	}

	class SaveGamesAdapter extends ArrayAdapter<SaveGameItem> {
		private final LayoutInflater inflater;
		private final ArrayList<SaveGameItem> values;

		public SaveGamesAdapter(Context context, ArrayList<SaveGameItem> values) {
			super(context, R.layout.save_game_item, values);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view to reuse.
			if (item == null) {
				item = inflater.inflate(R.layout.save_game_item, parent, false);
				holder = new ViewHolder();
				item.setTag(holder);
				holder.textDate = (TextView)item.findViewById(R.id.textDate);
				holder.textLabel = (TextView)item.findViewById(R.id.textLabel);
				holder.imageSave = (ImageView)item.findViewById(R.id.imageSave);
			} else {
				holder = (ViewHolder) item.getTag();
			}
			SaveGameItem saveItem = values.get(position);

			// Empty slots have no date, so the text is cleared explicitly; otherwise a recycled
			// row would keep the date of an earlier save.
			if (saveItem.saveDate == null)
				holder.textDate.setText("");
			else
				holder.textDate.setText(DateFormat.getDateTimeInstance().format(saveItem.saveDate));

			holder.textLabel.setText(saveItem.label);

			return item;
		}
	}


	/**
	 * One list row: the target file plus, for an existing save, its date, label and decoded info.
	 */
	static class SaveGameItem implements Comparable<SaveGameItem> {
		File file;
		Date saveDate;
		String label;
		Bitmap image;
		Game.GameInfo info;
		
		@Override
		public int compareTo(SaveGameItem that) {
			// -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
			int diff = 0;
			// Rows without a date compare equal to every other row; of two dated rows, the later
			// one sorts first.
			if (this.saveDate == null || that.saveDate == null)
				return diff;
			if (this.saveDate.before(that.saveDate))
				diff = 1;
			else if (this.saveDate.after(that.saveDate))
				diff = -1;
			return diff;		}
	}
}
