/*
 * Runs the chat screen through its life cycle. onCreate loads the conversation, adds a greeting
 * when it is empty and asks SocketIoHelper to connect. Each connection registers the socket
 * listeners once, fetches the messages missed since the last stored timestamp and starts a chain
 * that resends unsent messages one at a time, each ack triggering the next. Typed text and picked
 * media become client messages in MessageManager and go out through send, which records
 * ack-pending messages in awaitingAck so the resend chain skips them. The adapter reads
 * MessageManager.messages directly, so every change to that list is followed by
 * notifyDataSetChanged on the UI thread.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Ack;

/**
 * The conversation screen: the message list, a text field with send and attach, a status line,
 * a typing line and a control for earlier messages. It joins MessageManager (the chat state),
 * SocketIoHelper (live messages), ServerApiHelper (missed and earlier messages, ratings) and
 * MediaAttachment (photos and videos).
 */
public class HelpchatterActivity extends Activity {
    /**
     * onActivityResult uses this request code to recognise the media picker's result; results with
     * any other code are ignored there.
     */
    private static final int PICK_MEDIA_REQUEST = 0x71;
    /**
     * How long the typing line stays visible after the last typing event; each new event starts
     * this delay again.
     */
    private static final long TYPING_SHOWN_MS = 3000;

    private static HelpchatterActivity currentActivity;

    private final MessageManager messageManager = MessageManager.getInstance();
    private final SocketIoHelper socketIoHelper = SocketIoHelper.getInstance();
    /**
     * One adapter per screen, reading MessageManager's list rather than a copy, so each change to
     * that list needs a notifyDataSetChanged.
     */
    private final MessageAdapter adapter = new MessageAdapter();
    private TextView statusText;
    private TextView typingText;
    private EditText messageInput;
    /**
     * Guards setListeners: onConnected runs again on every reconnect, and this flag keeps the
     * socket listeners from being registered a second time.
     */
    private boolean listening;
    /** Messages sent on this connection whose ack has not come yet: they are not resent. */
    private final Set<ChatMessage> awaitingAck = new HashSet<ChatMessage>();

