/*
 * Sends packets and IP lookups over HTTP with the shared Jetty client. A packet is POSTed to the
 * server's root URI, with its data as the body and its metadata in five JBB-* headers. putHeaders
 * and fromHeaders form a matching pair that the server side also uses. Every request goes through
 * exchange, which waits up to the read timeout for the full response. It turns failures, timeouts
 * and status codes of 300 or above into IOException.
 */
package org.dordetix.jbb.core.comm.connectivity.jetty;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.util.JbbProperties;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.FutureResponseListener;

/**
 * Posts each packet to the server's packet servlet; the packet's metadata travels in HTTP headers,
 * its data in the body.
 */
class JettyClient implements Client {

    private static final String FROM = "JBB-From";
    private static final String TO = "JBB-To";
    private static final String TRANSPORT = "JBB-Transport";
    private static final String ANSWER = "JBB-Answer";
    private static final String TIER = "JBB-Tier";
    static final String CONTENT_TYPE = "application/octet-stream";

    private final HttpClient httpClient;
    private final String uri;
    /**
     * The timeout is read from the properties once, when the client is built.
     */
    private final int readTimeout = JbbProperties.getInstance().getReadTimeout();

    JettyClient(HttpClient httpClient, String host, int port) {
        this.httpClient = httpClient;
        this.uri = "http://" + host + ":" + port + "/";
    }

    @Override
    public Packet send(Packet packet) throws IOException, InterruptedException {
        Request request = httpClient.POST(uri)
                .content(new BytesContentProvider(CONTENT_TYPE, packet.getData().getArray()));
        putHeaders(packet, request::header);
        ContentResponse response = exchange(request);
        // The status was already checked in exchange, so a one-way packet still fails on an error
        // status. Its response body is ignored.
        if (!packet.shouldBeAnswered()) {
            return null;
        }
        return fromHeaders(response.getHeaders()::get, Data.wrap(response.getContent()));
    }

    /**
     * Puts the metadata of the packet into HTTP headers.
     */
    static void putHeaders(Packet packet, BiConsumer<String, String> header) {
        header.accept(FROM, packet.getFrom());
        header.accept(TO, packet.getTo());
        header.accept(TRANSPORT, packet.getTransportType().name());
        header.accept(ANSWER, String.valueOf(packet.shouldBeAnswered()));
        header.accept(TIER, String.valueOf(packet.getTier()));
    }

    /**
     * The packet of the data whose metadata the HTTP headers hold.
     */
    static Packet fromHeaders(Function<String, String> header, Data data) {
        // A missing answer header parses as false. A missing or non-numeric tier throws
        // NumberFormatException, and a transport name that is not a TransportType constant makes
        // valueOf throw.
        return new Packet(header.apply(FROM), header.apply(TO), TransportType.valueOf(header.apply(TRANSPORT)),
                data, Boolean.parseBoolean(header.apply(ANSWER)), Integer.parseInt(header.apply(TIER)));
    }

    @Override
    public String resolveMyIp() throws IOException, InterruptedException {
        // A request with no method set goes out as GET, which the server answers with the client's
        // address as text.
        return exchange(httpClient.newRequest(uri)).getContentAsString();
    }

    /**
     * Sends the request and waits for the whole response, whatever its size.
     *
     * @throws IOException if the exchange fails, times out or the server answers with an error
     */
    private ContentResponse exchange(Request request) throws IOException, InterruptedException {
        // Integer.MAX_VALUE as the buffer limit lets a response of any size be collected in full.
        FutureResponseListener listener = new FutureResponseListener(request, Integer.MAX_VALUE);
        request.send(listener);
        ContentResponse response;
        try {
            response = listener.get(readTimeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new IOException("Exchange with " + uri + " failed", e.getCause());
        } catch (TimeoutException e) {
            // Aborting stops the request from carrying on after the caller has given up on it.
            request.abort(e);
            throw new IOException("No answer from " + uri + " in " + readTimeout + " ms", e);
        }
        // For example, the 204 that answers a one-way packet passes, while a 500 throws with its
        // body text in the message.
        if (response.getStatus() >= 300) {
            throw new IOException(uri + " failed: " + response.getStatus() + " " + response.getContentAsString());
        }
        return response;
    }
}
