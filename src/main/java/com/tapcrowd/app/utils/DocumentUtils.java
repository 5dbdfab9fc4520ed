package com.tapcrowd.app.utils;

public class DocumentUtils {

    /** The last path segment of the link, without its query: "http://x/a/b.pdf?v=2" gives "b.pdf". */
    public static String fileName(String url) {
        String path = String.valueOf(url).split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