    /** The screen while it is resumed, else null. */
    public static HelpchatterActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpchatter);
        statusText = findViewById(R.id.status_text);
        typingText = findViewById(R.id.typing_text);
        messageInput = findViewById(R.id.message_input);
        ((ListView) findViewById(R.id.message_list)).setAdapter(adapter);
        findViewById(R.id.send_button).setOnClickListener(view -> sendText());
        findViewById(R.id.attach_button).setOnClickListener(view -> pickMedia());
        findViewById(R.id.load_earlier_button).setOnClickListener(view -> loadEarlierMessages());
        // Each edit that leaves text in the field asks SocketIoHelper for a throttled typing
        // notice; clearing the field sends none.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) socketIoHelper.sendTypingThrottled();
            }
        });

        // Messages must be loaded before the count check below; otherwise every opening would look
        // empty and add a greeting.
        messageManager.loadMessages();
        if (messageManager.getMessageCount() == 0) messageManager.addSupportGreeting(this);
        // An hcClick extra in the starting intent means the screen was opened from a push, and the
        // server is told the push was opened.
        if (getIntent().hasExtra("hcClick")) ServerApiHelper.getInstance().openPush();
        // A screenshot left by the shake popup becomes one client photo message, and the field is
        // then emptied so a later onCreate does not add it again.
        if (!messageManager.shakePopupImage.isEmpty()) {
            messageManager.addClientMessage(System.currentTimeMillis(), "(photo)", messageManager.shakePopupImage, null);
            messageManager.shakePopupImage = "";
        }
        // Shows the loaded messages at once, before any network answer arrives.
        adapter.notifyDataSetChanged();

        // The connect callback is posted onto the UI thread, because onConnected touches views and
        // the awaitingAck set.
        socketIoHelper.connect(args -> runOnUiThread(this::onConnected));
    }

    /**
     * Runs on each connect, reconnects included. Unsent messages go out only once the missed
     * messages are in, so the server's copy of a resent message is never fetched beside it.
     */
    private void onConnected() {
        // The flag is set before anything is sent, since send and sendFirstUnsentMessage both
        // check it.
        socketIoHelper.connected = true;
        socketIoHelper.sendSocketInfo();
        if (!listening) {
            listening = true;
            // In order, the listeners merge an incoming message and refresh the list, show the
            // typing line, set the status text from the state field, mark the socket disconnected,
            // and mark it connected again.
            socketIoHelper.setListeners(
                    args -> runOnUiThread(() -> messageManager.handleDownloadedMessage((JSONObject) args[0], this::refresh)),
                    args -> runOnUiThread(() -> showTyping((JSONObject) args[0])),
                    args -> runOnUiThread(() -> statusText.setText(((JSONObject) args[0]).optString("state"))),
                    args -> runOnUiThread(() -> {
                        socketIoHelper.connected = false;
                        // Forgetting the pending acks lets sendFirstUnsentMessage resend the
                        // messages whose acks were lost with the connection.
                        awaitingAck.clear();
                    }),
                    args -> runOnUiThread(() -> socketIoHelper.connected = true));
        }
        // Asks for everything newer than the last stored timestamp; a failed or unparsable answer
        // yields no messages but still starts the resend chain.
        ServerApiHelper.getInstance().getNewMessages(messageManager.getLastTimestamp(), (success, result) -> {
            for (JSONObject message : messagesOf(success, result)) {
                messageManager.handleDownloadedMessage(message, this::refresh);
            }
            sendFirstUnsentMessage();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        socketIoHelper.sendBackgroundState(false);
    }

    @Override
    protected void onPause() {
        currentActivity = null;
        // The conversation is saved on every pause, not only when the screen is destroyed.
        messageManager.saveAll();
        // Tells the server the app has gone to the background; onResume sends false again.
        socketIoHelper.sendBackgroundState(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The socket closes with the screen; the next onCreate connects again, and onConnected
        // fetches whatever arrived in between.
        socketIoHelper.disconnect();
        super.onDestroy();
    }

    /**
     * Can be called from any thread because it posts the notify onto the UI thread;
     * MessageManager's callbacks rely on this.
     */
    private void refresh() {
        runOnUiThread(adapter::notifyDataSetChanged);
    }

    private void showTyping(JSONObject typing) {
        typingText.setText(getString(R.string.hc_typing_text, typing.optString("userName")));
        typingText.setVisibility(View.VISIBLE);
        // Removing the pending hide restarts the timer: with typing events at 0 s and 2 s, the
        // line hides at 5 s rather than 3 s.
        typingText.removeCallbacks(hideTyping);
        typingText.postDelayed(hideTyping, TYPING_SHOWN_MS);
    }

    /**
     * A single Runnable instance, so that removeCallbacks can cancel the earlier posting.
     */
    private final Runnable hideTyping = () -> typingText.setVisibility(View.GONE);

    /** The messages of a getNewMessages or getOldMessages answer, oldest first. */
    private static JSONObject[] messagesOf(boolean success, String result) {
        // A failed request gives an empty array, so the callers simply loop over nothing.
        if (!success) return new JSONObject[0];
        try {
            // The answer must be an object holding a messages array; any other shape ends in the
            // catch and gives an empty array.
            JSONArray array = new JSONObject(result).getJSONArray("messages");
            JSONObject[] messages = new JSONObject[array.length()];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = array.getJSONObject(i);
            }
            return messages;
        } catch (JSONException e) {
            Utilities.getInstance().logError("HelpchatterActivity", "messages answer: " + result, e);
            return new JSONObject[0];
        }
    }

    private void sendText() {
        // Trimmed before the check, so whitespace-only input sends nothing and is left in the
        // field.
        String text = messageInput.getText().toString().trim();
        if (text.isEmpty()) return;
        messageInput.setText("");
        // The empty image path and null attachment make this a text-only message.
        send(messageManager.addClientMessage(System.currentTimeMillis(), text, "", null));
    }

    /** Sends the message; the server's ack gives it its time (and a stored video its URL). */
    private void send(final ChatMessage message) {
        // Shows the new message at once, before the server has answered.
        adapter.notifyDataSetChanged();
        // Upload progress updates the message's percent label on the UI thread.
        StatusListener progress = (percent, done) -> runOnUiThread(() -> {
            message.setPercentLabel(percent);
            adapter.notifyDataSetChanged();
        });
        // On ack, the message leaves awaitingAck and takes the server's timestamp (the current
        // time if the answer has none) and any video URL; the resend chain then continues.
        Ack ack = args -> runOnUiThread(() -> {
            awaitingAck.remove(message);
            JSONObject answer = (JSONObject) args[0];
            messageManager.updateMessage(message, answer.optLong("timestamp", System.currentTimeMillis()), answer.optString("video"));
            adapter.notifyDataSetChanged();
            sendFirstUnsentMessage();
        });
        // Only a send made while connected is recorded; a message sent while disconnected stays
        // out of awaitingAck, so sendFirstUnsentMessage does not skip it later.
        if (socketIoHelper.connected) awaitingAck.add(message);
        socketIoHelper.sendMessageItem(message, progress, ack);
    }

    /**
     * Sends the oldest unsent message again; its ack gives it the server's time (and a stored
     * video its URL), then the next one is sent.
     */
    private void sendFirstUnsentMessage() {
        ChatMessage message = messageManager.getFirstUnsentMessage();
        // Stops when nothing is unsent, when the socket is down, or when the oldest unsent message
        // still waits for its ack from send; that ack restarts the chain.
        if (message == null || !socketIoHelper.connected || awaitingAck.contains(message)) return;
        // The message is handed to resendMessage with the current time before it goes out again.
        messageManager.resendMessage(message, System.currentTimeMillis());
        adapter.notifyDataSetChanged();
        // The resend has no progress listener and no awaitingAck entry; each ack calls this method
        // again, so unsent messages go out strictly one after another.
        socketIoHelper.sendMessageItem(message, null, args -> runOnUiThread(() -> {
            JSONObject answer = (JSONObject) args[0];
            // Keeps the earlier creation time when the answer has no timestamp.
            message.setCreatedAt(answer.optLong("timestamp", message.getCreatedAt()));
            // A video URL in the answer replaces the local attachment, which is then dropped.
            if (!answer.optString("video").isEmpty()) {
                message.setVideoUrl(answer.optString("video"));
                message.clearAttachment();
            }
            adapter.notifyDataSetChanged();
            sendFirstUnsentMessage();
        }));
    }

    private void loadEarlierMessages() {
        // While getOlderMessageCount is above zero, that many messages are loaded through
        // MessageManager and the server is not asked.
        if (messageManager.getOlderMessageCount() > 0) {
            messageManager.loadPreviousMessage(messageManager.getOlderMessageCount(), this::refresh);
            return;
        }
        // Defaults to now when the list holds no real message, so the server is asked for
        // everything before the present.
        long oldest = System.currentTimeMillis();
        // The first message in list order that is neither a placeholder nor pending sets the
        // cutoff time.
        for (ChatMessage message : messageManager.messages) {
            if (!message.isPlaceholder() && !message.isPending()) {
                oldest = message.getCreatedAt();
                break;
            }
        }
        ServerApiHelper.getInstance().getOldMessages(oldest, (success, result) -> {
            JSONObject[] messages = messagesOf(success, result);
            // The answer is walked from its last element to its first: for an answer [a, b, c], c
            // is inserted first and a last.
            for (int i = messages.length - 1; i >= 0; i--) {
                messageManager.insertMessage(messages[i], this::refresh);
            }
        });
    }

    private void pickMedia() {
        // Without storage permission only the request is made and no picker opens, so the user has
        // to tap attach again after granting it.
        if (!StoragePermissionHelper.hasStoragePermission(this)) {
            StoragePermissionHelper.requestStoragePermission(this);
            return;
        }
        // Accepts any openable content, narrowed to images and videos by the MIME types extra.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        startActivityForResult(pick, PICK_MEDIA_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick, and results that carry no URI.
        if (requestCode != PICK_MEDIA_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        String type = getContentResolver().getType(uri);
        // A null type from the resolver is treated as an image.
        final boolean video = type != null && type.startsWith("video/");
        final MediaAttachment attachment = video ? MediaAttachment.newVideo() : MediaAttachment.newImage();
        // If the metadata can't be read or the size check fails, the pick is dropped and no
        // message is added.
        if (!attachment.readMetadata(uri, getContentResolver()) || !attachment.checkSize(this)) return;
        if (video) {
            // A video is read fully into memory, so available memory is checked against its size
            // first; the message is added only when the bytes were read.
            Utilities.getInstance().checkMemoryThenRun(this, attachment.size, () -> {
                if (attachment.readBytes(uri, getContentResolver())) {
                    send(messageManager.addClientMessage(System.currentTimeMillis(), "(video)", "", attachment));
                }
            }, null);
        } else {
            attachment.loadFromUri(uri, getContentResolver());
            // An image is sent at once, with the attachment's path serving as the message's image.
            send(messageManager.addClientMessage(System.currentTimeMillis(), "(photo)", attachment.path, attachment));
        }
    }

    private void rate(ChatMessage message, int rating) {
        // The rating is stored and flagged; the adapter turns a flagged rating into an indicator
        // only, so each message can be rated once.
        message.setChatSurvey(rating);
        message.setChatSurveyFlag();
        // Sent without a callback, with the message's creation time identifying the rated
        // conversation.
        ServerApiHelper.getInstance().rateConversation(message.getChatSurvey(), message.getCreatedAt(), null);
        messageManager.markUnstored(message);
        adapter.notifyDataSetChanged();
    }

    private void openVideo(ChatMessage message) {
        String url = message.getVideoUrl();
        // YouTube links are rewritten to their embed form before the view intent opens them.
        if (Utilities.getInstance().isYoutubeUrl(url)) url = Utilities.getInstance().toEmbedUrl(url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Shows MessageManager.messages: placeholders as date dividers, the rest as messages. */
    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messageManager.messages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return messageManager.messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so an id changes whenever messages are inserted above
            // that row.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // Rows are recycled, so every view below is reset for each message.
            if (row == null) row = getLayoutInflater().inflate(R.layout.item_helpchatter_message, parent, false);
            final ChatMessage message = getItem(position);
            TextView divider = row.findViewById(R.id.divider_text);
            TextView sender = row.findViewById(R.id.sender_text);
            TextView text = row.findViewById(R.id.message_text);
            TextView status = row.findViewById(R.id.status_label);
            ImageButton media = row.findViewById(R.id.media_button);
            RatingBar rating = row.findViewById(R.id.rating_bar);

            boolean placeholder = message.isPlaceholder();
            // Each view's visibility is set for every row, because a recycled row would otherwise
            // keep the media button or rating bar of the message shown in it before.
            divider.setVisibility(placeholder ? View.VISIBLE : View.GONE);
            for (View view : new View[] {sender, text, status}) {
                view.setVisibility(placeholder ? View.GONE : View.VISIBLE);
            }
            media.setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
            if (placeholder) {
                // A placeholder shows only its formatted timestamp, as a date divider.
                divider.setText(Utilities.getInstance().formatTimestamp(message.getCreatedAt()));
                return row;
            }

            sender.setText(message.getSender().getValue());
            text.setText(Utilities.getInstance().linkifyToHtml(message.getMessage()));
            // Makes the links produced by linkifyToHtml respond to taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            status.setText(message.getStatusLabel());
            if (message.hasImage()) {
                media.setVisibility(View.VISIBLE);
                // Removes a video click listener left by a recycled row; image thumbnails do
                // nothing when tapped.
                media.setOnClickListener(null);
                messageManager.setThumbnail(HelpchatterActivity.this, message, media);
            } else if (message.hasVideo()) {
                media.setVisibility(View.VISIBLE);
                media.setOnClickListener(view -> openVideo(message));
                // The video thumbnail loads through a ThumbnailLoader task into this button.
                new ThumbnailLoader(HelpchatterActivity.this, media).execute(message);
            }
            if (message.hasAskRating()) {
                rating.setVisibility(View.VISIBLE);
                // The listener is removed before setRating, so setting the stored value does not
                // call rate; the fromUser check below guards the same way.
                rating.setOnRatingBarChangeListener(null);
                rating.setRating(message.getChatSurveyWithoutFlag());
                // A flagged rating locks the bar so it can't be changed.
                rating.setIsIndicator(message.isChatSurveyFlagged());
                rating.setOnRatingBarChangeListener((bar, value, fromUser) -> {
                    // Fractional values are truncated: 3.5 stars is sent as 3.
                    if (fromUser) rate(message, (int) value);
                });
            }
            return row;
        }
    }
}
