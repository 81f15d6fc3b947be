/*
 * Describes one image or video picked for a chat message: its kind flag, lowercase extension, byte
 * size, raw bytes and, for images built from a data URI, that URI. A factory sets one kind flag.
 * readMetadata fills extension and size from the content provider, checkSize validates them, and
 * readBytes loads the bytes and resets size to their real count. The socket sender puts extension
 * and data on the wire.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MediaAttachment {
    boolean isImage;
    boolean isVideo;
    long size;
    byte[] data;
    String extension = "";
    String path = "";

    private MediaAttachment()
    {

    }
    static MediaAttachment newImage() {
        MediaAttachment attachment = new MediaAttachment();
        attachment.isImage = true;
        return attachment;
    }

    static MediaAttachment fromChatItem(ChatMessage item) {
        return fromPath(item.getImageUrl());
    }

    /**
     * Splitting a data URI such as data:image/png;base64,... on colon, slash and semicolon yields
     * data, image, png, ..., so index 2 gives the extension png.
     */
    static MediaAttachment fromPath(String path) {
        MediaAttachment attachment = new MediaAttachment();
        attachment.isImage = true;
        attachment.path = path;

        String[] splitData = attachment.path.split(":|/|;");

        attachment.extension = splitData[2];

        attachment.data = MessageManager.getInstance().base64ToPngBytes(attachment.path);

        return attachment;
    }

    static MediaAttachment newVideo() {
        MediaAttachment attachment = new MediaAttachment();
        attachment.isVideo = true;
        return attachment;
    }

    /**
     * Matches are exact and case-sensitive, so the extension must already be lowercase, as
     * readMetadata makes it.
     */
    private boolean hasImageExtension() {
        return  extension.equals("jpg") ||
                extension.equals("jpeg") ||
                extension.equals("gif") ||
                extension.equals("png") ||
                extension.equals("bmp") ||
                extension.equals("webp");
    }
    private boolean hasVideoExtension() {
        return  extension.equals("mp4") ||
                extension.equals("3gp") ||
                extension.equals("ogg") ||
                extension.equals("webm") ||
                extension.equals("mkv");
    }
    /**
     * Shows an alert and returns false at the first failing rule, testing type before size. A 6 MB
     * image is 6291456 bytes, which exceeds 5242880, so it is refused; a 6 MB video is under
     * 52428800 and passes. An attachment with neither flag set passes.
     */
    boolean checkSize(Context context) {
        if (isImage) {
            if (extension.isEmpty() || size == 0 || !hasImageExtension()) {
                Utilities.getInstance().showMessage(context, R.string.photo_size_alert_title, R.string.photo_type_wrong_message);
                return false;
            }
            if (size > 5*1024*1024) {
                Utilities.getInstance().showMessage(context, R.string.photo_size_alert_title, R.string.photo_size_alert_message);
                return false;
            }
            return true;
        }
        else if (isVideo) {
            if (extension.isEmpty() || size == 0  || !hasVideoExtension()) {
                Utilities.getInstance().showMessage(context, R.string.video_size_alert_title, R.string.video_type_wrong_message);
                return false;
            }
            if (size > 50*1024*1024) {
                Utilities.getInstance().showMessage(context, R.string.video_size_alert_title, R.string.video_size_alert_message);
                return false;
            }
        }
        return true;
    }

    /**
     * The extension is the text after the last dot, so clip.MP4 gives mp4, and a name without a
     * dot yields the whole lowercased name. Only an exception returns false; a null or empty
     * cursor leaves the fields unchanged and still returns true.
     */
    public boolean readMetadata(Uri uri, ContentResolver cr) {
        Cursor returnCursor = cr.query(uri, null, null, null, null);
        try {
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                returnCursor.moveToFirst();

                String name = returnCursor.getString(nameIndex);
                extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
                size = returnCursor.getLong(sizeIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (returnCursor != null)
                returnCursor.close();
        }

        return true;
    }


    void loadFromUri(Uri imageUri, ContentResolver resolver) {
        path = MessageManager.getInstance().uriToDataUri(imageUri, resolver);

        String[] splitData = path.split(":|/|;");
        extension = splitData[2];
        data = MessageManager.getInstance().base64ToPngBytes(path);
    }
    /**
     * Reads the whole stream into memory. On any failure, including a null stream, it returns
     * false and leaves data and size unchanged.
     */
    boolean readBytes(Uri uri, ContentResolver resolver) {
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            data = baos.toByteArray();
            size = data.length;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
