// Stand-in for the device's camera behind JSR-135 javax.microedition.media.Manager: it shadows
// MicroEmulator's Manager (earlier on the class path), whose createPlayer(String) returns null for
// every locator. "capture://..." locators give a CapturePlayer (the stand-in camera); everything
// else behaves as the emulator's Manager does (no other locator players, wav/basic/mpeg/midi
// stream players, tones).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** The camera takes JPEG snapshots; the emulator knows no other protocol's content types. */
    public static String[] getSupportedContentTypes(String protocol) {
        return "capture".equals(protocol) ? new String[] {"image/jpeg"} : new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CapturePlayer();
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
