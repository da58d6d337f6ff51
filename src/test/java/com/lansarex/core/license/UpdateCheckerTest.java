/*
 * Tests UpdateChecker's manifest handling. Before each test the class's static public key is
 * swapped for the public half of a fresh pair, so manifests sealed here with the matching private
 * key verify. After each test the key is restored and both system properties are cleared.
 * Manifests come from a file URI or from a loopback HTTP server whose status and body are read
 * from fields at request time, so one test can change them between fetches. The tests cover
 * parsing, caching of the sealed text, refusal of wrongly keyed or failed responses, revocations
 * read back from the cache, and numeric version comparison.
 */
package com.lansarex.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    /**
     * Captured when the test instance is built, before useTestKey replaces the static key, so
     * restore can put the original value back for later tests.
     */
    private final String vendorKey = UpdateChecker.publicKeyBase64;
    private byte[] privateKey;
    private HttpServer server;
    private int status;
    private String body;

    @TempDir Path dir;

    @BeforeEach
    void useTestKey() throws Exception {
        KeyPair keys = LicenseManager.generateKeyPair2();
        privateKey = keys.getPrivate().getEncoded();
        // With this key in place UpdateChecker verifies manifests sealed with privateKey, while
        // one sealed with the private half of any other fresh pair fails.
        UpdateChecker.publicKeyBase64 = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    @AfterEach
    void restore() {
        UpdateChecker.publicKeyBase64 = vendorKey;
        System.clearProperty("attic.updateUrl");
        System.clearProperty("attic.updateDir");
        if (server != null) server.stop(0);
    }

    private String manifest(String issued, byte[] key) throws Exception {
        // The revoked list is given in mixed case with a space after the comma; the tests expect
        // it back as the lower-case set abc1, def2.
        return UpdateChecker.seal("issued=" + issued + "\nlatest=2.1.0\nurl=https://example.invalid/get\n"
                + "revoked=ABC1, def2", key);
    }

    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back from the server
        // address to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/manifest", exchange -> {
            byte[] data = body.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(status, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest";
    }

    @Test
    void fileManifestIsReadCachedAndItsRevocationsLoaded() throws Exception {
        Path sealed = Files.writeString(dir.resolve("manifest.txt"), manifest("2026-05", privateKey) + "\n");
        // The property redirects the cache into the temp folder: fetching creates cache/.upd
        // there, and loadRevoked then reads it without being given a path.
        System.setProperty("attic.updateDir", dir.resolve("cache").toString());
        UpdateChecker.UpdateManifest got = new UpdateChecker(sealed.toUri().toString()).fetchManifest();
        assertEquals("2026-05", got.issued());
        assertEquals("2.1.0", got.latest());
        assertEquals("https://example.invalid/get", got.url());
        assertEquals(Set.of("abc1", "def2"), got.revoked());
        assertTrue(Files.isRegularFile(dir.resolve("cache/.upd")));
        assertEquals(Set.of("abc1", "def2"), UpdateChecker.loadRevoked());
    }

    @Test
    void httpManifestReplacesOnlyAnOlderCache() throws Exception {
        Path cache = dir.resolve(".upd");
        System.setProperty("attic.updateUrl", serve());
        // The constructor's file URL does not exist, so a successful fetch shows that the
        // attic.updateUrl property is used in its place.
        UpdateChecker checker = new UpdateChecker("file:///nowhere", cache);
        status = 200;
        body = manifest("2026-05", privateKey);
        checker.fetchManifest();
        String kept = Files.readString(cache);
        assertEquals(body, kept);

        body = manifest("2026-04", privateKey);
        // A manifest with an older issued value is still returned, but the cached text stays the
        // 2026-05 one.
        assertEquals("2026-04", checker.fetchManifest().issued());
        assertEquals(kept, Files.readString(cache));

        body = manifest("2026-06", LicenseManager.generateKeyPair2().getPrivate().getEncoded());
        // Sealed with a different key, the manifest is refused with an exception before it can
        // reach the cache.
        assertThrows(IllegalArgumentException.class, checker::fetchManifest);
        status = 404;
        body = manifest("2026-07", privateKey);
        // A non-200 status fails with the code in the message even though the body is validly
        // sealed, and the cache is left alone again.
        assertEquals("HTTP 404", assertThrows(IOException.class, checker::fetchManifest).getMessage());
        assertEquals(kept, Files.readString(cache));

        status = 200;
        // With status 200 again, the 2026-07 body is newer than the cache and replaces it.
        checker.fetchManifest();
        assertEquals(body, Files.readString(cache));
        assertEquals(Set.of("abc1", "def2"), UpdateChecker.readRevoked(cache));
    }

    @Test
    void missingOrForgedCacheRevokesNothing() throws Exception {
        assertEquals(Set.of(), UpdateChecker.readRevoked(dir.resolve("none")));
        Path forged = Files.writeString(dir.resolve(".upd"),
                manifest("2026-05", LicenseManager.generateKeyPair2().getPrivate().getEncoded()));
        assertEquals(Set.of(), UpdateChecker.readRevoked(forged));
    }

    @Test
    void versionsCompareByNumericParts() {
        // Parts compare as numbers, so 10 beats 9 where a text comparison would not; a -beta
        // suffix and a non-numeric first part still give a result.
        assertTrue(UpdateChecker.isNewer("1.2.10", "1.2.9"));
        assertTrue(UpdateChecker.isNewer("2.0.0-beta", "1.9.9"));
        assertTrue(UpdateChecker.isNewer("x.1", "0.0.9"));
        // Equal leading parts with one version having an extra zero part do not count as newer,
        // and a null version is never newer.
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"));
        assertFalse(UpdateChecker.isNewer(null, "0.0.1"));
        assertFalse(UpdateChecker.isNewer("1.0.0", "1.0.1"));
    }
}
