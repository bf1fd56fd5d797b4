/*
 * Platform-side hooks the core calls to choose ad viewers, read and write shared settings and show
 * an ad.
 */
package com.github.dordevik.adbolt;

import com.github.dordevik.multiplatform.Loader;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public interface AdLoader extends Loader {

    public List<UUID> getAdWatchers();

    public HashMap<String, Object> getSettings();

    public void displayAD(AdInfo adInfo);
}
