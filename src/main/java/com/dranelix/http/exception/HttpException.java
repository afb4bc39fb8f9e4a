/*
 * Unchecked exception that carries an HTTP status alongside its message.
 */
package com.dranelix.http.exception;

public class HttpException extends RuntimeException {

    private final int status;

    public HttpException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
