/*
 * The dispatcher calls checkSuccess first and then exactly one of the parse methods, whose result
 * reaches listeners as the parsed model; mimeObj may be null.
 */
package com.lanvotec.net;

/**
 * Turns a parsed response into the request's model, and tells success from failure.
 */
public interface KTNetModelParser {

    Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj);

    Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj);

    boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj);
}
