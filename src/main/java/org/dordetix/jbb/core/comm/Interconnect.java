package org.dordetix.jbb.core.comm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordetix.jbb.core.comm.policy.TransportSelectionPolicy;
import org.dordetix.jbb.core.comm.policy.TransportSelectionPolicyFactory;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Transport;
import org.dordetix.jbb.core.comm.transport.TransportFactory;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.util.JbbProperties;

/**
 * Links clients by name and carries requests and messages between them.
 * <p>
 * Every linked client gets its own {@link Uplink}; linking a client under a name that is taken
 * replaces the client linked before. Requests are handled on the sender's thread, messages on the
 * threads of the interconnect, and every item passes through the transport that the selection
 * policy (or, when favoured, the item's hint) picks for its sender and receiver. A link whose name
 * has the message buffer enabled keeps its messages until they are flushed, which a timer starts
 * through the link's drainer every drain period.
 */
public class Interconnect {

    private static final Logger LOGGER = Logger.getLogger(Interconnect.class.getName());

    private final ConcurrentMap<String, Link> links = new ConcurrentHashMap<>();
    private final ExecutorService deliveries;
    private final ScheduledExecutorService timers;
    private final TransportSelectionPolicy policy;
    private final boolean favorHints;

    Interconnect(String name) {
        JbbProperties properties = JbbProperties.getInstance();
        deliveries = Executors.newCachedThreadPool(SpecThreadFactory.newFactory(name + "-delivery", true));
        timers = Executors.newScheduledThreadPool(properties.getInterconnectTimersPoolSize(),
                SpecThreadFactory.newFactory(name + "-timer", true));
        policy = TransportSelectionPolicyFactory.getInstance(properties.getTransportSelectionPolicyType());
        favorHints = properties.isICfavorTransportHints();
    }

    /**
     * Links the client under its name and sets its uplink.
     */
    public void addLink(ConnectionClient client) {
        register(client, null);
    }

    private void register(ConnectionClient client, final MessageDrainer drainer) {
        final Link link = new Link(client);
        client.setUplink(link);
        Link old = links.put(client.getName(), link);
        if (old != null) {
            old.close();
        }
        if (link.buffer != null) {
            long period = JbbProperties.getInstance().getMessageBufferDrainPeriod();
            link.drainTask = timers.scheduleAtFixedRate(() -> {
                if (drainer != null) {
                    drainer.drain(link);
                } else {
                    link.flushMessages(0);
                }
            }, period, period, TimeUnit.MILLISECONDS);
        }
    }

    private void deregister(ConnectionClient client) {
        Link link = links.get(client.getName());
        if (link != null && link.client == client && links.remove(client.getName(), link)) {
            link.close();
        }
    }

    /**
     * Stops the threads of this interconnect and unlinks every client.
     */
    void shutdown() {
        timers.shutdownNow();
        deliveries.shutdownNow();
        links.clear();
    }

    /**
     * Passes the item through the transport picked for its sender and receiver, counting it as a
     * packet in the probe of the link that sends it.
     */
    private <T extends Transportable> T pass(Link counter, String from, String to, T item) {
        TransportType hint = favorHints ? item.getTransportHint() : null;
        TransportType type = hint != null ? hint : policy.get(from, to, false);
        String prefix = "%" + from + "%" + to + "%" + type + "%packets.";
        String payload = item.getClass().getSimpleName();
        Probe probe = counter.probe;
        probe.inc(prefix + "count");
        probe.inc(prefix + "payload.count." + payload);
        if (!type.isByte()) {
            return item;
        }
        Transport<T, Data> transport = TransportFactory.getByteTransport(type);
        Data data = transport.convertDown(item);
        int size = data.getArray().length;
        probe.add(prefix + "size", size);
        probe.add(prefix + "payload.size." + payload, size);
        return transport.convertUp(data);
    }

