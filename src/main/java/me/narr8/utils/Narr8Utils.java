/*
 * Groups static helpers for Episode and Serial models: marking episodes read, subscribing to and
 * unsubscribing from serials, removing downloaded episodes, opening episode content streams, and
 * deleting content folders. The marking, toggling and removal helpers build a View.OnClickListener
 * that does the work. That listener either runs at once with a null view or is attached to the OK
 * button of a confirmation dialog. Server calls go through AsyncHttpRequest.run, and local state
 * is written back through DBHelper. Dialogs and strings come from ExActivity.lastActivity, so
 * these helpers need a live activity there.
 */
package me.narr8.utils;

import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.database.DBHelper;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;

import org.json.JSONException;
import org.json.JSONObject;

public class Narr8Utils {
    /**
     * Each URL template takes the host, the app language and an id, in that order.
     */
    private static final String urlSerialSubscribe = "%suser/serial_subscribe.json?lang=%s&id=%s";
    private static final String urlSerialUnsubscribe = "%suser/serial_unsubscribe.json?lang=%s&id=%s";
    private static final String urlBookUnsubscribe = "%suser/book_unsubsribe.json?lang=%s&id=%s";

    /**
     * Default overload: asks for confirmation first and reports the marks to the server.
     */
    public static void markEpisodesAsRead(final ArrayList<Episode> episodes, final Runnable onComplete)
    {
        markEpisodesAsRead(episodes, onComplete, false, true);
    }

