/*
 * Loads the page image list of one chapter off the main thread. It first reads the local image
 * store and, when that holds nothing for the chapter id, fetches the chapter URL and scrapes image
 * addresses with a parser picked by a substring of the URL. Each parser saves what it found back
 * to the store, so a later load of the same chapter is served from the store. On the main thread,
 * onPostExecute shows connection messages when a context was set, hands the list to the listener,
 * and, when notifying is enabled and a download manager was given, passes a non-empty list on for
 * download. The setters are read only in onPostExecute, so they must be called before the task
 * finishes.
 */
package com.obvelor.mangaz.control.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;

import com.lanhuong.manga.R;
import com.obvelor.mangaz.control.data.HttpServiceHandler;
import com.obvelor.mangaz.control.data.ImageDownloadManager;
import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterImageLoader extends AsyncTask<Void, Void, Void> {

    private OnImagesLoadedListener listener;
    private ProgressDialog progressDialog;
    private ArrayList<Image> images;
    private Chap chap;
    /**
     * Holds this same instance so the anonymous cancel listener on the dialog can cancel the
     * running task.
     */
    private AsyncTask<Void, Void, Void> task = null;
    private ImageStore imageStore;
    private ImageDownloadManager downloadManager;
    /**
     * Off by default, so no download is started unless setNotifyEnabled(true) is called.
     */
    private boolean notifyEnabled = false;
    /**
     * Stays null unless setContext is called, and while it is null every message in onPostExecute
     * is skipped; it is cast to Activity there, so it has to be one.
     */
    private Context context;
    private ViewGroup anchorView;

    /**
     * Shows the progress dialog immediately when one is given, so construction has to happen on
     * the UI thread. Cancelling the dialog cancels the task with interruption, and AsyncTask then
     * calls onCancelled instead of onPostExecute.
     */
    public ChapterImageLoader(Chap chap, ProgressDialog progressDialog,
                              ImageStore imageStore, ImageDownloadManager downloadManager, ViewGroup anchorView){
        this.anchorView = anchorView;
        this.chap = chap;
        this.progressDialog = progressDialog;
        this.task = this;
        images = new ArrayList<>();
        this.imageStore = imageStore;
        this.downloadManager = downloadManager;

        if(this.progressDialog != null){
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });

            this.progressDialog.show();
        }
    }


    /**
     * Same setup as the other constructor, but with no download manager and no anchor view, so the
     * notify branch in onPostExecute never starts a download.
     */
    public ChapterImageLoader(Chap chap, ProgressDialog progressDialog,
                              ImageStore imageStore) {
        this.chap = chap;
        this.progressDialog = progressDialog;
        this.task = this;
        images = new ArrayList<>();
        this.imageStore = imageStore;
        this.downloadManager = null;

        if(this.progressDialog != null){
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });

            this.progressDialog.show();
        }
    }

    public void setListener(OnImagesLoadedListener listener) {
        this.listener = listener;
    }

    public void setNotifyEnabled(boolean notify) {
        this.notifyEnabled = notify;
    }

    public void setContext(Context c){
        this.context = c;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // load images from database, if true -> return arraylist images
        images = imageStore.getImages(chap.getId());

        // load images from server
        if(images.size() == 0){
           // resolveImages always returns a new list, even after a network failure, so
           // onPostExecute can call size on the result.
           images = resolveImages(chap);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        /*
            show a message if(connection_problem) - context variable is not null
         */
        if(context != null && !new HttpServiceHandler(context).isNetworkAvailable()){

            // The offline check comes first, so with no network the load-failure message is not
            // shown even when the list is empty; each branch shows its text both as an in-layout
            // message under anchorView and as a toast.
            AppMsg msg = AppMsg.makeText((Activity) context, context.getResources().getString(R.string.error_connection),
                    AppMsg.STYLE_ALERT, R.layout.message);
            msg.setPriority(0);
            msg.setParent(anchorView);
            msg.show();

            Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();

        } else if(context != null && images.size() == 0){

            AppMsg msg = AppMsg.makeText((Activity) context, context.getResources().getString(R.string.error_connection_load_fail),
                    AppMsg.STYLE_ALERT, R.layout.message);
            msg.setPriority(0);
            msg.setParent(anchorView);
            msg.show();

            Toast.makeText(context, R.string.error_connection_load_fail, Toast.LENGTH_SHORT).show();
        }

        // show array_list images
        if(listener != null){
            // Called with an empty list too, so the listener has to cope with a chapter that has
            // no pages.
            listener.onImagesLoaded(images);
        }

        // notify to user downloaded
        if(notifyEnabled){
            // Downloads start only when at least one image was found. As above, the message
            // appears only when setContext was called, and context is cast to Activity.
            if(downloadManager != null) {
                if (images.size() > 0) {
                    // Only reached with a non-empty list, so the download manager is never handed
                    // an empty chapter.
                    downloadManager.updateImages(images);

                    if (context != null) {
                        AppMsg msg = AppMsg.makeText((Activity) context, context.getResources().getString(R.string.check_notification),
                                AppMsg.STYLE_INFO, R.layout.message);
                        msg.setPriority(0);
                        msg.setParent(anchorView);
                        msg.show();
                    }
                }
            }
        }

        super.onPostExecute(aVoid);
    }

    /*
        method to resolve imgs
     */
    private ArrayList<Image> resolveImages(Chap chap) {
        // Picks a parser by plain substring match on the URL, tested top to bottom, so the first
        // matching host wins. A URL that matches no branch falls back to the script-array parser
        // at the end.
        if(chap.getUrl().contains("blogtruyen.com")){
            return new ArrayList<>(fetchBlogTruyenImages(chap));
        } else if (chap.getUrl().contains("mangak.info") || chap.getUrl().contains("mangak.net")) {
            return new ArrayList<>(fetchMangakImages(chap));
        } else if (chap.getUrl().contains("hamtruyen.vn") || (chap.getUrl().contains("hamtruyen.com"))) {
            return new ArrayList<>(fetchHamtruyenImages(chap));
        } else if (chap.getUrl().contains("truyentranhtuan.com")) {
            return new ArrayList<>(fetchSlidePageImages(chap));
        } else if (chap.getUrl().contains("mangaeden.com")) {
            return new ArrayList<>(fetchMangaedenImages(chap));
        } else if (chap.getUrl().contains("mangapark.me")) {
            return new ArrayList<>(fetchMangaparkImages(chap));
        } else if (chap.getUrl().contains("manga24h.me")) {
            return new ArrayList<>(fetchManga24hImages(chap));
        }
        return new ArrayList<>(fetchSlidePageImages(chap));
    }

    /*
        method to resolve imgs from details - blogtruyen.com
     */
    private ArrayList<Image> fetchBlogTruyenImages(Chap chap) {
        ArrayList<Image> images = new ArrayList<>();

        try {
            // This is a blocking network call, which is allowed here only because the method runs
            // from doInBackground.
            Document doc = Jsoup.connect(chap.getUrl()).get();
            String imgLink = "";

            Log.d("vanthuc.ng", "getMainLink : " + chap.getUrl());

            // Takes every img with a src inside the article whose id is content, in document
            // order, which becomes the page order.
            Elements imgElements = doc.select("article[id=content] img[src]");
            Log.d("vanthuc.ng", "img : " + imgElements.size());

            for (Element imgElement : imgElements) {
                imgLink = imgElement.attr("src");
                Log.d("THUC", "before imgLink : " + imgLink);

                // A src that embeds a proxied address after "url=" is split on that marker. The
                // part holding the host is kept, its host and the s128 size segment are rewritten,
                // and a query is added; if several parts match, the last one wins.
                if (imgLink.contains("googleusercontent")) {
                    String[] links = imgLink.split("url=");
                    for (String s : links) {
                        if (s.contains("googleusercontent")) {
                            imgLink = s.replace("lh3.googleusercontent", "4.bp.blogspot");
                            imgLink = imgLink.replace("s128/", "");
                            imgLink += "?imgmax=0";
                        }
                    }
                }

                Log.d("THUC", "after imgLink : " + imgLink);
                images.add(new Image(0L, chap.getMangaId(), chap.getId(), imgLink));
            }
            // Runs even when nothing matched, but it is not reached after an IOException.
            imageStore.saveImages(images);

        } catch (IOException e) {
            // On a network failure the exception is only logged and the images collected so far
            // are returned unsaved.
            e.printStackTrace();
        }

        return images;
    }

    /*
        method to resolve imgs from details - mangak
     */
    private ArrayList<Image> fetchMangakImages(Chap chap){
        ArrayList<Image> images = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(chap.getUrl()).get();

            // A page without the content block or its script has no pages.
            Element content = doc.select("div.vung_doc").first();
            Element scriptRaw = content != null ? content.select("script").first() : null;
            if (scriptRaw == null) {
                return images;
            }
            Log.d("Mangak", "script: "+ scriptRaw.data());

            String js_text = scriptRaw.data();
            // Captures the text after "var content=[" plus a CR LF, up to the first "]". The (?is)
            // flags make the match case-insensitive and let the dot span lines.
            String content_REGEX = "(?is)var content=\\[\\r\\n(.+?)\\]";
            Pattern CONTENT = Pattern.compile(content_REGEX);
            Matcher m = CONTENT.matcher(js_text);

            if (m.find()) {
                String strImages = m.group(1);
                String arrImages[] = strImages.split(",");
                for(String s : arrImages){
                    // Drops the first and last character of each comma-separated entry, so an
                    // entry written as "p1.jpg" in quotes becomes p1.jpg.
                    s = s.substring(1, s.length() -  1);

                    images.add(new Image(0L, chap.getMangaId(), chap.getId(), s));
                }
            }
            imageStore.saveImages(images);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return images;
    }

    /*
        method to resolve imgs from details - hamtruyen.vn, hamtruyen.com
     */
    private ArrayList<Image> fetchHamtruyenImages(Chap chap) {
        ArrayList<Image> images = new ArrayList<>();
        String imgUrl;

        try {
            Document documentChap = Jsoup.connect(chap.getUrl()).get();
            // Every img with a src inside div.content_chap is taken as a page, in document order.
            Elements imgElements = documentChap.select("div.content_chap img[src]");

            for (Element element: imgElements) {
                imgUrl = element.attr("src");

                Image img = new Image(0L, chap.getMangaId(), chap.getId(), imgUrl);
                Log.d("THUC", "imgLink : " + imgUrl);
                images.add(img);
            }

            imageStore.saveImages(images);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return images;
    }

    /*
        * method to resolve imgs from details - slidepage
     */

    private ArrayList<Image> fetchSlidePageImages(Chap chap) {
        ArrayList<Image> images = new ArrayList<>();
        boolean isSlidepage = false;

        try {
            Document documentChap = Jsoup.connect(chap.getUrl()).get();
            Elements scriptElements = documentChap.select("script");

            for (Element element: scriptElements) {
                String js_text = element.data();
                // Looks in each script element for the array literal after "var
                // slides_page_url_path = [", and its entries are unquoted the same way as in the
                // content-array parser.
                String content_REGEX = "(?is)var slides_page_url_path = \\[(.+?)\\]";
                Pattern CONTENT = Pattern.compile(content_REGEX);
                Matcher m = CONTENT.matcher(js_text);

                if (m.find()) {
                    String strImages = m.group(1);
                    String arrImages[] = strImages.split(",");
                    for(String s : arrImages){
                        s = s.substring(1, s.length() -  1);
                        images.add(new Image(0L, chap.getMangaId(), chap.getId(), s));
                    }

                    isSlidepage = true;
                }

                // Runs once for every script scanned, including scripts before the match while the
                // list is still empty.
                imageStore.saveImages(images);

                // Stops at the first script that contained the array, so a later script cannot add
                // a second set of pages.
                if(isSlidepage){
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return images;
    }

    /*
        method to resolve imgs from details - manga24h.me
    */
    private ArrayList<Image> fetchManga24hImages(Chap chap) {
        ArrayList<Image> images = new ArrayList<>();

        try {
            Document documentChap = Jsoup.connect(chap.getUrl()).get();
            String imgLink;

            // Each matched block inside the chapter content is one page, and attr on the block's
            // img elements returns the src of the first one that has it.
            Elements imgElement = documentChap.select("div#chapcontent.chapcontent div.text-center.img_episode");
            Log.d("vanthuc.ng", "imgElement size : " + imgElement.size());

            for (Element element: imgElement) {
                Elements e = element.select("img");
                imgLink = e.attr("src");

                images.add(new Image(0L, chap.getMangaId(), chap.getId(), imgLink));
            }

            imageStore.saveImages(images);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return images;
    }

    /*
        method to resolve imgs from details - mangapark.me
    */
    private ArrayList<Image> fetchMangaparkImages(Chap chap) {
        ArrayList<Image> images = new ArrayList<>();

        try {
            Document documentChap = Jsoup.connect(chap.getUrl()).get();
            String imgLink;

            // Matches every div inside the viewer section, nested ones included; only divs that
            // contain an image link add an entry, using the first image's src.
            Elements viewerParrentElements = documentChap.select("section#viewer.viewer div");
            for (Element element: viewerParrentElements) {
                Elements viewerTargetElements = element.select("a.img-link img");

                if(viewerTargetElements.size()> 0) {
                    imgLink = viewerTargetElements.first().attr("src");
                    images.add(new Image(0L, chap.getMangaId(), chap.getId(), imgLink));
                }
            }

            imageStore.saveImages(images);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return images;
    }

    /*
        method to resolve imgs from details - mangaeden
    */
    private ArrayList<Image> fetchMangaedenImages(Chap chap) {
        ArrayList<Image> images = new ArrayList<>();

        try {
            Document documentChap = Jsoup.connect(chap.getUrl()).get();
            String imgLink;

            // Each option of the page selector carries a path in its value, and that path is
            // appended to the site root to get the page URL.
            Elements viewerParrentElements = documentChap.select("select#pageSelect.selected option");
            for (Element element: viewerParrentElements) {
                String url = "http://www.mangaeden.com";

                String imgURL = url + element.attr("value");
                // One request per page, so any IOException here ends the loop and skips the save,
                // returning only the pages read so far.
                Document imgPage = Jsoup.connect(imgURL).get();
                imgLink = "http:" + imgPage.select("img#mainImg").attr("src");

                images.add(new Image(0L, chap.getMangaId(), chap.getId(), imgLink));
            }

            imageStore.saveImages(images);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return images;
    }
}
