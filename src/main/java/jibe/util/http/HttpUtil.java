/*
 * Small static helpers for HTTP GET through OkHttp-backed HttpURLConnection.
 * executeRequestToResponseString chains openConnection, which keeps a connection only when its
 * status matches, with responseToString, which reads the body and disconnects. Failures are logged
 * and returned as absent rather than thrown.
 */
package jibe.util.http;

import com.google.common.base.Optional;
import com.google.common.io.CharStreams;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtil.class);

  private HttpUtil() {
  }

  /**
   * Only a 200 response is read; the body is decoded as UTF-8.
   */
  public static Optional<String> executeRequestToResponseString(String url) {
    LOGGER.info("executeRequest: " + url);
    Optional<HttpURLConnection> urlConnection = openConnection(url, HttpURLConnection.HTTP_OK);
    return !urlConnection.isPresent() ? Optional.<String>absent() : responseToString(urlConnection.get(), "UTF-8");
  }

  /**
   * A new client is built on each call, with a two-second connect timeout.
   */
  public static OkHttpClient newHttpClient() {
    OkHttpClient client = new OkHttpClient();
    client.setConnectTimeout(2, TimeUnit.SECONDS);
    return client;
  }

  /**
   * On a matching status the open connection goes to the caller, who must disconnect it. On a
   * mismatch it is disconnected here. Any exception, including a malformed URL, gives absent.
   */
  public static Optional<HttpURLConnection> openConnection(final String url, int expectedStatus) {
    try {
      HttpURLConnection connection = newHttpClient().open(new URL(url));
      int responseCode = connection.getResponseCode();
      if (responseCode != expectedStatus) {
        LOGGER.info(String.format("%d != %d", responseCode, expectedStatus));
        connection.disconnect();
        return Optional.absent();
      }
      return Optional.of(connection);
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
      return Optional.absent();
    }
  }

  public static Optional<String> responseToString(HttpURLConnection urlConnection, String encoding) {
    try {
      return Optional.of(CharStreams.toString(new InputStreamReader(urlConnection.getInputStream(), encoding)));
    } catch (IOException e) {
      LOGGER.error(e.getMessage());
      return Optional.absent();
    } finally {
      // Runs on success and failure, so the connection cannot be reused after the body is read.
      urlConnection.disconnect();
    }
  }

}
