/*
 * Fetches the advertisement image for a subscription and mirrors it on disk. doInBackground asks
 * the web service for the image by numeric subscription id and decodes the reply body.
 * onPostExecute, after GenericTask's own handling, writes the bitmap to the advertisement image
 * path. When no bitmap came back, it instead deletes any file at that path, so a failed or empty
 * reply also removes the saved image.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.FileTools;

import retrofit2.Response;

import timber.log.Timber;

public class DownloadImageAdvertismentTask extends GenericTask<Void, Void, Bitmap> {

    private Activity activity;
    private String subscriptionId;

    @Override
    protected Bitmap parseXml(String output) {
        return null;
    }

    public DownloadImageAdvertismentTask(Activity activity, String subscriptionId) {
        super(activity);
        this.activity = activity;
        this.subscriptionId = subscriptionId;
    }

    @Override
    protected String getTag() {
        return "DownloadImageAdvertismentTask";
    }

    /**
     * Returns null, as the subscription id travels in the address and in the web-service call
     * instead.
     */
    @Override
    protected HashMap<String, String> getParameters() {
        return null;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getImageAdvertismentAddress(subscriptionId);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A null or empty id skips the request. Otherwise the id must be a decimal long, or
        // parseLong throws and, like a failed request, gives null.
        if (subscriptionId == null || subscriptionId.isEmpty()) {
            return null;
        }
        Response response;
        try {
            response = ReaderApplication.webService.getImageAdvertisment(
                    Long.parseLong(subscriptionId)).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }
        InputStream is = ConnectionTool.getResponseBodyInputStream(response);
        // A null stream is only logged before decoding is attempted anyway.
        if (is == null) {
            Timber.d("emptyStream");
        }
        return BitmapFactory.decodeStream(is);
    }

    @Override
    protected void onPostExecute(Bitmap decodedBitmap) {
        super.onPostExecute(decodedBitmap);

        // Runs on the main thread after super, so the file save or delete in updateFile happens on
        // the UI thread.
        updateFile(decodedBitmap);
    }

    /**
     * A non-null bitmap overwrites the saved image. A null bitmap deletes any existing file and
     * logs whether the delete worked; if no file exists, nothing happens.
     */
    public void updateFile(Bitmap bitmapToSave) {
        String imagePath = FileTools.getImageAdvertismentPath(getContext(), subscriptionId);
        File imageFile = new File(imagePath);
        if (bitmapToSave != null) {
            FileTools.saveBitmapInFile(bitmapToSave, imageFile);
            Timber.d("New advertisment image saved successfully");
        } else {
            if (imageFile.exists()) {
                boolean deleted = imageFile.delete();
                if (deleted) {
                    Timber.d(imageFile.getName() + " is deleted!");
                } else {
                    Timber.d("Delete operation is failed.");
                }
            }
        }
    }
}
