package com.ralvezo.thechainsmokersmusicoffline.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests a track's URL on its own thread, and tells the listener what the URL answered.
 *
 * The listener is called on this thread, not on the main thread.
 */
final class TrackInfoLoader extends Thread {
  /**
   * Result codes given to onStatusChanged.
   */
  static final int RESULT_HTML = -1;
  static final int RESULT_NETWORK_ERROR = -2;
  static final int RESULT_HTTP_ERROR = -3;

  interface LoadListener {
    /**
     * @param info The URL and its content type, or null after a failure.
     */
    void onEntryReady (StreamInfo info);

    /**
     * @param html The body of an HTML answer or of an HTTP error, or null after a network error.
     */
    void onStatusChanged (String html, int resultCode);
  }

  private final String url;
  private final LoadListener listener;

  TrackInfoLoader (String url, LoadListener listener) {
    this.url = url;
    this.listener = listener;
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL (url).openConnection();
      int responseCode = connection.getResponseCode();
      String contentType = connection.getContentType();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        listener.onStatusChanged (readBody (connection.getErrorStream()), RESULT_HTTP_ERROR);
        listener.onEntryReady (null);
      } else if ((contentType != null) && contentType.startsWith ("text/html")) {
        listener.onStatusChanged (readBody (connection.getInputStream()), RESULT_HTML);
        listener.onEntryReady (null);
      } else {
        // The body of a track is not read: its URL and content type are all that is needed.
        listener.onEntryReady (new StreamInfo (url, contentType));
      }
    } catch (IOException e) {
      listener.onStatusChanged (null, RESULT_NETWORK_ERROR);
      listener.onEntryReady (null);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * @return The stream's bytes as UTF-8 text, or null when there is no stream.
   */
  private static String readBody (InputStream in) throws IOException {
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read (buffer)) != -1) {
        out.write (buffer, 0, count);
      }
      return out.toString ("UTF-8");
    } finally {
      in.close();
    }
  }
}
