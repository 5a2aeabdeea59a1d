package org.dordetix.jbb.core.comm.connectivity.jetty;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
import org.eclipse.jetty.http.HttpFields;

/**
 * Posts each packet to the server's packet servlet; the packet's metadata travels in HTTP headers,
 * its data in the body.
 */
class JettyClient implements Client {

    static final String FROM = "JBB-From";
    static final String TO = "JBB-To";
    static final String TRANSPORT = "JBB-Transport";
    static final String ANSWER = "JBB-Answer";
    static final String TIER = "JBB-Tier";
    static final String CONTENT_TYPE = "application/octet-stream";

    private final HttpClient httpClient;
    private final String uri;
    private final int readTimeout = JbbProperties.getInstance().getReadTimeout();

    JettyClient(HttpClient httpClient, String host, int port) {
        this.httpClient = httpClient;
        this.uri = "http://" + host + ":" + port + "/";
    }

    @Override
    public Packet send(Packet packet) throws IOException, InterruptedException {
        Request request = httpClient.POST(uri)
                .header(FROM, packet.getFrom())
                .header(TO, packet.getTo())
                .header(TRANSPORT, packet.getTransportType().name())
                .header(ANSWER, String.valueOf(packet.shouldBeAnswered()))
                .header(TIER, String.valueOf(packet.getTier()))
                .content(new BytesContentProvider(CONTENT_TYPE, packet.getData().getArray()));
        ContentResponse response = exchange(request);
        if (!packet.shouldBeAnswered()) {
            return null;
        }
        HttpFields headers = response.getHeaders();
        return new Packet(headers.get(FROM), headers.get(TO), TransportType.valueOf(headers.get(TRANSPORT)),
                Data.wrap(response.getContent()), Boolean.parseBoolean(headers.get(ANSWER)), Integer.parseInt(headers.get(TIER)));
    }

    @Override
    public String resolveMyIp() throws IOException, InterruptedException {
        return exchange(httpClient.newRequest(uri)).getContentAsString();
    }

    /**
     * Sends the request and waits for the whole response, whatever its size.
     *
     * @throws IOException if the exchange fails, times out or the server answers with an error
     */
    private ContentResponse exchange(Request request) throws IOException, InterruptedException {
        FutureResponseListener listener = new FutureResponseListener(request, Integer.MAX_VALUE);
        request.send(listener);
        ContentResponse response;
        try {
            response = listener.get(readTimeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new IOException("Exchange with " + uri + " failed", e.getCause());
        } catch (TimeoutException e) {
            request.abort(e);
            throw new IOException("No answer from " + uri + " in " + readTimeout + " ms", e);
        }
        if (response.getStatus() >= 300) {
            throw new IOException(uri + " failed: " + response.getStatus() + " " + response.getContentAsString());
        }
        return response;
    }
}
