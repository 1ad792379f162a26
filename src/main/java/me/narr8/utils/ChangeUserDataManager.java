/*
 * Uploads a new profile picture, or edited name, email and password, to the user endpoint as a
 * multipart request, and feeds the result back to the host screen through ChangeUserDataListener.
 * Before picking an image, loadImage or takeSnapShot requests the same URL with no body and reads
 * image_file_token from the response. Then the system image chooser or a DialogCamera is opened.
 * The chosen bytes arrive through handleActivityResult, handleDialogResult or onPictureTaken. They
 * are stored in bmModifiedArray, and uploadOnlyImage sends them together with that token.
 * imageFileToken and bmModifiedArray are shared by both upload methods, so the token request must
 * finish before an upload can carry a non-empty token. On success the "user" JSON is stored and
 * the listener refreshes the profile.
 */
package me.narr8.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogCamera;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the camera picture callback so raw shot bytes can be routed straight into the image
 * upload.
 */
public class ChangeUserDataManager implements Camera.PictureCallback {
    private final static String TAG = "STORYAPP";
    /**
     * Every request here, both token fetches and uploads, uses this one URL, with %s filled from
     * ExActivity.getAppLang().
     */
    private final String urlUserInfo = Constants.HOST + "user/me.json?lang=%s";

    /**
     * Implemented by the hosting screen. It supplies the Context, the current form values and the
     * loading-indicator toggle. It also turns a server field name plus its error message into
     * display text.
     */
    public interface ChangeUserDataListener {
        public Context getContext();
        public void setLoadingInterface(boolean show);
        public void updateUserProfile();
        public String getError(String fieldSixName, String error);
        public String getUserEmailUI();
        public String getUserNameUI();
        public String getUserPasswordUI();
        public String getUserConfirmPasswordUI();
    }

    /**
     * Passed to startActivityForResult in loadImage and compared in handleActivityResult to
     * recognise the chooser's result.
     */
    private final int requestCode = 0x14d;

    /**
     * Lower bound each side must keep when decodeUri picks a subsampling factor.
     */
    private final int BM_HEIGHT = 432;

    private final ChangeUserDataListener listener;
    /**
     * Empty until a token response is parsed. Both loadImage and takeSnapShot clear it before
     * parsing. Every upload sends it as image_file_token, even when empty.
     */
    private String imageFileToken = "";
    /**
     * Pending image bytes. When null, the image part is left out of uploads. Only reset clears it,
     * which uploadOnlyImage calls after success, so uploadUserInfo resends any image still
     * pending.
     */
    private byte[] bmModifiedArray;
    /**
     * Holds at most one live camera dialog; takeSnapShot dismisses the old one before creating
     * another.
     */
    private DialogCamera dialogCamera = null;

    public ChangeUserDataManager(ChangeUserDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        bmModifiedArray = data;
        camera.release();
        uploadOnlyImage();
    }

    /**
     * Returns false when the request code is not this manager's, so the caller can route the
     * result elsewhere; the loading state is still switched off. Cancelled results and handled
     * results return true. Any failure, such as null data, an unreadable URI or a null bitmap, is
     * caught below and shown as an error dialog on ExActivity.lastActivity.
     */
    public boolean handleActivityResult(int request, int resultCode, Intent data) {
        if (requestCode != request) {
            listener.setLoadingInterface(false);
            return false;
        }

        if (resultCode == ExActivity.RESULT_CANCELED) {
            listener.setLoadingInterface(false);
            return true;
        }
        try {
            // A null result Intent throws here and ends in the catch block, not in an upload.
            Uri selectedImage = data.getData();
            Bitmap bmModified = decodeUri(selectedImage);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes as PNG so the bytes match the image/png type declared on the upload part.
            // PNG is lossless, so the quality value has no effect.
            bmModified.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bmModifiedArray = stream.toByteArray();
            uploadOnlyImage();
        } catch (Exception e) {
            DialogCustom.showErrorDialog(ExActivity.lastActivity,
                    e.getMessage());
            listener.setLoadingInterface(false);
        }
        return true;
    }

