/*
 * Drives the license-keygen and license-sign commands through MainTest.run and reads the minted
 * licences back with a LicenseManager built from the printed public key. It covers a legacy
 * single-level licence and a per-product licence.
 */
package com.lansarex.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansarex.core.cli.MainTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCliTest {

    @Test
    void keygenThenSignMintsLicencesReadableUnderThePrintedKey(@TempDir Path tmp) throws Exception {
        Path key = tmp.resolve("keys/private.txt");
        // The output is split into lines and its last line is taken as the public key.
        String[] keygen = MainTest.run("license-keygen", key.toString()).trim().split("\\R");
        LicenseManager manager = new LicenseManager(keygen[keygen.length - 1]);
        assertTrue(Files.isRegularFile(key));

        LicenseManager.License legacy = manager.parseLicense(
                MainTest.run("license-sign", key.toString(), "a@b.c", "pro", "2026-01-02", "2"));
        assertEquals("a@b.c", legacy.email());
        assertEquals("2026-01-02", legacy.issued());
        assertEquals(2, legacy.defaultLevel());

        LicenseManager.License perProduct = manager.parseLicense(
                MainTest.run("license-sign", key.toString(), "a@b.c", "pro", "2026-01-02", "pic:1,EML:2"));
        assertEquals(Map.of("EML", 2, "PIC", 1), perProduct.products());
        assertEquals("pro", perProduct.edition());
    }
}
