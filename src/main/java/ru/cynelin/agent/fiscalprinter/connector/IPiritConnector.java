/*
 * Contract for a link that is opened, carries commands with optional data fields, and returns each
 * reply parsed into fields. Callers open it before sending and close it when done; connected and
 * isPiritOnline report the link state.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;

/**
 * Request/reply link to the fiscal printer. FiscalPrinterException is unchecked; the throws clauses
 * only document it.
 */
public interface IPiritConnector {

	InDataPacket sendRequest(Command command) throws FiscalPrinterException;

	InDataPacket sendRequest(Command command, int subCommand) throws FiscalPrinterException;

	/**
	 * dp may be null for a request without data.
	 */
	InDataPacket sendRequest(Command command, OutDataPacket dp) throws FiscalPrinterException;

	boolean isPiritOnline();

	void open() throws FiscalPrinterException;

	void close();

	boolean connected();

	/**
	 * GET_STATUS; reply fields 0 to 2 are status bit masks.
	 */
	default InDataPacket sendStatusRequest() throws FiscalPrinterException {
		// Built on the one-argument sendRequest, so implementations get it without extra code.
		return sendRequest(Command.GET_STATUS);
	}
}
