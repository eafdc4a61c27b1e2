// Starts the stand-ins of the servers the app talks to: the push server and the taxi API server.
package stubserver;

public class StubServers {
	public static void main(String[] args) throws Exception {
		PushServer push = new PushServer(18081, 18082);
		push.start();
		ApiServer api = new ApiServer(18080, push.getUrl());
		api.start();
		System.out.println("push server: " + push.getUrl());
		System.out.println("api server: " + api.getUrl());
	}

	// Starts both once per JVM on free ports and points the app at them. The guard is a System
	// property, since the class may be loaded by several class loaders.
	public static synchronized void startForTests() {
		if (System.getProperty("stubservers.started") != null)
			return;
		try {
			PushServer push = new PushServer(0, 0);
			push.start();
			ApiServer api = new ApiServer(0, push.getUrl());
			api.start();
			System.setProperty("push.server.url", push.getUrl());
			System.setProperty("taxi.api.url", api.getUrl());
			System.setProperty("stubservers.started", "true");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
