/*
 * Wraps a StreamConnection opened through Connector with the input and output streams requested at
 * open time. Getters return those streams or open new ones from the connection, and close shuts
 * input, then output, then the connection. Checked exceptions pass through rethrow and reach
 * callers unchanged without a throws clause.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class StreamConnector implements Connection {
	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;
	public static final StreamConnector open(String target, boolean willRead, boolean willWrite, boolean shouldTimeout) {
		try {
			final StreamConnector instance = new StreamConnector();
			try {
				// The READ and WRITE flags are combined into the mode, and the third argument is
				// passed as Connector's timeout flag.
				instance.connection = (StreamConnection) Connector.open(target, (willRead ? Connector.READ : 0) | (willWrite ? Connector.WRITE : 0), shouldTimeout);
				if (willRead) {
					instance.input = instance.connection.openInputStream();
				}
				if (willWrite) {
					instance.output = instance.connection.openOutputStream();
				}
				return instance;
			} catch (final IOException e) {
				// On failure, whatever was already opened is closed before the error is rethrown
				// with its message appended.
				MiscUtils.closeOutputStream(instance.output);
				MiscUtils.closeInputStream(instance.input);
				MiscUtils.closeConnection(instance.connection);
				throw new IOException("Can't establish the stream connection.\n\nReason:\n" + e.getMessage());
			}
		} catch (final Throwable thrown) {
			// rethrow's type parameter is erased, so its cast does nothing at runtime and the
			// original Throwable propagates unchanged.
			throw rethrow(thrown);
		}
	}
	public final InputStream getInputStream() {
		try {
			// Without a stream from open, each call opens a fresh one from the connection, which
			// this object does not keep.
			return this.input != null ? this.input : this.connection.openInputStream();
		} catch (final Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	public final OutputStream getOutputStream() {
		try {
			return this.output != null ? this.output : this.connection.openOutputStream();
		} catch (final Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	public final void closeInput() {
		try {
			if (this.input != null) {
				this.input.close();
				// Cleared after closing so a second call does nothing.
				this.input = null;
			}
		} catch (final Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	public final void closeOutput() {
		try {
			if (this.output != null) {
				this.output.close();
				this.output = null;
			}
		} catch (final Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	public final void close() {
		try {
			this.closeInput();
			this.closeOutput();
		} finally {
			// Runs even when closing a stream throws, so the connection is still released.
			MiscUtils.closeConnection(this.connection);
			this.connection = null;
			this.input = null;
			this.output = null;
		}
	}
	private StreamConnector() {}
	// passes checked exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
