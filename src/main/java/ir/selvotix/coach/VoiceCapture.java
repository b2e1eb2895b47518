/*
 * Records up to a set number of seconds of 16 kHz mono 16-bit audio on its own thread and reports
 * over one WebMessagePort: started, level readings, then failed or finished with a Base64 WAV.
 * MainActivity builds one per start request, calls start once and may call stop from the UI
 * thread. The volatile flags are the only state shared with the recording thread.
 */
package ir.selvotix.coach;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

final class VoiceCapture {

	private static final int RATE = 16000;
	private final MainActivity activity;
	private final WebMessagePort port;
	private final int id, seconds;
	/**
	 * Written on the UI thread and read by the recorder thread and queued posts, hence volatile.
	 */
	private volatile boolean stopped, cancelled;

	VoiceCapture(MainActivity activity, WebMessagePort port, int id, int seconds) {
		this.activity = activity;
		this.port = port;
		this.id = id;
		this.seconds = seconds;
	}

	void start() {
		new Thread(this::record, "FitX microphone").start();
	}

	void stop(boolean cancel) {
		if (cancel) cancelled = true;
		stopped = true;
	}

	/**
	 * cancelled is checked when the runnable runs, so posts queued just before a cancel are
	 * dropped too.
	 */
	void post(String event, String key, Object value) {
		activity.runOnUiThread(() -> {
			if (cancelled) return;
			try {
				JSONObject message = new JSONObject().put("event", event).put("id", id);
				if (key != null) message.put(key, value);
				port.postMessage(new WebMessage(message.toString()));
			} catch (JSONException | IllegalStateException ignored) {
			}
		});
	}

	@SuppressLint("MissingPermission")
	private AudioRecord openMicrophone() {
		int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT);
		// A non-positive minimum means the format is unsupported or the query failed.
		if (minimum <= 0) throw new IllegalStateException("No compatible microphone");
		// Tries MIC, then DEFAULT; a candidate that fails to initialise or start is released
		// before the next attempt.
		for (int source : new int[]{MediaRecorder.AudioSource.MIC,
				MediaRecorder.AudioSource.DEFAULT}) {
			AudioRecord candidate = null;
			try {
				candidate = new AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(6400, minimum));
				if (candidate.getState() == AudioRecord.STATE_INITIALIZED) {
					candidate.startRecording();
					if (candidate.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) return candidate;
				}
			} catch (RuntimeException ignored) {
			}
			if (candidate != null) candidate.release();
		}
		throw new IllegalStateException("Unable to start microphone");
	}

	private void record() {
		AudioRecord microphone = null;
		byte[] pcm = null;
		try {
			// A stop that arrived before the thread ran means no recording, and finally still
			// reports the end.
			if (stopped) return;
			microphone = openMicrophone();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			short[] samples = new short[1600];
			byte[] bytes = new byte[samples.length * 2];
			// Byte cap; e.g. 30 s gives 30 × 16000 × 2 = 960000.
			int maximum = seconds * RATE * 2;
			post("started", null, null);
			while (!stopped && output.size() < maximum) {
				// At most 1600 samples (0.1 s) per read, and never past the cap.
				int allowed = Math.min(samples.length, (maximum - output.size()) / 2);
				int read = microphone.read(samples, 0, allowed);
				if (read <= 0) throw new IllegalStateException("Microphone read failed");
				double sum = 0;
				for (int i = 0; i < read; i += 1) {
					short sample = samples[i];
					// Low byte, then high byte: the little-endian order WAV uses.
					bytes[i * 2] = (byte) sample;
					bytes[i * 2 + 1] = (byte) (sample >>> 8);
					sum += (double) sample * sample;
				}
				output.write(bytes, 0, read * 2);
				// RMS of the chunk scaled by 32768, so full-scale input is about 1.
				post("level", "value", Math.sqrt(sum / read) / 32768.0);
			}
			pcm = output.toByteArray();
		} catch (RuntimeException exception) {
			post("failed", "message", "میکروفون شروع نشد. تماس یا ضبط فعال را ببندید و دوباره تلاش کنید.");
		} finally {
			if (microphone != null) {
				try { microphone.stop(); } catch (IllegalStateException ignored) {}
				microphone.release();
			}
			// Runs on every exit path, so the activity always releases this capture.
			activity.runOnUiThread(() -> activity.voiceCaptureEnded(this));
		}
		// A failure leaves pcm null and a cancel drops the audio, while a plain stop still sends
		// what was captured.
		if (pcm == null || cancelled) return;
		// 44-byte RIFF/WAVE header for mono 16-bit PCM, written little-endian.
		ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		// The second field is the RIFF size, total length minus the first 8 bytes.
		wav.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157).putInt(0x20746d66)
			.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
			.putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(pcm.length).put(pcm);
		post("finished", "audio", Base64.encodeToString(wav.array(), Base64.NO_WRAP));
	}
}
