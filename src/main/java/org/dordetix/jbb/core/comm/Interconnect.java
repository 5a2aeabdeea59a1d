package org.dordetix.jbb.core.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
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

import org.dordetix.jbb.core.comm.connectivity.Client;
import org.dordetix.jbb.core.comm.connectivity.ConnectivityFactory;
import org.dordetix.jbb.core.comm.connectivity.Server;
import org.dordetix.jbb.core.comm.message.CompositeMessage;
import org.dordetix.jbb.core.comm.policy.TransportSelectionPolicy;
import org.dordetix.jbb.core.comm.policy.TransportSelectionPolicyFactory;
import org.dordetix.jbb.core.comm.requests.CompositeRequest;
import org.dordetix.jbb.core.comm.requests.LookupRequest;
import org.dordetix.jbb.core.comm.requests.RegisterRequest;
import org.dordetix.jbb.core.comm.response.CompositeResponse;
import org.dordetix.jbb.core.comm.response.LookupResponse;
import org.dordetix.jbb.core.comm.transport.Data;
import org.dordetix.jbb.core.comm.transport.Transport;
import org.dordetix.jbb.core.comm.transport.TransportFactory;
import org.dordetix.jbb.core.comm.transport.TransportType;
import org.dordetix.jbb.core.probe.EmptyProbe;
import org.dordetix.jbb.core.probe.Probe;
import org.dordetix.jbb.core.threadpools.SpecThreadFactory;
import org.dordetix.jbb.core.tx.response.ErrorResponse;
import org.dordetix.jbb.core.tx.response.OkResponse;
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
 * <p>
 * Every interconnect also has a server: the master's on the controller host and port, a slave's on
 * a free port. A slave registers the names linked to it with the master and looks up at the master
 * the names linked to neither. Items for a client of another interconnect go to that interconnect's
 * server in one packet per batch, through the byte transport picked for crossing interconnects.
 */
public class Interconnect {

    private static final Logger LOGGER = Logger.getLogger(Interconnect.class.getName());

    /**
     * One link per name. Linking a taken name replaces the entry and closes the old link.
     */
    private final ConcurrentMap<String, Link> links = new ConcurrentHashMap<>();
    /**
     * Runs unbuffered message deliveries, so sendMessage returns before the receiver handles them.
     */
    private final ExecutorService deliveries;
    /**
     * Runs the periodic drain tasks of buffered links.
     */
    private final ScheduledExecutorService timers;
    private final TransportSelectionPolicy policy;
    private final boolean favorHints;

    private final String icName;
    private final boolean master;
    private final LocationInfo masterLocation;
    private final ConnectivityFactory connectivity = new ConnectivityFactory();
    private final Server server;
    /**
     * One connectivity client per remote interconnect, created on first send and reused
     * afterwards.
     */
    private final ConcurrentMap<LocationInfo, Client> clients = new ConcurrentHashMap<>();
    /**
     * On the master, where the names linked to the slaves live; on a slave, where the names it
     * looked up live. Names found nowhere are not kept, so they are looked up again.
     */
    private final ConcurrentMap<String, LocationInfo> locations = new ConcurrentHashMap<>();
    /**
     * Names linked to this slave that the master has not taken yet.
     */
    private final Set<String> unregistered = ConcurrentHashMap.newKeySet();
    /**
     * Set on the master in the constructor; on a slave it is set on first need. Volatile so other
     * threads see it once set.
     */
    private volatile LocationInfo location;

    Interconnect(String name, boolean master) {
        JbbProperties properties = JbbProperties.getInstance();
        this.icName = name;
        this.master = master;
        // Both kinds need it: the master listens there, and a slave dials it.
        masterLocation = new LocationInfo(properties.getControllerHostname(), properties.getControllerPort());
        deliveries = Executors.newCachedThreadPool(SpecThreadFactory.newFactory(name + "-delivery", true));
        timers = Executors.newScheduledThreadPool(properties.getInterconnectTimersPoolSize(),
                SpecThreadFactory.newFactory(name + "-timer", true));
        policy = TransportSelectionPolicyFactory.getInstance(properties.getTransportSelectionPolicyType());
        favorHints = properties.isICfavorTransportHints();
        // Port 0 lets a slave's server take any free port. The master listens on the controller
        // port that slaves dial.
        server = connectivity.getServer(master ? masterLocation.getPort() : 0, this::receive);
        try {
            server.open();
        } catch (IOException e) {
            // Stops the pools already started and closes the server before failing, so a failed
            // construction leaves no threads behind.
            shutdown();
            throw new IllegalStateException("Cannot open the server of " + name + " on port " + (master ? masterLocation.getPort() : 0), e);
        }
        // A slave learns its own address only later, from the master, in location().
        if (master) {
            location = masterLocation;
        }
    }

