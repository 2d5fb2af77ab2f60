/*
 * Checks PlaylistFactory against a local JDK HttpServer that serves fixed M3U, PLS and plain-text
 * bodies with matching Content-Type headers. The tests cover extended M3U, PLS with the entry
 * count before or after the entries, and the least-loaded entry choice. They also cover the null
 * result for an unknown playlist and the error for a PLS without its header.
 */
package com.melverex.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PlaylistFactoryTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The second entry has no EXTINF line and follows a blank line, yet it is still expected
        // as entry 1.
        serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:0,Test FM - Live\nhttp://localhost/Live/St1.mp3\n\nhttp://localhost/Live/St2.mp3\n");
        // The two titles differ only in their bracketed figures; getLeastLoadedEntry is expected
        // to pick the second, marked 1/10, over the first, marked 3/10.
        serve("/list.pls", "audio/x-scpls", "[playlist]\nnumberofentries=2\nFile1=http://localhost/Live/St1.mp3\n"
                + "Title1=(#1 - 3/10) Test FM\nFile2=http://localhost/Live/St2.mp3\nTitle2=(#2 - 1/10) Test FM\nVersion=2\n");
        // Here the entry count comes after the entry and in different letter case.
        serve("/late.pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost/Live/St1.mp3\nNumberOfEntries=1\n");
        serve("/timed.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:12.5,Test FM - Live\nhttp://localhost/Live/St1.mp3\n");
        serve("/bad.pls", "audio/x-scpls", "numberofentries=1\nFile1=http://localhost/Live/St1.mp3\n");
        serve("/list.txt", "text/plain", "http://localhost/Live/St1.mp3\n");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, final String type, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Test
    public void m3uGivesItsEntries() throws Exception {
        M3UPlaylist playlist = (M3UPlaylist) PlaylistFactory.createPlaylist(url("/list.m3u"));
        assertTrue(playlist.isExtended());
        assertEquals(2, playlist.getNentries());
        assertEquals("http://localhost/Live/St1.mp3", playlist.getLeastLoadedEntry().getFile());
        // The artist is the part of the EXTINF title before " - Live".
        assertEquals("Test FM", playlist.getEntry(0).getArtist());
        assertEquals("http://localhost/Live/St2.mp3", playlist.getEntry(1).getFile());
        // a decimal length, as extended M3U allows
        assertEquals("http://localhost/Live/St1.mp3", PlaylistFactory.createPlaylist(url("/timed.m3u")).getEntry(0).getFile());
    }

    @Test
    public void plsGivesItsEntriesAndTheLeastLoadedOne() throws Exception {
        Playlist playlist = PlaylistFactory.createPlaylist(url("/list.pls"));
        assertEquals(2, playlist.getNentries());
        assertEquals("http://localhost/Live/St1.mp3", playlist.getEntry(0).getFile());
        assertEquals("http://localhost/Live/St2.mp3", playlist.getLeastLoadedEntry().getFile());
        // the count may follow the entries
        assertEquals("http://localhost/Live/St1.mp3", PlaylistFactory.createPlaylist(url("/late.pls")).getEntry(0).getFile());
    }

    @Test
    public void malformedOrUnknownPlaylists() throws Exception {
        // A body served as text/plain gives null rather than an exception.
        assertNull(PlaylistFactory.createPlaylist(url("/list.txt")));
        try {
            PlaylistFactory.createPlaylist(url("/bad.pls"));
            fail();
        } catch (Exception e) {
            // A PLS body without a [playlist] header must fail with exactly this message.
            assertEquals("No [playlist] tag found", e.getMessage());
        }
    }
}
