/*
 * Feeds tiny HTML pages in each supported site's layout through the chapter list parser and the
 * chapter page loader. Each case serves its fragment under a path that starts with the site's host
 * name, then compares a flat string of what was found. The strings also show how relative links
 * are completed, which differs by layout: some keep the server path, others get a fixed host.
 */
package com.obvelor.mangaz.control.data;

import static org.junit.Assert.assertEquals;

import com.obvelor.mangaz.TestSupport;
import com.obvelor.mangaz.control.activity.list.ChapterImageLoader;
import com.obvelor.mangaz.model.ComicDatabaseHelper;
import com.obvelor.mangaz.model.database.ImageStore;
import com.obvelor.mangaz.model.object.Chap;
import com.obvelor.mangaz.model.object.Image;
import com.obvelor.mangaz.model.object.Manga;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One small page in each supported site's layout, for the chapter list parsers (ChapterParser) and
 * the page resolvers (ChapterImageLoader).
 */
@RunWith(RobolectricTestRunner.class)
public class SiteParsersTest {
    @Rule
    public final TestSupport host = new TestSupport();


    /**
     * Wraps the fragment in html and body and parses it as comic 7's link. Each chapter is joined
     * as "title @ url; " with the server's base URL removed. For example, a chapter at base plus
     * /c2 titled Ch 2 gives "Ch 2 @ /c2; ", while an absolute link keeps its host.
     */
    private String chapters(String path, String html) throws Exception {
        host.server.put(path, "<html><body>" + html + "</body></html>");
        StringBuilder found = new StringBuilder();
        for (Chap chap : ChapterParser.getChapters(new Manga(new JSONObject().put("id", 7).put("link", host.server.url(path))))) {
            found.append(chap.getTitle()).append(" @ ").append(chap.getUrl().replace(host.server.url(""), "")).append("; ");
        }
        return found.toString();
    }

    private String pages(String path, String html) throws Exception {
        host.server.put(path, "<html><body>" + html + "</body></html>");
        // The Images table is emptied first, so the stored count checked below holds only this
        // page's images.
        ComicDatabaseHelper.getInstance(TestSupport.context()).getWritableDatabase().delete("Images", null, null);
        List<ArrayList<Image>> loaded = new ArrayList<>();
        // The chapter is id 1 of comic 7 with only a URL. The loader reports through the listener,
        // which is polled until the first list arrives.
        ChapterImageLoader loader = new ChapterImageLoader(new Chap(1, 7, "", "", host.server.url(path), false, ""),
                null, new ImageStore(TestSupport.context()));
        loader.setListener(loaded::add);
        loader.execute();
        TestSupport.waitUntil(() -> !loaded.isEmpty());
        StringBuilder found = new StringBuilder();
        for (Image image : loaded.get(0)) {
            found.append(image.getUrl()).append(" ");
        }
        // The stored images read back with getImages(0) must number the same as the loaded list.
        assertEquals(loaded.get(0).size(), new ImageStore(TestSupport.context()).getImages(0).size());
        // Trimmed so that one page gives just its URL and none gives an empty string.
        return found.toString().trim();
    }

