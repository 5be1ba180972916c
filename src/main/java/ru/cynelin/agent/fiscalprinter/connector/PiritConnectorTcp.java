/*
 * Joins the packet logic to a TCP proxy whose host and port come from the agent settings, and
 * hands the socket's streams to the base class. Sends open the socket on demand. When a send
 * fails, the connector closes, reopens and repeats it once, and a second failure propagates. The
 * synchronized open, close and connected methods share the socket field, and opening tries twice
 * with a short connect timeout.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.ComProxyException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.SentPacket;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.utils.thread.ThreadUtils;

public class PiritConnectorTcp extends PiritConnector {

	private static final Logger log = LoggerFactory.getLogger(PiritConnectorTcp.class);

	private final String host;
	/**
	 * Read from settings when the object is built, as host is.
	 */
	private final int port = AgentSettings.getSettings().getComProxyPort();

	private InputStream in;
	private OutputStream out;
	private Socket socket;

	public PiritConnectorTcp() {
		this.host = AgentSettings.getSettings().getComProxyHost();
	}

	@Override
	InputStream in() {
		return in;
	}

	@Override
	OutputStream out() {
		return out;
	}

	@Override
	public synchronized void open() throws FiscalPrinterException {
		try {
			log.debug("Open connection to {}:{}", host, port);
			socket = tryConnect(new InetSocketAddress(host, port));
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (Exception e) {
			log.error("Exception on open connection {}:{}", host, port, e);
			// Any failure, including the last connect error, is reported as ComProxyException; the
			// cause only reaches the log.
			throw new ComProxyException("Ошибка открытия порта");
		}
	}

	private Socket tryConnect(InetSocketAddress connectTo) throws Exception {
		int tryCount = 0;
		Exception connectFailed = null;
		// Two attempts, each with a 1000 ms connect timeout and a 3000 ms pause after failing,
		// even after the second. A dead proxy therefore costs up to about 8 seconds before the
		// last error is rethrown.
		while (tryCount < 2) {
			try {
				Socket result = new Socket();
				result.connect(connectTo, 1000);
				return result;
			} catch (Exception e) {
				log.debug("Connect failed: {}", e.getMessage());
				connectFailed = e;
				tryCount++;
				ThreadUtils.sleep(3000L);
			}
		}
		throw connectFailed;
	}

	@Override
	public synchronized void close() {
		try {
			log.debug("Close connection to {}", port);
			if (socket != null && !socket.isClosed()) {
				socket.close();
				// Nulling the field makes isClosed and connected report closed.
				socket = null;
			}

			// Ждем закрытия порта
			ThreadUtils.sleep(500L);
		} catch (Exception e) {
			// Errors are logged and not thrown, so close never fails its caller.
			log.error("Error on close connection", e);
		}
	}

	@Override
	public synchronized boolean connected() {
		return socket != null && socket.isConnected();
	}

	@Override
	protected final void sendData(int data) throws FiscalPrinterException {
		// The first send, or the first after close, connects.
		if (isClosed()) {
			open();
		}
		try {
			super.sendData(data);
		} catch (FiscalPrinterException e) {
			// Reconnects, then tries once more; an exception from the repeat is not caught.
			tryReconnect(e);
			// Пробуем повторить операцию
			super.sendData(data);
		}
	}

	@Override
	protected final void sendPacket(SentPacket toSent) throws FiscalPrinterException {
		if (isClosed()) {
			open();
		}
		try {
			// super.sendPacket turns write failures into FiscalPrinterException, which triggers
			// the reconnect here. Only the write is repeated, because reading the reply happens
			// later in the base class.
			super.sendPacket(toSent);
		} catch (FiscalPrinterException e) {
			tryReconnect(e);
			// Пробуем повторить операцию
			super.sendPacket(toSent);
		}
	}

	@Override
	public InDataPacket sendStatusRequest() throws FiscalPrinterException {
		if (isClosed()) {
			open();
		}
		try {
			return super.sendStatusRequest();
		} catch (FiscalPrinterException e) {
			tryReconnect(e);
			return super.sendStatusRequest();
		}
	}

	/**
	 * Закрываемся и открываемся заново
	 */
	private void tryReconnect(FiscalPrinterException e) {
		log.debug("Try to reconnect to fiscal printer", e);
		close();
		open();
	}

	private boolean isClosed() {
		// isConnected stays true once a socket has connected, so isClosed is also checked.
		return socket == null || !socket.isConnected() || socket.isClosed();
	}

}
