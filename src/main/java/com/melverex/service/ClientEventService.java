/*
 * Posts JSON client events to the server's session events endpoint, one intent at a time on the
 * IntentService worker thread. Events can be stored as files named by a random UUID under
 * client_events in the app cache. Sending a stored event reads its file and deletes it only after
 * sendSingle reports success. SEND_CLIENT_EVENT sends the text carried in the intent and, on
 * success, sends every stored event as well. SEND_COLLECTED_CLIENT_EVENTS sends one stored event
 * by id, or all of them. Success means the request was executed without an exception; the HTTP
 * status is only logged.
 */
package com.melverex.service;

import static com.melverex.util.LogUtils.LOGD;
import static com.melverex.util.LogUtils.LOGE;

import android.app.IntentService;
import android.content.Intent;

import com.melverex.rest.RestFactory;
import com.melverex.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This service provides functionality for sending client events to the server.
 *
 */
public class ClientEventService extends IntentService {

    private final static String TAG = LogUtils.makeLogTag(ClientEventService.class);

    private File getClientEventsCacheDir() {
        // This folder is the only place stored events live. Every lookup and listing goes through
        // this method.
        return new File(getCacheDir() + "/client_events");
    }

    public ClientEventService() {
        // The name given to super is used for the IntentService worker thread.
        super("ClientEventService");
    }

    /**
     * Collect event for further sending.
     *
     * @param event
     * @return ID of the collected event
     * @throws IOException
     */
    private String collect(final String event)
        throws IOException {
        // mkdir creates only the final folder under the cache directory. It returns false when the
        // folder already exists, and that result is ignored.
        getClientEventsCacheDir().mkdir();

        // The UUID is both the file name and the id returned. The same string later goes to
        // sendCollected(id), which turns it back into this path through fileForName.
        final String uuid = UUID.randomUUID().toString();
        final File file = new File(getClientEventsCacheDir().getAbsolutePath() + "/" + uuid);
        final FileOutputStream output = new FileOutputStream(file);
        output.write(event.getBytes());

        LOGD(TAG, "Client event has been collected");
        return uuid;
    }

    /**
     * sendSingle passes the event text to these methods, while the inner callback in
     * sendCollected(id, callback) passes the stored id instead.
     */
    interface Callback {
        public void onSuccess(final String event);
        public void onFailure(final String event);
    }

