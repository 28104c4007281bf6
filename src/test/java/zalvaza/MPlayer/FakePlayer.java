/*
 * A dynamic proxy that stands in for a Player and the controls it implements. Each call goes
 * through invoke, which answers getters from a map and records other calls in that map. Tests can
 * therefore seed a value beforehand and afterwards read what the code under test set.
 */
package zalvaza.MPlayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/** A phone's player with all the controls MediaControls looks for; setX(v) is kept and getX() returns it. */
final class FakePlayer implements InvocationHandler {
    final Map<String, Object> values = new HashMap<String, Object>();
    final Player player;

    FakePlayer(String type) {
        // A single proxy implements every interface, and getControl returns it for any control
        // name.
        player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class, VolumeControl.class,
                RateControl.class, PitchControl.class, VideoControl.class, FramePositioningControl.class}, this);
        // Rate is in milli-percent, so 100000 is normal speed; pitch is in milli-semitones;
        // duration and time are in microseconds.
        Object[][] init = {{"ContentType", type}, {"Rate", 100000}, {"MaxRate", 200000}, {"MinRate", 50000}, {"Pitch", 0},
                {"MaxPitch", 2000}, {"MinPitch", -2000}, {"SourceWidth", 320}, {"SourceHeight", 240}, {"Duration", 10000000L},
                {"MediaTime", 0L}};
        for (Object[] v : init) values.put((String) v[0], v[1]);
    }

    Object get(String name) {
        return values.get(name);
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
        String n = m.getName();
        if (n.equals("getControl")) return proxy;
        // Frames are 100000 µs long, so 250000 µs maps to frame 2.
        if (n.equals("mapTimeToFrame")) return (int) ((Long) args[0] / 100000);
        if (n.startsWith("get")) return values.get(n.substring(3));
        values.put(n.startsWith("set") ? n.substring(3) : n, args == null ? Boolean.TRUE : args.length == 1 ? args[0] : args);
        // Int-returning setters such as setLevel or setRate hand back the value they were asked to
        // set.
        if (m.getReturnType() == int.class) return args[0];
        return m.getReturnType() == long.class ? 0L : null;
    }
}
