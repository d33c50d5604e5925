package device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the microphone. The host the app runs on here (Robolectric) has no microphone:
 * its MediaRecorder records nothing and writes no file. When a recording comes out empty,
 * AudioRecordButton asks this stand-in for what the microphone would have delivered during
 * the hold: a valid AMR-NB file (the format the app records) of silence of that length.
 */
public class Microphone {

    /**
     * AMR-NB storage format: the "#!AMR\n" header, then one 20 ms frame after another.
     */
    private static final byte[] AMR_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    /**
     * A NO_DATA frame (frame type 15, quality bit set): a one-byte frame that decodes to silence.
     */
    private static final byte NO_DATA_FRAME = (byte) ((15 << 3) | 0x04);
    private static final int FRAMES_PER_SECOND = 50;

    /**
     * Writes seconds of silence to file, replacing what is there.
     */
    public static void record(File file, float seconds) throws IOException {
        int frames = Math.max(1, Math.round(seconds * FRAMES_PER_SECOND));
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(AMR_HEADER);
            byte[] body = new byte[frames];
            java.util.Arrays.fill(body, NO_DATA_FRAME);
            os.write(body);
        } finally {
            os.close();
        }
    }
}
