/*
 * Keeps a non-negative count tamper-evident by storing it as base64 of the count plus a truncated
 * HMAC-SHA256 of it, written identically to every configured location. Reads verify each copy on
 * its own and take the maximum, so deleting or corrupting copies never lowers the result below the
 * best remaining one. Two factories fix the locations: defaultStore uses home and OS data folders
 * plus a lazily opened preferences node, and storeIn uses a single file. All I/O and crypto
 * failures are swallowed, leaving reads at 0 and writes possibly partial.
 */
package com.lansarex.core.collect;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.Preferences;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores a small HMAC-signed integer in several places: one or more state files and, for the
 * default store, the user preferences. Reading returns the highest validly signed value found, so
 * deleting one copy doesn't reset the count. A value with a bad signature reads as 0.
 */
final class SignedCounterStore {
	private static final String HMAC_KEY = "<HMAC_KEY>";
	private static final String PREF_KEY = "st";

	private final List<Path> paths;        // every file location holding a copy of the counter
	private final boolean useSystemPrefs;  // also use the user preferences (default store only)
	/**
	 * This is set on the first prefs() call even if opening the node fails, so the preferences
	 * backend is tried only once per store.
	 */
	private boolean prefsLoaded;
	private Preferences prefs;

	private SignedCounterStore(List<Path> paths, boolean useSystemPrefs) {
		this.paths = paths;
		this.useSystemPrefs = useSystemPrefs;
	}

	/** The default store: a file under the user's home, the OS-standard data location and the user preferences. */
	static SignedCounterStore defaultStore() {
		List<Path> list = new ArrayList<>();
		String home = System.getProperty("user.home");
		// A missing or blank user.home only drops this location, and the store still works with
		// the remaining ones.
		if (home != null && !home.isBlank())
			list.add(Path.of(home, ".lansarex", ".state"));

		Path fallback = defaultStatePath();
		if (fallback != null) list.add(fallback);

		return new SignedCounterStore(list, true);
	}

	/** A store keeping its counter only in a ".state" file inside the given directory. */
	static SignedCounterStore storeIn(Path dir) {
		return new SignedCounterStore(List.of(dir.resolve(".state")), false);
	}

	/** OS-standard application data location for the state file, or null if unknown. */
	private static Path defaultStatePath() {
		String os = System.getProperty("os.name", "").toLowerCase();
		String home = System.getProperty("user.home");
		// A name containing win picks LOCALAPPDATA, falling back to AppData/Local under home. Mac
		// names use Library/Application Support, and everything else uses XDG_DATA_HOME or
		// .local/share under home.
		if (os.contains("win")) {
			String local = System.getenv("LOCALAPPDATA");
			if (local != null && !local.isBlank()) return Path.of(local, "LansaRex", ".state");
			return home == null ? null : Path.of(home, "AppData", "Local", "LansaRex", ".state");
		} else if (os.contains("mac") || os.contains("darwin")) {
			return home == null ? null : Path.of(home, "Library", "Application Support", "LansaRex", ".state");
		} else {
			String data = System.getenv("XDG_DATA_HOME");
			if (data != null && !data.isBlank()) return Path.of(data, "LansaRex", ".state");
			return home == null ? null : Path.of(home, ".local", "share", "LansaRex", ".state");
		}
	}

	/**
	 * The highest verified count any location holds; unreadable or badly signed copies count as 0.
	 */
	int readCounter() {
		int best = 0;
		for (Path path : paths) {
			try {
				// A copy can only raise the result, so a deleted or garbled file contributes 0.
				// With files holding 3 and 5 and preferences holding 4, the read returns 5.
				if (Files.exists(path)) best = Math.max(best, decode2(Files.readString(path).trim()));
			} catch (Exception ignored) { }
		}

		Preferences p = prefs();
		if (p != null) {
			try {
				String raw = p.get(PREF_KEY, null);
				if (raw != null) best = Math.max(best, decode2(raw));
			} catch (Exception ignored) { }
		}
		return best;
	}

	/** Persists the count into every location, ignoring failures. */
	void writeCounter(int count) {
		// One token is built and written everywhere, so every copy that succeeds is identical. A
		// location that fails keeps its old value, which readCounter still counts if it is higher.
		String token = encode(count);
		for (Path path : paths) {
			try {
				if (path.getParent() != null) Files.createDirectories(path.getParent());
				Files.writeString(path, token);
			} catch (Exception ignored) { }
		}

		Preferences p = prefs();
		if (p != null) {
			try {
				p.put(PREF_KEY, token);
				// flush asks the Preferences backend to persist the change now rather than at a
				// time of its own choosing.
				p.flush();
			} catch (Exception ignored) { }
		}
	}

	/** Opens the preferences node lazily; null for stores that don't use system preferences. */
	private Preferences prefs() {
		if (!useSystemPrefs) return null;
		if (!prefsLoaded) {
			prefsLoaded = true;
		    // The relative path resolves under the user root, giving a per-user node shared by
		    // every default store.
		    try { prefs = Preferences.userRoot().node("com/lansarex"); }
			catch (Exception e) { prefs = null; }
		}
		return prefs;
	}

	private static String encode(int counter) {
		// The token is base64 of text such as 7: followed by sixteen hex digits, that is, the
		// count and its truncated MAC.
		String counterToString = counter + ":" + signatureOf(counter);
		return Base64.getEncoder().encodeToString(counterToString.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the count or 0. */
	private static int decode2(String token) {
		try {
		    String counterToString = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
		    int colon = counterToString.indexOf(':');
		    // Text without a colon, a non-numeric count and a negative count all read as 0, the
		    // same as having no copy.
		    if (colon < 0) return 0;

		    int counter = Integer.parseInt(counterToString.substring(0, colon));
		    String signature = counterToString.substring(colon + 1);

		    // The MAC is recomputed from the parsed count, so changing the number without
		    // supplying the matching MAC makes the copy read as 0.
		    return counter >= 0 && constantTimeEquals(signature, signatureOf(counter)) ? counter : 0;
		}
		catch (Exception e) { return 0; }
	}

	private static String signatureOf(int counter) {
	    try {
	    	Mac mac = Mac.getInstance("HmacSHA256");
	    	mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));

	    	byte[] digest = mac.doFinal(String.valueOf(counter).getBytes(StandardCharsets.UTF_8));
	    	StringBuilder hex = new StringBuilder();
	    	// Eight bytes give sixteen lowercase hex digits, which is the exact length that
	    	// decode2 compares against.
	    	for (int i = 0; i < 8; i++) { // first 8 bytes of the MAC
	    		hex.append(String.format("%02x", digest[i]));
	    	}
	    	return hex.toString();
	    } 
	    catch (Exception e) { return "x"; }
	}

	/** Constant-time compare, to avoid timing side channels. */
	private static boolean constantTimeEquals(String a, String b) {
		if (a == null || b == null || a.length() != b.length()) return false;
		int diff = 0;
		// Each XOR is ORed into diff so the loop always runs the full length, wherever the strings
		// differ. Any mismatch leaves diff non-zero.
		for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
		return diff == 0;
	}
}
