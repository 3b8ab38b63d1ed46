/*
 * Holds everything the dispatcher reads for one request: the URL, the method, ordered parameters,
 * the two parsers and the listeners. Callers fill it in, set both parsers, then pass it to
 * KTNetDefaultDispatcher.dispatchRequest, which uses the parsers once a response arrives.
 */
package com.lanvotec.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One HTTP request: its URL, method and parameters, how its answer is parsed, and who hears of it.
 */
public class KTNetRequest {

    public static final int HTTP_GET = 0;
    public static final int HTTP_POST = 1;

    private String mURL;
    private int mHttpMethod = HTTP_GET;
    /**
     * Insertion order is the order on the wire; adding a key a second time keeps its first
     * position but takes the new value.
     */
    private final LinkedHashMap<String, String> mParameters = new LinkedHashMap<String, String>();
    private KTNetJSONParser mMIMEDataParser;
    private KTNetModelParser mModelParser;
    /**
     * Called in the order they were added, once per completion.
     */
    private final ArrayList<KTNetRequestAdapter> mListeners = new ArrayList<KTNetRequestAdapter>();

    public void addParameter(String key, String value) {
        mParameters.put(key, value);
    }

    /**
     * Returns the live map itself, so changes made after dispatch can still reach the sending
     * thread.
     */
    public LinkedHashMap<String, String> getParameters() {
        return mParameters;
    }

    public String getURL() {
        return mURL;
    }

    public void setURL(String url) {
        mURL = url;
    }

    public int getHttpMethod() {
        return mHttpMethod;
    }

    /**
     * @param method HTTP_GET (0) or HTTP_POST (1).
     */
    public void setHttpMethod(int method) {
        mHttpMethod = method;
    }

    public KTNetJSONParser getMIMEDataParser() {
        return mMIMEDataParser;
    }

    public void setMIMEDataParser(KTNetJSONParser parser) {
        mMIMEDataParser = parser;
    }

    public KTNetModelParser getModelParser() {
        return mModelParser;
    }

    public void setModelParser(KTNetModelParser parser) {
        mModelParser = parser;
    }

    /**
     * Also the live list, which the dispatcher walks when the request completes.
     */
    public ArrayList<KTNetRequestAdapter> getListeners() {
        return mListeners;
    }

    public void addListener(KTNetRequestAdapter listener) {
        mListeners.add(listener);
    }
}
