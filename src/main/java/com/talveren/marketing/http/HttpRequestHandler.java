/*
 * Posts one URL-encoded form, off the main thread, to the address MarketingController.createUri
 * gives and passes the body back only when the status is 200. On the main thread, onPostExecute
 * stores that body on the shared controller and asks it to handle the conversion. It then records
 * CONVERSION_REGISTERED in the SDK preferences, so Utils.hasRegisterConversionTracking turns
 * false. Any other status or an I/O failure yields null and leaves the flag unset.
 */
package com.talveren.marketing.http;

import android.os.AsyncTask;
import android.util.Log;

import com.talveren.marketing.controller.MarketingController;
import com.talveren.marketing.exception.GreeMarketingApiException;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts the conversion form to the marketing server and hands a 200 reply to MarketingController.
 */
public class HttpRequestHandler extends AsyncTask<UrlEncodedFormEntity, Void, String>
{
  /** The Constant TAG. */
  private static final String TAG = HttpRequestHandler.class.getSimpleName();

  /*
   * (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  @SuppressWarnings("deprecation")
  protected String doInBackground(UrlEncodedFormEntity... entities)
  {
    String uri = MarketingController.getMarketingInstance().createUri();
    DefaultHttpClient client = new DefaultHttpClient();
    try
    {
      HttpPost post = new HttpPost(uri);
      // Only the first entity is sent, so execute must be given at least one; with none this line
      // throws ArrayIndexOutOfBoundsException.
      post.setEntity(entities[0]);
      HttpResponse response = client.execute(post);
      int status = response.getStatusLine().getStatusCode();
      // The body is read inside the try, before finally shuts the connection manager down. A reply
      // with no entity gives null even on 200, which onPostExecute treats like a failure.
      String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
      if(status == HttpStatus.SC_OK)
        return body;
      Log.w(TAG, "Marketing server answered " + status + " from " + uri);
    }
    catch (IOException e)
    {
      Log.w(TAG, "Marketing request to " + uri + " failed", e);
    }
    finally
    {
      // Runs on every path, including the early return on 200, so each task's client releases its
      // connections.
      client.getConnectionManager().shutdown();
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  @Override
  protected void onPostExecute(String body)
  {
    // Null stands for a failed request or a non-200 status; nothing is stored and the conversion
    // flag stays false.
    if(body == null)
      return;
    MarketingController controller = MarketingController.getMarketingInstance();
    controller.setEntityResponse(body);
    try
    {
      controller.onConversionSuccess();
    }
    catch (GreeMarketingApiException e)
    {
      Log.e(TAG, "Could not read the marketing response", e);
    }
    // Written even when onConversionSuccess throws, so any 200 reply marks this install's
    // conversion as registered.
    PreferencesManager.getSharedPreferences(controller.getBaseContext()).edit()
        .putBoolean(Utils.CONVERSION_REGISTERED, true).commit();
  }
}
