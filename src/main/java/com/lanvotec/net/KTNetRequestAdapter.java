package com.lanvotec.net;

/**
 * Hears that a request is complete; override what is needed.
 */
public class KTNetRequestAdapter {

    /**
     * @param responseModel the response as its MIME data parser read it
     * @param parsedModel what the model parser made of it
     */
    public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseModel,
            Object parsedModel) {
    }
}
