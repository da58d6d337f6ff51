/*
 * Turns a signed license string into a License record. parseLicense splits the string at the dot,
 * verifies the Ed25519 signature over the payload bytes and rejects revoked signatures.
 * parseFields and parseProducts then read the key=value payload into a map of product codes to
 * major versions, with every rejection surfacing as IllegalArgumentException. The revocation set
 * is the bundled resource, read once into REVOKED and merged in the public constructor with
 * UpdateChecker's list. currentLicense, isCurrentLicenseRevoked and installLicense apply
 * parseLicense to the file at licensePath. The static issue methods build the same payload format
 * and signPayload signs it, so minted strings round-trip through parseLicense under the matching
 * public key.
 */
package com.lansarex.core.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Verifies Attic licenses on-device against the embedded Ed25519 public key.
 *
 * License format (single line): {@code base64url(payload).base64url(signature)}
 *
 * <p>The payload is a {@code ;}-separated {@code key=value} list. Unknown keys are ignored.
 * Known keys: {@code email} (required), {@code edition}, {@code issued}, {@code ver} (legacy
 * version ceiling, applied to Email Attic when no {@code prod} is given), {@code prod}
 * (e.g. {@code prod=PIC:1,EML:2}). A license is revoked when the SHA-256 hex of its signature
 * part is on the revocation list, e.g. the {@code attic-revoked.txt} resource (one hash per line,
 * {@code #} starts a comment).
 */
public final class LicenseManager {

	/** SPKI-encoded Ed25519 public key, base64. Generate with the CLI's license-keygen. */
	static final String PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAWBDA+50os+jMgTFEhL/V2I1+ObC3NNb2eLyhhO7P9vI=";

    /**
     * The explicit canonical constructor copies products into a TreeMap and wraps it unmodifiable.
     * Codes therefore iterate in sorted order, and the record's map cannot be changed through its
     * accessor.
     */
    public record License(String email, String edition, String issued, Map<String, Integer> products) {
    	
        public License(String email, String edition, String issued, Map<String, Integer> products) {
    		this.email    = email;
    		this.edition  = edition;
    		this.issued   = issued;
    		this.products = Collections.unmodifiableMap(new TreeMap<>(products));
    	}

        /** Highest major version unlocked for a product code. */
		public int levelOf(String code) {
			// The lookup trims and upper-cases the code to match how parseProducts stores codes,
			// so levelOf(" pic ") finds PIC. An absent or null code gives level 0.
			Integer level = code == null ? null : products.get(code.trim().toUpperCase(Locale.ROOT));
			return level == null ? 0 : level;
		}

		public int levelOf(Product product) {
			return levelOf(product.getCode());
		}

		/**
		 * For a license with no prod key this returns its ver value, because parseProducts stored
		 * ver under the Email Attic code.
		 */
		public int defaultLevel() {
			return levelOf(Product.EMAIL_ATTIC);
		}

		public boolean hasProduct(String code) {
			return levelOf(code) > 0;
		}

		/**
		 * hasLevel(code, 2) is true for a level of 2 or 3 and false for 1 or for an absent code.
		 */
		public boolean hasLevel(String code, int majorVersion) {
			return levelOf(code) >= majorVersion;
		}

		public boolean hasLevel(Product product, int majorVersion) {
			return hasLevel(product.getCode(), majorVersion);
		}

		public Set<String> productCodes() {
			return products.keySet();
		}
    }

	/**
	 * This is loaded once at class initialisation from the classpath resource, and an absent
	 * resource gives an empty set.
	 */
	private static final Set<String> REVOKED = loadRevokedHashes();
	private final PublicKey publicKey;
	private final Set<String> revokedHashes;

	static Set<String> loadRevokedHashes() {
		Set<String> out = new HashSet<>();
		try (InputStream in = LicenseManager.class.getResourceAsStream("/attic-revoked.txt")) {
			if (in == null) return out;
			// Each line is stripped, cut at # and lower-cased so it compares equal to sha256Hex
			// output. A line holding only a comment is skipped.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
				line = line.strip();
				int hash = line.indexOf('#');
				if (hash >= 0) line = line.substring(0, hash).strip();
				if (!line.isEmpty()) out.add(line.toLowerCase(Locale.ROOT));
			}
		} 
		catch (IOException ignored) { }
		return out;
	}

	/** SHA-256 hex of a signature string; the form used on the revocation list. */
	public static String sha256Hex(String signatureBase64) {
		try {
			// The signature text is trimmed and hashed as ASCII, so a list entry depends on the
			// exact base64url characters, not on the decoded signature bytes.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureBase64.trim().getBytes(StandardCharsets.US_ASCII));
			StringBuilder hex = new StringBuilder(64);
			// Each byte gives two lowercase hex digits, high nibble first, so the result is always
			// 64 characters.
			for (byte b : digest) hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			return hex.toString();
		} 
		catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } // SHA-256 is always in the JDK
	}

	/** True if the signature's hash is on the revocation list. */
	private boolean isRevoked(String signatureBase64) {
		return revokedHashes.contains(sha256Hex(signatureBase64));
	}

	public LicenseManager() {
		// The public constructor combines the embedded list with whatever
		// UpdateChecker.loadRevoked returns. The package-private constructors use only the set
		// they are given.
		this(PUBLIC_KEY_B64, mergeRevoked(REVOKED));
	}

	/** The embedded revocations plus those loaded by the update checker. */
	private static Set<String> mergeRevoked(Set<String> embedded) {
		Set<String> out = new HashSet<>(embedded);
		out.addAll(UpdateChecker.loadRevoked());
		return out;
	}

	LicenseManager(String publicKeyB64) {
		this(publicKeyB64, REVOKED);
	}

	LicenseManager(String publicKeyB64, Set<String> revokedHashes) {
		this.revokedHashes = revokedHashes;
		try {
			// Any decode or key-spec failure becomes IllegalStateException, so a bad key fails at
			// construction rather than when a license is parsed.
			publicKey = KeyFactory.getInstance("Ed25519").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)));
		} 
		catch (Exception e) { throw new IllegalStateException("embedded public key invalid", e); }
	}

	public License parseLicense(String license) {
		// decode errors, bad keys etc. all end up as an IllegalArgumentException
		try {
			// split drops trailing empty strings, so a.b.c and text ending in a dot both fail the
			// two-part check.
			String[] parts = license.trim().split("\\.");
			if (parts.length != 2) throw new IllegalArgumentException("malformed");

			// Unpadded base64url, as signPayload emits, decodes directly. A bad character throws
			// IllegalArgumentException, which the first catch passes through with the decoder's
			// own message.
			byte[] payload   = Base64.getUrlDecoder().decode(parts[0]);
			byte[] signature = Base64.getUrlDecoder().decode(parts[1]);

			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update(payload);
			// The signature is checked before revocation, so the message revoked is given only for
			// a correctly signed license. isCurrentLicenseRevoked relies on that exact text.
			if (!verifier.verify(signature)) throw new IllegalArgumentException("signature check failed");
			if (isRevoked(parts[1])) throw new IllegalArgumentException("revoked");

			return parseFields(new String(payload, StandardCharsets.UTF_8));
		// IllegalArgumentExceptions pass through unchanged
		} catch (IllegalArgumentException e) {
			// A NumberFormatException from a non-numeric ver or product level is a subclass of
			// IllegalArgumentException, so it also arrives here with its own message.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid license: " + e.getMessage(), e);
		}
	}

	/** Reads and verifies the installed license, or NULL if none is installed or it is invalid. */
	public License currentLicense() {
		// Every failure, I/O included, becomes null, so callers cannot tell a missing file from an
		// invalid or revoked one. isCurrentLicenseRevoked separates out the revoked case.
		try {
			Path file = licensePath();
			if (!Files.exists(file)) return null;
			return parseLicense(Files.readString(file, StandardCharsets.UTF_8));
		} 
		catch (Exception e) { return null; }
	}

	/** True if the installed license is correctly signed but revoked. */
	public boolean isCurrentLicenseRevoked() {
		try {
			Path file = licensePath();
			if (!Files.exists(file)) return false;
			parseLicense(Files.readString(file, StandardCharsets.UTF_8));
			return false;
		} 
		catch (Exception e) { return "revoked".equals(e.getMessage()); }
	}

	public void installLicense(String license) throws Exception {
		// Parsing first makes an invalid license throw before anything is written, which leaves
		// any earlier installed license untouched.
		parseLicense(license);
		Path file = licensePath();
		Files.createDirectories(file.getParent());
		Files.writeString(file, license.trim());
	}

	public static Path licensePath() {
		// A non-blank attic.licenseDir system property replaces the default folder under the
		// user's home.
		String dir = System.getProperty("attic.licenseDir");
		if (dir != null && !dir.isBlank()) return Path.of(dir, "license.txt");
		return Path.of(System.getProperty("user.home"), ".lansarex", "license.txt");
	}

	private static License parseFields(String payload) {
		String email = null, edition = null, issued = null, prod = null;
		// legacy version ceiling, used when there is no prod key
		int ver = 1;

		// Tokens without = are skipped, keys are case-insensitive, and a key repeated later
		// overwrites the earlier value.
		for (String token : payload.split(";")) {
			int equals = token.indexOf('=');
			if (equals < 0) continue;
			String key = token.substring(0, equals).trim().toLowerCase(Locale.ROOT);
			String val = token.substring(equals + 1).trim();
			switch (key) {
				case "email"   -> email = val;
				case "edition" -> edition = val;
				case "issued"  -> issued = val;
				case "ver"     -> ver = Integer.parseInt(val); // a non-numeric value rejects the license
				case "prod"    -> prod = val;
				default        -> { }                          // unknown keys ignored
			}
		}
		if (email == null || email.isBlank()) throw new IllegalArgumentException("license missing email");

		Map<String, Integer> products = parseProducts(prod, ver);
		// A missing edition defaults to personal, while issued may stay null.
		return new License(email, edition == null ? "personal" : edition, issued, products);
	}

	private static Map<String, Integer> parseProducts(String spec, int legacyVer) {
		Map<String, Integer> products = new LinkedHashMap<>();
		// With no prod key the map holds one entry, the Email Attic code at the ver ceiling. A
		// payload with ver=2 and no prod therefore yields that code at level 2.
		if (spec == null || spec.isBlank()) {
			products.put(Product.EMAIL_ATTIC.getCode(), legacyVer);
			return products;
		}
		for (String entry : spec.split(",")) {
			if (entry.isBlank()) continue;
			// An entry of PIC:2 gives PIC at level 2, and PIC alone gives level 1. A repeated code
			// keeps the last level given.
			String[] kv = entry.split(":");
			String code = kv[0].trim().toUpperCase(Locale.ROOT);
			// a bare "CODE" without a version means v1
			int level   = kv.length > 1 ? Integer.parseInt(kv[1].trim()) : 1;
			if (!code.isEmpty()) products.put(code, level);
		}
		// A prod value made only of commas or blanks, such as ",,", leaves the map empty and
		// rejects the license.
		if (products.isEmpty()) throw new IllegalArgumentException("license has an empty product list");
		return products;
	}

	// ===== key/license minting (vendor side) =====

	/** Generates a new Ed25519 key pair for signing licenses. */
	public static KeyPair generateKeyPair2() throws Exception {
		return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
	}

	public static String issueLicense(String email, String edition, String issued, byte[] privateKeyPkcs8) throws Exception {
		return issueLicenseVersioned(email, edition, issued, 1, privateKeyPkcs8);
	}

	/** Signs a legacy license with a single version ceiling. */
	public static String issueLicenseVersioned(String email, String edition, String isued, int ceiling, byte[] privateKeyP8) throws Exception {
		return signPayload(
			"email=" + email + ";edition=" + edition + ";issued=" + isued + ";ver=" + ceiling, privateKeyP8);
	}

	/** Signs a product-scoped license; products must not be empty. */
	public static String issueLicenseWithProducts(String email, String edition, String issued, Map<String, Integer> products, byte[] privateKeyP8) throws Exception {
		if (products == null || products.isEmpty()) throw new IllegalArgumentException("no products to license");
		// Entries are sorted by their raw key and then upper-cased, so a map of pic=1 and EML=2
		// signs as prod=EML:2,PIC:1.
		String spec = products.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.map(entry -> entry.getKey().trim().toUpperCase(Locale.ROOT) + ":" + entry.getValue())
				.collect(Collectors.joining(","));
		return signPayload("email=" + email + ";edition=" + edition + ";issued=" + issued + ";prod=" + spec, privateKeyP8);
	}

	/** Parses a product spec such as "PIC:1,EML:2". A bare CODE means v1. */
	public static Map<String, Integer> parseProductSpec(String spec) {
		Map<String, Integer> out = new LinkedHashMap<>();
		for (String entry : spec.split(",")) {
			if (entry.isBlank()) continue;
			String[] kv = entry.split(":");
			// Unlike parseProducts, this keeps an empty code from an entry such as :2. A
			// non-numeric version throws NumberFormatException.
			out.put(kv[0].trim().toUpperCase(Locale.ROOT), kv.length > 1 ? Integer.parseInt(kv[1].trim()) : 1);
		}
		if (out.isEmpty()) throw new IllegalArgumentException("empty product spec");
		return out;
	}

	private static String signPayload(String payload, byte[] privateKeyP8) throws Exception {
		// The key must be PKCS#8 DER, which is what license-keygen writes before base64 encoding.
		PrivateKey priv = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(privateKeyP8));
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(priv);
		byte[] data = payload.getBytes(StandardCharsets.UTF_8);
		signer.update(data);

		// URL-safe base64 without padding
		Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
		// The same UTF-8 bytes that were signed are the ones encoded, so parseLicense verifies
		// exactly the signed payload.
		return enc.encodeToString(data) + "." + enc.encodeToString(signer.sign());
	}
}
