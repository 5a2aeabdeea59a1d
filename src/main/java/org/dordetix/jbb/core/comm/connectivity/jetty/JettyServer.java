/*
 * Runs a Jetty server whose single servlet, mapped to every path, turns HTTP requests into packet
 * handling. open builds the server with a thread pool sized from the properties and a connector on
 * the port, then starts it. getLocalPort and close rely on open having run. Packets are decoded
 * and replies encoded with JettyClient's header helpers, so both ends agree on the header names.
 */
package org.dordetix.jbb.core.comm.connectivity.jetty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dordetix.jbb.core.comm.Packet;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.connectivity.ServerCallback;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.util.JbbProperties;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Jetty server with one servlet: a POST carries a packet, which the callback handles (a one-way
 * packet is answered with 204 before that); a GET is answered with the client's address as the
 * server sees it.
 */
class JettyServer implements Server {

    private final int port;
    private final ServerCallback callback;
    /**
     * This field is package-visible so HttpJettyProvider can sample its thread pool.
     */
    org.eclipse.jetty.server.Server server;
    private ServerConnector connector;

    JettyServer(int port, ServerCallback callback) {
        this.port = port;
        this.callback = callback;
    }

    @Override
    public void open() throws IOException {
        JbbProperties properties = JbbProperties.getInstance();
        // The QueuedThreadPool constructor takes the maximum thread count first, then the minimum.
        server = new org.eclipse.jetty.server.Server(new QueuedThreadPool(
                properties.getConnectivityWorkerMaxThreads(), properties.getConnectivityWorkerMinThreads()));
        connector = new ServerConnector(server);
        connector.setPort(port);
        // Address reuse lets the port be bound again soon after a previous server on it has
        // closed.
        connector.setReuseAddress(true);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new PacketServlet()), "/*");
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            // Stops whatever parts did start before the failure is reported.
            close();
            throw new IOException("Cannot start the Jetty server on port " + port, e);
        }
    }

    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot stop the Jetty server on port " + port, e);
        }
    }

    @Override
    public int getLocalPort() {
        // Returns the port actually bound. This differs from the requested one when port 0 asks
        // for any free port.
        return connector.getLocalPort();
    }

    private class PacketServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.getOutputStream().write(request.getRemoteAddr().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Packet packet = JettyClient.fromHeaders(request::getHeader, Data.wrap(request.getInputStream().readAllBytes()));
            if (!packet.shouldBeAnswered()) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                // Flushing commits the 204 to the client before the callback runs, so the sender's
                // wait ends without waiting for the handling. Anything the callback returns is
                // dropped.
                response.flushBuffer();
                callback.handle(packet);
                return;
            }
            // If the callback throws, the exception leaves the servlet before any reply header is
            // set.
            Packet reply = callback.handle(packet);
            response.setContentType(JettyClient.CONTENT_TYPE);
            JettyClient.putHeaders(reply, response::setHeader);
            byte[] body = reply.getData().getArray();
            response.setContentLength(body.length);
            response.getOutputStream().write(body);
        }
    }
}
