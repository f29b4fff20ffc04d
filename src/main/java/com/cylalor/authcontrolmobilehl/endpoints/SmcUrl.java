/*
 * Lists the known server endpoint addresses as enum constants whose toString returns the full
 * address, and checks whether a given string is one of them.
 */
package com.cylalor.authcontrolmobilehl.endpoints;

public enum SmcUrl {

    SMC_URL {
        @Override
        public String toString() {
         return "https://smc.vendor-a.example/smc/complete";
        }
    },

    SMC_URL_HTTP_NET {
        @Override
        public String toString() {
            return "http://smc.vendor-a.example/smc/complete";
        }
    },

    SMC_URL_HTTPS_NET {
        @Override
        public String toString() {
            return "https://smc.vendor-a.example/smc/complete";
        }
    },

    SMC_URL_HTTP_COM {
        @Override
        public String toString() {
            return "http://smc.vendor-b.example/smc/complete";
        }
    },

    SMC_URL_HTTPS_COM {
        @Override
        public String toString() {
            return "https://smc.vendor-b.example/smc/complete";
        }
    };


    /**
     * Returns true when url equals a constant's address exactly, or after one trailing slash is
     * dropped. An address with one "/" appended matches; one with two trailing slashes or
     * different letter case does not. Null or empty input returns false.
     */
    public static boolean isKnownUrl(String url) {
        boolean urlKnown = false;

        if (url == null || url.isEmpty())
            return urlKnown;

        int strLen = url.length();
        String partialUrl = url.endsWith("/") ? url.substring(0, strLen - 1) : url;

        for (Enum en : values())
            if (en.toString().equals(url) || en.toString().equals(partialUrl))
                return true;
        return urlKnown;
    }
}