    @Test
    public void chapterListParsers() throws Exception {
        // Two rows give two chapters in document order. The next case shows that a row without the
        // date span still parses.
        assertEquals("Ch 2 @ /c2; Ch 1 @ /c1; ", chapters("/mangak.info/a",
                "<div class='chapter-list'><div class='row'><span><a href='/c2' title='Ch 2'>x</a></span><span>2</span></div>"
                        + "<div class='row'><span><a href='/c1' title='Ch 1'>x</a></span><span>1</span></div></div>"));
        assertEquals("Ch 1 @ /c1; ", chapters("/mangak.info/b",
                "<div class='chapter-list'><div class='row'><span><a href='/c1' title='Ch 1'>x</a></span></div></div>"));
        // In this layout the relative link is completed with a fixed host instead of the server's,
        // so the expected URL keeps that host.
        assertEquals("Ch 2 @ http://hamtruyen.vn/c2; ", chapters("/hamtruyen/a",
                "<div class='content'><section class='row_chap'><div class='col_chap tenChapter'><a href='/c2'>Ch 2</a></div>"
                        + "<div class='col_chap ngaydang'>2</div></section></div>"));
        // Chapter names and dates come from alternating sibling spans; a chapter span with no date
        // span after it still yields one chapter.
        assertEquals("Ch 2 @ /c2; Ch 1 @ /c1; ", chapters("/truyentranhtuan.com/a",
                "<div id='manga-chapter'><span class='chapter-name'><a href='/c2'>Ch 2</a></span><span class='date-name'>2</span>"
                        + "<span class='chapter-name'><a href='/c1'>Ch 1</a></span><span class='date-name'>1</span></div>"));
        assertEquals("Ch 2 @ /c2; ", chapters("/truyentranhtuan.com/b",
                "<div id='manga-chapter'><span class='chapter-name'><a href='/c2'>Ch 2</a></span></div>"));
        // The volume span, the chapter span and the bold number join into the single title Vol 1
        // Ch 2, and the link gets a fixed host.
        assertEquals("Vol 1 Ch 2 @ http://www.mangaeden.com/en/a/2/; ", chapters("/mangaeden.com/a",
                "<div id='leftContent'><table><tbody><tr><td><a class='chapterLink' href='/en/a/2/'><span class='chapterDate hideM0'>Vol 1</span>"
                        + "<span class='chapterDate showM0'>Ch</span><b>2</b></a></td><td class='chapterDate'>2</td></tr></tbody></table></div>"));
        // When a chapter has several links, the one ending in /all is kept, giving /a/c1/all. A
        // chapter with a single link drops its trailing /1, so /a/c2/1 becomes /a/c2.
        assertEquals("Ch 2 @ /a/c2; Ch 1 @ /a/c1/all; ", chapters("/mangapark.me/a",
                "<div id='stream_2' class='stream'><div class='volume'><ul class='chapter'>"
                        + "<li><span><a href='/a/c2/1'>Ch 2</a></span></li>"
                        + "<li><span>Ch 1</span><em><a href='/a/c1/1'>1</a><a href='/a/c1/all'>all</a></em><i>1</i></li></ul></div></div>"));
        // A row template with odd and even classes; rows written as 3, 2 and 1 come back in that
        // order, each with a fixed host added.
        String row = "<div class='row item-%s chapt-table'><div class='col-md-5 col-xs-8 chap_name'><a href='c%d'>Ch %d</a></div></div>";
        assertEquals("Ch 3 @ http://manga24h.me/c3; Ch 2 @ http://manga24h.me/c2; Ch 1 @ http://manga24h.me/c1; ",
                chapters("/manga24h.me/a", "<div class='wrap-chapt-chosen'>" + String.format(row, "odd", 3, 3)
                        + String.format(row, "even", 2, 2) + String.format(row, "odd", 1, 1) + "</div>"));
    }

    @Test
    public void pageResolvers() throws Exception {
        // The URL inside the proxy query is moved to another image host, its s128 size segment is
        // dropped and ?imgmax=0 is appended. A plain image URL is kept as it is.
        assertEquals("https://4.bp.blogspot.com/a/p1.jpg?imgmax=0 http://x/p2.jpg", pages("/blogtruyen.com/c1",
                "<article id='content'><img src='https://images1.googleusercontent.com/proxy?url=https://lh3.googleusercontent.com/a/s128/p1.jpg'>"
                        + "<img src='http://x/p2.jpg'></article>"));
        // The image list is read from a script array, here with a CRLF before the first entry. The
        // next case has no such script and gives an empty result.
        assertEquals("http://x/1.jpg http://x/2.jpg", pages("/mangak.info/c1",
                "<div class='vung_doc'><script>var content=[\r\n\"http://x/1.jpg\",\"http://x/2.jpg\"]</script></div>"));
        assertEquals("", pages("/mangak.info/c2", "<div>no pages</div>"));
        assertEquals("http://x/h1.jpg", pages("/hamtruyen.vn/c1", "<div class='content_chap'><img src='http://x/h1.jpg'></div>"));
        // The first script lacks the slides variable and is skipped; the array comes from the
        // script that defines it.
        assertEquals("http://x/t1.jpg http://x/t2.jpg", pages("/truyentranhtuan.com/c1",
                "<script>var a = 1;</script><script>var slides_page_url_path = [\"http://x/t1.jpg\",\"http://x/t2.jpg\"];</script>"));
        // In these two layouts the image source is read from inside the named viewer or chapter
        // container.
        assertEquals("http://x/k1.jpg", pages("/mangapark.me/c1",
                "<section id='viewer' class='viewer'><div><a class='img-link'><img src='http://x/k1.jpg'></a></div></section>"));
        assertEquals("http://x/m1.jpg", pages("/manga24h.me/c1",
                "<div id='chapcontent' class='chapcontent'><div class='text-center img_episode'><img src='http://x/m1.jpg'></div></div>"));
    }
}
