package org.solbevo.lame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FLAC to MP3: the FLAC is made by the <code>flac</code> tool (Debian package flac) from a tone
 * written here (or by sox).
 */
class ConverterTest {

	@Test
	void flacBecomesMp3OfSameLength(@TempDir Path dir) throws Exception {
		// 3 s of a 440 Hz tone, 44.1 kHz, 16 bit stereo
		AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
		byte[] pcm = new byte[44100 * 3 * 4];
		for (int i = 0; i < 44100 * 3; i++) {
			short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			for (int c = 0; c < 2; c++) {
				pcm[i * 4 + c * 2] = (byte) value;
				pcm[i * 4 + c * 2 + 1] = (byte) (value >> 8);
			}
		}
		File wav = new File(dir.toFile(), "tone.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 44100 * 3),
				AudioFileFormat.Type.WAVE, wav);
		File mp3 = new File(dir.toFile(), "tone.mp3");
		encode(flac(wav), mp3);

		MP3AudioHeader header = (MP3AudioHeader) AudioFileIO.read(mp3).getAudioHeader();
		assertEquals("MPEG-1", header.getMpegVersion());
		assertEquals("Layer 3", header.getMpegLayer());
		assertEquals(44100, header.getSampleRateAsNumber());
		assertEquals(3.0, header.getPreciseTrackLength(), 0.1);
	}

	@Test
	void flacThatDecodesToNoAudioIsRefused(@TempDir Path dir) throws Exception {
		// sox writes 32 bits per sample, and flac keeps them: a valid FLAC that jflac decodes no frame of
		File wav = new File(dir.toFile(), "tone32.wav");
		assertEquals(0, new ProcessBuilder("sox", "-q", "-n", "-r", "44100", "-b", "32", "-c", "2", wav.getPath(),
				"synth", "1", "sine", "440").inheritIO().start().waitFor());

		File flac = flac(wav);
		assertThrows(IOException.class, () -> encode(flac, new File(dir.toFile(), "tone32.mp3")));
	}

	/** WAV to FLAC with the flac tool. */
	private static File flac(File wav) throws Exception {
		File flac = new File(wav.getPath().replace(".wav", ".flac"));
		Process process = new ProcessBuilder("flac", "-s", "-f", "-o", flac.getPath(), wav.getPath())
				.inheritIO().start();
		assertEquals(0, process.waitFor());
		return flac;
	}

	/** FLAC to MP3 as the export does. */
	private static void encode(File flac, File mp3) throws Exception {
		try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(flac));
				FileOutputStream output = new FileOutputStream(mp3)) {
			Activator.getConverter().encodeFile(input, output);
		}
	}
}
