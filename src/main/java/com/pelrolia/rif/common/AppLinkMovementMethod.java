package com.pelrolia.rif.common;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelrolia.rif.MainActivity;

/**
 * Opens the game's own links in an AppTextView: help://section shows that section of the help
 * page, video://name plays that tutorial video. Other links open as usual.
 */
public class AppLinkMovementMethod extends LinkMovementMethod {
  private static final String HELP_SCHEME = "help://";
  private static final String VIDEO_SCHEME = "video://";

  private final MainActivity mActivity;

  public AppLinkMovementMethod(MainActivity activity) {
    mActivity = activity;
  }

  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // Converts view coordinates to layout coordinates by taking off the padding and adding the
      // scroll, so a scrolled text still maps to the right line; a touch at x 120 with 16 padding
      // and no scroll reads layout x 104.
      int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
      int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
      Layout layout = widget.getLayout();
      // Finds the line under y, then the character on that line nearest to x.
      int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
      URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
      // Where spans overlap, only the first one returned is used.
      if (links.length > 0) {
        String url = links[0].getURL();
        if (url.startsWith(HELP_SCHEME)) {
          mActivity.showHelpSection(url.substring(HELP_SCHEME.length()));
          return true;
        } else if (url.startsWith(VIDEO_SCHEME)) {
          mActivity.showVideoDialog(url.substring(VIDEO_SCHEME.length()));
          return true;
        }
      }
    }
    return super.onTouchEvent(widget, buffer, event);
  }
}
