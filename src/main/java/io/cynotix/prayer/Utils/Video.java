/*
 * Flattens one video JSON object into immutable strings at construction. Each field can fall back
 * from a preferred key to another. The publish time becomes a localized string, and of the sources
 * only the MP4 url with the highest bitrate is kept. Missing or empty values become null through
 * text(), so the getters return null rather than "", except getAirDateTime, which returns "" when
 * no time is given.
 */
package io.cynotix.prayer.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One video of the Brightcove Playback API, read from its JSON object. Serializable so it travels to
 * the details screen under ARG_VIDEO.
 */
public class Video implements Serializable {
    private final String id;
    private final String title;
    private final String description;
    private final String referenceId;
    private final String airDateTime;
    private final String bestImage;
    private final String offerLink;
    private final String downloadMp4Url;

    public Video(JSONObject json) {
        id = text(json, "id");
        title = text(json, "name");
        String longDescription = text(json, "long_description");
        // long_description wins; description is used only when the long one is missing, null or
        // empty.
        description = longDescription != null ? longDescription : text(json, "description");
        referenceId = text(json, "reference_id");
        airDateTime = readable(text(json, "published_at"));
        String poster = text(json, "poster");
        // The poster is preferred over the thumbnail.
        bestImage = poster != null ? poster : text(json, "thumbnail");
        JSONObject link = json.optJSONObject("link");
        // The link object is optional, and offerLink stays null without it.
        offerLink = link == null ? null : text(link, "url");
        downloadMp4Url = bestMp4(json.optJSONArray("sources"));
    }

    private static String text(JSONObject json, String name) {
        // Treats a JSON null, a missing key and "" alike: optString gives "" for a missing key, so
        // for example {"name": ""} leaves the title null.
        return json.isNull(name) || json.optString(name).isEmpty() ? null : json.optString(name);
    }

    /** An ISO-8601 UTC time such as 2021-03-04T15:30:00.000Z, shown in the device's time zone. */
    private static String readable(String published) {
        if (published == null) {
            return "";
        }
        // The pattern stops at seconds, and parse(String) ignores trailing text, so ".000Z" in
        // 2021-03-04T15:30:00.000Z is skipped; setTimeZone makes the parsed time UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Formatted with the device's default locale and time zone, as a medium date and a
            // short time.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(iso.parse(published));
        } catch (ParseException e) {
            // A string the pattern cannot read is shown as it is.
            return published;
        }
    }

    /** The src of the MP4 source with the highest average bitrate. */
    private static String bestMp4(JSONArray sources) {
        String best = null;
        // Starting at -1 lets an MP4 whose avg_bitrate is 0 or missing (optLong gives 0) still be
        // picked when it is the only one.
        long bestBitrate = -1;
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source != null && "MP4".equalsIgnoreCase(source.optString("container"))
                    && text(source, "src") != null && source.optLong("avg_bitrate") > bestBitrate) {
                best = text(source, "src");
                bestBitrate = source.optLong("avg_bitrate");
            }
        }
        return best;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getAirDateTime() {
        return airDateTime;
    }

    public URI getBestImage() {
        // URI.create throws IllegalArgumentException for a malformed string, and does so here at
        // call time, not when the Video is built.
        return bestImage == null ? null : URI.create(bestImage);
    }

    public String getOfferLink() {
        return offerLink;
    }

    public String getDownloadMp4Url() {
        return downloadMp4Url;
    }
}
