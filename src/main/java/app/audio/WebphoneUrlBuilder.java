package app.audio;

/** Builds the web phone page address for a destination from the engine's webphone URL setting. */
public final class WebphoneUrlBuilder {
    public final String getWebphoneUrl(String destination) {
        String base = AppContext.webphoneAppUrl;
        if (base == null || base.length() < 1) return "";
        if (destination == null || destination.length() < 1) return base;
        String sep = base.indexOf('?') >= 0 ? "&" : "?";
        try {
            return base + sep + "destination=" + java.net.URLEncoder.encode(destination, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return base + sep + "destination=" + destination;
        }
    }
}
