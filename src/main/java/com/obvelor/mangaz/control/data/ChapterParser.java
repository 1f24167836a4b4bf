/*
 * Downloads a manga's web page with Jsoup and scrapes its chapter list into Chap objects.
 * getChapters picks a site-specific parser by looking for a substring in the manga link, and falls
 * back to the generic parser when none matches. Every parser is synchronous and does network I/O,
 * so callers must run getChapters off the Android main thread. If a page cannot be fetched, the
 * IOException is printed and an empty list is returned rather than null. Before parsing,
 * getChapters installs a new default TLS socket factory for HttpsURLConnection.
 */
package com.obvelor.mangaz.control.data;

import android.util.Log;

import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Manga;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterParser {
    /**
     * Hosts are tested in order, so a link containing several of the substrings goes to the first
     * one listed. A failure while setting up SSL is only printed, and parsing still goes ahead.
     */
    public static ArrayList<Chap> getChapters(Manga manga) {
        try {
            installDefaultSslContext();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        ArrayList<Chap> chapters;
        if (manga.getLink().contains("blogtruyen.com")) {
            chapters = new ArrayList<>(parseBlogTruyen(manga));
        } else if (manga.getLink().contains("mangak.info")) {
            chapters = new ArrayList<>(parseMangaK(manga));
        } else if (manga.getLink().contains("hamtruyen")) {
            chapters = new ArrayList<>(parseHamTruyen(manga));
        } else if (manga.getLink().contains("truyentranhtuan.com")) {
            chapters = new ArrayList<>(parseMangaChapters(manga));
        } else if (manga.getLink().contains("mangaeden.com")) {
            chapters = new ArrayList<>(parseMangaEden(manga));
        } else if (manga.getLink().contains("mangapark.me")) {
            chapters = new ArrayList<>(parseMangaPark(manga));
        } else if (manga.getLink().contains("manga24h.me")) {
            chapters = new ArrayList<>(parseManga24h(manga));
        } else {
            chapters = new ArrayList<>(parseMangaChapters(manga));
        }
        return chapters;
    }

    /**
     * Passing null key and trust managers to init makes the context use the platform defaults.
     * setDefaultSSLSocketFactory affects every HttpsURLConnection created afterwards anywhere in
     * the process.
     */
    public static void installDefaultSslContext() throws KeyManagementException,
            NoSuchAlgorithmException {
        // Use the platform's default trust store and host name checks
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, new SecureRandom());

        HttpsURLConnection.setDefaultSSLSocketFactory(
                context.getSocketFactory());
    }

    /**
     * Chapters are numbered from 1 in page order. Each name comes from the anchor's title
     * attribute and each link from the first matching anchor in the row.
     */
    private static ArrayList<Chap> parseBlogTruyen(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            int index = 0;
            // Response bodies up to 10 MiB are read; Jsoup cuts off anything longer, which would
            // drop chapters at the end of a long page.
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();
            Elements chaps = doc.select("div.list-wrap p[id]");
            for (Element chap : chaps) {
                ++index;
                Elements a = chap.select("span.title a[title]");
                String name = a.attr("title");
                String time = chap.select("span.publishedDate").text();
                String link = a.first().attr("href");

                Chap ch = new Chap(index, manga.getId(), manga.getName(), name, link, false, time);
                chapters.add(ch);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    /**
     * Chapters are numbered from 1. The page's href values are relative, so a fixed host prefix is
     * added to build each full chapter link.
     */
    private static ArrayList<Chap> parseHamTruyen(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            int index = 0;
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();
            Elements chaps = doc.select("div.content section.row_chap");
            for (Element chap : chaps) {
                ++index;
                Elements a = chap.select("div.col_chap.tenChapter a[href]");
                String name = a.text();
                String time = chap.select("div.col_chap.ngaydang").text();
                String link = "http://hamtruyen.vn" + a.attr("href");
                Log.d("DEV", "link chap: " + link);

                Chap ch = new Chap(index, manga.getId(), manga.getName(), name, link, false, time);
                chapters.add(ch);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    /**
     * Chapters are numbered from 1 in page order. When a row has several anchors, Jsoup's attr on
     * Elements returns the value from the first one that has the attribute.
     */
    private static ArrayList<Chap> parseMangaK(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            int index = 0;
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();
            Elements chaps = doc.select("div.chapter-list div.row");
            for (Element chap : chaps) {
                ++index;
                String name = chap.select("span a[title]").attr("title");
                Log.d("DEV", "title 1 : " + name);
                // The time is the second span; a row with fewer spans gets an empty time.
                String time = chap.select("span").eq(1).text();
                Log.d("DEV", "timePublish 1 : " + time);
                String link = chap.select("span a[href]").attr("href");
                Log.d("DEV", "link 1 : " + link);

                Chap ch = new Chap(index, manga.getId(), manga.getName(), name, link, false, time);
                chapters.add(ch);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    /**
     * Unlike the other numbered parsers, this one numbers chapters from 0. It also catches
     * IllegalArgumentException, which Jsoup raises for an empty or malformed link.
     */
    private static ArrayList<Chap> parseMangaChapters(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();
            // Names and dates are paired by position. A name past the last date element gets an
            // empty time.
            Elements chapElements = doc.select("div#manga-chapter span.chapter-name");
            Elements timeElements = doc.select("div#manga-chapter span.date-name");
            for (int i = 0; i < chapElements.size(); i++) {
                Element chapElement = chapElements.get(i);
                Elements timeElement = timeElements.eq(i);

                Elements a = chapElement.select("a");
                String name = a.text();
                String link = a.attr("href");
                String time = timeElement.text();

                Chap ch = new Chap(i, manga.getId(), manga.getName(), name, link, false, time);
                chapters.add(ch);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    /**
     * Every chapter gets index 0, and the site's host is prefixed to the relative href.
     */
    private static ArrayList<Chap> parseMangaEden(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();
            Elements chaps = doc.select("div#leftContent table tbody tr");
            for (Element chap : chaps) {
                Elements a = chap.select("td a.chapterLink");
                String link = "http://www.mangaeden.com" + a.attr("href");
                Elements ms = a.select("span.chapterDate.hideM0");
                Elements others = a.select("span.chapterDate.showM0");
                Elements name = a.select("b");
                // Spans "Vol 1" and "Ch 2" with title "Start" give "Vol 1 Ch 2 Start"; with both
                // spans missing the name becomes two spaces followed by "Start".
                String fullname = ms.text() + " " + others.text() + " " + name.text();
                String time = chap.select("td.chapterDate").text();

                Chap ch = new Chap(0, manga.getId(), manga.getName(), fullname, link, false, time);
                chapters.add(ch);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    /**
     * Reads the first stream container, numbered 1 to 5, that holds any volume; if none does, the
     * list is empty. Every chapter gets index 0.
     */
    private static ArrayList<Chap> parseMangaPark(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();

            int indexChap = 1;

            Elements chaps = new Elements();

            // Try the streams one by one until one has volumes
            while ((chaps != null && chaps.size() == 0) && indexChap <= 5) {
                chaps = doc.select("div#stream_" + indexChap + ".stream div.volume");
                indexChap++;
            }

            for (Element chap : chaps) {
                Elements lis = chap.select("ul.chapter li");
                for (Element li : lis) {
                    Elements eme = li.select("em a");
                    // A row with at most one em anchor takes its link from the first anchor in its
                    // spans, cut back to before the last slash, and gets no time; for example
                    // "/m/x/c1/1" becomes "/m/x/c1". A row with several em anchors links to the
                    // last of them and reads its time from the i element.
                    if (eme == null || eme.size() <= 1) {
                        Elements e = li.select("span");
                        String name = e.text();
                        String link = e.select("a").get(0).attr("href");
                        link = link.substring(0, link.lastIndexOf("/"));
                        String time = "";

                        Chap ch = new Chap(0, manga.getId(), manga.getName(), name, link, false, time);
                        chapters.add(ch);
                    } else {
                        String link = eme.last().attr("href");
                        String name = li.select("span").text();
                        String time = li.select("i").text();

                        Chap ch = new Chap(0, manga.getId(), manga.getName(), name, link, false, time);
                        chapters.add(ch);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }

    /**
     * Odd and even table rows are parsed into two lists with the same selectors. Each entry gets
     * index 0 and a host-prefixed href. The two lists are then merged back into alternating order.
     */
    private static ArrayList<Chap> parseManga24h(Manga manga) {
        ArrayList<Chap> chapters = new ArrayList<>();
        ArrayList<Chap> chaptersSeries1 = new ArrayList<>();
        ArrayList<Chap> chaptersSeries2 = new ArrayList<>();
        try {
            Document doc = Jsoup.connect(manga.getLink())
                    .maxBodySize(10 * 1024 * 1024)
                    .get();
            Elements chapElement = doc.select("div.wrap-chapt-chosen");
            Elements chapAll1 = chapElement.select("div.row.item-odd.chapt-table");
            Elements chapAll2 = chapElement.select("div.row.item-even.chapt-table");

            for (Element chap : chapAll1) {
                Elements a = chap.select("div.col-md-5.col-xs-8.chap_name a");
                String name = a.text();
                String link = "http://manga24h.me/" + a.attr("href");
                String time = chap.select("div.col-md-2.col-xs-4 span.chap-date").text();

                Chap ch = new Chap(0, manga.getId(), manga.getName(), name, link, false, time);
                chaptersSeries1.add(ch);
            }

            for (Element chap : chapAll2) {
                Elements a = chap.select("div.col-md-5.col-xs-8.chap_name a");
                String name = a.text();
                String link = "http://manga24h.me/" + a.attr("href");
                String time = chap.select("div.col-md-2.col-xs-4 span.chap-date").text();

                Chap ch = new Chap(0, manga.getId(), manga.getName(), name, link, false, time);
                chaptersSeries2.add(ch);
            }

            // Interleave odd and even rows, starting with the longer series
            if (chaptersSeries1.size() > chaptersSeries2.size()) {
                // Each pass takes one row from the head of every non-empty list, so once the
                // shorter list runs out, the rest of the longer one follows in order.
                while (chaptersSeries1.size() > 0 || chaptersSeries2.size() > 0) {
                    if (chaptersSeries1.size() > 0) {
                        chapters.add(chaptersSeries1.get(0));
                        chaptersSeries1.remove(0);
                    }
                    if (chaptersSeries2.size() > 0) {
                        chapters.add(chaptersSeries2.get(0));
                        chaptersSeries2.remove(0);
                    }
                }
            } else {
                while (chaptersSeries1.size() > 0 || chaptersSeries2.size() > 0) {
                    if (chaptersSeries2.size() > 0) {
                        chapters.add(chaptersSeries2.get(0));
                        chaptersSeries2.remove(0);
                    }
                    if (chaptersSeries1.size() > 0) {
                        chapters.add(chaptersSeries1.get(0));
                        chaptersSeries1.remove(0);
                    }
                }
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return chapters;
    }
}
