/*
 * Calls the Twitch Helix API and turns badge data into resource-pack assets. login obtains an app
 * access token with the client-credentials grant and keeps it in apiToken. getUserData,
 * getGlobalBadges and getGlobalCheermotes send that token as their bearer token, so login has to
 * succeed before they are called; the other methods take a user token as an argument instead. The
 * badge methods download each badge image as a PNG and write a font definition, badgeset.json,
 * that maps one character per image. getGlobalBadges writes that file from scratch and
 * getChannelBadges reads it back and appends, so channel badges are expected to be fetched after
 * the global ones.
 */
package ca.valnotia.twitchintegration.twitchapiinterface;

import ca.valnotia.twitchintegration.TwitchIntegration;
import ca.valnotia.twitchintegration.chat.BadgeManager;
import ca.valnotia.twitchintegration.config.ConfigManager;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchApiInterface {
  /**
   * Empty until login succeeds; requests made before then carry an empty bearer token.
   */
  private String apiToken;
  private CloseableHttpClient httpclient;
  private ConfigManager configManager;

  public TwitchApiInterface(){
    this.apiToken = "";
    this.httpclient = HttpClients.createDefault();
    this.configManager = new ConfigManager();
  }

  /**
   * Returns true once an access_token has been read from the reply. The status code is only
   * logged, so an error reply without that field ends in the generic catch and returns false.
   */
  public boolean login() throws UnsupportedEncodingException{
    HttpPost oauth = new HttpPost("https://id.twitch.tv/oauth2/token");
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("client_id", configManager.getBotId()));
    nvps.add(new BasicNameValuePair("client_secret", configManager.getBotSecret()));
    nvps.add(new BasicNameValuePair("grant_type", "client_credentials"));
    oauth.setEntity(new UrlEncodedFormEntity(nvps));
    try(CloseableHttpResponse res = httpclient.execute(oauth)){
      TwitchIntegration.LOGGER.info("code {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      apiToken = obj.getString("access_token");
      EntityUtils.consume(entity);
    }catch(ClientProtocolException e){
      e.printStackTrace();
      return false;
    }catch(IOException e){
      e.printStackTrace();
      return false;
    }catch(Exception e){
      return false;
    }
    return true;
  }

  /**
   * Only logs the "data" array for the given login; nothing is returned or stored.
   */
  public void getUserData(String login){
    HttpGet twitchUserReq = new HttpGet(String.format("https://api.twitch.tv/helix/users?login=%s", login));
    twitchUserReq.setHeader("Authorization", "Bearer " + apiToken);
    twitchUserReq.setHeader("Client-Id", configManager.getBotId());
    try(CloseableHttpResponse res = httpclient.execute(twitchUserReq)){
      TwitchIntegration.LOGGER.info("code {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      TwitchIntegration.LOGGER.info(obj.get("data").toString());
    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch(IOException e){
      e.printStackTrace();
    }
  }

  /**
   * Without a login parameter the users endpoint describes the owner of the token, so the first
   * entry of "data" is that user. Returns an empty string on any request, parse or missing-field
   * failure.
   */
  public String getLoginFromToken(String token){
    HttpGet twitchUserReq = new HttpGet("https://api.twitch.tv/helix/users");
    twitchUserReq.setHeader("Authorization", "Bearer " + token);
    twitchUserReq.setHeader("Client-Id", configManager.getBotId());
    String login = "";
    try(CloseableHttpResponse res = httpclient.execute(twitchUserReq)){
      TwitchIntegration.LOGGER.info("code {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      JSONArray data = obj.getJSONArray("data");
      JSONObject user = data.getJSONObject(0);
      login = user.getString("login");
    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch(IOException e){
      e.printStackTrace();
    }
    return login;
  }

  /**
   * Same lookup as getLoginFromToken, but returns the user id, or an empty string on failure; the
   * channel methods use it as broadcaster_id.
   */
  public String getIdFromToken(String token){
    HttpGet twitchUserReq = new HttpGet("https://api.twitch.tv/helix/users");
    twitchUserReq.setHeader("Authorization", "Bearer " + token);
    twitchUserReq.setHeader("Client-Id", configManager.getBotId());
    String id = "";
    try(CloseableHttpResponse res = httpclient.execute(twitchUserReq)){
      TwitchIntegration.LOGGER.info("Id from token res {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      JSONArray data = obj.getJSONArray("data");
      JSONObject user = data.getJSONObject(0);
      id = user.getString("id");
    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch(IOException e){
      e.printStackTrace();
    }
    return id;
  }

  public void getGlobalBadges(){
    HttpGet twitchBadgeReq = new HttpGet("https://api.twitch.tv/helix/chat/badges/global");
    twitchBadgeReq.setHeader("Authorization", "Bearer " + apiToken);
    twitchBadgeReq.setHeader("Client-Id", configManager.getBotId());
    try(CloseableHttpResponse res = httpclient.execute(twitchBadgeReq)){
      TwitchIntegration.LOGGER.info("get Global Badges res {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      JSONArray data = obj.getJSONArray("data");
      // Starts empty, so the file written below holds only global badges and replaces any earlier
      // contents, including channel badges appended before.
      JSONArray providers = new JSONArray();
      String basePath = new File("").getAbsolutePath();
      String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/badgeset.json");
      for(int i=0; i<data.length(); i++){
        JSONObject curBadge = data.getJSONObject(i);
        // Lowercases the set id and strips underscores. For example, "sub_gifter" becomes
        // "subgifter", so version "1" is saved as bsubgifter1.png.
        String setId = curBadge.getString("set_id").toLowerCase().replace("_", "");
        JSONArray versions = curBadge.getJSONArray("versions");
        for(int j=0; j<versions.length(); j++){
          JSONObject curVersion = versions.getJSONObject(j);
          String id = curVersion.getString("id");
          String url = curVersion.getString("image_url_1x");
          TwitchIntegration.LOGGER.info("Get and save image from twitch, then update json file");
          String imgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font/b%s%s.png", setId, id));

          // ImageIO.read returns null when no installed reader understands the image, and such a
          // version is skipped without taking a character.
          BufferedImage img = ImageIO.read(new URL(url));
          if(img == null){
            TwitchIntegration.LOGGER.info("Skipping {} {}", setId, url);
          }else{
            File outputFile = new File(imgPath);
            ImageIO.write(img, "png", outputFile);
            TwitchIntegration.LOGGER.info("Successfully saved badge image");

            JSONObject newBadge = new JSONObject();
            newBadge.put("type", "bitmap");
            newBadge.put("file", String.format("%s:font/b%s%s.png", "twitchintegration", setId, id));
            newBadge.put("ascent", 7);
            JSONArray newChars = new JSONArray();
            // Each saved image gets the character after the current provider count. The first
            // saved badge maps to code point 1, the second to 2, and so on, so skipped images
            // leave no gaps.
            String newChar = Character.toString((char)(providers.length()+1));
            newChars.put(newChar);
            newBadge.put("chars", newChars);
            providers.put(newBadge);
          }
        }
      }
      JSONObject updatedJson = new JSONObject();
      updatedJson.put("providers", providers);
      // Runs only after every set has been processed; an exception earlier in the loop leaves the
      // previous file in place and the flag unset.
      try(
        FileOutputStream outputfile = new FileOutputStream(filePath);
        OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8)
      ){
        updatedJson.write(fileWriter);
        TwitchIntegration.LOGGER.debug("Saved file");
      }
      // Records that the global badge set is in place; reached only if the file write succeeded.
      this.configManager.storeHasGlobalBadges(true);

    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch (IOException e){
      e.printStackTrace();
    }
  }

  /**
   * Only logs each cheermote entry; no images or font entries are produced.
   */
  public void getGlobalCheermotes(){
    HttpGet twitchCheermoteReq = new HttpGet("https://api.twitch.tv/helix/bits/cheermotes");
    twitchCheermoteReq.setHeader("Authorization", "Bearer " + apiToken);
    twitchCheermoteReq.setHeader("Client-Id", configManager.getBotId());
    try(CloseableHttpResponse res = httpclient.execute(twitchCheermoteReq)){
      TwitchIntegration.LOGGER.info("Get Global Cheermotes res {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      JSONArray data = obj.getJSONArray("data");
      for(int i=0; i<data.length(); i++){
        JSONObject curCheermote = data.getJSONObject(i);
        TwitchIntegration.LOGGER.info("cheermote: {}", curCheermote.toString());
      }
    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch (IOException e){
      e.printStackTrace();
    }
  }

  /**
   * Uses the user token both to look up the broadcaster id and to authorize the badge request.
   */
  public void getChannelBadges(String token){
    String id = getIdFromToken(token);
    HttpGet twitchBadgeReq = new HttpGet(String.format("https://api.twitch.tv/helix/chat/badges?broadcaster_id=%s", id));
    twitchBadgeReq.setHeader("Authorization", "Bearer " + token);
    twitchBadgeReq.setHeader("Client-Id", configManager.getBotId());
    try(CloseableHttpResponse res = httpclient.execute(twitchBadgeReq)){
      TwitchIntegration.LOGGER.info("channel badge res code {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      JSONArray data = obj.getJSONArray("data");
      JSONArray providers = new JSONArray();
      // Receives each saved badge's key and assigned character through updateMap below.
      BadgeManager badgeManager = new BadgeManager();
      String basePath = new File("").getAbsolutePath();
      String filePath = basePath.concat("/resourcepacks/emotePack1.20/assets/twitchintegration/font/badgeset.json");
      TwitchIntegration.LOGGER.info(filePath);
      TwitchIntegration.LOGGER.info("About to load file");
      // Channel badges are appended to the providers already saved by getGlobalBadges
      if(data.length() > 0){
        // A missing file raises an IOException that ends the whole method through the outer catch,
        // so nothing is downloaded and the flag is not set. A JSON parse failure is only printed
        // and leaves providers empty.
        try(FileReader fileReader = new FileReader(filePath)){
          JsonObject deserialize = (JsonObject) Jsoner.deserialize(fileReader);
          TwitchIntegration.LOGGER.info("Successfully loaded file!");
          JSONObject fontObj = new JSONObject(deserialize);
          // Replacing providers with the saved array makes new characters continue after the
          // global ones: with 40 saved entries, the first channel badge gets code point 41.
          providers = fontObj.getJSONArray("providers");
        } catch(JsonException e) { e.printStackTrace(); }
      }
      for(int i=0; i<data.length(); i++){
        JSONObject curBadge = data.getJSONObject(i);
        String setId = curBadge.getString("set_id").toLowerCase().replace("_", "");
        JSONArray versions = curBadge.getJSONArray("versions");
        for(int j=0; j<versions.length(); j++){
          JSONObject curVersion = versions.getJSONObject(j);
          String badgeId = curVersion.getString("id");
          String url = curVersion.getString("image_url_1x");
          TwitchIntegration.LOGGER.info("Get and save image from twitch, then update json file");
          String imgPath = basePath.concat(String.format("/resourcepacks/emotePack1.20/assets/twitchintegration/textures/font/b%s%s.png", setId, badgeId));

          BufferedImage img = ImageIO.read(new URL(url));
          if(img == null){
            TwitchIntegration.LOGGER.info("Skipping {} {}", setId, url);
          }else{
            File outputFile = new File(imgPath);
            ImageIO.write(img, "png", outputFile);
            TwitchIntegration.LOGGER.info("Successfully saved badge image");

            JSONObject newBadge = new JSONObject();
            newBadge.put("type", "bitmap");
            newBadge.put("file", String.format("%s:font/b%s%s.png", "twitchintegration", setId, badgeId));
            newBadge.put("ascent", 7);
            JSONArray newChars = new JSONArray();
            String newChar = Character.toString((char) (providers.length()+1));
            newChars.put(newChar);
            newBadge.put("chars", newChars);
            providers.put(newBadge);
            // The key matches the image file name without its extension, paired with the character
            // just assigned.
            badgeManager.updateMap(String.format("b%s%s", setId, badgeId), newChar);
          }
        }
        // Sits inside the outer loop, so the file is rewritten after each badge set with
        // everything gathered so far.
        JSONObject updatedJson = new JSONObject();
        updatedJson.put("providers", providers);
        try(
          FileOutputStream outputfile = new FileOutputStream(filePath);
          OutputStreamWriter fileWriter = new OutputStreamWriter(outputfile, StandardCharsets.UTF_8)
        ){
          updatedJson.write(fileWriter);
          TwitchIntegration.LOGGER.debug("Saved file");
        }
      }
      // Set even when the channel has no badges, in which case the file is neither read nor
      // written.
      this.configManager.storeHasChannelBadges(true);
    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch (IOException e){
      e.printStackTrace();
    }
  }
  
  /**
   * Only logs the channel's cheermotes, looked up by the broadcaster id of the token's owner.
   */
  public void getChannelCheermotes(String token){
    String id = getIdFromToken(token);
    HttpGet twitchCheermoteReq = new HttpGet(String.format("https://api.twitch.tv/helix/bits/cheermotes?broadcaster_id=%s", id));
    twitchCheermoteReq.setHeader("Authorization", "Bearer " + token);
    twitchCheermoteReq.setHeader("Client-Id", configManager.getBotId());
    try(CloseableHttpResponse res = httpclient.execute(twitchCheermoteReq)){
      TwitchIntegration.LOGGER.info("channel badge res code {}", res.getStatusLine());
      HttpEntity entity = res.getEntity();
      String body = EntityUtils.toString(entity);
      JSONObject obj = new JSONObject(body);
      JSONArray data = obj.getJSONArray("data");
      for(int i=0; i<data.length(); i++){
        JSONObject curCheermote = data.getJSONObject(i);
        TwitchIntegration.LOGGER.info("cheermote: {}", curCheermote.toString());
      }
    }catch(ParseException | JSONException e){
      e.printStackTrace();
    }catch (IOException e){
      e.printStackTrace();
    }
  }
}
