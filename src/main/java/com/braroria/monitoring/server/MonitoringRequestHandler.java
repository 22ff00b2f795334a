package com.braroria.monitoring.server;

import com.braroria.monitoring.Mon;
import com.braroria.monitoring.rendering.HtmlRenderer;
import com.braroria.monitoring.rendering.StatusRenderer;
import com.braroria.monitoring.rendering.TextRenderer;
import com.braroria.monitoring.state.MonitoredPathNotFoundException;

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

        // Only GET is served. Any other method closes the connection with no response.
        if (!request.getMethod().getName().equals("GET")) {
            e.getChannel().close();
        } else {
            // The request URI holds only the path and query, so a placeholder host is prepended to
            // let java.net.URL split them. Decoding happens before parsing.
            final String decoded = URLDecoder.decode("http://localhost" + request.getUri(), "UTF-8");
            URL url = new URL(decoded);
            boolean isText;
            // Text output is chosen only for the exact query "format=text". Any other or
            // additional parameter gives HTML.
            if (url.getQuery() != null && url.getQuery().equals("format=text")) {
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
                // The path is resolved against the state tree. If nothing matches, the exception
                // below turns it into a 404.
                StatusRenderer r = Mon.mon.getRootState().fetch(url.getPath(), renderer);
                r.render();
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.OK);
                response.setHeader("Content-Type", contentType);
                response.setContent(ChannelBuffers.wrappedBuffer(r.toString().getBytes()));
                final ChannelFuture f = e.getChannel().write(response);
                // Each connection serves one request: the channel is closed once the write
                // completes.
                f.addListener(ChannelFutureListener.CLOSE);
            } catch (MonitoredPathNotFoundException e1) {
                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.NOT_FOUND);
                // The 404 response has no body.
                e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // The cause is printed and the connection closed.
        super.exceptionCaught(ctx, e);
        e.getCause().printStackTrace();
        e.getChannel().close();
    }
}