    /**
     * Send singular event.
     *
     * @param event
     * @param callback Notified whether the request was successful
     */
    private void sendSingle(final String event, final Callback callback) {
        // Runs synchronously, and the callback fires before the method returns. Since onSuccess
        // runs inside the try, an exception thrown from it is caught here, and onFailure is then
        // also called for the same event.
        LOGD(TAG, "Sending single client event...");
        try {
            final String baseUrl = RestFactory.getClientInstance().getBaseUrl();
            final String sessionId = RestFactory.getClientInstance().getSessionKey();
            final HttpClient client = new DefaultHttpClient();
            // The session key appears twice, in the URL path and in the sessionKey header.
            final HttpPost post = new HttpPost(baseUrl + "/events/session/" + sessionId);
            post.setHeader("Content-type", "application/json");
            post.setHeader("sessionKey", sessionId);
            final StringEntity entity = new StringEntity(event, "UTF8");
            post.setEntity(entity);
            final HttpResponse response = client.execute(post);
            // A non-2xx status still counts as success: only an exception leads to onFailure.
            if (response !=  null) {
                LOGD(TAG, "Status: " + response.getStatusLine());
            }
            if (callback != null) {
                callback.onSuccess(event);
            }
        } catch (final Exception e) {
            LOGE(TAG, "Failed to send client event: " + e);
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(event);
            }
        }
    }

    /**
     * Read from the file
     *
     * @param file File to read from
     * @return Client event read from file
     * @throws IOException
     */
    private String readFromFile(final File file) throws IOException {
        LOGD(TAG, "readFromFile(" + file.getAbsolutePath() + ")");
        // The file length decides the buffer size. The bytes are then decoded with the platform
        // default charset, the same one collect used in getBytes.
        final int length = (int) file.length();
        final byte[] bytes = new byte[length];
        final FileInputStream in = new FileInputStream(file);
        try {
            in.read(bytes);
        } finally {
            in.close();
        }
        final String contents = new String(bytes);
        return contents;
    }

    File fileForName(final String id) {
        // Joins the id onto the folder path with no checks. sendCollected(id, callback) validates
        // the result with isInClientEventsCacheDir before reading.
        return new File(getClientEventsCacheDir().getPath() + "/" + id);
    }

    private boolean isInClientEventsCacheDir(final File file) throws IOException {
        final String base = getClientEventsCacheDir().getCanonicalPath();
        // Canonical paths resolve ".." and symlinks. Requiring the folder path plus a separator as
        // prefix rejects the folder itself and siblings such as client_events2. Example: id "../x"
        // gives <cache>/x, which lacks the prefix, so the result is false.
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    /**
     * Send event previously collected from the device cache.
     *
     * @param id
     * @param callback Notified whether the request was successful
     */
    private void sendCollected(final String id, final Callback callback) {
        LOGD(TAG, "sendCollected(" + id + ")");
        final File file = fileForName(id);
        try {
            // An id resolving outside the folder never reaches readFromFile. It ends in the catch
            // below and is reported through onFailure.
            if (!isInClientEventsCacheDir(file)) {
                throw new IOException("Invalid client event id: " + id);
            }
            final String event = readFromFile(file);
            sendSingle(event, new Callback() {

                @Override
                public void onSuccess(String collected) {
                    LOGD(TAG, "Delete " + id);
                    // The file is removed only after a reported success. On failure it stays, so a
                    // later send-all run retries it.
                    final boolean deleted = fileForName(id).delete();
                    LOGD(TAG, "" + id + (deleted ? " has" : " has not") + " been deleted");
                    if (callback != null) {
                        callback.onSuccess(id);
                    }
                }

                @Override
                public void onFailure(String collected) {
                    LOGD(TAG, "Failed to send collected event " + id);
                    if (callback != null) {
                        callback.onFailure(id);
                    }
                }
            });
        } catch (final IOException e) {
            LOGE(TAG, "Failed to send collected client event: " + e);
            if (callback != null) {
                callback.onFailure(id);
            }
        }
    }

    /**
     * Send all previously collected evens.
     */
    private void sendCollected() {
        // Every stored event is sent with no callback. Failures leave their files in place for the
        // next call.
        LOGD(TAG, "Sending collected client events...");
        if (!hasCollected()) {
            LOGD(TAG, "No collected client events to send");
            return;
        }
        final String[] clientEvents = getClientEventsCacheDir().list();
        for (final String id : clientEvents) {
            sendCollected(id, null);
        }
    }

    /**
     * Check if there're client events collected within the device cache.
     *
     * @return <code>true</code> if at least one collected event exists
     */
    private boolean hasCollected() {
        // list() returns null when the folder does not exist, for example before any event was
        // stored. That case counts as nothing stored.
        final String[] clientEvents = getClientEventsCacheDir().list();
        if (clientEvents != null) {
            for (final String clientEvent : clientEvents) {
                LOGD(TAG, "CE: " + clientEvent);
            }
            return clientEvents.length > 0;
        }
        return false;

    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        LOGD(TAG, "onHandleIntent(" + intent.getAction() + ")");
        if ("com.melverex.intent.action.SEND_CLIENT_EVENT".equals(action)) {
            final String event = intent.getStringExtra(
                    "com.melverex.intent.extra.CLIENT_EVENT_TEXT");
            sendSingle(event, new Callback() {

                @Override
                public void onSuccess(String event) {

                    // If event sending was successful, we should try to send
                    // ALL collected client events even if we send them
                    // accidentally in wrong order.
                    if (hasCollected()) {
                        sendCollected();
                    }
                }

                @Override
                public void onFailure(String event) {}
            });
        } else if ("com.melverex.intent.action.SEND_COLLECTED_CLIENT_EVENTS".equals(action)) {
            final String id = intent.getStringExtra("com.melverex.intent.extra.EXTRA_COLLECTED_CLIENT_EVENT_ID");
            // A missing or empty id means every stored event is sent, instead of one.
            if (id == null || id.isEmpty()) {
                sendCollected();
            } else {
                sendCollected(id, new Callback() {

                    @Override
                    public void onSuccess(String event) {
                        // After one stored event succeeds, the rest are sent as well. The file
                        // just sent has already been deleted, so it is not sent a second time.
                        if (hasCollected()) {
                            sendCollected();
                        }
                    }

                    @Override
                    public void onFailure(String event) {}
                });
            }
        }
    }
}
