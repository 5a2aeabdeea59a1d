package org.dordetix.jbb.infra;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Logger;

import org.dordetix.jbb.Launcher;
import org.dordetix.jbb.core.comm.AbstractConnectionClient;

/**
 * Transfers logs from components to the controller.
 */
public abstract class TransferLogsAgent extends AbstractConnectionClient {

	/** Default logger */
	protected static final Logger logger = Logger.getLogger(TransferLogsAgent.class.getName());

	/** OutStream buffer size */
	private static final int BS = 65536;

	/**
	 * @param name the agent name to attach
	 */
	public TransferLogsAgent(String name) {
		super(name);
	}

	/**
	 * The method starts file output.
	 */
	public void open() {
		try {
			// Both streams send a copy of everything written to them into frames; an IOException
			// here is rethrown unchecked, so open() never reports a checked failure.
			Launcher.jbbErrStream.setSecondaryStream(getSecondaryStream(TransferFileType.LOG));
			Launcher.jbbOutStream.setSecondaryStream(getSecondaryStream(TransferFileType.OUTPUT));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The method closes the secondary streams and so stops copying messages
	 */
	public void close() {
		try {
			// Closing the secondary streams flushes any buffered bytes and then sends a final
			// frame for each file type, which tells the receiver that file is complete.
			Launcher.jbbErrStream.closeSecondary();
			Launcher.jbbOutStream.closeSecondary();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The method returns secondary {@code stream} for a {@code file}
	 *
	 * @param file the file type to copy
	 * @return the secondary stream
	 */
	private OutputStream getSecondaryStream(TransferFileType file) {
		// Explicit flushes are ignored, so many small writes build up to 65536 bytes per frame
		// instead of becoming one frame per flush.
		return new NoExplicitFlushBOS(new FrameOutputStream(file), BS);
	}

	/**
	 * Processes a copied frame
	 *
	 * @param f the processing frame
	 */
	protected abstract void process(Frame f);

	/**
	 * OutStream that doesn't process explicit flush requests; buffered data is
	 * only flushed when the buffer is full or the stream is closed.
	 */
	private static class NoExplicitFlushBOS extends BufferedOutputStream {
		/**
		 * Creates a new instance of this class
		 *
		 * @param out the wrapping output stream
		 * @param size the buffer size
		 */
		public NoExplicitFlushBOS(OutputStream out, int size) {
			super(out, size);
		}

		/**
		 * Flushes from callers are dropped on purpose; without this, each println that flushes
		 * would turn into its own small frame and request.
		 */
		@Override
		public synchronized void flush() throws IOException {
			// do nothing on explicit flush
		}

		@Override
		public void close() throws IOException {
			try {
				// Any buffered data must reach the frame stream before close, or the tail of the
				// log would arrive after the final frame or be lost. A failed flush is ignored so
				// that close still runs and the final frame is still sent.
				super.flush();
			} catch (IOException ignored) {
			}
			super.close();
		}
	}

	/**
	 * OutputStream that fixes the destination file type
	 */
	private class FrameOutputStream extends OutputStream {
		private final TransferFileType type;

		/**
		 * Creates a new instance of this class
		 *
		 * @param type the destination file type
		 */
		public FrameOutputStream(TransferFileType type) {
			this.type = type;
		}

		/** {@inheritDoc} */
		@Override
		public void write(int b) throws IOException {
			// Only the low byte of b is kept, as OutputStream.write(int) requires.
			store(new byte[] { (byte) (b & 0xff) });
		}

		/** {@inheritDoc} */
		@Override
		public void write(byte[] b) throws IOException {
			// The bytes are copied because the caller may reuse its array after write returns,
			// while the frame may still be waiting in a queue.
			store(Arrays.copyOf(b, b.length));
		}

		/** {@inheritDoc} */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Only the range from off to off + len is copied; a bad range throws here.
			store(Arrays.copyOfRange(b, off, off + len));
		}

		/**
		 * Processes recognized frame before it's transfer
		 *
		 * @param b the data to process
		 * @throws IOException
		 */
		private void store(byte[] b) throws IOException {
			process(new Frame(b, type));
		}

		/** {@inheritDoc} */
		@Override
		public void close() throws IOException {
			// A close sends a frame with no data and isFinal set, and that marks the end of this
			// file type.
			process(new Frame(type));
		}
	}

	/**
	 * Types of log files
	 */
	public enum TransferFileType {
		LOG("log"),
		OUTPUT("out");

		private final String ext;
		TransferFileType(String ext) {
			this.ext = ext;
		}

		/**
		 * The extension that the file will have after copying
		 *
		 * @return the file extension
		 */
		public String getExtension() {
			return ext;
		}
	}

	/**
	 * The class defines the frame of copied data
	 */
	public static class Frame implements Serializable {
		/**
		 * Frames are serialized when they are sent in requests, so this value must stay fixed for
		 * sender and receiver to agree.
		 */
		public static final long serialVersionUID = 2962442557192999889L;
		/** Copied data */
		public final byte[] data;
		/** Destination file type */
		public final TransferFileType type;
		/** Indicates that the file is closed */
		public final boolean isFinal;
		/** Indicates that no more data may going to come */
		private final boolean isShouldStop;

		/**
		 * Creates a new instance of this class
		 *
		 * @param data copied data
		 * @param type destination file type
		 */
		public Frame(byte[] data, TransferFileType type) {
			this(data, type, false, false);
		}

		/**
		 * Creates a new instance of this class
		 * Call close for {@code type}
		 *
		 * @param type type of closing file
		 */
		public Frame(TransferFileType type) {
			// A final frame carries null data, so consumers must check isFinal or data before they
			// write.
			this(null, type, true, false);
		}

		/**
		 * Creates a new instance of this class
		 * Notifies consumer that processing should be aborted
		 */
		public Frame() {
			// The stop frame has no data and no type; it is only seen inside the sender queue and
			// never goes over the link.
			this(null, null, true, true);
		}

		/**
		 * Creates a new instance of this class
		 * @param data the copied data
		 * @param type destination file type
		 * @param isFinal boolean flag indicating whether the file must be closed
		 * @param isShouldStop the boolean flag indicating whether no more data may be going to come
		 */
		private Frame(byte[] data, TransferFileType type, boolean isFinal, boolean isShouldStop) {
			this.data = data;
			this.type = type;
			this.isFinal = isFinal;
			this.isShouldStop = isShouldStop;
		}

		/**
		 * @return if copying process should abort
		 */
		public boolean isShouldStop() {
			return isShouldStop;
		}
	}
}
