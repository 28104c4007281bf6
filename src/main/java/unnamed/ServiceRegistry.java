package unnamed;

public final class ServiceRegistry {
	private static EncoderFactory factory = null;
	private static BaseCanvas session = null;
	private static PathChooser connection = null;
	private static SelectionList handler = null;
	private static PathChooser altConnection = null;

	public static final void setFactory(EncoderFactory factory) {
		ServiceRegistry.factory = factory;
	}

	public static final synchronized void setSession(BaseCanvas session) {
		ServiceRegistry.session = session;
	}

	public static final synchronized BaseCanvas getSession() {
		return session;
	}

	public static final synchronized PathChooser getConnection() {
		if (session == null) {
			return null;
		} else {
			if (connection == null && factory != null) {
				connection = factory.createEncoder(session);
			}

			return connection;
		}
	}

	public static final synchronized PathChooser getAltConnection() {
		if (session == null) {
			return null;
		} else {
			if (altConnection == null && factory != null) {
				altConnection = factory.createDecoder(session);
			}

			return altConnection;
		}
	}

	public static final synchronized SelectionList getHandler() {
		if (session == null) {
			return null;
		} else {
			if (handler == null && factory != null) {
				handler = factory.createTree(session);
			}

			return handler;
		}
	}
}
