package org.dordetix.jbb.core.comm.transport.encapsulation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.dordetix.jbb.core.comm.Transportable;
import org.dordetix.jbb.core.comm.transport.Data;

/**
 * Layer that converts objects to XML and back with JAXB. All layers share
 * one context, which grows with every class they meet. The output starts
 * with the names of the classes of the object and of the transportables it
 * holds (an interface-typed field, such as the requests of a batch, does not
 * tell JAXB their classes), so the receiving side can bind them too; the
 * first name selects the class to unmarshal, as several classes may share an
 * element name.
 */
public class JAXBEncapsulationLayer<T> implements EncapsulationLayer<T> {

    /**
     * Starts with no classes and no context. convertDown binds at least the object's own class
     * before it creates any converters.
     */
    private static volatile Binding binding = new Binding(Collections.emptySet(), null);

    private final Supplier<Converters> converters;

    /**
     * @param pooled whether each thread keeps its own marshaller and
     *            unmarshaller instead of creating them per conversion
     */
    public JAXBEncapsulationLayer(boolean pooled) {
        // Pooling trades memory for not building a marshaller and unmarshaller on every call.
        if (pooled) {
            ThreadLocal<Converters> perThread = new ThreadLocal<>();
            converters = () -> {
                Converters c = perThread.get();
                // A converter made from an older context cannot bind classes added since, so it is
                // replaced once the shared context has been rebuilt.
                if (c == null || c.context != binding.context) {
                    c = new Converters();
                    perThread.set(c);
                }
                return c;
            };
        } else {
            converters = Converters::new;
        }
    }

    /**
     * Makes sure the shared context knows the classes, rebuilding it if not.
     */
    private static void ensureKnown(Collection<Class<?>> klasses) {
        // Lock-free fast path: binding is volatile and is replaced, never changed in place.
        if (binding.classes.containsAll(klasses)) {
            return;
        }
        synchronized (JAXBEncapsulationLayer.class) {
            Set<Class<?>> all = new HashSet<>(binding.classes);
            // Checks again under the lock. If another thread already added these classes, addAll
            // returns false and no rebuild happens.
            if (all.addAll(klasses)) {
                try {
                    // Classes and context are published in one volatile write, so a reader never
                    // sees one without the other.
                    binding = new Binding(all, JAXBContext.newInstance(all.toArray(new Class<?>[0])));
                } catch (JAXBException e) {
                    throw new IllegalStateException("Cannot bind " + klasses + " to XML", e);
                }
            }
        }
    }

    @Override
    public Data convertDown(T topInstance) {
        // Insertion order keeps the object's own class first, which convertUp unmarshals to.
        Set<Class<?>> klasses = new LinkedHashSet<>();
        klasses.add(topInstance.getClass());
        ensureKnown(klasses);
        byte[] xml = marshal(topInstance, klasses);
        // Marshalling may meet transportables the context did not know. Bind them and marshal
        // again, so the XML comes from a context that has every class named in the header.
        if (!binding.classes.containsAll(klasses)) {
            ensureKnown(klasses);
            xml = marshal(topInstance, klasses);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(os)) {
            // Header: a 4-byte count, then each name as writeUTF (2-byte length plus bytes), then
            // the XML. For example, one class named "a.B" takes 4 + 2 + 3 = 9 bytes.
            dos.writeInt(klasses.size());
            for (Class<?> klass : klasses) {
                dos.writeUTF(klass.getName());
            }
            dos.write(xml);
        } catch (IOException e) {
            throw new IllegalStateException("XML transport encountered exception", e);
        }
        return Data.wrap(os);
    }

    /**
     * Marshals the object, adding the classes of the transportables met to
     * the given set.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private byte[] marshal(Object value, Set<Class<?>> klasses) {
        Class klass = value.getClass();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            Marshaller marshaller = converters.get().marshaller;
            // Replaces any earlier listener on a pooled marshaller, so classes are added only to
            // this call's set.
            marshaller.setListener(new Marshaller.Listener() {
                @Override
                public void beforeMarshal(Object source) {
                    if (source instanceof Transportable) {
                        klasses.add(source.getClass());
                    }
                }
            });
            // Wrapping in a JAXBElement lets classes without @XmlRootElement be marshalled. The
            // element name is the simple class name and can be shared.
            marshaller.marshal(new JAXBElement(new QName(klass.getSimpleName()), klass, value), os);
        } catch (JAXBException e) {
            throw new IllegalStateException("XML transport encountered exception", e);
        }
        return os.toByteArray();
    }

    @Override
    public T convertUp(Data bottomInstance) {
        try (DataInputStream dis = new DataInputStream(bottomInstance.getStream())) {
            List<Class<?>> klasses = new ArrayList<>();
            for (int i = dis.readInt(); i > 0; i--) {
                // Classes are loaded without running their static initializers.
                klasses.add(Class.forName(dis.readUTF(), false, JAXBEncapsulationLayer.class.getClassLoader()));
            }
            // The receiver's context must know every class before unmarshalling.
            ensureKnown(klasses);
            @SuppressWarnings("unchecked")
            T result = (T) converters.get().unmarshaller.unmarshal(new StreamSource(dis), klasses.get(0)).getValue();
            return result;
        } catch (ClassNotFoundException | IOException | JAXBException e) {
            throw new IllegalStateException("XML transport encountered exception", e);
        }
    }

    /**
     * The known classes and the context made of them, published together.
     */
    private static final class Binding {
        private final Set<Class<?>> classes;
        private final JAXBContext context;

        private Binding(Set<Class<?>> classes, JAXBContext context) {
            this.classes = classes;
            this.context = context;
        }
    }

    /**
     * A marshaller and an unmarshaller of one context.
     */
    private static class Converters {
        /**
         * Field initializers run before the constructor body, so this is the context the
         * converters are built from. The pooled check compares against it.
         */
        private final JAXBContext context = binding.context;
        private final Marshaller marshaller;
        private final Unmarshaller unmarshaller;

        private Converters() {
            try {
                marshaller = context.createMarshaller();
                unmarshaller = context.createUnmarshaller();
            } catch (JAXBException e) {
                throw new IllegalStateException("Cannot create XML converters", e);
            }
        }
    }
}
