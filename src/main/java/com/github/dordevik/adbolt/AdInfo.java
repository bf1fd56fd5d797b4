/*
 * Splits the text of a successful ad reply into the ad text, a two-character colour code and a
 * trailing link, and parses the link into a URL for a click action. The constructor does all the
 * work once; the getters then expose those parts and the viewer list that pingAB stored on the
 * Result.
 */
package com.github.dordevik.adbolt;

import com.github.dordevik.multiplatform.enums.LogLevel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

public class AdInfo {
    private Result pingResult;
    private String ad;
    private String urlColor;
    private String urlString;
    private URL url;

    public AdInfo(Result pingResult){
        this.pingResult = pingResult;
        String s = pingResult.content;

        // The first "http" decides the split, so for "Hi XYhttp-z" urlStart is 5, giving ad "Hi ",
        // colour "XY" and urlString "http-z".
        int urlStart = s.indexOf("http");
        // Without a link after a colour code the whole reply is the ad, and url stays null.
        if (urlStart < 2) {
            ad = s;
            return;
        }
        ad = s.substring(0, urlStart-2);
        urlColor = s.substring(urlStart-2, urlStart);
        urlString = s.substring(urlStart);

        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            Adbolt.getMe().log(LogLevel.WARN, String.format("Unable to read adURL!\n" +
                            "Please report this message:\n" +
                            "%s\n" +
                            "<msg>%s\n%s</msg>\n" +
                            ">ErrorEnd<\n" +
                            "This ad won't be clickable.",
                    ex.getMessage(), urlString, pingResult.abResponse));
        }
    }

    public Result getPingResult() {
        return pingResult;
    }

    public String getAd() {
        return ad;
    }

    public URL getUrl() {
        return url;
    }

    public String getUrlString() {
        return urlString;
    }

    public String getUrlColor() {
        return urlColor;
    }

    /**
     * Returns the whole reply, link included, not just the ad part.
     */
    public String getMessage() {
        return pingResult.content;
    }

    public int getVeiwerCount() {
        return pingResult.getUuids().size();
    }

    public List<UUID> getVeiwers() {
        return pingResult.getUuids();
    }



}
