package org.solbevo.testsupport;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.sbbi.upnp.devices.UPNPRootDevice;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;
import org.solbevo.upnp.classes.IUPnPContainer;
import org.solbevo.upnp.classes.IUPnPObject;
import org.solbevo.upnp.misc.IterableList;

/**
 * The platform as the program has it (workspace, user location, user.home under a folder; no
 * profiles contributed), and minidlna (10.77.0.1:8200, serving a folder) and gmediarender (10.77.0.2)
 * started by tests/peers.sh; the tests run inside ../shared/netns-run (see the README), so the peers
 * stay in that namespace.
 */
public final class Peers implements AutoCloseable {
	public static final String RENDERER_UDN = "uuid:7e57ae11-0000-4000-8000-000000000001";
	private final Process process;
	private final BundleContext platform;
	private final String userHome;

	private Peers(Process process, BundleContext platform, String userHome) {
		this.process = process;
		this.platform = platform;
		this.userHome = userHome;
	}

	/** Serves media from the given folder (a made-up tone when it is empty); waits until both are up. */
	public static Peers start(Path dir, Path media) throws Exception {
		String userHome = System.setProperty("user.home", dir.resolve("home").toString());
		BundleContext platform = EclipseStarter.startup(new String[] { "-data", dir.resolve("ws").toString(),
				"-configuration", dir.resolve("conf").toString(), "-user", dir.resolve("user").toString() }, null);
		InternalPlatform.getDefault().start(platform);
		if (RegistryFactory.getRegistry() == null)
			RegistryFactory.setDefaultRegistryProvider(() -> RegistryFactory.createRegistry(null, dir, dir));
		ProcessBuilder pb = new ProcessBuilder("bash", "tests/peers.sh", "sleep", "3600")
				.directory(new File(System.getProperty("user.dir"), "..")).inheritIO();
		pb.environment().put("MEDIA", media.toString());
		Peers peers = new Peers(pb.start(), platform, userHome);
		Thread.sleep(4000);
		return peers;
	}

	/** minidlna, as discovery would create it. */
	public static UPNPRootDevice server() throws Exception {
		return new UPNPRootDevice(null, new URL("http://10.77.0.1:8200/rootDesc.xml"), null, null,
				"uuid:md::upnp:rootdevice", "uuid:md");
	}

	@SuppressWarnings("unchecked")
	public static <T extends IUPnPObject> T child(IUPnPContainer container, String title) {
		IterableList<IUPnPObject> children = container.getAllChilds(null);
		for (int i = 0; i < children.size(); i++)
			if (title.equals(children.get(i).getTitle()))
				return (T) children.get(i);
		throw new AssertionError(title);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
		InternalPlatform.getDefault().stop(platform);
		EclipseStarter.shutdown();
		System.setProperty("user.home", userHome);
	}
}
