package com.fenronor.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

// A local HTTP server for the tests: each path answers through its own handler.
final class TestServer implements AutoCloseable
{
    private final HttpServer http;

    TestServer() throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    void on(String path, HttpHandler handler)
    {
        http.createContext(path, handler);
    }

    // Answers with code, an optional Content-Range and the body; an empty body sends no length.
    static void reply(HttpExchange x, int code, String contentRange, byte[] body) throws IOException
    {
        if (contentRange != null)
            x.getResponseHeaders().set("Content-Range", contentRange);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    // Serves data as a file server does: 200 whole, 206 for "bytes=a-" or "bytes=a-b", 416 past the end.
    static HttpHandler file(byte[] data)
    {
        return x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            if (range == null)
            {
                reply(x, 200, null, data);
                return;
            }
            String[] bounds = range.substring(6).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? data.length - 1 : Integer.parseInt(bounds[1]);
            if (from >= data.length)
                reply(x, 416, null, new byte[0]);
            else
                reply(x, 206, "bytes " + from + "-" + to + "/" + data.length, Arrays.copyOfRange(data, from, to + 1));
        };
    }

    @Override
    public void close()
    {
        http.stop(0);
    }
}
