package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.ChatServer;
import stubserver.PageBuilder;

/**
 * Server pages through the stand-in server's page service (stubs/pages) after a login as alice,
 * then the rules of the page blob on pages built here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    static final int LEFT = -3, RIGHT = -4, DOWN = -2, FIRE = -5, SOFT_RIGHT = -7;
    static ChatServer server;

    @BeforeClass
    public static void logIn() throws Exception {
        server = Device.server(17201, new File("stubs/accounts.txt"));
        Device.logIn(server);
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    static void press(int key) {
        BaseScreen.player.onKeyPressed(key);
    }

    /** Waits for the page of url, filled, on screen. */
    static DocumentScreen page(final String url) throws Exception {
        return page(url, null);
    }

    /** Waits for the page of url with this title (any title if null), filled, on screen. */
    static DocumentScreen page(final String url, final String title) throws Exception {
        assertTrue(url + " " + title, Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof DocumentScreen && url.equals(Device.screen().url)
                        && (title == null || title.equals(Device.screen().getTitle()))
                        && !((DocumentScreen) Device.screen()).items.isEmpty()
                        && !((DocumentScreen) Device.screen()).controller.isBusy()
                        && ((Widget) Device.screen().items.firstElement()).laidOut;
            }
        }));
        return (DocumentScreen) Device.screen();
    }

    /** Moves the focus down to the index-th item and presses FIRE. */
    static void fire(DocumentScreen s, int index) {
        for (int i = 0; i < 20 && s.focusIndex != index; i++) {
            press(DOWN);
        }
        assertEquals(index, s.focusIndex);
        press(FIRE);
    }

    static Widget item(DocumentScreen s, int i) {
        return (Widget) s.items.elementAt(i);
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void a_theHomePageShowsItsTabsAndEachTabLoadsItsOwnPage() throws Exception {
        assertTrue(server.waitFor("page mohomepage:ShowHomeTabs", 10000));
        DocumentScreen news = page("news");
        PageSwitcher tabs = news.controller.pageSwitcher;
        assertSame(tabs, MainMenu.getInstance().getActiveView());
        assertEquals(3, tabs.pages.size());
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return MainMenu.getInstance().getActiveView().imagesReady();
            }
        }));
        // with a session RIGHT marks the next tab and FIRE opens it
        press(RIGHT);
        assertSame(news, Device.screen());
        press(FIRE);
        assertTrue(server.waitFor("page form", 5000));
        page("form");
        // a tap on the third cell of the strip, above the soft keys
        int h = tabs.getPagesHeight();
        int y = ScreenConfig.screenHeight - KeyMapper.getSoftKeyHeight() - h / 2;
        BaseScreen.player.onPointerPressed(ScreenConfig.screenWidth * 5 / 6, y);
        page("more");
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertSame(news, page("news"));
        // a tab keeps the home menu: Logout asks on the tab's page, and No stays logged in
        press(HomeScreenTest.LEFT);
        String menu = HomeScreenTest.labels(news.activePanel.commands);
        assertTrue(menu, menu.endsWith("Refresh Settings Logout Exit"));
        while (news.activePanel.selected < news.activePanel.commands.size() - 2) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("Confirm to logout?", news.activePanel.text);
        press(DOWN);
        press(FIRE);
        assertNull(news.activePanel);
        assertNotNull(MainMidlet.session);
    }

    @Test
    public void b_pageImagesLoadAndOneTheServerLacksShowsTheBrokenImage() throws Exception {
        final DocumentScreen news = page("news");
        assertTrue(server.waitFor("images news/img/picture.png news/img/missing.png", 5000));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return ((ImageItem) item(news, 5)).image != null && ((ImageItem) item(news, 7)).image != null;
            }
        }));
        assertEquals(96, ((ImageItem) item(news, 5)).image.getWidth());
        assertSame(Theme.brokenImage, ((ImageItem) item(news, 7)).image);
    }

    @Test
    public void c_aLinkOpensItsPageAndBackReturns() throws Exception {
        DocumentScreen news = page("news");
        fire(news, 2);
        assertTrue(server.waitFor("page article", 5000));
        page("article");
        press(SOFT_RIGHT);
        assertSame(news, page("news"));
        // by pointer: a tap on the link opens its page; a drag from the link up to the screen's top
        // and down past it (the page scrolls to its end and back) that ends on the link opens
        // nothing (each press is let go before a long press, 300 ms)
        Widget link = item(news, 2);
        int x = link.startX + 2, y = news.topHeight + link.startY + 2 - news.scrollY;
        BaseScreen.player.onPointerPressed(x, y);
        Thread.sleep(100);
        BaseScreen.player.onPointerReleased(x, y);
        page("article");
        press(SOFT_RIGHT);
        assertSame(news, page("news"));
        BaseScreen.player.onPointerPressed(x, y);
        Thread.sleep(100);
        BaseScreen.player.onPointerDragged(x, 1);
        assertTrue(news.scrollY > 0);
        BaseScreen.player.onPointerDragged(x, y + ScreenConfig.screenHeight / 16);
        assertEquals(0, news.scrollY);
        BaseScreen.player.onPointerDragged(x, y);
        BaseScreen.player.onPointerReleased(x, y);
        Thread.sleep(500);
        assertSame(news, Device.screen());
    }

    @Test
    public void d_aLinkWithAConfirmAsksFirstAndNoStays() throws Exception {
        DocumentScreen news = page("news");
        server.clearEvents();
        fire(news, 3);
        assertEquals("Open the article?", news.activePanel.text);
        press(DOWN);
        press(FIRE);
        assertSame(news, Device.screen());
        assertFalse(server.events().contains("page article"));
        fire(news, 3);
        press(FIRE);
        page("article");
        press(SOFT_RIGHT);
        page("news");
    }

    @Test
    public void e_aSubmitSendsExactlyTheValuesEnteredAndTheReplyShowsThem() throws Exception {
        MainMenu.getInstance().getActiveView().handleNavigation(5);
        press(FIRE);
        DocumentScreen form = page("form", "Form");
        EditField name = (EditField) item(form, 1);
        EditField password = (EditField) item(form, 3);
        name.onValue("Ann Lee", null);
        password.onValue("pw1", null);
        assertEquals("***", ((TextItem2) field(password, "primaryBox")).text);
        fire(form, 4);
        server.clearEvents();
        fire(form, 7);
        assertTrue(server.waitFor("submit form/submit POST name=Ann Lee password=pw1 news=yes source=stub-form", 5000));
        // the reply comes under the form's URL: the form itself is on screen until it shows
        DocumentScreen reply = page("form", "Received");
        assertEquals("Received", reply.getTitle());
        assertEquals("name = Ann Lee", ((TextItem2) item(reply, 2)).text);
        // its link back opens the form, not the reply kept under the form's URL
        fire(reply, reply.items.size() - 1);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return "Form".equals(Device.screen().getTitle());
            }
        }));
        press(SOFT_RIGHT);
    }

    @Test
    public void f_moappHttpAndUnderscoreUrlsOpenPagesAndRefreshLoadsAgain() throws Exception {
        BaseScreen.openUrl("moapp:article");
        DocumentScreen a = page("article");
        BaseScreen.openUrl("http://127.0.0.1/article");
        page("http://127.0.0.1/article");
        BaseScreen.openUrl("_:article");
        a = page("article");
        server.clearEvents();
        a.commandAction(DocumentScreen.refreshCommand, null);
        assertTrue(server.waitFor("page article", 5000));
    }

    @Test
    public void g_homepageUrlsShowTheLocalScreensAndMailGoesToTheMailPage() throws Exception {
        BaseScreen.openUrl("mohomepage:About");
        assertEquals("About", Device.screen().getTitle());
        BaseScreen.openUrl("mohomepage:ShowLocalSettings");
        assertEquals("Settings", Device.screen().getTitle());
        BaseScreen.openUrl("mohomepage:ShowGeneralSettings");
        assertEquals("General Settings", Device.screen().getTitle());
        BaseScreen.openUrl("mohomepage:GoHome");
        DocumentScreen news = page("news");
        // DoLogin without a user and password changes nothing
        BaseScreen.openUrl("mohomepage:DoLogin");
        assertSame(news, Device.screen());
        assertEquals("alice", MainMidlet.settings.username);
        server.clearEvents();
        BaseScreen.openUrl("mohomepage:Refresh?force=1");
        assertTrue(server.waitFor("page mohomepage:ShowHomeTabs", 5000));
        BaseScreen.openUrl("mailto:bob");
        assertTrue(server.waitFor("page moemail:MailTo?bob", 5000));
    }

    @Test
    public void ga_backAfterATabSwitchReturnsToThePageTheLinkWasFollowedFrom() throws Exception {
        BaseScreen.openUrl("mohomepage:GoHome");
        DocumentScreen news = page("news");
        // the navigator shows the News tab's page again, as a field editor does when it closes
        BaseScreen.navigator.show(news, 0);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        DocumentScreen more = page("more");
        fire(more, 0);
        page("article");
        press(SOFT_RIGHT);
        assertSame(more, page("more"));
    }

    // ---- the rules of the page blob

    static DocumentScreen load(String page) throws Exception {
        DocumentScreen s = new HttpRequest().document;
        s.loadBytes(PageBuilder.build(page), true);
        return s;
    }

    @Test
    public void h_unknownWidgetTypesAreSkipped() throws Exception {
        DocumentScreen s = load("text text=one\nwidget type=99 1=x 2=y\ntext text=two");
        assertEquals(2, s.items.size());
        assertEquals("two", ((TextItem2) item(s, 1)).text);
    }

    @Test
    public void i_aPageSwitcherEndsThePage() throws Exception {
        DocumentScreen s = load("text text=one\ntabs\ntab url=a\ntab url=b\ntext text=after");
        assertEquals(2, s.items.size());
        assertEquals(2, ((PageSwitcher) item(s, 1)).pages.size());
    }

    @Test
    public void j_anEditFieldKeepsAtMostMaxLengthCharactersAndNoMaxMeans4096() throws Exception {
        DocumentScreen s = load("edit name=a value=abcdefgh max=3\nedit name=b value=x max=0");
        assertEquals("abc", ((EditField) item(s, 0)).getValue());
        assertEquals(4096, field(item(s, 1), "maxLength"));
    }

    @Test
    public void k_aScriptIsJoinedFromFields1To20() throws Exception {
        // a header without fields, then a script widget: the program (version 1, no pools, no
        // constants, one "end" instruction, no objects) in fields 1 and 20, field 21 not part of it
        byte[] part1 = {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] part2 = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {0, 7, 3, 1, 12});
        b.write(part1);
        b.write(new byte[] {20, 12});
        b.write(part2);
        b.write(new byte[] {21, 1, 9});
        DocumentScreen s = new HttpRequest().document;
        s.loadBytes(b.toByteArray(), true);
        byte[] data = ((MarqueeWidget) item(s, 0)).data;
        assertEquals(24, data.length);
        assertEquals(1, data[3]);
        assertEquals(1, data[17]);
        assertNotNull(s.scriptVm);
    }

    @Test
    public void l_aRowEndedAtTheLeftGoesOnBelowItsTallestItem() throws Exception {
        // a check box in the row, a bar after it that sends the flow back to the left, then text
        DocumentScreen s = load("checkbox text=Tick\nbar kind=1\ntext text=next");
        s.layout();
        Widget box = item(s, 0);
        assertEquals(box.startY + box.getContentHeight() + 2, item(s, 2).startY);
    }

    @Test
    public void m_aFontChangeLaysThePageOutAnew() throws Exception {
        DocumentScreen s = load("text style=2 text=one\ntext style=2 text=two");
        s.layout();
        int size = Theme.fontSizeIndex;
        Theme.fontSizeIndex = size == 2 ? 0 : 2;
        Theme.reloadFonts();
        try {
            s.layout();
            assertEquals(Theme.font.getHeight(), item(s, 1).startY);
        } finally {
            Theme.fontSizeIndex = size;
            Theme.reloadFonts();
        }
    }

    @Test
    public void n_aWordThatDoesNotFitTheRestOfALineGoesWholeToTheNextLine() throws Exception {
        // the first text leaves less room on its line than "Press" needs
        String fill = "";
        while (BaseScreen.getViewWidth() - Theme.font.stringWidth(fill) >= Theme.font.stringWidth("Press")) {
            fill += "}";
        }
        DocumentScreen s = load("text text=" + fill + "\ntext text=\"Press a key\"");
        s.layout();
        TextItem2 t = (TextItem2) item(s, 1);
        LayoutBox first = (LayoutBox) t.lines.firstElement();
        assertEquals("Press a key", t.text.substring(first.start, first.end));
    }

    @Test
    public void o_boldTextSplitAtASmileyKeepsItsBackgroundInEveryPart() throws Exception {
        DocumentScreen s = load("text styles=8 bg=FFFF00 text=\"Hi :) there\"");
        assertEquals(3, s.items.size());
        assertEquals(0xFFFF00, ((TextItem2) item(s, 0)).backgroundColor);
        assertEquals(0xFFFF00, ((TextItem2) item(s, 2)).backgroundColor);
    }
}
