/**
 * Stand-in for the marketing server, which can't be had here: a local HTTP server on 127.0.0.1
 * for runs and tests. It reads the "data" field of the POSTed form, checks its token against
 * Base64(SHA-256(payload + secret key)) and answers 200 with the given ad network keys JSON on a
 * match, 403 otherwise (400 when the body can't be read).
 */
package com.talveren.marketing.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local marketing server. Point the game at it with
 * MarketingController.getMarketingInstance().setServerUrl("", url).
 */
public class MarketingServer
{
  /** The path the server answers on. */
  private static final String PATH = "/marketing";

  /** The game secret key the tokens are checked with. */
  private final String secretKey;

  /** The JSON sent back on a valid token. */
  private final String adNetworkKeysJson;

  /** The running server, or null. */
  private HttpServer server;

  /** The last payload string received. */
  private volatile String lastPayload;

  /**
   * Creates the server; start it with start().
   *
   * @param secretKey the game secret key
   * @param adNetworkKeysJson the JSON answered on a valid token
   */
  public MarketingServer(String secretKey, String adNetworkKeysJson)
  {
    this.secretKey = secretKey;
    this.adNetworkKeysJson = adNetworkKeysJson;
  }

  /**
   * Binds 127.0.0.1 on a free port and starts serving.
   *
   * @return the url, "http://127.0.0.1:port/marketing"
   * @throws IOException if the port can't be bound
   */
  public synchronized String start() throws IOException
  {
    if(server != null)
      throw new IllegalStateException("already started");
    HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    created.createContext(PATH, new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        try
        {
          answer(exchange);
        }
        finally
        {
          exchange.close();
        }
      }
    });
    created.start();
    server = created;
    return "http://127.0.0.1:" + created.getAddress().getPort() + PATH;
  }

  /**
   * Stops the server.
   */
  public synchronized void stop()
  {
    if(server != null)
    {
      server.stop(0);
      server = null;
    }
  }

  /**
   * Gets the last payload string received, accepted or not.
   *
   * @return the payload, or null if none came yet
   */
  public String lastPayload()
  {
    return lastPayload;
  }

  /**
   * Checks one request and sends the reply.
   */
  private void answer(HttpExchange exchange) throws IOException
  {
    String data = formField(readBody(exchange.getRequestBody()), "data");
    if(data == null)
    {
      send(exchange, 400, "text/plain", "missing data field");
      return;
    }
    String token;
    String payload;
    try
    {
      JSONObject json = new JSONObject(data);
      token = json.getString("token");
      payload = json.getString("payload");
    }
    catch (JSONException e)
    {
      send(exchange, 400, "text/plain", "data is not a token/payload object");
      return;
    }
    lastPayload = payload;
    if(token.equals(expectedToken(payload)))
      send(exchange, 200, "application/json", adNetworkKeysJson);
    else
      send(exchange, 403, "text/plain", "bad token");
  }

  /**
   * Base64(SHA-256(payload + secret key)) of the UTF-8 bytes.
   */
  private String expectedToken(String payload)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest((payload + secretKey).getBytes("UTF-8"));
      return Base64.getEncoder().encodeToString(hash);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Finds a field of an application/x-www-form-urlencoded body, decoded as UTF-8.
   *
   * @return the value, or null if absent or malformed
   */
  private static String formField(String body, String name)
  {
    try
    {
      for(String pair : body.split("&"))
      {
        int eq = pair.indexOf('=');
        String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
        if(key.equals(name))
          return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
      }
    }
    catch (IllegalArgumentException e)
    {
      // Bad percent escape
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
    return null;
  }

  /**
   * Reads the whole request body as ISO-8859-1; a url-encoded form is plain ASCII.
   */
  private static String readBody(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while((n = in.read(buffer)) != -1)
      out.write(buffer, 0, n);
    return new String(out.toByteArray(), "ISO-8859-1");
  }

  /**
   * Sends a reply with the given status, type and UTF-8 body.
   */
  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
