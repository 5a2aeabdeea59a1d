package org.dordetix.jbb.reporter;

import java.io.Serializable;

import org.dordetix.jbb.infra.TransferLogsAgent.TransferFileType;

/**
 * A chunk of the log or console output of one agent, transferred to the controller during the
 * run.
 */
public class LogRecordFrame implements Frame {

    private static final long serialVersionUID = -3873624562385283650L;

    private final LogDataChunk chunk;

    public LogRecordFrame(String agent, byte[] data, TransferFileType type) {
        // The chunk is built here, so two frames never share a LogDataChunk.
        this.chunk = new LogDataChunk(agent, data, type);
    }

    public LogDataChunk getChunk() {
        return chunk;
    }

    /**
     * Returning null drops the frame from the published copy, as PropertiesFrame does for later
     * properties.
     */
    @Override
    public Frame cleanForSubmission(CleanForSubmissionContext ctx) {
        // Logs are not part of the published copy.
        return null;
    }

    @Override
    public String toString() {
        // type and data must be non-null, or printing the frame throws.
        return "Log record: " + chunk.agent + "." + chunk.type.getExtension() + ", " + chunk.data.length + " bytes";
    }

    /**
     * The bytes of one chunk, the agent that produced them and the file they belong to.
     */
    public static class LogDataChunk implements Serializable {

        private static final long serialVersionUID = 4421180519066587413L;

        private final String agent;
        private final byte[] data;
        private final TransferFileType type;

        public LogDataChunk(String agent, byte[] data, TransferFileType type) {
            this.agent = agent;
            // The array is kept as given, not copied, so the caller must not change it after
            // building the frame.
            this.data = data;
            this.type = type;
        }

        public String getAgent() {
            return agent;
        }

        public byte[] getData() {
            return data;
        }

        public TransferFileType getType() {
            return type;
        }
    }
}
