// Stand-in for the persistence framework's ErrorCodes: error code tables (code, name, message key) loaded from error-code files.
package com.adventnet.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ErrorCodes
{
    private static final Map<String, Map<Integer, AdventNetErrorCode>> MAPS = new ConcurrentHashMap<>();

    /** One error code: its number, its name (such as ER_DUP_ENTRY) and its message (an i18n key). */
    public static class AdventNetErrorCode implements java.io.Serializable
    {
        private final int errorCode;
        private final String errorString;
        private final String errorMessage;

        public AdventNetErrorCode(int errorCode, String errorString, String errorMessage)
        {
            this.errorCode = errorCode;
            this.errorString = errorString;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public String getErrorString()
        {
            return errorString;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }
    }

    /** The codes of the given kind (such as "AdventNetErrorCode") by number. */
    public static Map<Integer, AdventNetErrorCode> getErrorCodeMap(String kind)
    {
        return MAPS.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
    }
}