    public static void markEpisodesAsRead(final ArrayList<Episode> episodes, final Runnable onComplete, final boolean quick, final boolean sendEvents){
        // An empty list returns before any dialog is shown, so onComplete is never run.
        if (episodes.size() == 0){
            return;
        }

        View.OnClickListener onYes = new View.OnClickListener() {
            // Filled on click and read later by the background database thread, so it must outlive
            // onClick.
            ArrayList<Episode> listForMark = new ArrayList<Episode>();

            @Override
            public void onClick(View v) {
                for (Episode ep : episodes) {
                    // With quick set, every episode is marked whatever its state; otherwise only
                    // unread, published ones are marked, since the condition groups as quick ||
                    // (!read && published).
                    if (quick || !ep.isRead() && ep.getStatus() == NarrMedia.Status.Published) {
                        ep.markAsRead();
                        listForMark.add(ep);
                    }
                }

                // If nothing changed, onComplete, the server request and the database write are
                // all skipped.
                if (listForMark.size() == 0) {
                    return;
                }

                // onComplete runs on the clicking thread, before the server request and before the
                // database thread writes anything, so it sees only the in-memory read flags.
                if (onComplete != null) {
                    onComplete.run();
                }
                
                if (sendEvents) {
                    // Отправляем собыите отметки на сервер
                    ArrayList<String> listIds = new ArrayList<String>();
                    for(Episode ep : listForMark){
                        listIds.add(ep.getId());
                    }

                    // All marked ids go out in a single request.
                    sendReadMarksToServer(listIds);
                }
                
                // Update BD
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Database writes run on their own thread inside
                        // DBHelper.startTransaction, so the click handler returns without waiting
                        // for them.
                        DBHelper.startTransaction(new Runnable() {
                            @Override
                            public void run() {
                                for (Episode ep : listForMark) {
                                    DBHelper.updateEpisode(ep);
                                }
                            }
                        });
                    }
                }).start();
            }
        };

        // Quick mode skips the dialog and runs the listener directly; otherwise it runs only when
        // OK is pressed, and Cancel has no listener.
        if(quick){
            onYes.onClick(null);
        } else {
            new DialogCustom(ExActivity.lastActivity, getString(R.string.COMMON_SURE), getString(R.string.COMMON_MARK_AS_READ), getString(R.string.COMMON_OK), getString(R.string.COMMON_CANCEL), onYes, null).show();
        }
    }

    public static void markEpisodesAsRead(Collection<Serial> serials, Runnable onComplete)
    {
        markEpisodesAsRead(serials, onComplete, false, true);
    }

    /**
     * Only subscribed, published serials contribute episodes; for example, with one subscribed and
     * one unsubscribed serial, only the first one's episodes are passed on. If none qualify, the
     * list is empty and nothing happens.
     */
    public static void markEpisodesAsRead(Collection<Serial> serials, Runnable onComplete, boolean quick, boolean sendEvents){
        ArrayList<Episode> episodes = new ArrayList<Episode>();

        for(Serial serial : serials) {
            if (serial.isSubscribed() && serial.getStatus() == NarrMedia.Status.Published) {
                episodes.addAll(serial.getEpisodes());
            }
        }
        
        markEpisodesAsRead(episodes, onComplete, quick, sendEvents);
    }

    /**
     * Scans every episode of every catalog serial in turn and returns the first one whose id
     * matches, or null if none does.
     */
    public static Episode findEpisode(String episodeId){

        for(Serial serial : CatalogData.serialsMap.values())
        {
            for(Episode ep : serial.getEpisodes())
            {
                if(ep.getId().equals(episodeId))
                {
                    return ep;
                }
            }
        }

        return null;
    }

    /**
     * Applies the same subscribed-and-published filter to one serial; otherwise it does nothing,
     * not even run onComplete.
     */
    public static void markEpisodesAsRead(Serial serial, Runnable onComplete) {
        if (serial.isSubscribed() && serial.getStatus() == NarrMedia.Status.Published) {
            markEpisodesAsRead(serial.getEpisodes(), onComplete);
        }
    }

    /**
     * Ids are joined with commas into one query value; for example, ["12","15"] gives
     * episode_id=12,15.
     */
    public static void sendReadMarksToServer(final ArrayList<String> notMarkedServer) {
        if (notMarkedServer.size() == 0) {
            return;
        }

        try {

            String url = Constants.HOST + "episode/mark_read.json?episode_id=%s";

            // The reply is only logged on success. A failed reply or an exception while building
            // the request is dropped, so the marks are not retried here.
            AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {

                        @Override
                        public void onResponse(boolean succesfull, JSONObject response) {
                            if (succesfull) {
                                Log.d("NARR8", "Read marks sync done: " + response.toString());
                            }
                        }
                    },

                    String.format(url, TextUtils.join(",", notMarkedServer))
                    , null
                    , false);
        }
        catch(Exception ex) {
            // Не получилось отправить синхронизацию по прочитанным эпизодам
        }
    }
    
    /**
     * Unsubscribing asks for confirmation, deletes the serial's downloaded episodes and then sends
     * the unsubscribe request; subscribing sends its request straight away. The optional callback
     * receives both the pre-action and the response.
     */
    public static void toggleSerialSubscribe(final Serial serial, final Runnable onRemoveComplete, final AsyncHttpRequest.HttpJSONResponseWithPreAction unsubscribeResponse){

        View.OnClickListener onYesClick = new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Downloads are removed only when unsubscribing, and before the server answers, so
                // the files are gone even if the request later fails.
                if (serial.isSubscribed()) {
                    for(Episode e : serial.getEpisodes()){
                        if(e.episodeExist()){
                            ExActivity.downloadManager.removeFromMicroQueue(e);
                            e.deleteFromSDCard();
                        }
                    }

                    if (onRemoveComplete != null) {
                        onRemoveComplete.run();
                    }
                }

                // The direction is taken from the local flag at click time; the flag itself
                // changes only in onSerialSubscribeStateChanged once the reply arrives.
                String s = (serial.isSubscribed() ? urlSerialUnsubscribe : urlSerialSubscribe);

                AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction(){

                    @Override
                    public void onResponse(boolean succesfull, JSONObject response) {
                        onSerialSubscribeStateChanged(serial, succesfull, response);

                        if (unsubscribeResponse != null) {
                            unsubscribeResponse.onResponse(succesfull, response);
                        }
                    }

                    @Override
                    public void onPreAction() {
                        if (unsubscribeResponse != null) {
                            unsubscribeResponse.onPreAction();
                        }
                    }

                }, String.format(s, Constants.HOST, ExActivity.getAppLang(), serial.getId()), null);
            }
        };


        // Only unsubscribing needs confirmation.
        if(serial.isSubscribed()){
            showCancelableDialog(getString(R.string.COMMON_SURE), getString(R.string.SERIAL_UNSUBSCRIBE_CONFIRM), getString(R.string.COMMON_OK), onYesClick);
        }
        else{
            onYesClick.onClick(null);
        }
    }



    /**
     * Returns without a request when the serial is already subscribed; silent is inverted into the
     * trailing flag of AsyncHttpRequest.run.
     */
    public static void subscribeSerial(final Serial serial, boolean silent) {

        if (serial.isSubscribed()) {
            return;
        }

        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse(){
                    @Override
                    public void onResponse(boolean succesfull, JSONObject response) {
                        onSerialSubscribeStateChanged(serial, succesfull, response);
                    }
                }
                , String.format(urlSerialSubscribe, Constants.HOST, ExActivity.getAppLang(), serial.getId())
                , null
                , silent ? false : true);
    }

    /**
     * On success the flag is flipped rather than set, which relies on it still holding the state
     * from before the request. For example, a successful subscribe with the flag false sets it to
     * true and records SERIAL_SUBSCRIBE.
     */
    private static void onSerialSubscribeStateChanged(Serial serial, boolean succesfull, JSONObject response){

        if (succesfull) {
            serial.setSubscribed(!serial.isSubscribed());
            DBHelper.updateSerial(serial);

            int statAcion = serial.isSubscribed() ? StatActions.SERIAL_SUBSCRIBE : StatActions.SERIAL_UNSUBSCRIBE;
            Narr8Stat.addEvent(statAcion, ExActivity.toStrArr(StatReferers.REFERER_ID, "serial_id"),
                    ExActivity.toObjArr(StatReferers.POPUP_SERIAL, serial.getId()),
                    ExActivity.FIRST_START);
        }
        else {
            try {
                // On failure, two server messages bring the local flag in line with the server;
                // any other failure leaves the flag unchanged.
                if(response != null && response.has("msg")) {
                    if (response.getString("msg").equals("Not subscribed")) {
                        serial.setSubscribed(false);
                        DBHelper.updateSerial(serial);
                    }
                    if (response.getString("msg").equals("Already subscribed")) {
                        serial.setSubscribed(true);
                        DBHelper.updateSerial(serial);
                    }
                }
            }
            catch (JSONException e) {
                Log.e("Narr8Utils", e.getMessage());
            }
        }
    }



    /**
     * Deletes a removable episode's local files and drops it from the download queue, after an
     * optional confirmation. For an episode of a fake serial, it also tells the server to
     * unsubscribe the book.
     */
    public static void removeEpisode(final Episode episode, final Runnable onRemoveComplete, final AsyncHttpRequest.HttpJSONResponseWithPreAction unsubscribeResponse, boolean showCancelable) {

        // An episode that cannot be removed is ignored entirely: no dialog and no callbacks.
        if(episode.canBeRemoved()){

            View.OnClickListener onYesClick = new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    ExActivity.downloadManager.removeFromMicroQueue(episode);
                    episode.deleteFromSDCard();

                    if (onRemoveComplete != null) {
                        onRemoveComplete.run();
                    }

                    Serial serial = episode.getSerial();
                    // Only fake serials get a server request, so for any other serial
                    // unsubscribeResponse is never called.
                    if (serial != null && serial.isFake()) {
                        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
                                    @Override
                                    public void onResponse(boolean succesfull, JSONObject response) {
                                        if (succesfull) {
                                            CatalogData.removeFakeEpisodeData(episode);
                                        }

                                        if (unsubscribeResponse != null) {
                                            unsubscribeResponse.onResponse(succesfull, response);
                                        }
                                    }

                                    @Override
                                    public void onPreAction() {
                                        if (unsubscribeResponse != null) {
                                            unsubscribeResponse.onPreAction();
                                        }
                                    }
                                }
                                , String.format(urlBookUnsubscribe, Constants.HOST, ExActivity.getAppLang(), episode.getId())
                                , null);
                    }
                }
            };

            if(showCancelable){
                showCancelableDialog(getString(R.string.COMMON_SURE), getString(R.string.EPISODE_DELETE_CONFIRM), getString(R.string.COMMON_OK), onYesClick);
            }
            else{
                onYesClick.onClick(null);
            }
        }
    }

    /**
     * The Cancel button gets no listener, so it only closes the dialog.
     */
    public static void showCancelableDialog(String title, String description, String yes, View.OnClickListener onYesClick){
        new DialogCustom(ExActivity.lastActivity, title)
                .setTitle_No(getString(R.string.COMMON_CANCEL))
                .setTitle_Yes(yes)
                .setOnClickListener_Yes(onYesClick)
                .setDescription(description)
                .show();
    }

    /**
     * Requires ExActivity.lastActivity to be non-null.
     */
    private static String getString(int stringId){
        return ExActivity.lastActivity.getString(stringId);
    }

    public static InputStream getEpisodeFileInputStream(Episode ep, String path) throws Exception
    {
        // Only an encrypted episode has licence keys; a bundled one has no content to name them.
        return ep.isEncrypted() ? getEpisodeFileInputStream(ep, path, ep.getLicenseKey(), ep.getLicenseIV())
                : getEpisodeFileInputStream(ep, path, null, null);
    }

    /**
     * The licence counts as valid when the stored key decrypts with the app's private RSA key. Any
     * exception, including a missing key, yields false, and the decrypted value is discarded.
     */
    public static boolean isLicenceValid(Episode ep)
    {
        try{
            String encryptedKey = ep.getLicenseKey();
            CryptoUtils.decryptRSAString(encryptedKey, CryptoUtils.getPrivateRSAKey());
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * key and iv are used only for encrypted episodes: the key is RSA-decrypted and then used with
     * iv to AES-decrypt the zip entry stream.
     */
    public static InputStream getEpisodeFileInputStream(Episode ep, String path, String key, String iv) throws Exception{
        InputStream is = null;

        // Unencrypted content is read as a plain file at getPath() with path appended directly and
        // no separator inserted, so one of the two must supply it.
        if(ep.isEncrypted()) {
            String decryptedKey;

            decryptedKey = CryptoUtils.decryptRSAString(key, CryptoUtils.getPrivateRSAKey());

            InputStream entryIn;
            // Online episodes read the entry from the remote zip by path, while local ones first
            // look the entry up in the local zip.
            if (ep.isOnline()) {
                entryIn = ep.getOnlineZip().getInputStream(path);
            } else {
                entryIn = ep.getLocalZip().getInputStream(ep.getLocalZip().getEntry(path));
            }

            // If the AES stream cannot be built, the error is logged and null is returned, so
            // callers must handle a null stream.
            try {
                is = CryptoUtils.getDecryptAESStream(entryIn, decryptedKey, iv);
            } catch (Exception e) {
                Log.e("NARR8", e.getMessage(), e);
            }
        }
        else {
            is = new FileInputStream(ep.getPath().concat(path));
        }
        return is;
    }

    /**
     * Deletes the directory's children and then the directory, returning only the final delete's
     * result; a missing path returns false.
     */
    public static boolean deleteEpisodeContent(String dir) {
        File file = new File(dir);

        if (file.exists()) {
            File contentFiles[] = file.listFiles();

            // listFiles returns null for a plain file or an unreadable directory; then just that
            // path is deleted.
            if (contentFiles == null) {
                return file.delete();
            }

            for (int i = 0; i < contentFiles.length; i++) {
                File f = contentFiles[i];
                // Results of deleting children are ignored, but any child left behind makes the
                // final delete, and so the return value, fail.
                if (f.isDirectory()) {
                    FileUtils.deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }

        return file.delete();
    }
}
