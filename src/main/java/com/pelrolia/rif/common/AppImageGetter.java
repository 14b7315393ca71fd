package com.pelrolia.rif.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Implementation of Html.ImageGetter interface that enables handling resources
 * placed in drawable directory.
 *
 * Can be configured using Html tags. E.g. insert tag
 *   <img src=fileName/>
 * into the html stream to enable image loading.
 *
 * To specify image size use '?' + size object. E.g.
 *   <img src=fileName?size=50% /> - will be 50% of original image size
 *   <img src=fileName?size=2 /> - will be 2 times larger that original image
 *   <img src=fileName /> - will be original image size
 */
public class AppImageGetter implements Html.ImageGetter {
    private Context mContext;

    public AppImageGetter(Context context) {
        mContext = context;
    }

    @Override
    public Drawable getDrawable(String fileName) {
        String attributes = null;
        // A '?' at index 0 is not taken as a separator, so the whole string is used as the
        // resource name.
        int attIdx = fileName.indexOf("?");
        if (attIdx > 0) {
            attributes = fileName.substring(attIdx + 1);
            fileName = fileName.substring(0, attIdx);
        }
        int id = mContext.getResources().getIdentifier(fileName, "drawable", mContext.getPackageName());
        Drawable d;
        // Zero means no drawable of that name exists in this package, so null is returned.
        if (id == 0) {
            d = null;
        } else {
            d = mContext.getResources().getDrawable(id);
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();

            if (attributes != null) {
                // parse attributes and set new size
                String[] tokens = attributes.split(";");
                for (String s : tokens) {
                    String[] param = s.split("=");
                    // Tokens without exactly one '=' are skipped. A size value that is not a
                    // number makes parseFloat throw out of this method.
                    if (param.length == 2) {
                        if (param[0].equals("size")) {
                            float factor;
                            if (param[1].endsWith("%")) {
                                factor = Float.parseFloat(param[1].substring(0, param[1].length() - 1)) / 100.0f;
                            } else {
                                factor = Float.parseFloat(param[1]);
                            }
                            // Several size tokens compound and the result truncates to int. For
                            // example, 120 px with "size=2;size=50%" gives 120.
                            width *= factor;
                            height *= factor;
                        }
                    }
                }
            }
            // Sets the size the image is drawn at, scaled or intrinsic.
            d.setBounds(0, 0, width, height);
        }
        return d;
    }
}