    /**
     * Links the client under its name and sets its uplink.
     */
    public void addLink(ConnectionClient client) {
        register(client, null, null);
    }

    private void register(ConnectionClient client, final MessageDrainer drainer, Link carrier) {
        final Link link = new Link(client, carrier);
        // The client gets its uplink before its name becomes reachable through links.
        client.setUplink(link);
        // Linking a taken name closes the previous link, which cancels its drain task and flushes
        // what it had buffered.
        Link old = links.put(client.getName(), link);
        if (old != null) {
            old.close();
        }
        if (!master) {
            // Queued first, so a name the master cannot take now is sent again before the next
            // look-up.
            unregistered.add(client.getName());
            registerAtMaster();
        }
        // Only links whose name has buffering enabled get a drain task; its first run comes one
        // period after linking.
        if (link.buffer != null) {
            long period = JbbProperties.getInstance().getMessageBufferDrainPeriod();
            link.drainTask = timers.scheduleAtFixedRate(() -> {
                // With no drainer, buffered messages are flushed at tier 0.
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
        // Unlinks only while the name still maps to this very client's link. A client already
        // replaced under its name leaves the newer link in place.
        if (link != null && link.client == client && links.remove(client.getName(), link)) {
            link.close();
        }
    }

    /**
     * Stops the threads of this interconnect and unlinks every client.
     */
    void shutdown() {
        // Timers stop first, so no drain task keeps flushing while the delivery pool stops.
        timers.shutdownNow();
        deliveries.shutdownNow();
        // Clears without closing the links, so their buffered messages are not flushed.
        links.clear();
        if (server != null) {
            server.close();
        }
        connectivity.shutdown();
    }

    /**
     * Where this interconnect's server is reached; a slave asks the master for its own address.
     */
    private LocationInfo location() throws IOException, InterruptedException {
        // On the master this is set in the constructor, so the master never asks itself.
        if (location == null) {
            // The host is the address the master sees for this slave; the port is the free port
            // the server opened.
            location = new LocationInfo(client(masterLocation).resolveMyIp(), server.getLocalPort());
        }
        return location;
    }

    private Client client(LocationInfo where) {
        // computeIfAbsent creates at most one client per location.
        return clients.computeIfAbsent(where, w -> connectivity.getClient(w.getHost(), w.getPort()));
    }

    /**
     * Tells the master the names linked to this slave that it does not know yet. If the master
     * cannot be reached, the names are told again before the next look-up.
     */
    private void registerAtMaster() {
        try {
            // A name is removed only after its registration went through. An IOException ends the
            // loop and keeps that name and the rest for the next try.
            for (String name : unregistered) {
                send(new EmptyProbe(), masterLocation, icName, name, 0, new RegisterRequest(name, location()), true);
                unregistered.remove(name);
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, icName + " cannot register its clients with the master at " + masterLocation, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Where the client of the given name, not linked here, lives; null if nowhere known.
     */
    private LocationInfo locate(String name) throws IOException, InterruptedException {
        LocationInfo where = locations.get(name);
        // The master learns every slave's names, so a miss there means the name is linked nowhere.
        // The master never looks up at itself.
        if (where != null || master) {
            return where;
        }
        // Pending registrations go first, as promised to the master before any look-up.
        registerAtMaster();
        where = ((LookupResponse) send(new EmptyProbe(), masterLocation, icName, name, 0, new LookupRequest(name), true)).getLocationInfo();
        // Misses are not cached, so a name linked elsewhere later is found on a later look-up.
        if (where != null) {
            locations.put(name, where);
        }
        return where;
    }

    /**
     * Sends the item in a packet to the interconnect at the location and returns the item answered,
     * or null for a one-way item.
     */
    private Object send(Probe probe, LocationInfo where, String from, String to, int tier, Transportable item, boolean answer)
            throws IOException, InterruptedException {
        // remote is true here, so the transport picked is always a byte transport.
        TransportType type = select(from, to, item, true);
        Transport<Transportable, Data> transport = TransportFactory.getByteTransport(type);
        Data data = transport.convertDown(item);
        // Counted before sending, so a packet that fails to send is still counted.
        count(probe, from, to, type, item, data.getArray().length);
        Packet reply;
        try {
            reply = client(where).send(new Packet(from, to, type, data, answer, tier));
        } catch (IOException e) {
            if (!master) {
                // Only a slave drops the cached location, and only if it still maps to this one,
                // so the next look-up asks the master again. The master keeps registrations.
                locations.remove(to, where);
            }
            throw e;
        }
        // The reply is decoded with the transport it names; receive always replies with the
        // request's own transport.
        return reply == null ? null : TransportFactory.getByteTransport(reply.getTransportType()).convertUp(reply.getData());
    }

    /**
     * Handles a packet that another interconnect sent to this one's server.
     */
    private Packet receive(Packet packet) {
        Transport<Object, Data> transport = TransportFactory.getByteTransport(packet.getTransportType());
        Object reply = answer(packet.getFrom(), packet.getTo(), packet.getTier(), transport.convertUp(packet.getData()));
        // From and to are swapped for the reply. A one-way item gets empty data, and a reply never
        // asks for an answer.
        return new Packet(packet.getTo(), packet.getFrom(), packet.getTransportType(),
                reply == null ? Data.empty() : transport.convertDown(reply), false, packet.getTier());
    }

    private Object answer(String from, String to, int tier, Object item) {
        // Only slaves send registrations and look-ups, so these reach only the master.
        if (item instanceof RegisterRequest) {
            RegisterRequest request = (RegisterRequest) item;
            locations.put(request.getName(), request.getLocationInfo());
            return new OkResponse();
        }
        if (item instanceof LookupRequest) {
            String name = ((LookupRequest) item).getName();
            // A name linked here is answered with this interconnect's location; otherwise with
            // where a slave registered it, or null.
            return new LookupResponse(name, links.containsKey(name) ? location : locations.get(name));
        }
        Link target = links.get(to);
        if (item instanceof CompositeMessage) {
            List<Message> messages = ((CompositeMessage) item).getMessages();
            // Messages for an unlinked name are logged and dropped, and the sender hears nothing.
            if (target == null) {
                LOGGER.warning("No client " + to + " is linked, " + messages.size() + " message(s) from " + from + " dropped");
            } else {
                // The sender's tier serves as both current and target tier; takeMessages hands
                // tier + 1 to the client.
                target.takeMessages(from, messages, tier, tier);
            }
            return null;
        }
        // Anything else must be a CompositeRequest; any other type fails with ClassCastException.
        List<Request> requests = ((CompositeRequest) item).getRequests();
        // An unlinked target still yields one ErrorResponse per request, so the sender's list
        // lines up.
        return new CompositeResponse(target == null
                ? ErrorResponse.listOf(requests.size(), "No client " + to + " is linked for " + from, null)
                : target.take(from, requests, tier));
    }

    /**
     * The transport for items from one client to another: the item's hint if hints are favoured,
     * else the policy's choice; between interconnects never PLAIN; serialization instead of XML for
     * what cannot go over XML.
     */
    private TransportType select(String from, String to, Transportable item, boolean remote) {
        // Hints are read only when favoured; a null hint falls back to the policy.
        TransportType hint = favorHints ? item.getTransportHint() : null;
        TransportType type = hint != null ? hint : policy.get(from, to, remote);
        if (type.isXml() && !xmlCapable(item)) {
            // The name with XML replaced by SERIALIZED must exist in TransportType, or valueOf
            // throws IllegalArgumentException.
            type = TransportType.valueOf(type.name().replace("XML", "SERIALIZED"));
        }
        // Across interconnects only bytes can travel, so a non-byte choice becomes SERIALIZED.
        return remote && !type.isByte() ? TransportType.SERIALIZED : type;
    }

    /**
     * Whether the item, or every item of a batch, can go over XML: infrastructure and reporter
     * payloads cannot.
     */
    private static boolean xmlCapable(Object item) {
        List<?> batch = item instanceof CompositeRequest ? ((CompositeRequest) item).getRequests()
                : item instanceof CompositeMessage ? ((CompositeMessage) item).getMessages() : null;
        if (batch != null) {
            // A batch can go over XML only if every item can; an empty batch counts as capable.
            return batch.stream().allMatch(Interconnect::xmlCapable);
        }
        String name = item.getClass().getName();
        // Decided by package name: any class under a package segment named infra or reporter is
        // excluded.
        return !name.contains(".infra.") && !name.contains(".reporter.");
    }

    /**
     * Counts a packet and its payload; a size below zero is not counted.
     */
    private static void count(Probe probe, String from, String to, TransportType type, Object item, int size) {
        // Keys take the form %from%to%TYPE%packets.*. For example, from a to b over a type named
        // T, the count key is %a%b%T%packets.count.
        String prefix = "%" + from + "%" + to + "%" + type + "%packets.";
        String payload = item.getClass().getSimpleName();
        probe.inc(prefix + "count");
        probe.inc(prefix + "payload.count." + payload);
        // pass uses -1 for non-byte transports, where there are no bytes to measure.
        if (size >= 0) {
            probe.add(prefix + "size", size);
            probe.add(prefix + "payload.size." + payload, size);
        }
    }

    /**
     * Passes the item through the transport picked for its sender and receiver, counting it as a
     * packet in the probe of the carrier of the link that sends it.
     */
    private <T extends Transportable> T pass(Link counter, String from, String to, T item) {
        TransportType type = select(from, to, item, false);
        // Non-byte transports hand the receiver the same instance. Only byte transports encode the
        // item and decode a new one.
        if (!type.isByte()) {
            count(counter.carrier.probe, from, to, type, item, -1);
            return item;
        }
        Transport<T, Data> transport = TransportFactory.getByteTransport(type);
        Data data = transport.convertDown(item);
        count(counter.carrier.probe, from, to, type, item, data.getArray().length);
        return transport.convertUp(data);
    }

    /**
     * Target and tier of buffered messages.
     */
    private record Destination(String target, int tier) {
    }

    /**
     * One link per linked client, and it is that client's Uplink.
     */
    private final class Link implements Uplink {
        private final ConnectionClient client;
        private final String name;
        /**
         * Null when buffering is off for this name; messages then go straight to the delivery
         * pool.
         */
        private final ConcurrentMap<Destination, Queue<Message>> buffer;
        /** Counts this link's packets in its probe: the carrier of the link that registered this one, or this one. */
        private final Link carrier;
        private volatile Probe probe = new EmptyProbe();
        private volatile ScheduledFuture<?> drainTask;

        Link(ConnectionClient client, Link carrier) {
            this.client = client;
            // A carried link takes its carrier's carrier, so a whole chain counts into the link
            // registered through addLink.
            this.carrier = carrier == null ? this : carrier.carrier;
            this.name = client.getName();
            this.buffer = JbbProperties.getInstance().isMessageBufferEnabledFor(name) ? new ConcurrentHashMap<>() : null;
        }

        /**
         * Cancels without interrupting a running drain, then flushes what is still buffered at
         * tier 0.
         */
        void close() {
            if (drainTask != null) {
                drainTask.cancel(false);
            }
            flushMessages(0);
        }

        @Override
        public List<Response> sendRequest(String targetName, int tier, List<Request> requests) {
            // Names not linked here are looked for at other interconnects.
            Link target = links.get(targetName);
            if (target == null) {
                return sendRemote(targetName, tier, requests);
            }
            // Each request passes through its transport, so the target gets what a real transport
            // would deliver.
            List<Request> passed = new ArrayList<>(requests.size());
            for (Request request : requests) {
                passed.add(pass(this, name, targetName, request));
            }
            List<Response> responses = target.take(name, passed, tier);
            List<Response> result = new ArrayList<>(responses.size());
            for (Response response : responses) {
                // A null response stays null and is not counted.
                result.add(response == null ? null : pass(this, targetName, name, response));
            }
            return result;
        }

        private List<Response> sendRemote(String targetName, int tier, List<Request> requests) {
            try {
                LocationInfo where = locate(targetName);
                if (where == null) {
                    return ErrorResponse.listOf(requests.size(), "No client " + targetName + " is linked for " + name, null);
                }
                // Remote requests travel as one CompositeRequest, counted in the carrier's probe.
                return ((CompositeResponse) send(carrier.probe, where, name, targetName, tier, new CompositeRequest(requests), true)).getResponses();
            } catch (IOException e) {
                // Failures come back as one ErrorResponse per request rather than as exceptions.
                return ErrorResponse.listOf(requests.size(), "Cannot reach " + targetName + " from " + name, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ErrorResponse.listOf(requests.size(), "Interrupted while sending to " + targetName, e);
            }
        }

        /**
         * Lets the client of this link handle requests from another client.
         */
        List<Response> take(String from, List<Request> requests, int tier) {
            try {
                // The handling client works one tier above the caller.
                return client.handle(from, requests, tier, tier + 1);
            } catch (RuntimeException e) {
                // A failing handler yields error responses instead of throwing back into the
                // sender.
                LOGGER.log(Level.WARNING, name + " failed to handle requests from " + from, e);
                return ErrorResponse.listOf(requests.size(), name + " failed to handle the requests", e);
            }
        }

        void takeMessages(String from, List<Message> messages, int currentTier, int tier) {
            try {
                client.handleMessage(from, messages, currentTier, tier + 1);
            } catch (RuntimeException e) {
                // The messages are logged as failed and not redelivered.
                LOGGER.log(Level.WARNING, name + " failed to handle messages from " + from, e);
            }
        }

        @Override
        public Response sendRequest(String targetName, int tier, Request request) {
            List<Response> responses = sendRequest(targetName, tier, Collections.singletonList(request));
            // An empty response list gives null.
            return responses.isEmpty() ? null : responses.get(0);
        }

        @Override
        public void sendMessage(String targetName, int tier, Message message) {
            sendMessage(targetName, tier, Collections.singletonList(message));
        }

        @Override
        public void sendMessage(final String targetName, final int tier, final List<Message> messages) {
            if (buffer != null) {
                // Buffered per target and tier, so a flush keeps each group's tier. Within a
                // group, messages keep their arrival order.
                buffer.computeIfAbsent(new Destination(targetName, tier), d -> new ConcurrentLinkedQueue<>()).addAll(messages);
            } else {
                // Delivered on the pool, so the sender does not wait for the handler.
                deliveries.execute(() -> deliver(targetName, tier, tier, messages));
            }
        }

        /**
         * currentTier is the tier of the flush or send; tier is the one the messages were sent at.
         */
        private void deliver(String targetName, int currentTier, int tier, List<Message> messages) {
            Link target = links.get(targetName);
            if (target == null) {
                deliverRemote(targetName, tier, messages);
                return;
            }
            List<Message> passed = new ArrayList<>(messages.size());
            for (Message message : messages) {
                passed.add(pass(this, name, targetName, message));
            }
            target.takeMessages(name, passed, currentTier, tier);
        }

        private void deliverRemote(String targetName, int tier, List<Message> messages) {
            try {
                LocationInfo where = locate(targetName);
                if (where == null) {
                    LOGGER.warning("No client " + targetName + " is linked, " + messages.size() + " message(s) from " + name + " dropped");
                } else {
                    send(carrier.probe, where, name, targetName, tier, new CompositeMessage(messages), false);
                }
            } catch (IOException e) {
                // Messages are lost on failure, since sendMessage has already returned.
                LOGGER.log(Level.WARNING, "Cannot reach " + targetName + ", " + messages.size() + " message(s) from " + name + " dropped", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void flushMessages(int tier) {
            if (buffer == null) {
                return;
            }
            // poll takes each message exactly once, so concurrent flushes never send a message
            // twice. Messages added during the flush go now or with the next one.
            for (Map.Entry<Destination, Queue<Message>> entry : buffer.entrySet()) {
                List<Message> messages = new ArrayList<>();
                Message message;
                while ((message = entry.getValue().poll()) != null) {
                    messages.add(message);
                }
                if (!messages.isEmpty()) {
                    // Runs on the flushing thread, not on the delivery pool.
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
            // Copied so later changes to the caller's list do not change the batch.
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
            // Sends only the first item of the batch.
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
            // The new client's packets count in this link's carrier's probe.
            Interconnect.this.register(client, null, this);
        }

        @Override
        public void register(ConnectionClient client, MessageDrainer drainer) {
            Interconnect.this.register(client, drainer, this);
        }

        @Override
        public void deregister(ConnectionClient client) {
            Interconnect.this.deregister(client);
        }

        @Override
        public void disable() {
            // Same as deregistering this link's own client.
            Interconnect.this.deregister(client);
        }

        /**
         * The location of the interconnect the client is linked to; none if it is linked nowhere
         * known.
         */
        @Override
        public Collection<LocationInfo> getLocationInfo(String clientName) {
            try {
                // A name linked here resolves to this interconnect's location; on a slave, the
                // first call asks the master for it.
                LocationInfo where = links.containsKey(clientName) ? location() : locate(clientName);
                return where == null ? Collections.<LocationInfo>emptyList() : Collections.singletonList(where);
            } catch (IOException e) {
                // An unreachable master or an interrupted look-up gives an empty list.
                return Collections.emptyList();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Collections.emptyList();
            }
        }

        /**
         * The probe counts the packets of this link and of the links it carries; its child
         * "connectivity" gets what the connectivity providers report.
         */
        @Override
        public void instrument(Probe probe) {
            // Only this field changes. Carried links read it through carrier on every count, so
            // they pick up the new probe.
            this.probe = probe;
            // The connectivity factory is shared by all links of this interconnect.
            connectivity.instrument(probe.getChild("connectivity"));
        }

        /**
         * The packet counters are kept up to date on every send; only the providers sample.
         */
        @Override
        public void sample() {
            connectivity.sample();
        }
    }
}
