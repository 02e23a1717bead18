package com.vivo.unionsdk.cmd;

import org.json.JSONObject;

/**
 * A command to the vendor's app: its key and its JSON arguments.
 */
public class BaseCommand {
    private final String commandKey;
    protected final JSONObject args = new JSONObject();

    public BaseCommand(String commandKey) {
        this.commandKey = commandKey;
    }

    public String getCommandKey() {
        return commandKey;
    }

    /**
     * Serialised on each call, so arguments added later still show up.
     */
    public String getJsonArg() {
        return args.toString();
    }
}
