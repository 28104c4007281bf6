/*
 * Stand-in for MMAPI's Manager on MicroEmulator 2.0.4, whose own Manager lists no content types: a program that asks
 * which types the phone plays finds none and gives up. This one lists the types MicroEmulator's players take and hands
 * each stream to those players. It comes before MicroEmulator's class when target/classes is first on the class path
 * (the tests, the README's runs); it is not packaged in the MIDlet JAR. Only the members the project calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi"};
    }

    /** No locators: MicroEmulator's players play streams only. */
    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        throw new MediaException("No player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else {
            // A null type ends here with MediaException; MMAPI's Manager would try to detect the
            // type instead.
            throw new MediaException("Unsupported content type: " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
