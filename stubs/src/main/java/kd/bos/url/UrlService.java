// Stand-in for the platform's class: a picture's full URL under the image server base (system property image.server.url).
package kd.bos.url;

public class UrlService {

    public static String getImageFullUrl(String path) {
        return System.getProperty("image.server.url", "http://localhost:8080") + "/" + path;
    }
}
