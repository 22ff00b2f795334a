/*
 * Answers HTTP GET requests with the monitored state found at the request path; other methods get
 * the connection closed with no response. The query selects the format: exactly "format=text"
 * gives plain text, and anything else gives HTML. The decoded path is resolved from Mon.mon's root
 * state into the chosen renderer, which is finished with render and sent as a 200. An unknown path
 * gives a bare 404, and every reply closes the connection once it is written.
 */
package com.braroria.monitoring.server;

import com.braroria.monitoring.Mon;
import com.braroria.monitoring.rendering.HtmlRenderer;
import com.braroria.monitoring.rendering.StatusRenderer;
import com.braroria.monitoring.rendering.TextRenderer;
import com.braroria.monitoring.state.MonitoredPathNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class MonitoringRequestHandler extends SimpleChannelHandler {
    private Mon mMon;

    public MonitoringRequestHandler(Mon mon) {
        mMon = mon;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        final HttpRequest request = (HttpRequest) e.getMessage();

        if (!request.getMethod().getName().equals("GET")) {
            // The connection is closed without sending any response.
            e.getChannel().close();
        } else {
            // The request URI holds only the path and query, so a placeholder host is prepended to
            // let java.net.URL split them. The path and query are decoded after parsing.
            URL url = new URL("http://localhost" + request.getUri());
            final String query = url.getQuery() == null ? null : decodeComponent(url.getQuery());
            boolean isText;
            // The whole decoded query must match, so "format=text&x=1" is served as HTML.
            if (query != null && query.equals("format=text")) {
                isText = true;
            } else {
                isText = false;
            }
            String contentType;
            StatusRenderer renderer;
            if (isText) {
                contentType = "text/plain";
                renderer = new TextRenderer();
            } else {
                contentType = "text/html";
                renderer = new HtmlRenderer();
            }

            try {
                // The path is decoded before lookup, so "/a%20b" looks up "/a b".
                StatusRenderer r = Mon.mon.getRootState().fetch(decodeComponent(url.getPath()), renderer);
                // render must come before toString so the HTML output gets its closing tags.
                r.render();
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.OK);
                response.setHeader("Content-Type", contentType);
                response.setContent(ChannelBuffers.wrappedBuffer(r.toString().getBytes()));
                final ChannelFuture f = e.getChannel().write(response);
                // The CLOSE listener closes the connection after the write completes, so each
                // connection serves one request.
                f.addListener(ChannelFutureListener.CLOSE);
            } catch (MonitoredPathNotFoundException e1) {
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.NOT_FOUND);
                // The 404 carries no body.
                e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    // Percent-decodes a URI component, keeping '+' and any '%' not followed by two hex digits as-is.
    private static String decodeComponent(String s) throws UnsupportedEncodingException {
        // Example: "a+b%zz%41" becomes "a+b%25zz%41" before decoding and "a+b%zzA" after it, so a
        // literal plus and a stray percent survive.
        return URLDecoder.decode(
                s.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // After the default handling, the cause is printed and the connection closed so a failed
        // request does not leave it open.
        super.exceptionCaught(ctx, e);
        e.getCause().printStackTrace();
        e.getChannel().close();
    }
}
