package com.lansarex.core.license;

import java.util.Locale;

/**
 * Product modules Attic can be licensed for.
 *
 * <p>The {@code code} is the token written into the license {@code prod} field;
 * {@code displayName} is the human-readable name.
 */
public enum Product {

    EMAIL_ATTIC  ("EML", "EmailAttic"),
    PICTURE_ATTIC("PIC", "LansaRex"),
    DOC_ATTIC    ("DOC", "DocAttic"),
    CHAT_ATTIC   ("CHT", "ChatAttic"),
    CONTACT_ATTIC("CON", "ContactAttic");

    private final String code;
    private final String displayName;

    Product(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() { return code; }
    public String getDisplayName() { return displayName; }

    /** Look a product up by its {@link #getCode()} token, or null if unknown. */
    public static Product fromCode(String code) {
        if (code == null) return null;
        String c = code.trim().toUpperCase(Locale.ROOT);
        for (Product p : values()) {
            if (p.code.equals(c)) return p;
        }
        return null;
    }

    /** Human display name for a product code, falling back to the code itself. */
    public static String displayNameOf(String code) {
        Product p = fromCode(code);
        return p != null ? p.displayName : code;
    }
}