    private static List<Response> errors(int count, String message, Throwable cause) {
        List<Response> responses = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            responses.add(new ErrorResponse(message, cause));
        }
        return responses;
    }

    /**
     * Target and tier of buffered messages.
     */
    private record Destination(String target, int tier) {
    }

    private final class Link implements Uplink {
        private final ConnectionClient client;
        private final String name;
        private final ConcurrentMap<Destination, Queue<Message>> buffer;
        private volatile Probe probe = new EmptyProbe();
        private volatile ScheduledFuture<?> drainTask;

        Link(ConnectionClient client) {
            this.client = client;
            this.name = client.getName();
            this.buffer = JbbProperties.getInstance().isMessageBufferEnabledFor(name) ? new ConcurrentHashMap<>() : null;
        }

        void close() {
            if (drainTask != null) {
                drainTask.cancel(false);
            }
            flushMessages(0);
        }

        @Override
        public List<Response> sendRequest(String targetName, int tier, List<Request> requests) {
            Link target = links.get(targetName);
            if (target == null) {
                return errors(requests.size(), "No client " + targetName + " is linked for " + name, null);
            }
            List<Request> passed = new ArrayList<>(requests.size());
            for (Request request : requests) {
                passed.add(pass(this, name, targetName, request));
            }
            List<Response> responses;
            try {
                responses = target.client.handle(name, passed, tier, tier + 1);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, targetName + " failed to handle requests from " + name, e);
                return errors(requests.size(), targetName + " failed to handle the requests", e);
            }
            List<Response> result = new ArrayList<>(responses.size());
            for (Response response : responses) {
                result.add(response == null ? null : pass(this, targetName, name, response));
            }
            return result;
        }

        @Override
        public Response sendRequest(String targetName, int tier, Request request) {
            List<Response> responses = sendRequest(targetName, tier, Collections.singletonList(request));
            return responses.isEmpty() ? null : responses.get(0);
        }

        @Override
        public void sendMessage(String targetName, int tier, Message message) {
            sendMessage(targetName, tier, Collections.singletonList(message));
        }

        @Override
        public void sendMessage(final String targetName, final int tier, final List<Message> messages) {
            if (buffer != null) {
                buffer.computeIfAbsent(new Destination(targetName, tier), d -> new ConcurrentLinkedQueue<>()).addAll(messages);
            } else {
                deliveries.execute(() -> deliver(targetName, tier, tier, messages));
            }
        }

        private void deliver(String targetName, int currentTier, int tier, List<Message> messages) {
            Link target = links.get(targetName);
            if (target == null) {
                LOGGER.warning("No client " + targetName + " is linked, " + messages.size() + " message(s) from " + name + " dropped");
                return;
            }
            List<Message> passed = new ArrayList<>(messages.size());
            for (Message message : messages) {
                passed.add(pass(this, name, targetName, message));
            }
            try {
                target.client.handleMessage(name, passed, currentTier, tier + 1);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, targetName + " failed to handle messages from " + name, e);
            }
        }

        @Override
        public void flushMessages(int tier) {
            if (buffer == null) {
                return;
            }
            for (Map.Entry<Destination, Queue<Message>> entry : buffer.entrySet()) {
                List<Message> messages = new ArrayList<>();
                Message message;
                while ((message = entry.getValue().poll()) != null) {
                    messages.add(message);
                }
                if (!messages.isEmpty()) {
                    deliver(entry.getKey().target(), tier, entry.getKey().tier(), messages);
                }
            }
        }

        @Override
        public PreparedBatch prepareRequest(String target, int tier, Request request) {
            return new PreparedBatch(target, tier, Collections.singletonList(request));
        }

        @Override
        public PreparedBatch prepareRequests(String target, int tier, List<Request> requests) {
            return new PreparedBatch(target, tier, new ArrayList<>(requests));
        }

        @Override
        public PreparedBatch prepareMessage(String target, int tier, Message message) {
            return new PreparedBatch(target, tier, Collections.singletonList(message));
        }

        @Override
        public PreparedBatch prepareMessages(String target, int tier, List<Message> messages) {
            return new PreparedBatch(target, tier, new ArrayList<>(messages));
        }

        @Override
        public Response sendPreparedRequest(PreparedBatch batch) {
            return sendRequest(batch.target, batch.tier, (Request) batch.items.get(0));
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Response> sendPreparedRequests(PreparedBatch batch) {
            return sendRequest(batch.target, batch.tier, (List<Request>) batch.items);
        }

        @Override
        public void sendPreparedMessage(PreparedBatch batch) {
            sendMessage(batch.target, batch.tier, (Message) batch.items.get(0));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void sendPreparedMessages(PreparedBatch batch) {
            sendMessage(batch.target, batch.tier, (List<Message>) batch.items);
        }

        @Override
        public void register(ConnectionClient client) {
            Interconnect.this.register(client, null);
        }

        @Override
        public void register(ConnectionClient client, MessageDrainer drainer) {
            Interconnect.this.register(client, drainer);
        }

        @Override
        public void deregister(ConnectionClient client) {
            Interconnect.this.deregister(client);
        }

        @Override
        public void disable() {
            Interconnect.this.deregister(client);
        }

        /**
         * Clients of this interconnect are reached in process, so they have no network location.
         */
        @Override
        public Collection<LocationInfo> getLocationInfo(String clientName) {
            return Collections.emptyList();
        }

        @Override
        public void instrument(Probe probe) {
            this.probe = probe;
        }

        /**
         * The packet counters are kept up to date on every send, so there is nothing to sample.
         */
        @Override
        public void sample() {
        }
    }
}
