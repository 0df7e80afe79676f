/*
 * Wraps the parsed Response that each ServiceClient call returns; ServiceTask subclasses store it
 * and receive it in onResponse.
 */
package com.zenrozo.android.service.client;

import com.zenrozo.android.service.entity.Response;

public class ServiceResponse {

    private final Response response;

    public ServiceResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
