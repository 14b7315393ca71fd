/*
 * Flashes the text color of several views by switching between the colors passed to execute and
 * the colors the views had at construction, pausing mWaitTime milliseconds between switches.
 * Because the original colors are read in the constructor, the task must be built before anything
 * recolors the views. Each color from the background thread is applied on the UI thread through
 * onProgressUpdate.
 */
package com.pelrolia.rif.common;

import android.os.AsyncTask;
import android.widget.TextView;

public class FlashTextTask extends AsyncTask<Integer, Integer, Integer> {
  private final int mFlashes;
  private final int mWaitTime;
  private final TextView[] mViews;
  private final Integer mCurrentColors[];
  
  public FlashTextTask(int waitTime, int flashes, TextView... views) {
    mWaitTime = waitTime;
    mFlashes = flashes;
    mViews = views;
    mCurrentColors = new Integer[mViews.length];
    for(int i = 0; i < mViews.length; i++)
      mCurrentColors[i] = mViews[i].getCurrentTextColor();
  }

  @Override
  protected Integer doInBackground(Integer... params) {
    // draw the "flashing" messages
    publishProgress(params);
    // Waiting on its own monitor acts as an interruptible sleep, and an interrupt only shortens
    // the pause.
    try { synchronized (this) { wait(mWaitTime); } }
    catch (InterruptedException e) { }
    publishProgress(mCurrentColors);
    // With flashes=3, the views flash three times, wait five times and end on their original
    // colors; 0 or 1 still gives one flash.
    for (int f = 1; f < mFlashes; ++f) {
      try { synchronized (this) { wait(mWaitTime); } }
      catch (InterruptedException e) { }
      publishProgress(params);
      try { synchronized (this) { wait(mWaitTime); } }
      catch (InterruptedException e) { }
      publishProgress(mCurrentColors);
    }
    return 0;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    // Colors match views by index, so execute needs at least one color per view.
    for(int i = 0; i < mViews.length; i++)
      mViews[i].setTextColor(values[i]);
  }
}
