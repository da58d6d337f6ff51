/*
 * Checks LicenseManager signing, parsing and installing with a key pair generated for the tests.
 * It covers product queries on a parsed licence, version-only and plain licences, product code and
 * spec parsing, the rejection messages for malformed, forged, revoked and incomplete licences, and
 * installing into a folder set by the attic.licenseDir property. It also covers the built-in
 * vendor key refusing licences signed with the test key.
 */
package com.lansarex.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    /**
     * One key pair is made once and shared by every test; the private key is passed to the issue
     * methods as encoded bytes.
     */
    private static final KeyPair KEYS = newKeys();
    private static final byte[] PRIVATE = KEYS.getPrivate().getEncoded();
    /**
     * The Base64 of the encoded public key is the form the LicenseManager constructors take.
     */
    private static final String PUBLIC = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    /**
     * A static initializer cannot throw checked exceptions, so failures are wrapped in
     * IllegalStateException.
     */
    private static KeyPair newKeys() {
        try {
            return LicenseManager.generateKeyPair2();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tests that redirect the licence folder set a system property; clearing it keeps later tests
     * on the default path.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("attic.licenseDir");
    }

    /**
     * Asserts that parsing throws IllegalArgumentException and returns its message, so tests can
     * compare the exact reason.
     */
    private static String rejection(LicenseManager manager, String licence) {
        return assertThrows(IllegalArgumentException.class, () -> manager.parseLicense(licence)).getMessage();
    }

    @Test
    void productLicenceReadsBackWithItsQueries() throws Exception {
        // The products are inserted as pic then EML, yet productCodes comes back as EML, PIC,
        // upper-cased and sorted.
        Map<String, Integer> products = new LinkedHashMap<>();
        products.put("pic", 1);
        products.put("EML", 2);
        LicenseManager.License licence = new LicenseManager(PUBLIC).parseLicense(
                LicenseManager.issueLicenseWithProducts("a@b.c", "family", "2026-03-04", products, PRIVATE));
        assertEquals(List.of("EML", "PIC"), List.copyOf(licence.productCodes()));
        assertEquals("family", licence.edition());
        // levelOf trims and upper-cases the code, and returns 0 for null.
        assertEquals(1, licence.levelOf(" pic "));
        assertEquals(0, licence.levelOf((String) null));
        assertTrue(licence.hasLevel(Product.EMAIL_ATTIC, 2));
        // A level above the granted 2 is refused.
        assertFalse(licence.hasLevel("EML", 3));
        assertTrue(licence.hasProduct("PIC"));
        assertFalse(licence.hasProduct("DOC"));
        // The default level here is 2, the same as the EML grant.
        assertEquals(2, licence.defaultLevel());
        assertEquals(1, licence.levelOf(Product.fromCode(" pic ")));
    }

    @Test
    void versionOnlyLicenceUnlocksEmailAtItsCeiling() throws Exception {
        LicenseManager manager = new LicenseManager(PUBLIC);
        LicenseManager.License versioned = manager.parseLicense(
                LicenseManager.issueLicenseVersioned("a@b.c", "pro", "2026-01-01", 3, PRIVATE));
        // A version-only licence becomes a single EML product at that level, 3.
        assertEquals(Map.of("EML", 3), versioned.products());
        assertEquals(3, versioned.defaultLevel());
        // A plain licence with a null issued date still parses, with default level 1.
        assertEquals(1, manager.parseLicense(LicenseManager.issueLicense("a@b.c", "pro", null, PRIVATE)).defaultLevel());
    }

    @Test
    void productCodesAndSpecs() {
        // Codes are trimmed and matched without regard to case; an unknown code gives null.
        assertEquals(Product.PICTURE_ATTIC, Product.fromCode(" pic "));
        assertNull(Product.fromCode("XYZ"));
        assertEquals("EmailAttic", Product.displayNameOf("eml"));
        // An unknown code's display name falls back to the code as given.
        assertEquals("XYZ", Product.displayNameOf("XYZ"));
        // A product without a level gets level 1, and empty entries are skipped.
        assertEquals(Map.of("PIC", 2, "EML", 1), LicenseManager.parseProductSpec(" pic:2, EML ,"));
        // A spec with only empty entries, a non-numeric level and an empty map at issue time are
        // each refused.
        assertThrows(IllegalArgumentException.class, () -> LicenseManager.parseProductSpec(" , "));
        assertThrows(NumberFormatException.class, () -> LicenseManager.parseProductSpec("PIC:x"));
        assertThrows(IllegalArgumentException.class,
                () -> LicenseManager.issueLicenseWithProducts("a@b.c", "pro", "d", Map.of(), PRIVATE));
    }

    @Test
    void rejectsMalformedForgedRevokedAndIncompleteLicences() throws Exception {
        LicenseManager manager = new LicenseManager(PUBLIC);
        String good = LicenseManager.issueLicense("a@b.c", "pro", "2026-01-01", PRIVATE);
        assertEquals("malformed", rejection(manager, "no-dot-here"));
        // A licence with more than one dot is as malformed as one with none.
        assertEquals("malformed", rejection(manager, good + ".extra"));
        byte[] otherKey = LicenseManager.generateKeyPair2().getPrivate().getEncoded();
        assertEquals("signature check failed",
                rejection(manager, LicenseManager.issueLicense("a@b.c", "pro", "2026-01-01", otherKey)));

        // The revocation set holds the SHA-256 hex of the part after the first dot.
        String signature = good.substring(good.indexOf('.') + 1);
        LicenseManager revoking = new LicenseManager(PUBLIC, Set.of(LicenseManager.sha256Hex(signature)));
        assertEquals("revoked", rejection(revoking, good));

        // A blank email is refused with its own message.
        assertEquals("license missing email",
                rejection(manager, LicenseManager.issueLicense(" ", "pro", "2026-01-01", PRIVATE)));
        // A product map whose only code is blank ends up with an empty product list and is
        // refused.
        assertEquals("license has an empty product list", rejection(manager,
                LicenseManager.issueLicenseWithProducts("a@b.c", "pro", "d", Map.of(" ", 1), PRIVATE)));
        // An issued value carrying ";ver=abc" makes parsing throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> manager.parseLicense(
                LicenseManager.issueLicenseWithProducts("a@b.c", "pro", "d;ver=abc", Map.of("PIC", 1), PRIVATE)));
    }

    @Test
    void installedLicenceIsReadBackAndKeptOnInvalidInstall(@TempDir Path dir) throws Exception {
        // The property redirects the licence folder, and licensePath resolves license.txt inside
        // it.
        System.setProperty("attic.licenseDir", dir.toString());
        assertEquals(dir.resolve("license.txt"), LicenseManager.licensePath());
        LicenseManager manager = new LicenseManager(PUBLIC);
        String licence = LicenseManager.issueLicense("a@b.c", "pro", "2026-01-01", PRIVATE);
        // The trailing newline is accepted; the stored file holds the licence without it.
        manager.installLicense(licence + "\n");
        assertEquals("a@b.c", manager.currentLicense().email());
        assertFalse(manager.isCurrentLicenseRevoked());

        // A failed install throws and leaves the previously installed licence untouched.
        assertThrows(IllegalArgumentException.class, () -> manager.installLicense("broken"));
        assertEquals(licence, Files.readString(dir.resolve("license.txt")));
        String signature = licence.substring(licence.indexOf('.') + 1);
        LicenseManager revoking = new LicenseManager(PUBLIC, Set.of(LicenseManager.sha256Hex(signature)));
        // Under a manager that revokes this signature, currentLicense gives null and
        // isCurrentLicenseRevoked reports true.
        assertNull(revoking.currentLicense());
        assertTrue(revoking.isCurrentLicenseRevoked());
    }

    @Test
    void vendorKeyRefusesLicencesMintedHere(@TempDir Path dir) throws Exception {
        System.setProperty("attic.licenseDir", dir.toString());
        // The no-argument constructor uses the built-in vendor key, so a licence signed with the
        // test key is refused and nothing is written.
        LicenseManager vendor = new LicenseManager();
        String licence = LicenseManager.issueLicense("a@b.c", "pro", "2026-01-01", PRIVATE);
        assertThrows(IllegalArgumentException.class, () -> vendor.installLicense(licence));
        assertFalse(Files.exists(dir.resolve("license.txt")));
        Files.writeString(dir.resolve("license.txt"), licence);
        // A file placed by hand still reads as no licence, and an invalid licence is not reported
        // as revoked.
        assertNull(vendor.currentLicense());
        assertFalse(vendor.isCurrentLicenseRevoked());
    }
}
