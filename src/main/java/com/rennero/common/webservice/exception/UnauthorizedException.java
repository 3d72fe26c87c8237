package com.rennero.common.webservice.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/** Thrown when the session has no signed-in user; answered with HTTP 401. */
public class UnauthorizedException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException() {
        super(Response.Status.UNAUTHORIZED);
    }
}
