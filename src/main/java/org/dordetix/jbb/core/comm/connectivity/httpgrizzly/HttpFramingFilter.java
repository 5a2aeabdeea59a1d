/*
 * Translates between HTTP messages and raw frame bytes. On read, the body buffer replaces the HTTP
 * content as the message, and a server also records the request header on the connection. On
 * write, a server builds its reply from the recorded request's response with status 200. A client
 * instead builds a fresh POST to / whose Host header is the peer's host and port. Either way, the
 * frame goes out as one final content chunk.
 */
package org.dordetix.jbb.core.comm.connectivity.httpgrizzly;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.attributes.Attribute;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpHeader;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.Protocol;
import org.glassfish.grizzly.http.util.Header;

/**
 * Carries the encoded frames in HTTP bodies: a client posts each frame, a server answers the last
 * request read on the connection with its reply frame. Sits between the HTTP codec and the frame
 * codec, and hands the body bytes read on to the frame codec.
 */
class HttpFramingFilter extends BaseFilter {

    private static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Holds the latest request read on a connection, and each read overwrites it. A server write
     * needs a request to have been read earlier on the same connection.
     */
    private static final Attribute<HttpRequestPacket> REQUEST =
            Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute(HttpFramingFilter.class.getName() + ".request");

    private final boolean server;

    HttpFramingFilter(boolean server) {
        this.server = server;
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        HttpContent content = ctx.getMessage();
        if (server) {
            REQUEST.set(ctx.getConnection(), (HttpRequestPacket) content.getHttpHeader());
        }
        ctx.setMessage(content.getContent());
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        Buffer body = ctx.getMessage();
        HttpHeader header;
        if (server) {
            HttpResponsePacket response = REQUEST.get(ctx.getConnection()).getResponse();
            response.setStatus(200);
            header = response;
        } else {
            InetSocketAddress peer = (InetSocketAddress) ctx.getConnection().getPeerAddress();
            header = HttpRequestPacket.builder()
                    .method(Method.POST)
                    .uri("/")
                    .protocol(Protocol.HTTP_1_1)
                    .header(Header.Host, peer.getHostString() + ":" + peer.getPort())
                    .build();
        }
        header.setContentType(CONTENT_TYPE);
        // The content length is the number of bytes remaining in the frame buffer, so the buffer
        // has to arrive positioned at the start of the frame.
        header.setContentLength(body.remaining());
        ctx.setMessage(HttpContent.builder(header).content(body).last(true).build());
        return ctx.getInvokeAction();
    }
}
