package org.solbevo.testsupport;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * minidlna (10.77.0.1:8200, serving a folder) and gmediarender (10.77.0.2) started by tests/peers.sh;
 * the tests run inside ../shared/netns-run (see the README), so the peers stay in that namespace.
 */
public final class Peers implements AutoCloseable {
	public static final String RENDERER_UDN = "uuid:7e57ae11-0000-4000-8000-000000000001";
	private final Process process;

	private Peers(Process process) {
		this.process = process;
	}

	/** Serves media from the given folder (a made-up tone when it is empty); waits until both are up. */
	public static Peers start(File media) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", "tests/peers.sh", "sleep", "3600")
				.directory(new File(System.getProperty("user.dir"), "..")).inheritIO();
		pb.environment().put("MEDIA", media.getAbsolutePath());
		Peers peers = new Peers(pb.start());
		Thread.sleep(4000);
		return peers;
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