    /**
     * Decodes in two passes. The first stream reads only the bounds into o.outWidth and
     * o.outHeight. A fresh stream is then opened because the first one has been consumed, and the
     * bitmap is decoded with a power-of-two inSampleSize.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(listener.getContext().getContentResolver().openInputStream(selectedImage), null, o);

        final int REQUIRED_SIZE = BM_HEIGHT;

        // Double the sample size while both halved sides stay at least REQUIRED_SIZE
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Example: a 2000x1500 image halves to 1000x750, which keeps both sides at least 432, so
        // scale becomes 2. The next halving gives 375 < 432, so the loop stops and the bitmap
        // decodes at about 1000x750. Any side under 864 leaves scale at 1.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }


        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(listener.getContext().getContentResolver().openInputStream(selectedImage), null, o2);

    }

    /**
     * Entry point for bytes produced by a dialog. It uploads at once and always reports the data
     * as handled.
     */
    public boolean handleDialogResult(byte[] data) {
        bmModifiedArray = data;
        uploadOnlyImage();
        return true;
    }

    /**
     * Drops only the pending image; imageFileToken is kept for later uploads.
     */
    public void reset() {
        bmModifiedArray = null;
    }

    /**
     * Sends only the pending image, if any, plus the token. If building a part fails, the loading
     * state is turned off and the error logged, but the request still goes out with whatever parts
     * were added.
     */
    public void uploadOnlyImage() {
        MultipartEntity reqEntity = new MultipartEntity();

        try {
            if (bmModifiedArray != null) {
                reqEntity.addPart("image", new ByteArrayBody(bmModifiedArray,
                        "image/png", "image"));
            }
            reqEntity.addPart("image_file_token", new StringBody(imageFileToken, Charset.defaultCharset()));
        } catch (UnsupportedEncodingException e) {
            listener.setLoadingInterface(false);
            Log.e(TAG, "Error: ", e);
        }

        // Retry handler for the error dialog. It rebuilds and resends from current state, so the
        // same image is resent as long as reset has not run.
        final View.OnClickListener onRepeate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadOnlyImage();
            }
        };

        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
                                 @Override
                                 public void onResponse(boolean succesfull, JSONObject response) {
                                     // On failure, each key of the "data" object is treated as a
                                     // field name and its value as that field's error. For
                                     // example, {"email":"E","name":"N"} gives
                                     // "getError(email,E);\ngetError(name,N);", in whatever key
                                     // order names() returns.
                                     if (!succesfull) {
                                         listener.setLoadingInterface(false);
                                         try {
                                             if (response != null && response.has("data")) {
                                                 try {
                                                     String result = "";
                                                     JSONObject arrayList = response.getJSONObject("data");
                                                     for (int i = 0; i < arrayList.names().length(); i++) {
                                                         String fieldSixName = arrayList.names()
                                                                 .getString(i);
                                                         String error = arrayList
                                                                 .getString(fieldSixName);
                                                         if (result.length() != 0) {
                                                             result += "\n";
                                                         }
                                                         result = String.format("%s%s;", result, listener.getError(fieldSixName, error));
                                                     }
                                                     AsyncHttpRequest.showErrorOrRepeatDialog(result, onRepeate);
                                                 } catch (Exception e) {
                                                     Log.e(TAG, "Error: ", e);
                                                     AsyncHttpRequest.showErrorOrRepeatDialog(listener.getContext().getString(R.string.ERROR_ANY), onRepeate);
                                                 }
                                             } else {
                                                 AsyncHttpRequest.showErrorOrRepeatDialog(listener.getContext().getString(R.string.ERROR_NO_CONNECTION), onRepeate);
                                             }
                                         } catch (Exception e) {
                                             listener.setLoadingInterface(false);
                                         }
                                     } else {
                                         // A missing or malformed "user" object is ignored, so the
                                         // profile refresh and reset below still run.
                                         try {
                                             IGetObjectController
                                                     .getInstance()
                                                     .getUser()
                                                     .setData(
                                                             response.getJSONObject("user"));
                                         } catch (Exception ignored) {
                                         }

                                         listener.setLoadingInterface(false);
                                         listener.updateUserProfile();
                                         reset();
                                     }
                                 }

                                 @Override
                                 public void onPreAction() {
                                     listener.setLoadingInterface(true);
                                 }
                             }, String.format(urlUserInfo, ExActivity.getAppLang())
                , reqEntity, false
        );
    }

    /**
     * Mismatching password and confirmation only shows a toast and sends nothing. Two empty fields
     * match, so the check passes and the password is simply omitted. Empty name, email or password
     * fields are left out of the request. Any pending image and the token are always included.
     */
    public void uploadUserInfo() {

        if (!this.listener.getUserPasswordUI().equals(this.listener.getUserConfirmPasswordUI())) {
            Toast.makeText(this.listener.getContext(), this.listener.getContext().getString(R.string.ERROR_CONFIRM_PASS), Toast.LENGTH_SHORT).show();
        } else {
            MultipartEntity reqEntity = new MultipartEntity();
            try {
                if (!this.listener.getUserPasswordUI().equals("")) {
                    reqEntity.addPart("password", new StringBody(this.listener.getUserPasswordUI(), Charset.defaultCharset()));
                }
                if (!this.listener.getUserNameUI().equals("")) {
                    reqEntity.addPart("name", new StringBody(this.listener.getUserNameUI(), Charset.defaultCharset()));
                }
                if (!this.listener.getUserEmailUI().equals("")) {
                    reqEntity.addPart("email", new StringBody(this.listener.getUserEmailUI(), Charset.defaultCharset()));
                }
                if (bmModifiedArray != null) {
                    reqEntity.addPart("image", new ByteArrayBody(bmModifiedArray, "image/png", "image"));
                }
                reqEntity.addPart("image_file_token", new StringBody(imageFileToken, Charset.defaultCharset()));
            } catch (UnsupportedEncodingException e) {
                // The request still goes out after an encoding error, carrying only the parts
                // added before it.
                Log.e(TAG, "Error: ", e);
            }

            final View.OnClickListener onRepeate = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadUserInfo();
                }
            };
            AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
                                     @Override
                                     public void onResponse(boolean succesfull, JSONObject response) {
                                         // The loading state is switched off before branching, so
                                         // both outcomes leave the UI idle. Unlike
                                         // uploadOnlyImage, success here does not call reset.
                                         listener.setLoadingInterface(false);
                                         if (!succesfull) {
                                             try {
                                                 if (response != null && response.has("data")) {
                                                     try {
                                                         String result = "";
                                                         JSONObject arrayList = response.getJSONObject("data");
                                                         for (int i = 0; i < arrayList.names().length(); i++) {
                                                             String fieldSixName = arrayList.names().getString(i);
                                                             String error = arrayList.getString(fieldSixName);
                                                             if (result.length() != 0) {
                                                                 result += "\n";
                                                             }
                                                             result = String.format("%s%s;", result, listener.getError(fieldSixName, error));
                                                         }
                                                         AsyncHttpRequest.showErrorOrRepeatDialog(result, onRepeate);
                                                     } catch (Exception e) {
                                                         Log.e(TAG, "Error: ", e);
                                                         AsyncHttpRequest.showErrorOrRepeatDialog(listener.getContext().getString(R.string.ERROR_ANY), onRepeate);
                                                     }
                                                 } else {
                                                     AsyncHttpRequest.showErrorOrRepeatDialog(listener.getContext().getString(R.string.ERROR_NO_CONNECTION), onRepeate);
                                                 }
                                             } catch (Exception ignored) {
                                             }
                                         } else {
                                             try {
                                                 IGetObjectController
                                                         .getInstance()
                                                         .getUser()
                                                         .setData(
                                                                 response.getJSONObject("user"));
                                             } catch (Exception ignored) {
                                             }
                                             listener.updateUserProfile();
                                         }
                                     }

                                     @Override
                                     public void onPreAction() {
                                         listener.setLoadingInterface(true);
                                     }
                                 }, String.format(urlUserInfo, ExActivity.getAppLang())
                    , reqEntity, false
            );
        }
    }

    /**
     * Requests the URL with no body to read a fresh image_file_token, then opens a new camera
     * dialog tied to this manager. On failure nothing happens and the loading state is not
     * touched.
     */
    public void takeSnapShot() {
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
                                 @Override
                                 public void onResponse(boolean succesfull, JSONObject response) {
                                     if (!succesfull) {
                                     } else {
                                         Intent intent = new Intent();
                                         intent.setType("image/*");
                                         intent.setAction(Intent.ACTION_GET_CONTENT);

                                         // Cleared first so a response without the token cannot
                                         // reuse an older one. If several elements carry that
                                         // name, the last one wins.
                                         imageFileToken = "";
                                         try {
                                             JSONArray elements = response.getJSONArray("elements");
                                             for (int i = 0; i < elements.length(); i++) {
                                                 try {
                                                     String name = "";
                                                     name = elements.getJSONObject(i).getString("name");
                                                     if (name.equals("image_file_token")) {
                                                         String value = "";
                                                         value = elements.getJSONObject(i).getString("value");
                                                         imageFileToken = value;
                                                     }
                                                 } catch (Exception e) {
                                                     Log.e(TAG, "Error: ", e);
                                                 }
                                             }
                                         } catch (Exception ignore) {
                                         }
                                         // Any previous dialog is dismissed and dropped; errors
                                         // from dismissing it are ignored.
                                         if (dialogCamera != null) {
                                             try {
                                                 dialogCamera.dismiss();
                                             } catch (Exception e) {
                                             }
                                             dialogCamera = null;
                                         }
                                         dialogCamera = new DialogCamera(
                                                 listener.getContext());
                                         dialogCamera.setDataManager(ChangeUserDataManager.this);
                                         dialogCamera.show();
                                     }
                                 }
                             }, String.format(urlUserInfo, ExActivity.getAppLang())
                , null, true
        );
    }

    public void loadImage() {
        listener.setLoadingInterface(true);
        AsyncHttpRequest.run(new AsyncHttpRequest.HttpJSONResponse() {
                                 @Override
                                 public void onResponse(boolean succesfull, JSONObject response) {
                                     if (!succesfull) {
                                         listener.setLoadingInterface(false);
                                     } else {
                                         Intent intent = new Intent();
                                         intent.setType("image/*");
                                         intent.setAction(Intent.ACTION_GET_CONTENT);

                                         imageFileToken = "";
                                         try {
                                             JSONArray elements = response.getJSONArray("elements");
                                             for (int i = 0; i < elements.length(); i++) {
                                                 try {
                                                     String name = "";
                                                     name = elements.getJSONObject(i).getString("name");
                                                     if (name.equals("image_file_token")) {
                                                         String value = "";
                                                         value = elements.getJSONObject(i).getString("value");
                                                         imageFileToken = value;
                                                     }
                                                 } catch (Exception e) {
                                                     Log.e(TAG, "Error: ", e);
                                                 }
                                             }
                                         } catch (Exception ignore) {
                                             // A response without "elements" turns loading off,
                                             // but the chooser below is still launched with an
                                             // empty token.
                                             listener.setLoadingInterface(false);
                                         }
                                         ExActivity.lastActivity.startActivityForResult(
                                                 Intent.createChooser(intent,
                                                         ExActivity.lastActivity.getResources().getString(R.string.USER_SELECT_PICTURE))
                                                 , requestCode);
                                     }
                                 }
                             }, String.format(urlUserInfo, ExActivity.getAppLang())
                , null, true
        );
    }

}
