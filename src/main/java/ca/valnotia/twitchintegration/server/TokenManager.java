/*
 * Keeps the current Twitch access and refresh token pair in memory and persists it to an NBT file
 * in the working directory. The constructor loads any saved pair. saveTokens writes a new pair and
 * updates the fields. refreshTokens trades the stored refresh token for a fresh pair through the
 * OAuth token endpoint and then saves it. The HTTP client created at construction is reused for
 * every refresh request.
 */
package ca.valnotia.twitchintegration.server;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.config.ConfigManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.querz.nbt.io.NBTUtil;
import net.querz.nbt.io.NamedTag;
import net.querz.nbt.tag.CompoundTag;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TokenManager{
  String accessToken;
  String refreshToken;
  String path;
  CloseableHttpClient httpclient;

  public TokenManager(){
    path = "twitchIntegration.dat";
    httpclient = HttpClients.createDefault();
    // Loading here means the getters return the saved pair right after construction, or null for
    // both if no file could be read.
    loadTokens();
  }

  private void loadTokens(){
    try{
      NamedTag tokens = NBTUtil.read(path);
      // The root tag is rendered to its text form and reparsed as JSON. Each token is expected as
      // an object under its key, whose "value" field holds the string.
      String tokenString = tokens.getTag().valueToString();
      JSONObject tokenObj = new JSONObject(tokenString);
      JSONObject accessTokenObj = tokenObj.getJSONObject("accessToken");
      JSONObject refreshTokenObj = tokenObj.getJSONObject("refreshToken");
      String accessToken = accessTokenObj.getString("value");
      String refreshToken = refreshTokenObj.getString("value");
      this.setAccessToken(accessToken);
      this.setRefreshToken(refreshToken);
    }catch(IOException e){
      TwitchIntegration.LOGGER.info("twitchIntegration.dat file not created yet");
    }
  }

  public void saveTokens(String accessToken, String refreshToken){
    CompoundTag ct = new CompoundTag();
    ct.putString("accessToken", accessToken);
    ct.putString("refreshToken", refreshToken);
    try{
      NBTUtil.write(ct, this.path);
    }catch(IOException e){
      TwitchIntegration.LOGGER.info("Failed to save tokens to NBT file");
      TwitchIntegration.LOGGER.error(e.toString());
    }
    // The fields are updated whether or not the write succeeded, so the new pair is used for the
    // rest of the session even if it was not persisted.
    this.setAccessToken(accessToken);
    this.setRefreshToken(refreshToken);
  }

  /**
   * Returns true only if the file exists and parses as NBT; the contents are not checked for the
   * two keys.
   */
  public boolean checkTokenFile(){
    try {
      NBTUtil.read(path);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private void setAccessToken(String token){
    this.accessToken = token;
  }
  private void setRefreshToken(String token){
    this.refreshToken = token;
  }

  public String getAccessToken(){
    return this.accessToken;
  }

  public String getRefreshToken(){
    return this.refreshToken;
  }

  /**
   * Sends the stored refresh token with the configured bot id and secret as a form-encoded
   * refresh_token grant.
   */
  public boolean refreshTokens() throws UnsupportedEncodingException{
    TwitchIntegration.LOGGER.debug("Inside refreshTokens");
    ConfigManager configManager = new ConfigManager();
    HttpPost refreshReq = new HttpPost("https://id.twitch.tv/oauth2/token");
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("client_id", configManager.getBotId()));
    nvps.add(new BasicNameValuePair("client_secret", configManager.getBotSecret()));
    nvps.add(new BasicNameValuePair("grant_type", "refresh_token"));
    nvps.add(new BasicNameValuePair("refresh_token", refreshToken));
    refreshReq.setEntity(new UrlEncodedFormEntity(nvps));
    try(CloseableHttpResponse res = httpclient.execute(refreshReq)){
      TwitchIntegration.LOGGER.debug("Refresh Token Res code {}", res.getStatusLine());
      // Any 4xx or 5xx reply, for example 400, flags the config for reauthorization and returns
      // false without touching the stored tokens.
      if(res.getStatusLine().getStatusCode() >= 400){
        configManager.setReauthorize(true);
        return false;
      }
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      String accessToken = obj.getString("access_token");
      String refreshToken = obj.getString("refresh_token");
      EntityUtils.consume(entity);
      // The reply supplies both a new access token and a new refresh token, and both replace the
      // old pair on disk and in memory.
      saveTokens(accessToken, refreshToken);
      return true;
    }catch(ClientProtocolException e){
      TwitchIntegration.LOGGER.info("Failed refresh token request");
      TwitchIntegration.LOGGER.error(e.toString());
    }catch(IOException e){
      TwitchIntegration.LOGGER.info("Failed to unpack body");
      TwitchIntegration.LOGGER.error(e.toString());
    }
    return false;
  }

}
