/*
 * Answers a Request, matched to it by requestId copied from the request's id. init leaves result
 * and error null, and fail sets only error.
 */
package com.almeza.rpc.common.messages;

import lombok.Data;

/**
 * <p>
 * 响应
 * </p>
 */
@Data
public class Response implements Message {

    private Long requestId;
    private Object result;
    private String error;

    public static Response init(Request request) {
        Response response = new Response();
        response.setRequestId(request.getId());
        return response;
    }

    public static Response fail(Request request, String error) {
        Response response = init(request);
        response.setError(error);
        return response;
    }
}
