package com.obvelor.mangaz.control.data;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.object.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageDownloadManager {
    private final String tag = "DownloadImageManager";

    private Context context;
    private DownloadManager downloadManager;
    private Map<Long, Long> downloadIds;
    private ArrayList<Image> images;
    private ImageStore imageStore;

    /**
     * Each instance needs the platform DownloadManager; downloads it queues run in the system
     * service, not in this object.
     */
    public ImageDownloadManager(Context context) {
        this.context = context;
        this.imageStore = new ImageStore(context);
        this.images = new ArrayList<>();
        this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadIds = new HashMap<>();
    }

    /**
     * The previous list is cleared in place before a copy of the new one is stored, so the
     * caller's list is never emptied. Every call then scans the whole new list.
     */
    public void updateImages(ArrayList<Image> images) {
        this.images.clear();
        this.images = new ArrayList<>(images);
        downloadMissingImages();
    }

    public void release() {
    }

    /**
     * Only images with no offline link are handled. Each one either already has its file on disk
     * or gets a download queued. Its offline link is then saved, so later calls skip it; an image
     * whose download could not be queued keeps no link and is tried again.
     */
    private void downloadMissingImages() {
        for (Image image : images) {
            String link = image.getOfflineLink();
            if (link == null || link.isEmpty()) {
                Log.d(tag, "offLink: null");
                // This is relative to the app's external files dir, e.g.
                // Download/<mangaId>/<chapId>/. The request below adds "<id>.jpg" under it.
                String downloadPath = Environment.DIRECTORY_DOWNLOADS + File.separator + image.getMangaId() + File.separator + image.getChapId() + File.separator;
                // Builds by hand the absolute path the request will write to: <external
                // storage>/Android/data/<package>/files/<downloadPath><id>.jpg. It must stay in
                // step with downloadPath and the file name passed to the request.
                String checkPath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/" +
                        Environment.DIRECTORY_DOWNLOADS + File.separator + image.getMangaId() + File.separator + image.getChapId() + File.separator + image.getId() + ".jpg";
                Log.d(tag, "checkPath: " + checkPath);

                File file = new File(checkPath);
                Log.d(tag, "path : " + file.getAbsolutePath());
                if (file.exists()) {
                    Log.d(tag, "This image was downloaded");
                } else {
                    try {
                        Uri uri = Uri.parse(image.getUrl());
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setDescription("Image Downloading").setTitle("Manga Comic Reader");
                        request.setDestinationInExternalFilesDir(context, downloadPath, image.getId() + ".jpg");
                        Log.d(tag, "downloadPath: " + downloadPath);
                        request.setVisibleInDownloadsUi(true);
                        long downloadID = downloadManager.enqueue(request);
                        // Maps the DownloadManager id to the image id, so a finished download can
                        // be traced back to its image.
                        downloadIds.put(downloadID, image.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // Runs whether the file was found or a download was only just queued. The stored
                // link can point to a file that is not yet complete.
                image.setOfflineLink(checkPath);

                imageStore.updateImage(image);
            }
        }
    }
}
