package org.solbevo.tests;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a shell script inside a private network namespace beside minidlna and gmediarender. */
final class Program {
	static final File REPO = new File(System.getProperty("repo", "..")).getAbsoluteFile();
	static final String RENDERER_UDN = "uuid:7e57ae11-0000-4000-8000-000000000001";

	final int exitCode;
	final String output;

	private Program(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/** The script runs in the repository with the peers up; its exit code is the last command's. */
	static Program runWithPeers(String script) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("netns", "../../shared/netns-run"),
				"tests/peers.sh", "bash", "-c", script));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(REPO).redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(5, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		System.out.println(out);
		return new Program(p.exitValue(), out);
	}
}
