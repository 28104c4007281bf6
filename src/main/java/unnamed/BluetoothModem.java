package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothModem {
	boolean failed = false;
	OutputStream writer = null;
	InputStream reader = null;
	StreamConnection channel = null;
	Thread connectThread;
	BTExplorerController app;
	
	int progressCount;
	boolean binaryMode = false;
	int bufferSize = 512;
	
	public BluetoothModem (BTExplorerController app, int retrieveMode) {
		this.retrieveMode = retrieveMode;
		this.app = app;
	} // BluetoothModem()
	
	/**
	 * query, transact and the read methods share this object's monitor, so only one command runs
	 * at a time.
	 */
	final synchronized String query (String atCommand) {
		return transact(atCommand, true);
	} // query()
	
	final synchronized String transact (String atCommand, boolean setsTitle) {
		updateProgress(0);
		stopped = false;
		failed = false;
		// The stop command is removed first so it is never added twice. It is added back only
		// while commandsVisible is false.
		try {app.canvas.removeCommand(app.stopCommand);} catch (Exception e) {}
		if (!app.canvas.commandsVisible) app.canvas.addCommand(app.stopCommand);
		
		try {
			// Bytes left from an earlier reply are dropped so they are not taken for this
			// command's echo or result.
			if (reader.available() > 0) {
				reader.skip(reader.available());
			}
		} catch (Exception e) {}
		
		if (binaryMode) {
			return readBinary(atCommand, setsTitle);
		} else {
			return readPlain(atCommand, setsTitle);
		}
	} // transact()
	
	
	final boolean write (String atCommand) {
		try {
			if (binaryMode) {
				// encode string with the UTF-8 encoder
				writer.write(Utf8Codec.encodeUtf8(atCommand));
			} else {
				// Plain mode uses the platform default encoding. Callers append the line end
				// themselves.
				writer.write(atCommand.getBytes());
			}
			writer.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	private synchronized String readPlain (String atCommand, boolean setsTitle) {
		stopped = false;
		String compare = atCommand;
		
		// Only the part before "=" is compared, in upper case. For example, "at+cmer=0,0" matches
		// an echo containing "AT+CMER".
		if (compare.indexOf("=") != -1) compare = compare.substring(0, compare.indexOf("="));
		compare = compare.toUpperCase();
		long totalCount = 0;
		String string = "";
		
		try {
			// write command
			writer.write(atCommand.getBytes());
			// write CR LF
			writer.write(13);
			writer.write(10);
			writer.flush();
			
			String stringBuffer = "";
			boolean echoed = false;
			int ch = reader.read();
			String line = "";
			int status = -1;

			while (ch != -1 && !stopped) {
				totalCount++;
				updateProgress(totalCount);

				string += (char) ch;
				// move full chunks into the result
				if ((string.length()) >= bufferSize) {
					stringBuffer += string;
					string = "";
				}
				line += ("" + (char) ch).toUpperCase();
				
				ch = reader.read();
				
				if (!echoed) {
					// wait for the echo of the command
					try {
						if (line.indexOf(compare) != -1) {
							echoed = true;
						}
					} catch (Exception e) {}
				} else {
					// The first listed response found wins: index 0 is OK and 1 is ERROR. Only
					// status 0 counts as success.
					for (int i=0;i<=responses.length-1;i++) {
						if (line.indexOf(responses[i]) != -1) {
							status = i;
							break;
						}
					}
					
					if (status == 0) {
						failed = false;
					} else {
						failed = true;
					}
					
					if (status != -1) {
						// Keeps the status passed to setStatus at 0 or 1; status 2 is used only
						// for exceptions.
						if (status > 1) {
							status = 1;
						}
						
						if (setsTitle) app.setStatus(status);
						
						break;
					}
				}
				
				// line restarts at each line separator, so the echo and the responses are matched
				// within one line.
				if (line.endsWith(Utf8Codec.NEWLINE)) line = "";
			}
			
			string = stringBuffer + string;
			
			if (!failed) {
				showStatus(app.strings[333], 65280);
			} else {
				showStatus(app.strings[334], 16711680);
			}

			return string;
		} catch (Exception e) {
			string = "" + e;
			if (setsTitle) app.setStatus(2);
			failed = true;
			showStatus(app.strings[335], 16759552);
			return string;
		}
	} // readPlain()
	
	
	private synchronized String readBinary (String atCommand, boolean setsTitle) {
		failed = false;
		stopped = false;
		String compare = atCommand;
		
		// The echo is matched on the command name alone. For example, "at+cscs=?" is cut at "="
		// and "at+cscs?" loses its "?", so both become "AT+CSCS".
		if (compare.indexOf("=") != -1) compare = compare.substring(0, compare.indexOf("="));
		// strip the ? of test and read commands
		if (compare.endsWith("?")) compare = compare.substring(0, compare.length()-1);
		
		compare = compare.toUpperCase();
		Vector rawResponse = new Vector();
		long totalCount = 0;
		String string = "";
		
		try {
			// write command followed by the line separator
			if (!write(atCommand + Utf8Codec.NEWLINE)) return ">>STOP";
			
			int ch = reader.read();
			rawResponse.addElement("" + ch);
			String stringBuffer = "" + (char) ch;
			String line = ("" + (char) ch).toUpperCase();

			// make the line start with the A of the echo
			if (!line.equals("A")) {
				line = "A" + line;
				stringBuffer = "A" + line;
			}
			
			int status = -1;
			boolean echoed = false;

			while (ch != -1 && !stopped) {
				if (status == -1) {
					ch = reader.read();
					totalCount++;
					updateProgress(totalCount);
					
					string += (char) ch;
					if ((string.length()) >= bufferSize) {
						stringBuffer += string;
						string = "";
					}
					
					line += ("" + (char) ch).toUpperCase();
					rawResponse.addElement("" + ch);
				}

				try {
					// Each byte is printed in hex as it arrives. The terminal is cleared and given
					// the decoded text once the reply is complete.
					app.terminal.print("" + Integer.toString(ch, 16) + " ", false);
				} catch (Exception e) {}
				
				if (!echoed) {
					if (line.indexOf(compare) != -1) {
						echoed = true;
						line = "";
					}
				} else {
					try {
						// Once the echo is seen, a terminator is matched only while the line holds
						// fewer than 3 characters, using the short prefixes. Reading therefore
						// stops at the "O" of "OK" or the "ER" of "ERROR", without waiting for the
						// rest.
						if (line.length() < 3) {
							for (int i=0;i<=responses.length-1;i++) {
								if ((line.startsWith(shortResponses[i]))) {
									status = i;
									break;
								}
							}
						}
					} catch (Exception e) {}
					if (line.endsWith(Utf8Codec.NEWLINE)) line = "";
				}
				
				// check for terminator as early as possible
				if (status != -1) break;
			}
			
			string = stringBuffer + string;
	
			// The rest of the terminator is still unread at this point, such as the "K" and line
			// end after "O". It is discarded here so the next command does not see it.
			if (reader.available() > 0) reader.skip(reader.available());
			
			if (status == 0) {
				failed = false;
			} else {
				failed = true;
			}
			
			if (status > 1) {
				status = 1;
			}
			
			if (setsTitle) app.setStatus(status);
			
			// Decode response
			byte[] bytes = new byte[rawResponse.size()];
			for (int i=0;i<=bytes.length-1;i++) {
				bytes[i] = (byte) Integer.parseInt((String) rawResponse.elementAt(i));
			}
			String result = Utf8Codec.decodeUtf8(bytes, 0, bytes.length);
			try {
				app.terminal.clear();
				app.terminal.print(result, true);
			} catch (Exception e) {}
			
			if (!failed) {
				showStatus(app.strings[333], 65280);
			} else {
				showStatus(app.strings[334], 16711680);
			}
			return result;
		} catch (Exception e) {
			string = "" + e;
			if (setsTitle) app.setStatus(2);
			failed = true;
			showStatus(app.strings[335], 16759552);
			return string;
		}
	} // readBinary()
	
	
	String[] responses = new String[] {"OK", "ERROR"};
	String[] shortResponses = new String[] {"O", "ER"};
	boolean stopped = false;
	LocalDevice localDevice;
	DiscoveryAgent agent;
	int deviceCount, retrieveMode;
	
	/**
	 * true returns the friendly name and false the address; "" is returned if the stack fails.
	 */
	final String getLocalName(boolean name) {
		try {
			localDevice = LocalDevice.getLocalDevice();
			if (name) {
				return localDevice.getFriendlyName();
			} else {
				return localDevice.getBluetoothAddress();
			}
		} catch (Exception e) {
			return "";
		}
	} // getLocalName()
	
	
	/**
	 * Restarting the count numbers the devices of each inquiry from 1.
	 */
	final void startInquiry() {
		deviceCount = 0;
		try {
			localDevice = LocalDevice.getLocalDevice();
			agent = localDevice.getDiscoveryAgent();
			agent.startInquiry(DiscoveryAgent.GIAC, listener);
		} catch (Exception e) {
			app.onInquiryFailed();
		}
	} // startInquiry()
	
	
	DiscoveryListener listener = new DiscoveryListener() {
	public final void serviceSearchCompleted (int transID, int respCode) {
		// Any code other than SERVICE_SEARCH_COMPLETED sets the error state.
		if (respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED) app.setState(app.errorText);
	} // serviceSearchCompleted()
	
	public final void servicesDiscovered (int transID, ServiceRecord[] serviceRecord) {
		String url = null;
		try {
			if (serviceRecord.length > -1) {
				for (int i=0;i<=serviceRecord.length-1;i++) {
					url = serviceRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					app.resultList.append(url, app.icons[1]);
				}
				app.onServicesFound();
			} else {
				app.setState(app.errorText);
			}
		} catch (Exception e) {
			app.setState(app.errorText);
		}
	} // servicesDiscovered()
	
	public final void inquiryCompleted (int discType) {
		// Every outcome except INQUIRY_ERROR is reported as finished, including an inquiry
		// cancelled by stopInquiry.
		if (discType != DiscoveryListener.INQUIRY_ERROR) {
			app.showMessage(app.strings[183]);
			app.onInquiryFinished();
			return;
		}
		app.showFailure(app.strings[191], app.strings[190]);
	} // inquiryCompleted()
	
	public final void deviceDiscovered (RemoteDevice remoteDevice, DeviceClass deviceClass) {
		deviceCount++;
		String address = "";
		try {
			// getFriendlyName(false) uses a cached name instead of asking the device. The
			// fallbacks are the address, then "".
			address = remoteDevice.getFriendlyName(false);
		} catch (Exception e) {
			try {
				address = remoteDevice.getBluetoothAddress();
			} catch (Exception e1) {}
		}
		app.addDevice(deviceCount, address);
	} // deviceDiscovered()
	}; // listener
	
	
	final void stopInquiry() {
		try {
			agent.cancelInquiry(listener);
		} catch (Exception e) {}
	} // stopInquiry()
	
	/**
	 * Draws in the same 25-pixel bar at the bottom of the canvas as updateProgress.
	 */
	final void showStatus (String text, int color) {
		app.canvas.graphics.setColor(color);
		int y = app.canvas.getHeight() - 25;
		app.canvas.graphics.fillRect(0, y, app.canvas.getWidth(), 25);
		app.canvas.graphics.setColor(0);
		app.canvas.graphics.drawString(text, 0, y, app.canvas.anchor);
		app.canvas.repaint();
		app.canvas.serviceRepaints();
	} // showStatus()
	
	
	
	private void updateProgress(long totalCount) {
		progressCount++;
		
		// The counter is redrawn only on every 16th call.
		if (progressCount > 15) {
			progressCount = 0;
			int y = app.canvas.getHeight() - 25;
			app.canvas.graphics.setColor(0xffffff);
			app.canvas.graphics.fillRect(0, y, app.canvas.getWidth(), 25);
			app.canvas.graphics.setColor(0);
			app.canvas.graphics.drawString("("+totalCount+")", 0, y, app.canvas.anchor);
			app.canvas.repaint();
			app.canvas.serviceRepaints();
		}

		
	}
	
	final void searchServices(int index) {
		// index is a position in retrieveDevices(retrieveMode), the same list deviceName and
		// deviceNames read. It stays valid only while that list is unchanged.
		RemoteDevice devices[] = agent.retrieveDevices(retrieveMode);
		UUID[] uuid = {new UUID(0x1103), new UUID(0x100)};
		
		try {
			app.status = app.translate(deviceName(index));
		} catch (Exception e) {
			app.status = app.translate(app.strings[206]) + "/";
		}
		try {
			// Results arrive on listener. A null attribute set requests only the default
			// attributes.
			agent.searchServices(null, uuid, devices[index], listener);
		} catch (Exception e) {
			app.setState(app.errorText);
		}
	} // searchServices()
	
	final String deviceName(int index) {
		String name;
		RemoteDevice[] devices = agent.retrieveDevices(retrieveMode);
		try {
			name = devices[index].getFriendlyName(false);
		} catch (Exception e) {
			try {
				name = devices[index].getBluetoothAddress();
			} catch (Exception e1) {
				name = app.strings[120];
			}
		}
		return name;
	} // deviceName()
	
	
	final String[] deviceNames() {
		RemoteDevice[] devices = agent.retrieveDevices(retrieveMode);
		String[] deviceNames = new String[devices.length];
		String address;
		for (int i=0;i<=devices.length-1;i++) {
			address = "";
			try {
				address = devices[i].getBluetoothAddress();
			} catch (Exception e1) {}
			try {
				// Entries read "name (address)", or just the address when the name cannot be read.
				deviceNames[i] = devices[i].getFriendlyName(false) + " (" + address + ")";
			} catch (Exception e) {
				deviceNames[i] = address;
			}
		}
		return deviceNames;
	} // deviceNames()
	
	
	final void closeConnection() {
		try {
			// Each close has its own try, so one failure does not leave the others open.
			try {writer.close();} catch (Exception ignored) {}
			try {reader.close();} catch (Exception ignored) {}
			try {channel.close();} catch (Exception ignored) {}
			channel = null;
			reader = null;
			writer = null;
		} catch (Exception ignored) {}
		
		binaryMode = false;
	} // closeConnection()
	
	
	final void connect (final String url) {
		connectThread = null;
		connectThread = new Thread() {
		public final void run() {
			try {

				// Earlier streams are closed first; this also resets binaryMode to false.
				closeConnection();

				// This runs on its own thread because opening the link and the setup commands
				// block. With timeouts set to true, a stalled link can raise an exception.
				channel = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
				writer = channel.openOutputStream();
				reader = channel.openInputStream();
				
				try {
				app.logArea.append("\n" + app.strings[297]);
				} catch (Exception e) {}
				// Setup commands use plain reading and CR LF until UTF-8 has been agreed.
				binaryMode = false;
				
				boolean[] settings = new boolean[app.options.size()];
				app.options.getSelectedFlags(settings);
				
				app.modes = new boolean[3];
				
				transact("AT+MODE=2",false);
				
				// With option 3 set, the supported character sets are queried and UTF-8 is picked
				// under either spelling. failed then reflects the reply to the set command, so
				// binaryMode is turned on only after an OK.
				if (settings[3]) {
					String responses = query("AT+CSCS=?");
					if (responses.indexOf("UTF-8") != -1) {
						transact("AT+CSCS=" + app.quote + "UTF-8" + app.quote, false);
					} else if (responses.indexOf("UTF8") != -1) {
						transact("AT+CSCS=" + app.quote + "UTF8" + app.quote, false);
					} else {
						failed = true;
					}
					if (!failed) {
						binaryMode = true;
					}
				}
				
				
				try {app.logArea.append("\n" + app.strings[181] + binaryMode);} catch (Exception e) {}

				try {
					query("AT+CMER=0,0");
				} catch (Exception e) {}
				
				app.setBusy(false);
				app.setState(app.readyState);
			} catch (Exception e) {
				app.showFailure(app.strings[191], e + "");
			}
		} // run()
		}; // Thread lifecycle
		connectThread.start();
	} // connect()
	
}
