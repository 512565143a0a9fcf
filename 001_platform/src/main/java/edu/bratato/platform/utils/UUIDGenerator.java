package edu.bratato.platform.utils;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Generates the platform's oids: a random UUID as 32 upper-case hex chars, without dashes.
 */
public class UUIDGenerator {

    // canonical form 8-4-4-4-12, or the same 32 hex digits without dashes
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "^[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}$");

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * The first 16 chars of {@link #getUUID()}.
     */
    public static String getUUIDOf16() {
        return getUUID().substring(0, 16);
    }

    /**
     * True for a UUID written either with dashes (as PostgreSQL prints uuid values) or as 32 hex
     * digits; case is ignored. Null gives false.
     */
    public static boolean isValidUUID(String uuid) {
        return uuid != null && UUID_PATTERN.matcher(uuid.trim()).matches();
    }
}
