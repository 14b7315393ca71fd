/*
 * Shows a raw video resource, chosen by name, looping in a dialog with no title. The dialog closes
 * when the user touches the video or the area outside it. The name is set with setVideoName before
 * the dialog is shown. It is also saved in the instance state so that a recreated dialog can build
 * the same URI.
 */
package com.pelrolia.rif;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

public class TutorialDialog extends DialogFragment {
	static final private String STATE_VIDEO_NAME = "VideoName";

	private String mVideoName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A fragment recreated by the system starts with a null name, so the name is read back
		// from the state written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mVideoName = savedInstanceState.getString(STATE_VIDEO_NAME);
		}

		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tutorial_dialog);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		lp.copyFrom(dialog.getWindow().getAttributes());
		dialog.getWindow().setAttributes(lp);

		VideoView videoView = (VideoView) dialog.findViewById(R.id.video_view);
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dialog.cancel();
				return true;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				mediaPlayer.setLooping(true);
			}
		});

		Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + getResources().getIdentifier(mVideoName, "raw", getActivity().getPackageName()));
		videoView.setVideoURI(uri);
		// Draws the video surface above the dialog window so the window does not hide it.
		videoView.setZOrderOnTop(true);
		videoView.start();

		return dialog;
	}

	public void setVideoName(String videoName) {
		mVideoName = videoName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_VIDEO_NAME, mVideoName);
		super.onSaveInstanceState(outState);
	}
}
