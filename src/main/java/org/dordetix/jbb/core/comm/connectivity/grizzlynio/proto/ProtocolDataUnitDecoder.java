/*
 * Parses frames laid out as magic, a type int, a header length int, header bytes, a body length
 * int and body bytes. Each call first checks that a whole frame is present, and only then reads
 * past the fixed prefix. A short buffer is returned at its original position and retried once more
 * bytes arrive.
 */
package org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto;

import java.util.Arrays;

import org.glassfish.grizzly.AbstractTransformer;
import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.TransformationException;
import org.glassfish.grizzly.TransformationResult;
import org.glassfish.grizzly.attributes.AttributeStorage;

/**
 * Reads the frames that {@link ProtocolDataUnitEncoder} writes. A frame that has not fully arrived
 * is left in the buffer, which the codec filter keeps and extends with the next bytes read.
 */
public class ProtocolDataUnitDecoder extends AbstractTransformer<Buffer, ProtocolDataUnit> {

    private static final byte[] MAGIC = ProtocolDataUnit.MAGIC;
    private static final ProtocolDataUnit.Type[] TYPES = ProtocolDataUnit.Type.values();

    @Override
    protected TransformationResult<Buffer, ProtocolDataUnit> transformImpl(AttributeStorage storage, Buffer input) throws TransformationException {
        int start = input.position();
        // This is the offset where the header begins, just past the magic and the two ints. With a
        // four-byte magic at position 0 it is 12.
        int headerAt = start + MAGIC.length + 8;
        if (input.limit() < headerAt) {
            return TransformationResult.createIncompletedResult(input);
        }
        byte[] magic = new byte[MAGIC.length];
        input.get(magic);
        if (!Arrays.equals(MAGIC, magic)) {
            throw new TransformationException("Not a protocol data unit: wrong magic " + Arrays.toString(magic));
        }
        int type = input.getInt();
        int headerLength = input.getInt();
        // This is the offset just past the body length int. For example, a header length of 10
        // gives 12 + 10 + 4 = 26, the body length is read absolutely at 22, and a body of 5 bytes
        // needs a limit of 31.
        int bodyAt = headerAt + headerLength + 4;
        if (input.limit() < bodyAt || input.limit() < bodyAt + input.getInt(bodyAt - 4)) {
            // The magic and the two ints were read relatively, which moved the position, so it is
            // rewound here for the retry.
            input.position(start);
            return TransformationResult.createIncompletedResult(input);
        }
        if (type < 0 || type >= TYPES.length) {
            throw new TransformationException("Unknown protocol data unit type " + type);
        }
        byte[] header = new byte[headerLength];
        input.get(header);
        byte[] body = new byte[input.getInt()];
        input.get(body);
        return TransformationResult.createCompletedResult(new ProtocolDataUnit(TYPES[type], header, body), input);
    }

    @Override
    public boolean hasInputRemaining(AttributeStorage storage, Buffer input) {
        return input != null && input.hasRemaining();
    }

    public String getName() {
        return "ProtocolDataUnitDecoder";
    }
}
