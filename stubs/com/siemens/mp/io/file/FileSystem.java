/*
 * Stand-in for a Siemens phone's file system in MicroEmulator: start the emulator with
 * "--impl com.siemens.mp.io.file.FileSystem" (and without microemu-jsr-75 on the class path), and
 * Connector.open("file:///…") hands out the Siemens FileConnection stand-in over files of this machine.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class FileSystem implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new LocalFileConnection(name);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
