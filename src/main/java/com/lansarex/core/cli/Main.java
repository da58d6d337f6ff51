/*
 * Dispatches a developer command line on its first argument. collect passes an output folder and
 * source folders to PhotoCollector and prints the summary it returns. The three license commands
 * generate an Ed25519 key pair, sign a license with a private key file, and verify a license
 * string through LicenseManager. Each command checks its own argument count and prints a usage
 * line instead of failing when too few are given. Keygen and sign share one key format, since sign
 * reads back the base64 private key that keygen writes.
 */
package com.lansarex.core.cli;

import com.lansarex.core.collect.PhotoCollector;
import com.lansarex.core.license.LicenseManager;
import com.lansarex.core.license.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Developer tool. {@code collect} gathers photos and videos from one or more source folders and
 * de-dups them into an archive. {@code license-*} mint and verify Attic licenses.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        // With no arguments, or with an unknown command through the default branch, only the usage
        // text is printed and nothing is read or written.
        if (args.length == 0) { printUsage(); return; }
        switch (args[0]) {
            case "collect"         -> runCollect(args);
            case "license-keygen"  -> runLicenseKeygen(args);
            case "license-sign"    -> runLicenseSign(args);
            case "license-verify"  -> runLicenseVerify(args);
            default                -> printUsage();
        }
    }

    /** collect &lt;output&gt; &lt;source&gt; [source...] */
    private static void runCollect(String[] args) throws Exception {
        // At least the command, an output folder and one source are required. args[1] is the
        // archive folder and every later argument is a source, so collect out a b gives sources a
        // and b.
        if (args.length < 3) {
            System.out.println("usage: collect <output-dir> <source> [source...]");
            return;
        }
        List<Path> sources = Arrays.stream(args).skip(2).map(Path::of).toList();
        PhotoCollector collector = new PhotoCollector();
        // System.out::println is handed to the collector so it can print through standard output,
        // and the summary it returns feeds the totals line below.
        PhotoCollector.ImportSummary summary = collector.collect(sources, Path.of(args[1]), System.out::println);
        System.out.printf("%nDONE: %d matched, %d added, %d duplicates, %d in archive, %d error(s)%n",
                summary.getMatched(), summary.getAdded(), summary.getDuplicates(), summary.getTotal(), summary.getErrors());
        System.out.println("archive: " + Path.of(args[1]).toAbsolutePath());
    }

    private static void runLicenseKeygen(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: license-keygen <private-key-out-file>");
            return;
        }
        // The private key is written as base64 of its encoded form, which for Java private keys is
        // PKCS#8, the form license-sign decodes. The public key is printed as base64 of its X.509
        // SPKI form, the form the LicenseManager constructor expects.
        KeyPair kp = LicenseManager.generateKeyPair2();
        Base64.Encoder b64 = Base64.getEncoder();
        Path out = Path.of(args[1]);
        // The path is made absolute first so that a bare file name still has a parent folder to
        // create.
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.writeString(out, b64.encodeToString(kp.getPrivate().getEncoded()));
        System.out.println("PRIVATE key written to " + out + " - guard it; it mints licenses.");
        System.out.println("PUBLIC key (embed in LicenseManager.PUBLIC_KEY_B64):");
        System.out.println(b64.encodeToString(kp.getPublic().getEncoded()));
    }

    private static void runLicenseSign(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: license-sign <private-key-file> <email> <edition> [issued] [entitlement]");
            System.out.println("  entitlement: a bare major version, or CODE:ver,CODE:ver (e.g. PIC:1,EML:2)");
            return;
        }
        // The key file may end with a newline, and trim keeps the base64 decoder from rejecting
        // it.
        byte[] der = Base64.getDecoder().decode(Files.readString(Path.of(args[1])).trim());
        // Arguments are positional, so an entitlement can only be given after an explicit issued
        // date. When they are omitted, issued is today's local date as yyyy-MM-dd and the
        // entitlement is 1.
        String issued = args.length > 4 ? args[4]
                : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String entitlement = args.length > 5 ? args[5] : "1";
        String license;
        // A colon or comma selects a per-product license. Anything else must parse as an integer
        // and becomes the legacy ver ceiling, so 2 yields ver=2, while a bare code such as PIC
        // throws NumberFormatException.
        if (entitlement.contains(":") || entitlement.contains(",")) {
            // Per-product entitlement, e.g. PIC:1,EML:2
            Map<String, Integer> prods = LicenseManager.parseProductSpec(entitlement);
            license = LicenseManager.issueLicenseWithProducts(args[2], args[3], issued, prods, der);
        } else {
            license = LicenseManager.issueLicenseVersioned(args[2], args[3], issued, Integer.parseInt(entitlement), der);
        }
        System.out.println(license);
    }

    private static void runLicenseVerify(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: license-verify <license-string>");
            return;
        }
        try {
            // Every failure (malformed text, a bad signature, revocation or a missing email)
            // arrives as an exception whose message is printed after INVALID. Products come back
            // sorted by code, so EML is listed before PIC.
            LicenseManager.License lic = new LicenseManager().parseLicense(args[1]);
            String prods = lic.products().entrySet().stream()
                    .map(e -> Product.displayNameOf(e.getKey()) + " (up to v" + e.getValue() + ")")
                    .collect(Collectors.joining(", "));
            System.out.println("VALID: " + lic.email() + " (" + lic.edition() + ", issued " + lic.issued() + ")");
            System.out.println("  unlocks: " + prods);
        } catch (Exception e) {
            System.out.println("INVALID: " + e.getMessage());
        }
    }

    private static void printUsage() {
        System.out.println("lansarex-core developer CLI\n" +
                "  collect <output-dir> <source> [source...]   gather + de-dup photos/videos into an archive\n" +
                "  license-keygen / license-sign / license-verify");
    }
}
