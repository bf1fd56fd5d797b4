/*
 * Runs the ad client as one shared instance: loadMe verifies the configured server ID with the ad
 * server, then starts a background thread that asks for an ad after a 30-second delay and then
 * every minute, and hands each ad to the platform loader. pingAB is the single path to the server;
 * it posts the parameters a target needs, times the call and folds the JSON reply into a Result.
 * The loader reference set in loadMe is shared state used by logging, pinging and the thread, and
 * unLoadMe clears it and stops the thread.
 */
package com.github.dordevik.adbolt;

import com.github.dordevik.multiplatform.Core;
import com.github.dordevik.multiplatform.Loader;
import com.github.dordevik.multiplatform.enums.LogLevel;
import com.github.dordevik.multiplatform.enums.Status;
import com.goebl.david.Request;
import com.goebl.david.Webb;
import com.goebl.david.WebbException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Adbolt implements Core {
    private static final Adbolt me = new Adbolt();
    public static synchronized Adbolt getMe() { return me; }

    public static final  String ADBOLT_NOAD_PERM = "adbolt.exempt";
    /**
     * Wait 30,000 ms before the first ad request, then 60,000 ms between later ones.
     */
    private static final long ADBOLT_RUNNER_START_DELAY = 1000 * 30 , ADBOLT_RUNNER_DELAY = 1000 * 60;

    /**
     * Holds the ID the verify reply returned; reset to this placeholder when unloaded.
     */
    private String idNumber = "nill";
    public synchronized String getServerIDNumber() {
        return idNumber;
    }

    private AdLoader loader;
    private synchronized AdLoader getAdLoader() { return loader; }
    private Thread runner;

    private boolean runnerFirstRun = false;
    private boolean runnerRun = false;

    private Adbolt() {}

    @Override
    public Status loadMe(Loader loader) {
        // A non-null loader means a load already happened; a second loader is refused rather than
        // replacing it.
        if (this.loader!=null) {
            loader.logThis(LogLevel.ERROR, "Adbolt is already running!");
            return Status.FAILED;
        }
        // Set before the first ping because pingAB and log read this field.
        this.loader = (AdLoader) loader;

        log(LogLevel.INFO, String.format("Loading Adbolt for %s!", loader.getPlatformAPI().toString()));

        log(LogLevel.INFO, "Connecting to Adbolt...");
        Result verifyResult = pingAB(PingTarget.VERIFY);
        // A connection or parse failure unloads again, clearing loader so a later loadMe is not
        // refused.
        if (verifyResult.getStatus() != Result.Status.SUCCESS ) {
            unLoadMe(loader);
            return Status.FAILED;
        }

        // Status SUCCESS only means a readable reply; success is the server's own verdict on the
        // ID.
        if (!verifyResult.success) {
            log(LogLevel.ERROR, "Invalid serverID, please check your config.yml.\n" +
                            "For help, goto https://adbolt.net/publisher/installation.php"
            );
            return Status.FAILED;
        }
        // Also stored in the settings as idNumber because the CURRENTID parameter reads it from
        // there for REQUEST and STATS pings.
        idNumber = verifyResult.getContent();
        ((AdLoader) loader).getSettings().put("idNumber", idNumber);
        log(LogLevel.INFO, String.format("Success! ServerID#: %s | Ping: %sms",idNumber, verifyResult.ping));

        runner = new Thread(new Runnable() {
            private Adbolt ab = Adbolt.getMe();

            @Override
            public void run() {
                // Loops until unLoadMe clears runnerRun and interrupts the thread.
                while (runnerRun) {
                    try {
                        // unLoadMe interrupts the thread to end it.
                        Thread.sleep(runnerFirstRun ? ADBOLT_RUNNER_START_DELAY : ADBOLT_RUNNER_DELAY);
                        runnerFirstRun = false;
                    } catch (InterruptedException ex) {
                        return;
                    }

                    Result result = pingAB(PingTarget.REQUEST);
                    // Failed pings were already logged in pingAB; the loop just waits for its next
                    // turn.
                    if (result.status != Result.Status.SUCCESS)
                        continue;

                    if (!result.success) {
                        // Refusals are logged unless silentAdTimer is true and the text is the
                        // next-ad countdown; both settings are cast to boolean, so the loader must
                        // put them.
                        if (!(boolean) getAdLoader().getSettings().get("silentAdTimer") || !(result.content.contains("The next ad will be")))
                            ab.loader.logThis(LogLevel.INFO, result.content);
                        continue;
                    }

                    // The viewers are the UUIDs pingAB stored on this Result when it sent the
                    // player count, so the ad goes to the same players the server counted.
                    AdInfo adInfo = new AdInfo(result);
                    ab.loader.displayAD(adInfo);

                    if ((boolean)getAdLoader().getSettings().get("adsInConsole"))
                        ab.loader.logThis(LogLevel.INFO, String.format("Ad(%s): %s", adInfo.getVeiwerCount(), adInfo.getMessage()));
                    else ab.loader.logThis(LogLevel.INFO, String.format("Displayed ad to %s players!", adInfo.getVeiwerCount()));

                }
            }
        });

        // Set before start so the loop condition holds on its first check.
        runnerRun = true;
        runnerFirstRun = true;
        runner.start();

        return Status.SUCCESSFUL;
    }

    /**
     * Only the loader that loaded the core may unload it; interrupting wakes the sleeping thread,
     * which then returns.
     */
    @Override
    public Status unLoadMe(Loader loader) {
        if (loader != this.loader)
            return Status.FAILED;

        idNumber = "nill";
        this.loader = null;
        if (runner != null) runner.interrupt();
        runner = null;
        runnerRun = false;
        return Status.SUCCESSFUL;
    }


    /**
     * Synchronized on the singleton, so pings from the runner thread and from commands run one at
     * a time. Outcomes: FAILEDTOCONNECT if the POST throws, FAILEDTOREAD if the body lacks a
     * boolean success or a string contents, ADBOLTSERVERERROR if contents is -1, else SUCCESS.
     */
    public synchronized Result pingAB(PingTarget target) {
        HashMap<String, Object> settings = loader.getSettings();
        Request request = Webb.create().post(target.getTarget());
        Result result = new Result(target);

        for (PingTarget.Param p : target.getParams())
            switch (p) {
                case CURRENTID:
                    request = request.param("serverid", settings.get("idNumber"));
                    break;
                case PLAYERCOUNT:
                    // Stores the current watchers on the Result and sends only their count; AdInfo
                    // later reads the same list.
                    request = request.param("players", result.setUuids(loader.getAdWatchers()).uuids.size());
                    break;
                case PLUGINVERSION:
                    request = request.param("serverversion", String.format("%s_%s", loader.getPlatformAPI(), loader.getThisVersion()));
                    break;
                case SERVERID:
                    request = request.param("serverid", settings.get("publisherID"));
                    break;
            }

        try {
            // ping covers only the request round trip, in milliseconds.
            long start = System.currentTimeMillis();
            result.abResponse = request.asString().getBody();
            result.ping = System.currentTimeMillis() - start;
        } catch (WebbException ex) {
            log(LogLevel.ERROR,
                    String.format("Unable to connect to adbolt: %s %s",
                            ex.getResponse() == null
                                    ? ""
                                    : String.format("%s %s \n", ex.getResponse().getStatusCode(), ex.getResponse().getResponseMessage()),
                            ex.getLocalizedMessage()
                    )
            );
            return result.setStatus(Result.Status.FAILEDTOCONNECT);
        }

        try {
            JSONObject jsonObject = new JSONObject(result.abResponse);
            result.success = jsonObject.getBoolean("success");
            result.content = jsonObject.getString("contents");
        } catch (JSONException ex) {
            loader.logThis(LogLevel.ERROR,
                    String.format(
                            "Unable to read adbolt's response!\n" +
                                    "Please report this message:\n" +
                                    "%s\n" +
                                    "<msg>%s</msg>\n" +
                                    ">ErrorEnd<",
                            ex.getMessage(), result.abResponse
                    )
            );
            return result.setStatus(Result.Status.FAILEDTOREAD);
        }

        // A literal -1 in contents is the server's error marker.
        if (result.content.equals("-1")) {
            log(LogLevel.ERROR, "Adbolt server error. (Response: -1)");
            return result.setStatus(Result.Status.ADBOLTSERVERERROR);
        }

        return result.setStatus(Result.Status.SUCCESS);
    }

    /**
     * Writes every setting to standard output, not to the loader's log.
     */
    public synchronized void printSettings() {
        HashMap<String, Object> settings = loader.getSettings();
        for (String s : settings.keySet())
            System.out.println(String.format("%s : %s", s, settings.get(s)));
    }

    protected synchronized void log(LogLevel level, String message) {
        loader.logThis(level, message);
    }

    public enum PingTarget {
        REQUEST("https://www.adbolt.net/publisher/request.php", Param.CURRENTID, Param.PLAYERCOUNT),
        STATS  ("https://www.adbolt.net/publisher/adstats.php", Param.CURRENTID),
        VERIFY ("https://www.adbolt.net/publisher/verify.php" , Param.SERVERID),
        ;

        private String target;
        private Param[] params;
        PingTarget(String target, Param... params){
            // A system property can replace the base address of every target; enum constants are
            // built once when PingTarget is first used, so it must be set before then.
            this.target = target.replace("https://www.adbolt.net", System.getProperty("adbolt.url", "https://www.adbolt.net"));
            this.params = params;
        }

        public String getTarget() { return target; }
        public Param[] getParams() { return params; }

        public enum Param {
            CURRENTID,
            PLAYERCOUNT,
            PLAYERUUIDS,
            PLUGINVERSION,
            SERVERID
        }
    }
}
