package org.solbevo.lame;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Converts FLAC to MP3 (LAME defaults: 128 kbit/s CBR at the source sample rate).
 */
public class Converter {

	/**
	 * Receives the decoded PCM frames and writes them MP3 encoded.
	 */
	private static class Mp3Writer implements PCMProcessor {

		private final FileOutputStream output;
		private LameEncoder encoder;
		private byte[] mp3 = new byte[7200];
		private long decodedBytes;

		Mp3Writer(FileOutputStream output) {
			this.output = output;
		}

		@Override
		public void processStreamInfo(StreamInfo streamInfo) {
			encoder = new LameEncoder(streamInfo.getAudioFormat());
		}

		@Override
		public void processPCM(ByteData pcm) {
			decodedBytes += pcm.getLen();
			// LAME's worst case output: 1.25 * samples + 7200 bytes
			if (mp3.length < pcm.getLen() * 5 / 4 + 7200) {
				mp3 = new byte[pcm.getLen() * 5 / 4 + 7200];
			}
			write(encoder.encodeBuffer(pcm.getData(), 0, pcm.getLen(), mp3));
		}

		void finish() {
			write(encoder.encodeFinish(mp3));
			encoder.close();
		}

		private void write(int length) {
			try {
				output.write(mp3, 0, length);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Decodes the FLAC stream and writes it as MP3.
	 * @param input FLAC stream, read to its end
	 * @param output receives the MP3 stream
	 * @throws IOException if reading, decoding or writing fails, or the decoder delivers no audio
	 *             (jflac decodes no frame of a 32-bit FLAC)
	 */
	public void encodeFile(BufferedInputStream input, FileOutputStream output) throws IOException {
		Mp3Writer writer = new Mp3Writer(output);
		FLACDecoder decoder = new FLACDecoder(input);
		decoder.addPCMProcessor(writer);
		try {
			decoder.decode();
			if (writer.decodedBytes == 0) {
				throw new IOException("No audio decoded from the FLAC stream");
			}
			writer.finish();
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}
	}
}
