/*
 * Represents one chat message from either the client or the server, with optional image or video
 * URL, media attachment, rating and survey values. Instances come from the constructors, from
 * create for a locally typed message, from createPlaceholder, or from fromJsonString, and
 * toJsonString writes them back in the same key layout. A createdAt of 0 marks a message as
 * pending, which switches the status label from a time to a percent label. downloadImage runs on
 * its own thread and replaces imageUrl with a data URI, which ends later download attempts.
 */
package com.alvolor.helpchatter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;


public class ChatMessage
{
    public enum MessageSource
    {
        Client,
        Server
    }

    /**
     * Set from the wall clock in create, so a locally created message has a millisecond timestamp
     * as its id.
     */
    private long serverId;
    private String message;
    private StringHolder sender;
    private long createdAt;
    private MessageSource source;
    private MediaAttachment attachment;
    /**
     * Both URLs start as empty strings, so the isEmpty checks in hasImage, hasVideo and
     * getVideoUrl work on a message built by the no-argument constructor.
     */
    private String imageUrl = "";
    private String videoUrl = "";
    /**
     * Stays -1 until setIndex assigns a position.
     */
    private int index = -1;
    private boolean placeholder;
    /**
     * A value of 0 means no rating request, as hasAskRating tests.
     */
    private int askRating = 0;
    /**
     * Bit 4 (value 16) is a flag kept apart from the survey value: a value of 3 with the flag set
     * is stored as 19, and getChatSurveyWithoutFlag returns 3.
     */
    private int chatSurvey = 0;
    /**
     * Shown in the status label only while createdAt is 0.
     */
    private String percentLabel = "0%";

    public ChatMessage()
    {

    }

    /**
     * Takes an attachment instead of a video URL, so videoUrl keeps its empty default.
     */
    public ChatMessage(final long serverId, final String message, final StringHolder sender, final long createdAt, MessageSource messageSource, final String imageUrl, final MediaAttachment mediaAttachment, int askRating, int chatSurvey)
    {
        this.serverId = serverId;
        this.message = message;
        this.sender = sender;
        this.createdAt = createdAt;
        this.source = messageSource;
        this.imageUrl = imageUrl;
        this.attachment = mediaAttachment;
        this.askRating = askRating;
        this.chatSurvey = chatSurvey;
    }

    public ChatMessage(final long serverId, final String message, final StringHolder sender, final long createdAt, MessageSource messageSource, final String imageUrl, final String videoUrl, int askRating, int chatSurvey)
    {
        this.serverId = serverId;
        this.message = message;
        this.sender = sender;
        this.createdAt = createdAt;
        this.source = messageSource;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.askRating = askRating;
        this.chatSurvey = chatSurvey;
    }

    /**
     * serverId and createdAt get the same clock value, so the new message is not pending and sorts
     * by its creation time.
     */
    public static ChatMessage create(final String message, final String sender, final MessageSource messageSource)
    {
        final long serverId = System.currentTimeMillis();

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.serverId = serverId;
        chatMessage.message = message;
        chatMessage.sender = new StringHolder(sender);
        chatMessage.createdAt = serverId;
        chatMessage.source = messageSource;
        chatMessage.imageUrl = "";
        chatMessage.videoUrl = "";
        chatMessage.askRating = 0;
        chatMessage.chatSurvey = 0;

        return chatMessage;
    }

    /**
     * Only createdAt and the placeholder mark are set, so message, sender and source stay null.
     */
    public static ChatMessage createPlaceholder(final long createdAt)
    {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.createdAt = createdAt;
        chatMessage.placeholder = true;

        return chatMessage;
    }

    void clearAttachment()
    {
        this.attachment = null;
    }

    public void setAskRating(final int askRating)
    {
        this.askRating = askRating;
    }

    public void setCreatedAt(final long createdAt)
    {
        this.createdAt = createdAt;
    }

