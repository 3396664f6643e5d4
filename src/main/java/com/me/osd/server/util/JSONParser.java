package com.me.osd.server.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the org.json objects made by JSONCreator into the plain collections the processors
 * read: a JSON object becomes a Hashtable, an array an ArrayList, a whole number a Long, any other
 * number a Double, and true/false a Boolean. Strings stay strings. A Hashtable holds no null, so
 * a key whose value is JSON null is left out (containsKey is then false); in an array a JSON null
 * becomes a null element.
 */
public class JSONParser
{
    private static JSONParser jsonParser = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    private JSONParser()
    {
    }

    /**
     * Synchronized, so only one instance is ever created.
     */
    public synchronized static JSONParser getInstance()
    {
        if (jsonParser == null)
        {
            jsonParser = new JSONParser();
        }
        return jsonParser;
    }

    /**
     * True when the text is one complete JSON object or array; never throws.
     */
    public boolean isValidJSONString(String jsonString)
    {
        try
        {
            // Any exception, not only JSONException, counts as invalid text.
            JSONCreator.getInstance().getJson(jsonString);
            return true;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.INFO, "Given string is not a valid JSON : {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Puts every member of the JSON object into the given table and returns that same table. The
     * top-level value must be a JSONObject; anything else throws JSONException.
     */
    public Hashtable<String, Object> parseJson(Object json, Hashtable<String, Object> parsedHash)
    {
        if (!(json instanceof JSONObject))
        {
            // The message names the class received, or null.
            throw new JSONException("JSON to parse is not a JSON object : " + (json == null ? null : json.getClass().getName()));
        }
        // With no table given, a new one is filled and returned.
        if (parsedHash == null)
        {
            parsedHash = new Hashtable<String, Object>();
        }
        JSONObject jsonObject = (JSONObject) json;
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = toPlainValue(jsonObject.get(key));
            // Hashtable.put throws on null, so JSON null is skipped. In a table passed in, an
            // existing entry under that key then keeps its old value, while any other value
            // overwrites it.
            if (value != null)
            {
                parsedHash.put(key, value);
            }
        }
        return parsedHash;
    }

    private ArrayList<Object> parseJsonArray(JSONArray jsonArray)
    {
        ArrayList<Object> parsedList = new ArrayList<Object>();
        for (int index = 0; index < jsonArray.length(); index++)
        {
            // ArrayList takes null, so JSON null stays as a null element and positions are kept.
            parsedList.add(toPlainValue(jsonArray.get(index)));
        }
        return parsedList;
    }

    private Object toPlainValue(Object value)
    {
        if (value == null || JSONObject.NULL.equals(value))
        {
            return null;
        }
        if (value instanceof JSONObject)
        {
            // Each nested object gets its own new table.
            return parseJson(value, new Hashtable<String, Object>());
        }
        if (value instanceof JSONArray)
        {
            return parseJsonArray((JSONArray) value);
        }
        // All integer types widen to Long, so callers can always cast to Long, e.g. 5 becomes 5L.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
        {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof BigInteger)
        {
            BigInteger bigInteger = (BigInteger) value;
            // Fewer than 64 bits fits a long. 2^63 has bitLength 64 and stays a BigInteger, the
            // one whole number that is not a Long.
            return bigInteger.bitLength() < 64 ? Long.valueOf(bigInteger.longValue()) : bigInteger;
        }
        if (value instanceof BigDecimal || value instanceof Float || value instanceof Double)
        {
            // BigDecimal becomes a double and may lose digits, e.g. a value with 20 significant
            // digits is rounded.
            return Double.valueOf(((Number) value).doubleValue());
        }
        // Strings and Booleans pass through as they are.
        return value;
    }
}
