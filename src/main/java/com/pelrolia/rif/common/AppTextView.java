/*
 * A TextView that, when inflated from XML, reads a font asset path and HTML text from its styled
 * attributes, applies the font and renders the HTML. Images in that HTML are resolved through
 * AppImageGetter. Links become clickable through AppLinkMovementMethod only when the hosting
 * context is MainActivity and links are enabled.
 */
package com.pelrolia.rif.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrolia.rif.MainActivity;
import com.pelrolia.rif.R;

import java.util.HashMap;

public class AppTextView extends TextView {
  /**
   * Static cache keyed by asset path, shared by every instance, so each font file is loaded only
   * once per process.
   */
  static HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>(); 
  
  private AppImageGetter mImageGetter;
  
  public AppTextView(Context context, AttributeSet as) {
    super(context, as);
    mImageGetter = new AppImageGetter(context);
    
    if((context instanceof MainActivity) && getLinksClickable())
      setMovementMethod(new AppLinkMovementMethod((MainActivity) context));
    
    TypedArray a = context.obtainStyledAttributes(as, R.styleable.AppTextView);
    // index 0: font asset path, index 1: html text
    String fontName = a.getString(0);
    String htmlText = a.getString(1);
    // Recycle only after both values are read, since the array must not be used afterwards.
    a.recycle();
    
    if(fontName != null) {
      Typeface tf;
      if(mFonts.containsKey(fontName)) {
        tf = mFonts.get(fontName);
      } else {
        tf = Typeface.createFromAsset(context.getAssets(), fontName);
        mFonts.put(fontName, tf);
      }
      setTypeface(tf);
    }
    
    if(htmlText != null) {
      setHtmlText(htmlText);
    }
  }

  public void setHtmlText(String text) {
    // Images in img tags are looked up through mImageGetter; no custom tag handler is given.
    setText(Html.fromHtml(text, mImageGetter, null));
  }
}
