/*
 * Keeps the in-memory history of a support chat in four lists: `messages` is what is shown, with
 * date placeholder rows between days; `olderMessages` holds history trimmed off the top for paging
 * back; `savedMessages` is what gets persisted; and `unsentMessages` holds client messages the
 * server has not yet confirmed. Messages enter from the client (addClientMessage), from server
 * replies (addMessage, handleDownloadedMessage) and from paging (insertMessage,
 * loadPreviousMessage). Most paths that place a message call addDateDivider and then advance
 * lastTimestamp, so that order matters. loadMessages rebuilds every list from UserDefaults, and
 * saveAll writes them back using the same "hcMsg", "hcMsgCount" and "hcMsgUnsent" keys, versioned
 * by "hcMsgVer". It also turns bitmaps and image URIs into Base64 data URIs and builds cached
 * thumbnails.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.alvolor.sharedlibs.core.UserDefaults;

public class MessageManager {
  /**
   * Visible rows in display order, oldest first, with placeholder date rows mixed in; it is public
   * and other code reads and changes it directly.
   */
  public List<ChatMessage> messages = new ArrayList<>();
  /**
   * Filled oldest first by the trim loop in loadMessages, so its last element is the newest hidden
   * message; loadPreviousMessage takes from the end and prepends, paging backward in time.
   */
  public List<ChatMessage> olderMessages = new ArrayList<>();
  /**
   * The only list saveMessages persists. Client messages join it only through resendMessage or
   * updateMessage, after the server accepts them.
   */
  private List<ChatMessage> savedMessages = new ArrayList<>();
  /**
   * Client messages awaiting confirmation. removeUnsent drops an entry when the server echoes its
   * id, and saveUnsentMessages persists what is left under the hcMsgUnsent keys.
   */
  private List<ChatMessage> unsentMessages = new ArrayList<>();

  private String supportId = "";
  private String supportName = "";

  private static MessageManager instance;
  /**
   * createdAt of the newest placed message; addDateDivider compares against it to detect a new
   * day, and loadMessages resets it to 0.
   */
  private long lastTimestamp;

  /**
   * PNG data URI set by setShakePopupImage; it keeps its previous value if encoding fails.
   */
  String shakePopupImage = "";

  public static MessageManager getInstance() {
    if (instance == null) instance = new MessageManager();
    return instance;
  }

  /**
   * Converts density-independent pixels to pixels, e.g. 220 dp at density 2.0 gives 440 px.
   */
  private int dpToPx(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(dp * density);

  }

  /**
   * Only shrinks, keeping the aspect ratio: a 1000x600 bitmap at width 500 gives ratio 0.5 and a
   * 500x300 result. A narrow enough bitmap is returned as the same instance.
   */
  private Bitmap scaleBitmapToWidth(Bitmap b, int width) {
    if (b.getWidth() <= width) return b;

    double aspectRatio = (double) width / b.getWidth();
    int newHeight = (int) Math.floor(aspectRatio * b.getHeight());
    return Bitmap.createScaledBitmap(b, width, newHeight, true);
  }

  /**
   * Removes the first unsent message whose server id equals the argument; handleDownloadedMessage
   * passes the server id here.
   */
  private void removeUnsent(long timestamp) {
    for (int i = 0; i < unsentMessages.size(); i++) {
      if (timestamp == unsentMessages.get(i).getServerId()) {
        unsentMessages.remove(i);
        break;
      }
    }
  }

  /**
   * Walks from newest to oldest, skipping placeholders, and returns true only when both sid and
   * createdAt match exactly. It stops with false at the first message whose sid and createdAt are
   * both greater than the candidate's.
   */
  private boolean containsMessage(long sid, long timestamp) {

    for (int i = messages.size() -1;i>=0;i--) {
      ChatMessage message = messages.get(i);
      if (message.isPlaceholder()) continue;

      long messageServerId = message.getServerId();
      long messageCreatedAt = message.getCreatedAt();

      if (sid < messageServerId && timestamp < messageCreatedAt) {
        return false;
      }

      if (sid == messageServerId && timestamp == messageCreatedAt) {
        return true;
      }
    }

    return false;
  }

  /**
   * Recursion step for loadPreviousMessage: it continues while numToLoad is positive and otherwise
   * fires the caller's callback once.
   */
  private void loadPreviousMessages(int numToLoad, HelpchatterActionListener callback) {
    if (numToLoad > 0)
      loadPreviousMessage(numToLoad,callback);
    else
      callback.onAction();
  }

  /**
   * Retry target used after a message image finishes downloading in setThumbnail.
   */
  private void loadThumbnail(Context context, ChatMessage message, ImageButton imageButton) {
    setThumbnail(context, message, imageButton);

  }

  /**
   * The message must be in the list. The divider is inserted just above it, so for callers that
   * append first it sits above the new message. It compares against lastTimestamp, so callers must
   * update that afterwards. Pending messages are dated with the current time.
   */
  private void addDateDivider(@NonNull ChatMessage message) {
    int numMessages = messages.size();

    long timestamp = message.getCreatedAt();
    long currentMs = System.currentTimeMillis();

    // A pending message has no server time yet, so both the divider check and the placeholder use
    // the current time.
    if (message.isPending()) {
      timestamp = currentMs;
    }

    if (numMessages == 0 || !Utilities.getInstance().isSameDay(timestamp, lastTimestamp)) {
      // Inserting at the message's own index pushes the message down one row, so the placeholder
      // ends up directly above it.
      messages.add(messages.indexOf(message), ChatMessage.createPlaceholder(timestamp));
    }

  }

  /**
   * First removes pending video uploads from both the unsent and the visible lists, iterating
   * backward so removals do not shift indices still to be visited. Then it writes the remaining
   * messages as hcMsgUnsent0..n-1 with their count.
   */
  private void saveUnsentMessages() {
    //Remove all unsent videos from the list
    for(int i = unsentMessages.size() - 1;i>=0;i--) {
      ChatMessage message = unsentMessages.get(i);
      if (message.isPendingVideoUpload()) {
        unsentMessages.remove(i);
        messages.remove(message);
      }
    }

    int num = 0;
    for (int i = 0; i < unsentMessages.size(); i++) {
      ChatMessage message = unsentMessages.get(i);
      if (message.isPendingVideoUpload()) continue;

      String jsonString = message.toJsonString();
      UserDefaults.putString("hcMsgUnsent" + num, jsonString);
      num++;
    }

    // Older slots past this count may remain stored, but loadMessages reads only up to the count.
    UserDefaults.putInt("hcMsgUnsentCount", num);
    UserDefaults.synchronize();
  }

  /**
   * Renders a view into a standalone bitmap, swapping its dimensions to match the given
   * orientation, then forcing an exact measure and layout before drawing. Returns null if the
   * drawing cache could not be built.
   */
  Bitmap captureView(Context context, View view, int orientation) {

    int x = (int) view.getX();
    int y = (int) view.getY();
    int width = view.getWidth();
    int height = view.getHeight();
    int measuredWidth = view.getMeasuredWidth();
    int measuredHeight = view.getMeasuredHeight();

    // && binds tighter than ||, so the swap happens for portrait-but-wider or landscape-but-taller
    // views, e.g. 1920x1080 in portrait becomes 1080x1920.
    if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height || orientation == Configuration.ORIENTATION_LANDSCAPE && height > width) {
      int temp = width;
      width = height;
      height = temp;

      temp = measuredWidth;
      measuredWidth = measuredHeight;
      measuredHeight = temp;

    }

    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

    // Layout uses the measured sizes read before measure() and swapped above, not the values
    // produced by the new measure.
    view.layout(x, y, measuredWidth + x, measuredHeight + y);
    view.setDrawingCacheEnabled(true);
    view.buildDrawingCache(true);
    Bitmap bitmap = view.getDrawingCache();

    // The drawing-cache bitmap belongs to the view and is released when caching is disabled on the
    // next line, so a copy is returned.
    if (bitmap != null) bitmap =  Bitmap.createBitmap(bitmap);
    view.setDrawingCacheEnabled(false);
    return bitmap;
  }

  /**
   * Flushes any pending survey rating first, while the old last message is still last. The new
   * message gets createdAt 0, no date divider and no place in savedMessages until resendMessage or
   * updateMessage handles it.
   */
  public ChatMessage addClientMessage(long id, String messageText, String sourceName, MediaAttachment attachment) {
    ChatMessage message = new ChatMessage(id, messageText, new StringHolder(Helpchatter.getInstance().getUsername()),0, ChatMessage.MessageSource.Client, sourceName, attachment, 0, 0);
    sendPendingMessage();
    messages.add(message);
    unsentMessages.add(message);
    return message;
  }

  /**
   * Returns header plus Base64 at quality 100, or "" on any failure. Base64.DEFAULT inserts line
   * breaks.
   */
  String bitmapToDataUri(Bitmap bitmap, Bitmap.CompressFormat compressFormat, String header) {
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      bitmap.compress(compressFormat, 100, byteArrayOutputStream);
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      String encodedBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
      return header + encodedBase64;
    } catch (Exception e) {
      Log.d("Helpchatter", "bitmapToBase64 error:" + e.getMessage());
      Utilities.getInstance().logError("MessageManager", "bitmapToBase64", e);
      return "";
    }
  }

  public String uriToDataUri(Uri imageUri, ContentResolver contentResolver) {
    if (imageUri == null) return "";
    final String defaultHeader = "data:image/png;base64,";
    String header = defaultHeader;
    String uri = imageUri.toString();
    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    if (uri.contains(".")) {
      String extension = uri.substring(uri.lastIndexOf(".") + 1);
      if (extension.equals("jpg") || extension.equals("jpeg")) {
        compressFormat = Bitmap.CompressFormat.JPEG;
        header = "data:image/jpeg;base64,";
      } else if (extension.equals("gif")) {
        header = "data:image/gif;base64,";
      }
    }

    try (InputStream inputStream = contentResolver.openInputStream(imageUri)) {
      Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      bitmap = scaleBitmapToWidth(bitmap, 500);
      return bitmapToDataUri(bitmap, compressFormat, header);

    } catch (Exception e) {
      Log.d("Helpchatter", "UriToBase64 error:" + e.getMessage());
      Utilities.getInstance().logError("MessageManager", "UriToBase64 error", e);

      return "";

    }

  }

  /**
   * If the last visible message has an unflagged chat survey, it flags the survey before sending
   * its rating keyed by createdAt. The flag makes hasPendingLastMessage false afterward, so the
   * rating goes out once.
   */
  public void sendPendingMessage() {

    if (!hasPendingLastMessage()) return;

    ChatMessage message = messages.get(messages.size() - 1);
    message.setChatSurveyFlag();
    ServerApiHelper.getInstance().rateConversation(message.getChatSurvey(), message.getCreatedAt(),null);


  }

  /**
   * Moves the newest hidden message to the top, then waits for its image download before loading
   * the next. The callback fires once, either when the count is used up or when olderMessages runs
   * out. For example, numToLoad 3 with two hidden messages gives two prepends and then the
   * callback.
   */
  public void loadPreviousMessage(int numToLoad, HelpchatterActionListener callback) {
    int count = olderMessages.size();
    if (count == 0) {
      callback.onAction();
      return;
    }

    ChatMessage message = olderMessages.get(count - 1);
    olderMessages.remove(message);
    prependMessage(message);
    message.downloadImage(()->loadPreviousMessages(numToLoad - 1,callback));

  }

  /**
   * Does nothing until a support id is set, and falls back to a localized default name. The
   * greeting goes into savedMessages, so it is persisted like any server message.
   */
  public void addSupportGreeting(Context context) {
    if (supportId.isEmpty()) return;
    if (supportName.isEmpty()) supportName = context.getResources().getString(R.string.message_list_customer_support_name);
    ChatMessage message = ChatMessage.create(supportId, supportName, ChatMessage.MessageSource.Server);
    messages.add(message);
    addDateDivider(message);
    savedMessages.add(message);
    lastTimestamp = message.getCreatedAt();
  }

  /**
   * Cached by server id. The image URL is first treated as a Base64 data URI and scaled to 220 dp
   * wide, up or down. For example, 1000x500 at density 2 becomes 440x220. If decoding throws and
   * the URL is a valid web URL, the image is downloaded and this method runs again through
   * loadThumbnail.
   */
  public void setThumbnail(Context context, ChatMessage message, ImageButton imageButton) {
    String key = String.valueOf(message.getServerId());
    BitmapCache bitmapCache = BitmapCache.getInstance();
    Bitmap thumbnail = bitmapCache.get(key);
    if (thumbnail != null) {
      imageButton.setImageBitmap(thumbnail);
      return;
    }
    try {
      Bitmap originalBitmap = this.base64ToBitmap(message.getImageUrl());
      int width = originalBitmap.getWidth();
      int height = originalBitmap.getHeight();
      int newWidth = dpToPx(context, 220);
      double aspectRatio = (double) newWidth / width;
      int newHeight = (int) Math.floor(height * aspectRatio);
      thumbnail = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
      imageButton.setImageBitmap(thumbnail);
      bitmapCache.put(key, thumbnail);
    } catch (Exception e) {
      e.printStackTrace();
      if (URLUtil.isValidUrl(message.getImageUrl())) {
        message.downloadImage(()->loadThumbnail(context,message,imageButton));
      }
    }

  }

  /**
   * Same encoding as bitmapToDataUri after narrowing to 500 px, but it stores the result in
   * shakePopupImage.
   */
  void setShakePopupImage(Bitmap bitmap) {
    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    String header = "data:image/png;base64,";
    try {
      bitmap = scaleBitmapToWidth(bitmap, 500);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      bitmap.compress(compressFormat, 100, byteArrayOutputStream);
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      String encodedBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
      shakePopupImage = header + encodedBase64;
    } catch (Exception e) {
      Log.d("Helpchatter", "setShakePopupMessage error:" + e.getMessage());
      Utilities.getInstance().logError("MessageManager", "setShakePopupMessage error", e);
    }
  }

  /**
   * Always inserts a placeholder and the message at the top, then drops the old top placeholder if
   * it is for the same day, so each day keeps one divider. For example, [P(Tue), m(Tue)] plus an
   * earlier Tuesday message becomes [P, m', P, m], and index 2 is removed.
   */
  public void prependMessage(ChatMessage message) {
    long timestamp = message.getCreatedAt();
    messages.add(0, ChatMessage.createPlaceholder(timestamp));
    messages.add(1, message);
    ChatMessage nextMessage = messages.size() > 2 ? messages.get(2) : null;

    if (nextMessage == null || !nextMessage.isPlaceholder()) return;

    if (!Utilities.getInstance().isSameDay(timestamp, nextMessage.getCreatedAt()))
      return;

    messages.remove(2);

  }

  /**
   * Re-dates the message to now and moves it to the end; removing it first keeps the row from
   * appearing twice. It then places the message like a server message.
   */
  public void resendMessage(ChatMessage message, long now) {
    message.setCreatedAt(now);
    unsentMessages.remove(message);

    messages.remove(message);
    messages.add(message);
    addDateDivider(message);
    savedMessages.add(message);
    lastTimestamp = message.getCreatedAt();

  }

  /**
   * Unlike resendMessage, the row stays where it is and the divider goes above its current index.
   * A non-empty videoUrl replaces the attachment; videoUrl must not be null.
   */
  public void updateMessage(ChatMessage message, long now, String videoUrl) {
    message.setCreatedAt(now);
    if (!videoUrl.isEmpty()) {
      message.setVideoUrl(videoUrl);
      message.clearAttachment();
    }
    unsentMessages.remove(message);
    addDateDivider(message);
    savedMessages.add(message);
    lastTimestamp = message.getCreatedAt();

  }

  public void setSupportInfo(String id, String name) {
    supportId = id;
    supportName = name;
  }

  /**
   * Builds a message for older history and prepends it. Optional keys default to "" or 0, and
   * "source" is an ordinal of MessageSource. The callback runs after the image download, or at
   * once on a JSON error.
   */
  public void insertMessage(JSONObject toDownload, HelpchatterActionListener callback) {
    try {
      long timestamp = toDownload.getLong("timestamp");

      ChatMessage message = new ChatMessage(toDownload.getLong("sid"), toDownload.getString("message"),
          new StringHolder(toDownload.getString("sender")),
          timestamp,
          ChatMessage.MessageSource.values()[toDownload.getInt("source")],
          toDownload.has("image") ? toDownload.getString("image") : "",
          toDownload.has("video") ? toDownload.getString("video") : "",
          toDownload.has("askRating") ? toDownload.getInt("askRating") : 0,
          toDownload.has("chatSurvey") ? toDownload.getInt("chatSurvey") : 0
      );

      prependMessage(message);
      message.downloadImage(callback);

    } catch (JSONException e) {
      Log.d("Helpchatter", "insertMessage error: " + e);
      Utilities.getInstance().logError("MessageManager", "insertMessage error", e);
      callback.onAction();
    }
  }

  /**
   * Decodes the data URI and re-encodes it as lossless PNG bytes. The intermediate bitmap is
   * recycled because only the bytes are returned.
   */
  public byte[] base64ToPngBytes(String b64) {
    Bitmap bitmap = base64ToBitmap(b64);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    byte[] pngByteArray = stream.toByteArray();
    bitmap.recycle();
    return pngByteArray;
  }

  public Bitmap base64ToBitmap(String b64) {
    // Strips everything through the first comma, i.e. a data URI header. With no comma, indexOf
    // gives -1, so the substring starts at 0 and the whole string is decoded.
    b64 = b64.substring(b64.indexOf(",") + 1);
    byte[] imageAsBytes = Base64.decode(b64, Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
  }

  /**
   * Deduplicates by sid and timestamp before appending. removeUnsent runs either way, so a
   * confirmed client message leaves the unsent list. A duplicate only advances lastTimestamp and
   * fires the callback.
   */
  public void handleDownloadedMessage(JSONObject messageObj, HelpchatterActionListener callback) {

    try {
      long sid = messageObj.getLong("sid");
      long timestamp = messageObj.getLong("timestamp");

      boolean contains = containsMessage(sid, timestamp);
      removeUnsent(sid);

      if (!contains) {
        ChatMessage message = new ChatMessage(sid, messageObj.getString("message"), new StringHolder(messageObj.getString("sender")),
          timestamp,
          ChatMessage.MessageSource.values()[messageObj.getInt("source")],
          messageObj.has("image") ? messageObj.getString("image") : "",
          messageObj.has("video") ? messageObj.getString("video") : "",
            messageObj.has("askRating") ? messageObj.getInt("askRating") : 0,
          messageObj.has("chatSurvey") ? messageObj.getInt("chatSurvey") : 0);
        sendPendingMessage();
        messages.add(message);
        addDateDivider(message);
        savedMessages.add(message);
        lastTimestamp = message.getCreatedAt();
        message.downloadImage(callback);
      } else {
        lastTimestamp = timestamp;
        callback.onAction();
      }

    } catch (JSONException e) {
      Log.d("Helpchatter", "onDownloadMessage error: " + e);
      Utilities.getInstance().logError("MessageManager", "onDownloadMessage error", e);
      callback.onAction();
    }

  }

  /**
   * True when the last row carries a chat survey whose rating has not yet been sent.
   */
  public boolean hasPendingLastMessage() {
    if (messages.size() <= 0) return false;
    ChatMessage lastMessage = messages.get(messages.size() - 1);
    return lastMessage.hasChatSurvey() && !lastMessage.isChatSurveyFlagged();
  }

  /**
   * Compares by reference, not by content.
   */
  public boolean isLastMessage(ChatMessage message) {
    if (messages.size() == 0 || message != messages.get(messages.size() - 1)) {
      return false;
    }
    return true;
  }

  /**
   * Returns the oldest queued client message, or null when none is queued.
   */
  public ChatMessage getFirstUnsentMessage() {
    if (unsentMessages.size() > 0) {
      return unsentMessages.get(0);
    }

    return null;

  }

  /**
   * The index is the message's hcMsg slot, set by loadMessages; -1 means it has no slot. The slot
   * is rewritten with the current JSON once, and the index is cleared before serializing.
   */
  public void markUnstored(ChatMessage message) {
    int index = message.getIndex();
    if (index == -1) return;

    message.setIndex(-1);
    String key = "hcMsg" + index;
    String jsonString = message.toJsonString();

    UserDefaults.putString(key,jsonString);
    UserDefaults.synchronize();
  }

  public void setSupportId(String id) {
    supportId = id;
  }

  /**
   * Appends a server message with no duplicate check, unlike handleDownloadedMessage.
   */
  public void addMessage(JSONObject response, HelpchatterActionListener callback) {

    try {
      long timestamp = response.getLong("timestamp");

      ChatMessage message = new ChatMessage(response.getLong("sid"), response.getString("message"),
          new StringHolder(response.getString("sender")),
          timestamp, ChatMessage.MessageSource.values()[response.getInt("source")],
          response.has("image") ? response.getString("image") : "",
          response.has("video") ? response.getString("video") : "",
          response.has("askRating") ? response.getInt("askRating") : 0,
          response.has("chatSurvey") ? response.getInt("chatSurvey") : 0);

      sendPendingMessage();
      messages.add(message);
      addDateDivider(message);
      savedMessages.add(message);
      lastTimestamp = message.getCreatedAt();
      message.downloadImage(callback);

    } catch (JSONException e) {
      Log.d("Helpchatter", "addMessage error: " + e);
      Utilities.getInstance().logError("MessageManager", "addMessage error", e);
      callback.onAction();
    }
  }

  public int getOlderMessageCount() {
    return olderMessages.size();
  }

  public long getLastTimestamp() {
    return lastTimestamp;
  }

  public int getMessageCount() {
    return messages.size();
  }

  /**
   * Rebuilds all four lists from storage. Version 0 restores only pending records, with no
   * dividers. Version 1 restores every saved record with dividers and then appends the unsent
   * records after them. Empty slots are logged and skipped.
   */
  public void loadMessages() {
    messages.clear();
    olderMessages.clear();
    savedMessages.clear();
    unsentMessages.clear();
    lastTimestamp = 0;

    int recordVer = UserDefaults.getInt("hcMsgVer");

    if (recordVer == 0) {
      int oldMsgCount = UserDefaults.getInt("hcMsgCount");
      for (int i = 0; i < oldMsgCount; ++i) {
        String key = "hcMsg" + i;
        String jsonString = UserDefaults.getString(key);
        if (jsonString == null || jsonString.isEmpty()) {
          String message = "oldMsgCount=" + oldMsgCount + ",i=" + i + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
          Log.d("Helpchatter", "loadMessages PREFERENCES_SAVE: " + message);
          Utilities.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_SAVE",message);
          continue;
        }

        ChatMessage msg = ChatMessage.fromJsonString(jsonString);
        if (msg == null) continue;
        // Remembers the storage slot so markUnstored can rewrite it.
        msg.setIndex(i);
        if (msg.isPending()) {
          messages.add(msg);
          unsentMessages.add(msg);
        }

      }
    } else if (recordVer == 1) {

      int oldMsgCount = UserDefaults.getInt("hcMsgCount");

      for (int i = 0; i < oldMsgCount; ++i) {
        String key = "hcMsg" + i;
        String jsonString = UserDefaults.getString(key);

        if (jsonString == null || jsonString.isEmpty()) {
          String message = "oldMsgCount=" + oldMsgCount + ",jsonString=" + jsonString + ",recordVer=" + recordVer;
          Log.d("Helpchatter", "loadMessages PREFERENCES_SAVE: " + message);
          Utilities.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_SAVE",message);
          continue;
        }

        ChatMessage msg = ChatMessage.fromJsonString(jsonString);
        if (msg == null) continue;
        // Remembers the storage slot so markUnstored can rewrite this record.
        msg.setIndex(i);
        messages.add(msg);
        addDateDivider(msg);
        savedMessages.add(msg);
        lastTimestamp = msg.getCreatedAt();

      }

      // Unsent records get no slot index and no date divider; they sit after all saved records.
      oldMsgCount = UserDefaults.getInt("hcMsgUnsentCount");
      for (int i = 0; i < oldMsgCount; ++i) {
        String key = "hcMsgUnsent" + i;
        String jsonString = UserDefaults.getString(key);
        if (jsonString == null || jsonString.isEmpty())
        {
          String message = "oldMsgCount=" + oldMsgCount + ",jsonString=" + jsonString;
          Log.d("Helpchatter", "loadMessages PREFERENCES_UNSENT: " + message);
          Utilities.getInstance().logInfo("MessageManager.loadMessages PREFERENCES_UNSENT",message);
          continue;
        }

        ChatMessage msg = ChatMessage.fromJsonString(jsonString);
        if (msg == null) continue;
        messages.add(msg);
        unsentMessages.add(msg);
      }

    }

    // Keep at most 10 messages visible; older ones can be loaded later
    while (messages.size() > 10) {
      ChatMessage msg = messages.get(0);
      // Trimming stops at a pending message so it stays visible. Placeholders are dropped rather
      // than kept, because prependMessage recreates dividers. For example, 14 non-pending rows
      // lose their first 4.
      if (msg.isPending()) break;
      if (!msg.isPlaceholder()) {
        olderMessages.add(msg);
      }
      messages.remove(0);
    }
  }

  /**
   * Sends any pending survey first so its flagged state is serialized. Saving unsent messages also
   * removes pending video uploads from the visible list.
   */
  public void saveAll() {
    sendPendingMessage();
    saveMessages();
    saveUnsentMessages();
  }

  /**
   * Writes version 1 even when nothing is saved, so the next loadMessages takes the version 1
   * branch. With 130 saved messages, start is 30 and slots 0..99 hold savedMessages[30..129].
   */
  public void saveMessages() {
    int recordVer = 1;
    UserDefaults.putInt("hcMsgVer", recordVer);
    UserDefaults.synchronize();

    int count = savedMessages.size();
    if (count <= 0) return;

    int end = count;
    int start = 0;

    // Only the latest 100 messages are stored
    if (count > 100) {
      end = 100;
      start = count - 100;
    }

    // count is now 100 when trimmed, otherwise unchanged.
    count = end;

    UserDefaults.putInt("hcMsgCount", count);

    for (int i = 0; i < count; i++) {
      ChatMessage msg = savedMessages.get(start + i);
      String jsonString = msg.toJsonString();
      UserDefaults.putString("hcMsg" + i, jsonString);
    }

    UserDefaults.synchronize();

  }
}
