/*
 * Sends commands to a fiscal printer over a pair of byte streams that a subclass supplies, and
 * turns the replies into data packets. Each request becomes a SentPacket with the next id. It is
 * written out and registered on a shared packet stack, and then bytes are read until a reply that
 * fits it, or an unclaimed error packet, arrives or the command's read timeout ends. The reply is
 * checked for CRC and error code, and codes 1 and 3 trigger a nested detailed-error request. Error
 * code 1 on the synchronized public request method makes it send START_WORK with the printer's own
 * date and retry once.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.PiritErrorMsg;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.PacketStack;
import ru.cynelin.agent.fiscalprinter.connector.packets.PartialReadPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.ReadPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.SentPacket;
import ru.cynelin.utils.time.Timer;

public abstract class PiritConnector implements IPiritConnector {

	private static final Logger log = LoggerFactory.getLogger(PiritConnector.class);

	/**
	 * Matches one printable character; convertDebugLog escapes every low character that fails it.
	 */
	private static final Pattern LOG_PATTERN = Pattern.compile("[\\p{Print}]");

	/**
	 * Longest allowed gap between two bytes of one STX packet; the timer restarts after each byte,
	 * so a slow but steady packet is not cut off.
	 */
	private static final Duration TIME_OUT_BETWEEN_BYTES = Duration.ofMillis(200L);

	/**
	 * Holds sent packets awaiting replies and read packets not yet claimed; it is shared by all
	 * requests of this connector and cleared after each reply or failed ping.
	 */
	private final PacketStack packetStack = new PacketStack();
	private final PacketIdGenerator packetIdGenerator = new PacketIdGenerator();

	/**
	 * Supplied by the subclass and fetched again on every use, so a subclass may replace the
	 * streams between calls.
	 */
	abstract InputStream in();
	abstract OutputStream out();

	@Override
	public InDataPacket sendRequest(Command command) throws FiscalPrinterException {
		return sendRequest(command, null);
	}

	@Override
	public InDataPacket sendRequest(Command command, int subCommand) throws FiscalPrinterException {
		// The subcommand becomes the only payload of the outgoing data packet.
		return sendRequest(command, new OutDataPacket(subCommand));
	}

	@Override
	public synchronized InDataPacket sendRequest(Command command, OutDataPacket dp) throws FiscalPrinterException {
		try {
			return sendRequestInner(command, dp);
		} catch (FiscalPrinterException fpe) {
			// Код 1: работа с принтером не начата
			if (fpe.getErrorCode() != 1) {
				throw fpe;
			}
			// Recovery path: read the printer clock, send START_WORK with it, then repeat the
			// original command once. A FiscalPrinterException from this path passes through
			// unchanged and is not retried, while other exceptions are wrapped unchecked.
			try {
				LocalDateTime date = getDateInner();
				sendRequestInner(Command.START_WORK, new OutDataPacket(date));
				return sendRequestInner(command, dp);
			} catch (FiscalPrinterException fpe2) {
				throw fpe2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public boolean isPiritOnline() {
		boolean result = isPiritOnlineStatus();
		log.debug("Fiscal printer is {}", result ? "online" : "offline");
		return result;
	}

	private InDataPacket sendRequestInner(Command command, OutDataPacket dp) throws FiscalPrinterException {
		// A new id on every call, so the repeat after START_WORK is a distinct packet.
		SentPacket sentPacket = new SentPacket(command, packetIdGenerator.getNext(), dp);
		sendPacket(sentPacket);
		return readDataPacket(sentPacket);
	}

	// Получаем дату и время принтера
	private LocalDateTime getDateInner() throws FiscalPrinterException {
		try {
			// Date and time come from values 0 and 1 of the GET_DATE reply.
			return sendRequestInner(Command.GET_DATE, null).getDateAndTimeValues(0, 1);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Отправить пакет
	protected void sendPacket(SentPacket toSent) throws FiscalPrinterException {
		try {
			byte[] sentData = toSent.toBytes();
			// Write and flush happen together. An IOException becomes a FiscalPrinterException
			// with a generic message, which the TCP subclass takes as its cue to reconnect.
			out().write(sentData);
			out().flush();
			logWrite(toSent.toString());
		} catch (FiscalPrinterException fpe) {
			log.error("Error on send packet", fpe);
			throw fpe;
		} catch (Exception e) {
			log.error("Error on send packet {}", toSent, e);
			throw new FiscalPrinterException("Error on send packet");
		}
	}

	/**
	 * Читает данные из принтера
	 */
	private InDataPacket readDataPacket(SentPacket sentPacket) throws FiscalPrinterException {
		// Registered before reading, so that isAsyncPacketWithError can tell packets answering
		// this request from stray ones.
		packetStack.addSent(sentPacket);
		try {
			ReadPacket readPacket = readPacket(sentPacket);
			// Cleared before validation, so the GET_DETAILED_ERROR_INFO request that validation
			// may send starts from an empty stack.
			packetStack.clear();
			validatePacket(sentPacket, readPacket);

			// Успешно
			return readPacket.getDataPacket();
		} catch (FiscalPrinterException fpe) {
			log.error("Error on read packet ({})", sentPacket, fpe);
			throw fpe;
		} catch (Exception e) {
			log.error("Error on read packet ({})", sentPacket);
			// Anything else, such as the IOException from a byte timeout, is wrapped with its
			// cause kept.
			throw new FiscalPrinterException("Error on read packet", e);
		}
	}

	/**
	 * Читаем пакет
	 */
	private ReadPacket readPacket(SentPacket sentPacket) throws IOException, FiscalPrinterException {
		// The overall budget is the command's own read timeout in milliseconds.
		Timer readPacketTimer = Timer.of(Duration.ofMillis(sentPacket.getCommand().getReadTimeOut()));
		boolean packetRead = false;

		// The loop also runs once more when the last pass queued a packet, even if the timer has
		// just expired, so a reply read at the deadline is still checked before giving up.
		while ((readPacketTimer.isNotExpired()) || packetRead) {
			ReadPacket readPacket = packetStack.pollRead();
			// A polled packet that neither answers this request nor is an unclaimed error is not
			// put back.
			if (readPacket != null &&
		  		(readPacket.isApplicableFor(sentPacket) || isAsyncPacketWithError(readPacket))) {
		  		return readPacket;
			}
			packetRead = readNextPacket();
		}

		throw new FiscalPrinterException("Error on read packet");
	}

	private boolean readNextPacket() throws IOException, FiscalPrinterException {
		// Checks available() first and yields when nothing is waiting, so reading never blocks and
		// the caller's timer keeps control.
		if (in().available() > 0) {
			int read = in().read();
			// 2 - STX, 6 - ACK, 21 - NAK
			if (read == 2) {
				packetStack.addRead(readOutFullSTXPacket());

				// Прочитали пакет
				return true;
			} else if (read == 6 || read == 21) {
				logDebugResponse(read);
				// NAK is queued as the same ReadPacket.ACK value as ACK, so the two are not told
				// apart after this point.
				packetStack.addRead(ReadPacket.ACK);

				// Прочитали пакет
				return true;
			} else {
				// Any other byte, for example a stray 0x00 between packets, is dropped and false
				// is returned.
				log.debug("unexpected response (ignored)");
				logDebugResponse(read);
			}
		} else {
			Thread.yield();
		}

		return false;
	}

	/**
	 * Выцепляет из потока пакет STX
	 */
	private ReadPacket readOutFullSTXPacket() throws IOException, FiscalPrinterException {
		Timer nextByteTimer = Timer.of(TIME_OUT_BETWEEN_BYTES);
		PartialReadPacket partialPacket = new PartialReadPacket();
		// The caller has already consumed the STX byte, so it is put back as the first byte of the
		// packet.
		partialPacket.append(2);
		while (nextByteTimer.isNotExpired()) {
			if (in().available() > 0) {
				partialPacket.append(in().read());
				if (partialPacket.isPacketComplete()) {
					ReadPacket readPacket = partialPacket.toCompletePacket();
					logRead(readPacket.toString());
					return readPacket;
				}
				nextByteTimer.restart();
			} else {
				Thread.yield();
			}
		}
		if (!partialPacket.isEmpty()) {
			log.warn("Incomplete packet");
			logDebugResponse(partialPacket.toString());
		}
		// Reached when 200 ms pass without a new byte; readDataPacket turns this IOException into
		// a FiscalPrinterException.
		throw new IOException("TimeOut read of data");
	}

	/**
	 * Если пришел асинхронный пакет с ошибкой и нигде не используемый, то этим
	 * пакетом будет ответ
	 */
	private boolean isAsyncPacketWithError(ReadPacket response) {
		return packetStack.notInSent(response) && response.hasError();
	}

	/**
	 * Проверка подключения принтера
	 */
	private boolean isPiritOnlineStatus() {
		try {
			log.debug("Trying to connect to printer");
			// Goes through the synchronized public method, so error code 1 here also triggers the
			// START_WORK recovery.
			sendRequest(Command.GET_STATUS_AS_PING);
			return true;
		} catch (Exception e) {
			log.error("Error on checking Pirit is online ({})", e.getMessage());
			// Drops packets left behind by the failed exchange so they are not matched to the next
			// request.
			packetStack.clear();
			return false;
		}
	}

	/**
	 * Проверяет пакет на ошибки
	 */
	private void validatePacket(SentPacket sentPacket, ReadPacket readPacket) throws FiscalPrinterException {
		// CRC is checked first, so the error code of a corrupted packet is never read.
		if (!readPacket.isCRCValid()) {
			log.error("Invalid CRC calculated ({}) on received packet {}", readPacket.getCalculatedCRC(), readPacket);
			throw new FiscalPrinterException("\u043e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f \u0434\u0430\u043d\u043d\u044b\u0445");
		}

		// Есть ошибки
		int errorCode = readPacket.getErrorCode();
		if (errorCode != 0) {
			// В этих случаях не надо расшифровывать ошибку
			if (isSpecialResponse(errorCode, readPacket.getCommand(), sentPacket.getCommand())) {
				return;
			}

			log.error("Error {} on received packet {}", readPacket.getErrorCode(), readPacket);

			// Для кодов 1 и 3 запрашиваем расширенное описание ошибки
			String errorMessage = null;
			// The check on the sent command stops a detailed-error request that itself fails with
			// code 1 or 3 from asking for details again.
			if ((errorCode == 1 || errorCode == 3) &&
				sentPacket.getCommand() != Command.GET_DETAILED_ERROR_INFO) {

				errorMessage = getDetailedErrorMessage();
			}

			// Falls back to the code table when the detailed lookup gave nothing, for example
			// detailed code 0 or a failed request.
			if (errorMessage == null) {
				errorMessage = PiritErrorMsg.getErrorMessage(errorCode);
			}

			throw new FiscalPrinterException(errorMessage, errorCode);
		}
	}

	private String getDetailedErrorMessage() {
		try {
			// Требуем расширенное описание ошибки
			InDataPacket inDataPacket = sendRequest(Command.GET_DETAILED_ERROR_INFO, 1);

			// Код ошибки
			int detailedCode = inDataPacket.getIntValue(1);
			// Detailed code 0 means there is no extra detail; null makes the caller use the plain
			// message for the code.
			if (detailedCode == 0) {
				return null;
			}

			// Сообщение ошибки
			String detailedMessage = inDataPacket.getStringValueNull(2);
			if (detailedMessage != null) {
				return detailedMessage;
			} else {
				return PiritErrorMsg.getDetailedErrorMessage(detailedCode);
			}
		} catch (Exception e) {
			log.error("Exception on getting detailed error", e);
			return null;
		}
	}

	/**
	 * Ответ на перезагрузку или ответ с кодом 96 на команды обмена с ОФД
	 * не считается ошибкой
	 */
	private boolean isSpecialResponse(int errorCode, Command receivedCommand, Command expectedCommand) {
		// Applies only when the reply's command matches the sent one. For example, code 96 on a
		// SEND_OFD_DOCUMENT reply to SEND_OFD_DOCUMENT passes, while code 96 on any other command
		// still throws.
		return receivedCommand == expectedCommand &&
				(isRestartResponse(errorCode, receivedCommand) || isOFDTransportResponse(errorCode, receivedCommand));
	}

	private boolean isOFDTransportResponse(int errorCode, Command commandCode) {
		return errorCode == 96 &&
			(commandCode == Command.WRITE_OFD_ANSWER || commandCode == Command.SEND_OFD_DOCUMENT);
	}

	// Нужно специально не писать в лог, если попросили перезагрузить
	private boolean isRestartResponse(int errorCode, Command commandCode) {
		// A reply to RESTART whose error field equals RESTART's own command code counts as
		// success.
		return commandCode == Command.RESTART && errorCode == Command.RESTART.getCode();
	}

	// Для целей отладки
	private void logDebugCommand(int command) {
		logWrite(PacketHelper.formatToHex(command));
	}

	// Для целей отладки
	private void logDebugResponse(String text) {
		logRead(convertDebugLog(text));
	}

	// Для целей отладки
	private void logDebugResponse(int response) {
		logRead(PacketHelper.formatToHex(response));
	}

	private void logRead(String msg) {
		log.debug("<-- {}", msg);
	}

	private void logWrite(String msg) {
		log.debug("--> {}", msg);
	}

	/**
	 * Each character up to 0xff that is not printable ASCII is replaced by its hex form in braces;
	 * higher characters are kept. For example, 'A' stays 'A', char 2 becomes '{' + hex of 2 + '}',
	 * and a Cyrillic letter is kept as it is.
	 */
	public static String convertDebugLog(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c <= 0xff && !LOG_PATTERN.matcher(String.valueOf(c)).matches()) {
				sb.append('{').append(PacketHelper.formatToHex(c)).append('}');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void sendData(int data) throws FiscalPrinterException {
		try {
			// Only the low 8 bits go out, for example 0x106 is sent as 0x06.
			out().write((byte) data);
			out().flush();
			logDebugCommand(data);
		} catch (IOException e) {
			log.warn("Exception on send data", e);
			throw new FiscalPrinterException("Ошибка отправки данных");
		}
	}

}
