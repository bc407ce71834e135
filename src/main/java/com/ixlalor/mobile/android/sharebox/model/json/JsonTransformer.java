/*
 * Wraps one Gson instance, configured with the ISO 8601 date adapter and the field exclusion
 * strategy, and offers three conversions: stream to object, string to object, and object to JSON
 * string. Null or blank input yields null instead of an error, and Gson's JsonParseException is
 * wrapped in the checked JsonTransformerException.
 */
package com.ixlalor.mobile.android.sharebox.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class JsonTransformer {

    private final GsonBuilder gsonBuilder;

    private final Gson gson;

    public JsonTransformer() {
        gsonBuilder = new GsonBuilder();
        // add adapters if any
        gsonBuilder.registerTypeAdapter(Date.class, new ISO8601DateAdapter());
        // Registered for serialization only, so fields marked ExcludeFromSerialization are still
        // filled when reading JSON.
        gsonBuilder.addSerializationExclusionStrategy(new ShareboxSerializationExclusionStrategy());

        gson = gsonBuilder.create();
    }

    /**
     * Reads json from the stream and always closes it.
     */
    public <T> T transform(InputStream httpInputStream, TypeToken<T> token) throws JsonTransformerException {
        if (httpInputStream == null) {
            IoUtils.closeSilently(httpInputStream);
            return null;
        }

        try {
            // The reader uses the platform default charset, and the stream is closed in finally
            // whether parsing succeeds or throws.
            return gson.fromJson(new InputStreamReader(httpInputStream), token.getType());
        } catch (JsonParseException e) {
            throw new JsonTransformerException("error while transforming " + httpInputStream + " into bean class "
                    + token, e);
        } finally {
            IoUtils.closeSilently(httpInputStream);
        }
    }

    /**
     * Method used to unserialize list, collection or map
     * 
     * @param stringToParse
     * @param token
     * @return
     * @throws JsonTransformerException
     */
    public <T> T transform(String stringToParse, TypeToken<T> token) throws JsonTransformerException {

        try {
            // Whitespace-only input counts as empty, so "  " returns null rather than reaching
            // Gson.
            if (stringToParse == null || "".equals(stringToParse.trim())) {
                return null;
            }

            return gson.fromJson(stringToParse, token.getType());
        } catch (JsonParseException e) {
            throw new JsonTransformerException("error while transforming " + stringToParse + " into bean class "
                    + token, e);
        }
    }

    /**
     * Returns null for a null bean, where Gson itself would produce the text null.
     */
    public <T> String transform(T bean) throws JsonTransformerException {
        if (bean == null) {
            return null;
        }
        try {
            return gson.toJson(bean);
        } catch (JsonParseException e) {
            throw new JsonTransformerException("error while transforming bean " + bean + " into json string", e);
        }
    }

}
