package com.lansarex.core.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fetches and caches the signed, encrypted update manifest.
 *
 * <p>A manifest is {@code base64url(nonce + ciphertext) "." base64url(signature)}. The
 * Ed25519 signature covers the nonce and ciphertext; the AES-GCM key is derived from
 * the {@linkplain #CHANNEL_LABEL channel label}.
 */
public final class UpdateChecker {

  /** Hashed into the AES key of the update channel. */
  private static final String CHANNEL_LABEL = "AtticSuite update channel v1";

  /** Name of the cache file. */
  private static final String CACHE_FILE_NAME = ".upd";

  /**
   * What the server currently says.
   *
   * @param issued  issue tag; a cached manifest with a later tag is not replaced
   * @param latest  the newest released version
   * @param url     where to get it
   * @param revoked revoked entries, lower-cased
   */
  public record UpdateManifest(String issued, String latest, String url, Set<String> revoked) {}

  static String publicKeyBase64 = "MCowBQYDK2VwAyEAWBDA+50os+jMgTFEhL/V2I1+ObC3NNb2eLyhhO7P9vI=";

  private final URI updateUri;
  private final Path cachePath;

  public UpdateChecker(String fallbackUrl) {
    this(fallbackUrl, defaultCachePath());
  }

  public UpdateChecker(String fallbackUrl, Path cachePath) {
    String configured = System.getProperty("attic.updateUrl");
    this.updateUri = URI.create(
        configured == null || configured.isBlank() ? fallbackUrl : configured);
    this.cachePath = cachePath;
  }

  /** The cache file next to the license file, or in {@code attic.updateDir} when set. */
  public static Path defaultCachePath() {
    String dir = System.getProperty("attic.updateDir");
    if (dir != null && !dir.isBlank()) return Path.of(dir).resolve(CACHE_FILE_NAME);
    return LicenseManager.licensePath().getParent().resolve(CACHE_FILE_NAME);
  }

  /** Reads the manifest from the update URL, verifies it and caches it. A failed fetch
   *  leaves the cache untouched. */
  public UpdateManifest fetchManifest() throws Exception {
    String sealedManifest;
    if ("file".equalsIgnoreCase(updateUri.getScheme())) {
      sealedManifest = Files.readString(Path.of(updateUri), StandardCharsets.US_ASCII);
    } else {
      HttpClient client = HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(10))
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build();
      HttpRequest request = HttpRequest.newBuilder(updateUri)
          .timeout(Duration.ofSeconds(15))
          .header("Cache-Control", "no-cache")
          .GET()
          .build();
      HttpResponse<String> response = client.send(request,
          HttpResponse.BodyHandlers.ofString(StandardCharsets.US_ASCII));
      if (response.statusCode() != 200) {
        throw new IOException("HTTP " + response.statusCode());
      }
      sealedManifest = response.body();
    }
    UpdateManifest manifest = parseManifest(sealedManifest.strip());
    saveManifest(sealedManifest.strip(), manifest);
    return manifest;
  }

  /** Revoked entries from the default cache file; empty when it is missing or unreadable. */
  public static Set<String> loadRevoked() {
    return readRevoked(defaultCachePath());
  }

  /** The same, for a chosen cache file. */
  static Set<String> readRevoked(Path cachePath) {
    try {
      if (Files.isRegularFile(cachePath)) {
        return parseManifest(
            Files.readString(cachePath, StandardCharsets.US_ASCII).strip()).revoked();
      }
    } catch (Exception e) {
      // Missing or damaged: nothing is known to be revoked.
    }
    return Set.of();
  }

  /** True when {@code candidate} is a later {@code major.minor.patch} than
   *  {@code current}. Non-numeric parts count as 0. */
  public static boolean isNewer(String candidate, String current) {
    int[] candidateParts = parseVersion(candidate);
    int[] currentParts = parseVersion(current);
    for (int i = 0; i < 3; i++) {
      if (candidateParts[i] != currentParts[i]) return candidateParts[i] > currentParts[i];
    }
    return false;
  }

  private static int[] parseVersion(String version) {
    int[] parts = new int[3];
    String[] tokens = (version == null ? "" : version.trim()).split("[.\\-+]");
    for (int i = 0; i < 3 && i < tokens.length; i++) {
      try {
        parts[i] = Integer.parseInt(tokens[i]);
      } catch (NumberFormatException ignored) {
        parts[i] = 0;
      }
    }
    return parts;
  }

  private void saveManifest(String sealedManifest, UpdateManifest manifest) throws Exception {
    // Issue tags compare as strings; a cached copy with a later tag is kept.
    if (Files.isRegularFile(cachePath)) {
      try {
        UpdateManifest cached = parseManifest(
            Files.readString(cachePath, StandardCharsets.US_ASCII).strip());
        if (cached.issued().compareTo(manifest.issued()) > 0) return;
      } catch (Exception unreadableCache) {
        // Replace a cache that no longer reads.
      }
    }
    Files.createDirectories(cachePath.getParent());
    Path temp = cachePath.resolveSibling(".upd.tmp");
    Files.writeString(temp, sealedManifest, StandardCharsets.US_ASCII);
    // Clear the hidden bit before replacing the file, then set it again.
    try {
      Files.setAttribute(cachePath, "dos:hidden", false);
    } catch (Exception ignored) {
      // no file yet, or no DOS attributes on this volume
    }
    Files.move(temp, cachePath, StandardCopyOption.REPLACE_EXISTING);
    try {
      Files.setAttribute(cachePath, "dos:hidden", true);
    } catch (Exception ignored) {
      // no DOS attributes on this volume
    }
  }

  /** Verifies the signature, then decrypts and reads the {@code key=value} lines. */
  static UpdateManifest parseManifest(String sealed) throws Exception {
    String[] parts = sealed.split("\\.");
    if (parts.length != 2) throw new IllegalArgumentException("malformed");

    byte[] ciphertext = Base64.getUrlDecoder().decode(parts[0]);
    byte[] signature = Base64.getUrlDecoder().decode(parts[1]);

    PublicKey publicKey = KeyFactory.getInstance("Ed25519")
        .generatePublic(new X509EncodedKeySpec(
            Base64.getDecoder().decode(publicKeyBase64)));
    Signature verifier = Signature.getInstance("Ed25519");
    verifier.initVerify(publicKey);
    verifier.update(ciphertext);
    if (!verifier.verify(signature)) throw new IllegalArgumentException("not genuine");

    if (ciphertext.length < 12 + 1) throw new IllegalArgumentException("short");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE,
        new SecretKeySpec(channelKey(), "AES"),
        new GCMParameterSpec(128, ciphertext, 0, 12));
    String plaintext = new String(
        cipher.doFinal(ciphertext, 12, ciphertext.length - 12), StandardCharsets.UTF_8);

    Map<String, String> fields = new LinkedHashMap<>();
    for (String line : plaintext.split("\\R")) {
      int equals = line.indexOf('=');
      if (equals > 0) fields.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
    }
    Set<String> revoked = new HashSet<>();
    for (String hash : fields.getOrDefault("revoked", "").split(",")) {
      if (!hash.isBlank()) revoked.add(hash.trim().toLowerCase(Locale.ROOT));
    }
    return new UpdateManifest(
        fields.getOrDefault("issued", ""),
        fields.getOrDefault("latest", ""),
        fields.getOrDefault("url", ""),
        Set.copyOf(revoked));
  }

  /**
   * Seals a manifest: encrypts it with the channel key under a random nonce and signs
   * the result with the given PKCS#8 Ed25519 private key.
   */
  static String seal(String plaintext, byte[] pkcs8PrivateKey) throws Exception {
    byte[] nonce = new byte[12];
    new SecureRandom().nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE,
        new SecretKeySpec(channelKey(), "AES"), new GCMParameterSpec(128, nonce));
    byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    byte[] sealed = new byte[12 + ciphertext.length];
    System.arraycopy(nonce, 0, sealed, 0, 12);
    System.arraycopy(ciphertext, 0, sealed, 12, ciphertext.length);

    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(
        new PKCS8EncodedKeySpec(pkcs8PrivateKey)));
    signer.update(sealed);
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    return base64.encodeToString(sealed) + "." + base64.encodeToString(signer.sign());
  }

  private static byte[] channelKey() throws Exception {
    return MessageDigest.getInstance("SHA-256")
        .digest(CHANNEL_LABEL.getBytes(StandardCharsets.UTF_8));
  }
}
