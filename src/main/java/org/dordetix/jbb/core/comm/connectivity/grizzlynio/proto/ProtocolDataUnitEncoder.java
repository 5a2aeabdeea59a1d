/*
 * Grizzly transformer that serializes a ProtocolDataUnit into one buffer. The frame starts with
 * the magic bytes, then the type ordinal as an int. It then holds the header length, the header,
 * the body length and the body, with each length written as a 4-byte int just before its bytes.
 */
package org.dordetix.jbb.core.comm.connectivity.grizzlynio.proto;

import org.glassfish.grizzly.AbstractTransformer;
import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.TransformationException;
import org.glassfish.grizzly.TransformationResult;
import org.glassfish.grizzly.attributes.AttributeStorage;

public class ProtocolDataUnitEncoder extends AbstractTransformer<ProtocolDataUnit, Buffer> {

    @Override
    protected TransformationResult<ProtocolDataUnit, Buffer> transformImpl(AttributeStorage storage, ProtocolDataUnit input) throws TransformationException {
        // Computes the exact frame size. For example, 2 magic bytes, a 10-byte header and a
        // 100-byte body give 2+4+4+10+4+100 = 124.
        int size =
            input.getMagic().length + // magic
            4 + // ordinal
            4 + // header.length
            input.getHeaderLength() + // header
            4 + // body.length
            input.getBodyLength(); // body

        Buffer output = obtainMemoryManager(storage).allocate(size);
        output.allowBufferDispose(true);
        output.put(input.getMagic());
        // The enum ordinal is written, so reordering the type constants changes the value sent.
        output.putInt(input.getType().ordinal());
        output.putInt(input.getHeaderLength());
        output.put(input.getHeader());
        output.putInt(input.getBodyLength());
        output.put(input.getBody());

        // The flip moves the position back to 0 with the limit at the written end, so the buffer
        // is ready to be read from its start.
        return TransformationResult.createCompletedResult(output.flip(), null);
    }

    @Override
    public boolean hasInputRemaining(AttributeStorage storage, ProtocolDataUnit input) {
        // Each unit is encoded completely in one call, so no input ever remains.
        return false;
    }

    public String getName() {
        return "ProtocolDataUnitEncoder";
    }

}
