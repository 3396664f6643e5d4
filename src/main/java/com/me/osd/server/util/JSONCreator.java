package com.me.osd.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns the JSON text that agents, distribution servers and queue files carry into org.json
 * objects. Callers cast the result to JSONObject or hand it on to JSONParser.
 */
public class JSONCreator
{
    private static JSONCreator jsonCreator = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    private JSONCreator()
    {
    }

    /**
     * Synchronized, so only one instance is ever created.
     */
    public synchronized static JSONCreator getInstance()
    {
        if (jsonCreator == null)
        {
            jsonCreator = new JSONCreator();
        }
        return jsonCreator;
    }

    /**
     * Returns a JSONObject for text starting with '{' and a JSONArray for text starting with '['.
     * Anything else, including null, empty text or trailing text after the value, throws
     * JSONException.
     */
    public Object getJson(String jsonString)
    {
        try
        {
            if (jsonString == null)
            {
                throw new JSONException("JSON string is null");
            }
            JSONTokener tokener = new JSONTokener(jsonString.trim());
            // nextClean skips whitespace, and back() returns the bracket for the constructor to
            // read. Empty text yields 0, which goes to the syntax error.
            char firstChar = tokener.nextClean();
            tokener.back();
            Object json;
            if (firstChar == '{')
            {
                json = new JSONObject(tokener);
            }
            else if (firstChar == '[')
            {
                json = new JSONArray(tokener);
            }
            else
            {
                throw tokener.syntaxError("A JSON text must begin with '{' or '['");
            }
            // Only whitespace may follow the value, so "{}x" fails; 0 means end of text.
            if (tokener.nextClean() != 0)
            {
                throw tokener.syntaxError("Unexpected text after the JSON value");
            }
            return json;
        }
        catch (JSONException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while creating JSON : ", e);
            // Rethrown after logging; JSONException is unchecked, so callers are not forced to
            // catch it.
            throw e;
        }
    }
}