    /**
     * Downloads the image URL on a background thread and replaces it with a base64 data URI.
     * The listener is notified once the attempt has finished, whether or not it succeeded.
     */
    public void downloadImage(final HelpchatterActionListener listener)
    {
        // A string that is not a valid URL, such as an empty string or an earlier data URI, calls
        // the listener at once without starting a thread.
        if (URLUtil.isValidUrl(this.imageUrl))
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    final URL url;
                    try
                    {
                        url = new URL(ChatMessage.this.imageUrl);
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                        listener.onAction();
                        return;
                    }

                    // The extension picks the encoding: .jpg or .jpeg gives JPEG with a jpeg
                    // prefix, and any other URL is compressed as PNG with a gif prefix when it
                    // ends in .gif and a png prefix otherwise.
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                    String prefix;
                    if (!ChatMessage.this.imageUrl.endsWith(".jpg") && !ChatMessage.this.imageUrl.endsWith(".jpeg"))
                    {
                        prefix = ChatMessage.this.imageUrl.endsWith(".gif") ? "data:image/gif;base64," : "data:image/png;base64,";
                    }
                    else
                    {
                        format = Bitmap.CompressFormat.JPEG;
                        prefix = "data:image/jpeg;base64,";
                    }

                    try
                    {
                        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // The read timeout is 20 seconds and the connect timeout is 30 seconds, so
                        // a stalled server ends in an IOException and the catch below still calls
                        // the listener.
                        connection.setReadTimeout(20000);
                        connection.setConnectTimeout(30000);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.connect();

                        // For an http(s) URL ending in .txt the body is stored as is, with no
                        // bitmap decoding.
                        if (ChatMessage.this.imageUrl.startsWith("http") && ChatMessage.this.imageUrl.endsWith(".txt"))
                        {
                            // The text file's body is the image's data URI.
                            try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A"))
                            {
                                // The \A delimiter makes next return the whole stream as one
                                // token, and an empty body leaves imageUrl empty.
                                ChatMessage.this.imageUrl = body.hasNext() ? body.next() : "";
                            }
                        }
                        else if (connection.getContentLength() != 0)
                        {
                            // A chunked answer gives no length (-1) and is read too.
                            try (InputStream inputStream = connection.getInputStream())
                            {
                                final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                // imageUrl now holds a data URI, which URLUtil.isValidUrl rejects, so
                                // a later downloadImage completes at once.
                                ChatMessage.this.imageUrl = MessageManager.getInstance().bitmapToDataUri(bitmap, format, prefix);
                            }
                        }

                        // Each handled path calls onAction exactly once, success or failure.
                        listener.onAction();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        listener.onAction();
                    }
                }
            }.start();
        }
        else
        {
            listener.onAction();
        }
    }

    public void setPercentLabel(final String percentLabel)
    {
        this.percentLabel = percentLabel;
    }

    public void setChatSurveyFlag()
    {
        // ORs the flag in, so the survey value in the low bits is kept.
        this.chatSurvey |= 1 << 4;
    }

    public void setChatSurvey(final int chatSurvey)
    {
        // Once the flag is set, new values are ignored, so a flagged survey keeps its value.
        if (!this.isChatSurveyFlagged())
        {
            this.chatSurvey = chatSurvey;
        }
    }

    public void setVideoUrl(final String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public String getStatusLabel()
    {
        // A pending message shows a fixed prefix followed by percentLabel, such as the prefix plus
        // "0%" by default; a sent message shows its createdAt formatted by Utilities.
        if (this.createdAt == 0)
        {
            return "\u2196 " + this.percentLabel;
        }
        else
        {
            return Utilities.getInstance().formatTime(this.createdAt);
        }
    }

    public void setIndex(final int index)
    {
        this.index = index;
    }

    public int getAskRating()
    {
        return this.askRating;
    }

    public int getChatSurvey()
    {
        return this.chatSurvey;
    }

    public int getChatSurveyWithoutFlag()
    {
        // Clears only bit 4, so a stored 19 reads back as 3.
        return this.chatSurvey & ~(1 << 4);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    MediaAttachment getAttachment() {
        return attachment;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getMessage()
    {
        return message;
    }

    public long getServerId()
    {
        return serverId;
    }

    public int getIndex()
    {
        return this.index;
    }

    public StringHolder getSender()
    {
        return this.sender;
    }

    public MessageSource getSource()
    {
        return source;
    }

    /**
     * An explicit videoUrl wins; otherwise the first URL found in the message text is used, of any
     * kind; otherwise an empty string.
     */
    public String getVideoUrl()
    {
        if (!this.videoUrl.isEmpty()) return this.videoUrl;
        final List<String> urls = Utilities.getInstance().extractUrls(this.message);
        if (urls.size() > 0) return urls.get(0);
        return "";
    }

    public boolean hasImage()
    {
        return !imageUrl.isEmpty();
    }

    boolean hasVideo()
    {
        // An explicit videoUrl counts whatever it points to, while a URL taken from the text
        // counts only if it is a YouTube URL or a video file.
        if (this.videoUrl.isEmpty())
        {
            final List<String> urls = Utilities.getInstance().extractUrls(this.message);
            if (urls.size() > 0)
            {
				final String url = urls.get(0);
				return Utilities.getInstance().isYoutubeUrl(url) || Utilities.getInstance().isVideoFile(url);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    public boolean hasAskRating()
    {
        return this.askRating != 0;
    }

    public boolean hasChatSurvey()
    {
        return this.chatSurvey != 0;
    }

    public boolean isChatSurveyFlagged()
    {
        // Tests only bit 4, so a value of 16 or 19 is flagged and 3 is not.
        return (this.chatSurvey & (1 << 4)) == 1 << 4;
    }

    public boolean isPlaceholder()
    {
        return this.placeholder;
    }

    boolean hasReadyAttachment()
    {
        // True only for an attachment that is marked as video.
        return this.attachment != null && this.attachment.isVideo;
    }

    public boolean isPending()
    {
        return this.createdAt == 0;
    }

    boolean isPendingVideoUpload()
    {
		// All five conditions must hold: a client message, still pending, with the literal text
		// "(video)", no video URL yet, and a video attachment.
		return this.source == MessageSource.Client
				&& this.createdAt == 0
				&& this.message.equals("(video)")
				&& this.videoUrl.isEmpty()
				&& this.hasReadyAttachment();
    }

	boolean isVideoStored() {
		// Uses getVideoUrl, so a YouTube link in the message text counts even when videoUrl is
		// empty.
		return Utilities.getInstance().isYoutubeUrl(getVideoUrl());
	}

    public static ChatMessage fromJsonString(final String jsonString)
    {
        try
        {
            // The sid, message, sender, createdAt and source keys are required; a missing one
            // throws JSONException and the method returns null.
            final JSONObject jsonObject = new JSONObject(jsonString);

            long serverId = jsonObject.getLong("sid");
            String message = jsonObject.getString("message");
            StringHolder sender = new StringHolder(jsonObject.getString("sender"));
            long createdAt = jsonObject.getLong("createdAt");
            // An unknown source name makes valueOf throw IllegalArgumentException, which the
            // second catch turns into a null result.
            MessageSource messageSource = MessageSource.valueOf(jsonObject.getString("source"));
            // The image, video, askRating and chatSurvey keys are optional and default to empty
            // strings or 0, matching what toJsonString leaves out.
            String imageUrl = jsonObject.has("image") ? jsonObject.getString("image") : "";
            String videoUrl = jsonObject.has("video") ? jsonObject.getString("video") : "";
            int askRating = jsonObject.has("askRating") ? jsonObject.getInt("askRating") : 0;
            int chatSurvey = jsonObject.has("chatSurvey") ? jsonObject.getInt("chatSurvey") : 0;

            return new ChatMessage(serverId, message, sender, createdAt, messageSource, imageUrl, videoUrl, askRating, chatSurvey);
        }
        catch (JSONException e)
        {
            Log.e("Helpchatter", "fromJsonString error:" + e.getMessage());
            Utilities.getInstance().logError("Message", "fromJsonString: jsonString=" + jsonString, e);
            return null;
        }
        catch(Exception e)
        {
            Log.e("Helpchatter", "fromJsonString error:" + e.getMessage());
            Utilities.getInstance().logError("Message", "fromJsonString: jsonString=" + jsonString, e);
            return null;
        }
    }

    public String toJsonString()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("sid", serverId);
            jsonObject.put("message", message);
            jsonObject.put("sender", sender.getValue());
            jsonObject.put("createdAt", createdAt);
            jsonObject.put("source", source.name());

			// Optional keys are written only when the matching has check is true, so a message
			// without them reads back with the same defaults.
			if (hasImage()) jsonObject.put("image", imageUrl);
			if (hasVideo()) jsonObject.put("video", videoUrl);
            if (hasAskRating()) jsonObject.put("askRating", askRating);
			if (hasChatSurvey()) jsonObject.put("chatSurvey", chatSurvey);
        }
        catch (JSONException e)
        {
            // After a JSONException, the keys put so far are still returned as a partial object.
            Log.e("Helpchatter", "toJsonString error:" + e.getMessage());
            Utilities.getInstance().logError("Message", "toJsonString error", e);
        }

        return jsonObject.toString();
    }
}
