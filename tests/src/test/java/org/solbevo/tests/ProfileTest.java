/*
 * Starts a stub renderer that reports the model 'StreamMagic 6' in the background, stops it and
 * then the regular test renderer, and checks that only the first run logs a profile assignment.
 */
package org.solbevo.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Device profiles (004) as the program picks them from its extension registry when it sends a command. */
class ProfileTest {
	private static final String STREAMMAGIC_UUID = "7e57ae11-0000-4000-8000-0000000000b6";

	@Test
	void contributedProfileForMatchingModelGenericOtherwise() throws Exception {
		Program p = Program.runWithPeers("stubs/model-renderer.py 'StreamMagic 6' " + STREAMMAGIC_UUID + " & M=$!; "
				+ "./run.sh cli --timeout=6 --stop uuid:" + STREAMMAGIC_UUID + "; echo ==; ./run.sh cli --timeout=6 --stop "
				+ Program.RENDERER_UDN + "; kill $M");
		// The '==' echoed between the two runs splits the output, so each assertion sees only one
		// run's log.
		String[] runs = p.output.split("\n==\n");
		assertTrue(runs[0].contains("Assign profile 'StreamMagic6' to device StreamMagic 6"), p.output);
		assertFalse(runs[1].contains("Assign profile"), p.output);
	}
}
