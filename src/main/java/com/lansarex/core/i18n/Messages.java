/*
 * Looks up user-facing texts by key in the messages bundle of the default locale and fills in
 * their arguments with MessageFormat.
 */
package com.lansarex.core.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Texts in the own language, read from {@code messages.properties} beside this class. */
public final class Messages {
    private Messages() {}

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.lansarex.core.i18n.messages");

    /** The text of a key. */
    public static String get(String key) {
        return BUNDLE.getString(key);
    }

    /** The text of a key with {0}, {1}, ... filled in. */
    public static String get(String key, Object... args) {
        return MessageFormat.format(get(key), args);
    }
}
