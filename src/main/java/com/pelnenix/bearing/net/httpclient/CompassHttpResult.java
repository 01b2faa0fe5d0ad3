package com.pelnenix.bearing.net.httpclient;

/**
 * The outcome of a request: an error, or the parsed JSON answer.
 */
public class CompassHttpResult {

    private final Exception error;
    private final Result result;

    CompassHttpResult(Exception error, Object object) {
        this.error = error;
        this.result = error == null ? new Result(object) : null;
    }

    /**
     * Not null when the request failed, its status was not 2xx or its body was not JSON.
     */
    public Exception getError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    /**
     * The answer's body.
     */
    public static class Result {

        private final Object object;

        Result(Object object) {
            this.object = object;
        }

        /**
         * A JSONArray or a JSONObject.
         */
        public Object getObject() {
            return object;
        }
    }
}
