/*
 * Carries the outcome of one ping to the server: how far the call got (status), the server's own
 * verdict (success), the raw body and its contents text, the round-trip time and, for REQUEST
 * pings, the viewers counted.
 */
package com.github.dordevik.adbolt;

import java.util.List;
import java.util.UUID;

public class Result {

    /**
     * Fields are package-private and filled by pingAB in the same package; until then status is
     * null, ping is -1, and uuids stays null unless the target sends PLAYERCOUNT.
     */
    boolean success = false;
    String abResponse = "";
    String content = "";
    Status status = null;
    long ping = -1;
    Adbolt.PingTarget target = null;
    List<UUID> uuids = null;

    Result(Adbolt.PingTarget target) { this.target = target; }

    public Status getStatus() { return status; }
    public boolean isSuccess() {return success; }
    public String getAbResponse() {return abResponse; }
    public String getContent() {return content; }
    public long getPing() {return ping; }
    public List<UUID> getUuids() {return uuids; }
    public Adbolt.PingTarget getTarget() {return target; }

    /**
     * Setters return this so pingAB can set a status and return the Result in one statement.
     */
    Result setStatus(Status status) { this.status = status; return this;}
    Result setSuccess(boolean success) { this.success = success; return this;}
    Result setAbResponse(String abResponse) { this.abResponse = abResponse; return this;}
    Result setContent(String content) { this.content = content; return this;}
    Result setTarget(Adbolt.PingTarget target) { this.target = target; return this;}
    Result setUuids(List<UUID> uuids) { this.uuids = uuids; return this;}

    public static enum Status {
        SUCCESS,
        FAILED,
        FAILEDTOCONNECT,
        FAILEDTOREAD,
        ADBOLTSERVERERROR,
        INVALIDSERVERID
    }

}
