/*
 * A transparent dialog fragment with zoom and angle seek bars and a close button. The host
 * activity must implement ZoomDialogListener and be a MainActivity, because both casts fail
 * otherwise. Callers set the starting values with setZoom and setAngle before the dialog is built.
 * Each drag is stored and passed to the listener, and settings are saved when the fragment
 * detaches.
 */
package com.pelrolia.rif.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import com.pelrolia.rif.MainActivity;
import com.pelrolia.rif.R;

public class ZoomDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
  /**
   * Seek bar positions, which are applied when the dialog is built and updated on user drags, so a
   * rebuilt dialog shows the last values.
   */
  private int mZoom, mAngle;
  private ZoomDialogListener mListener;
  
  public interface ZoomDialogListener {
    public void onDialogZoomChange(DialogFragment dialog, int percent);
    public void onDialogAngleChange(DialogFragment dialog, int percent);
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the host activity does not implement the listener.
    mListener = (ZoomDialogListener) activity;
  }
  
  @Override
  public void onDetach() {
    MainActivity synthActivity = (MainActivity) getActivity();
    if(synthActivity != null)
      synthActivity.saveSettings();
    // Cleared so that no callbacks reach the activity after detaching.
    mListener = null;
    super.onDetach();
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog d = new Dialog(getActivity(), R.style.TransparentDialog);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d.setContentView(R.layout.zoom_dialog);
    
    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
    SeekBar sb = (SeekBar) d.findViewById(R.id.zoomSeekBar);
    sb.setOnSeekBarChangeListener(this);
    // fromUser is false here, so setting the initial position does not notify the listener.
    sb.setProgress(mZoom);
    
    sb = (SeekBar) d.findViewById(R.id.angleSeekBar);
    sb.setOnSeekBarChangeListener(this);
    sb.setProgress(mAngle);
    
    Button b = (Button) d.findViewById(R.id.close_button);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });
    return d;
  }
  
  /**
   * Takes effect only if called before onCreateDialog, because an existing seek bar is not
   * updated.
   */
  public void setZoom(int percent) {
    mZoom = percent;
  }
  
  public void setAngle(int percent) {
    mAngle = percent;
  }

  // callback for SeekBar on the dialog
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if(fromUser) {
      switch (seekBar.getId()) {
      case R.id.zoomSeekBar:
        mZoom = progress;
        mListener.onDialogZoomChange(ZoomDialog.this, progress);
        break;
      case R.id.angleSeekBar:
        mAngle = progress;
        mListener.onDialogAngleChange(ZoomDialog.this, progress);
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
}
