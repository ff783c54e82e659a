package ru.bridelix.tilemaps;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpException extends IOException {
    private final int httpCode;
    private final String httpMessage;

    public HttpException(int code, String mes) {
        httpCode = code;
        httpMessage = mes;
    }

    public HttpException(HttpURLConnection conn) {
        int code;
        String mes = "cannot get exception string from connection";
        try {
            // If the code cannot be read, it becomes 0 and the message keeps the default text.
            code = conn.getResponseCode();
            mes = conn.getResponseMessage();
        } catch (IOException e) {
            code = 0;
        }
        httpCode = code;
        httpMessage = mes;
    }

    public int getHttpCode() {
        return httpCode;
    }

    @Override
    public String getMessage() {
        return "HTTP " + httpCode + " " + httpMessage;
    }

    public String getHttpMessage() {
        return httpMessage;
    }
}
