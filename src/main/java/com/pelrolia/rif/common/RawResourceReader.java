package com.pelrolia.rif.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RawResourceReader {
  /**
   * Reads a text file from res/raw, keeping its line breaks. A file that can't be read gives what
   * was read of it, never null.
   */
  public static String readTextFileFromRawResource(Context context, int resourceId) {
    StringBuilder body = new StringBuilder();
    BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId)));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        body.append(line).append('\n');
      }
    } catch (IOException e) {
      android.util.Log.e("RawResourceReader", "Can't read raw resource " + resourceId, e);
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
      }
    }
    return body.toString();
  }
}
