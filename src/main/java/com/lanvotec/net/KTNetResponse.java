/*
 * Pairs one response's status code with its body text, which is empty when no stream came back.
 */
package com.lanvotec.net;

/**
 * The status code and body of one HTTP response.
 */
public class KTNetResponse {

    public final int statusCode;
    public final String body;

    public KTNetResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
