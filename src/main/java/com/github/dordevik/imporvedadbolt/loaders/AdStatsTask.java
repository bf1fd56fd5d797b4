/*
 * Posts the server ID and the loader's ad watcher list to the adbolt stats endpoint, then relays
 * the reply's contents field to the command sender. Being a Runnable, the blocking HTTP request
 * runs on whichever thread executes it.
 */
package com.github.dordevik.imporvedadbolt.loaders;

import com.github.dordevik.improvedadbolt.Adbolt;
import com.goebl.david.Response;
import com.goebl.david.Webb;

import net.md_5.bungee.api.CommandSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to send adStats to players.
 */
class AdStatsTask implements Runnable {
    final CommandSender sender;
    final BungeeCordLoader.Command command;

    AdStatsTask(BungeeCordLoader.Command command, CommandSender sender){
        this.command = command;
        this.sender = sender;
    }

    @Override
    public void run(){
        Webb webb = Webb.create();
        Response<String> request =  webb.post("http://www.adbolt.net/publisher/adstats.php")
                .param("serverid", Adbolt.me.getServerIDNumber())
                .param("players", command.loader.getAdWatchers()).asString();

        // A non-success response gets a fixed message, and its body is not parsed.
        if(!request.isSuccess()){
            sender.sendMessage("Unable to connect.");
        }else{
            try{
                JSONObject json = new JSONObject(request.getBody());
                // When success is false, nothing is sent to the sender; a missing success or
                // contents key throws JSONException, handled below.
                if(json.getBoolean("success"))
                    sender.sendMessage(json.getString("contents"));
            }catch(JSONException ex){
                // The raw body is echoed between markers so the unreadable reply can be reported.
                sender.sendMessage(String.format("Unable to read adbolt's response!\nPlease report this message:\n%s\n<msg>%s</msg>\n>ErrorEnd<", ex.getMessage(), request.getBody()));
            }
        }
    }
}
