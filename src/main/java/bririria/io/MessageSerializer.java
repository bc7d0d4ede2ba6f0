package bririria.io;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.util.AMFTrace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an ActionMessage to an OutputStream.
 */
public class MessageSerializer
{
    /**
     * Written in place of each header and body length, so the receiver cannot skip an entry by its
     * size and must parse the AMF value.
     */
    private static final int UNKNOWN_CONTENT_LENGTH = -1;

    private DataOutputStream dataOut;
    private DataOutput amfOut;
    private boolean isDebug;
    private AMFTrace debugBuffer;

    /**
     * Creates a MessageSerializer with specified options.
     *
     * @param lowerCaseKeys defines if the returned map keys are lowerCased
     * @param serialization the serialization mode passed on to DataOutput
     * @param stacktrace defines wether stacktraces should be sent to the client
     */
    public MessageSerializer(boolean lowerCaseKeys, String serialization, boolean stacktrace)
    {
        // One DataOutput is reused for every header and body of each message written.
        amfOut = new DataOutput(lowerCaseKeys, serialization, stacktrace);
    }

    /**
     * Sets a debug buffer for tracing the written AMF data.
     */
    public void setDebugBuffer(final AMFTrace debugBuffer)
    {
        // Passing null turns tracing off, both here and in the AMF writer.
        this.debugBuffer = debugBuffer;
        isDebug = debugBuffer != null;
        amfOut.setDebugBuffer(debugBuffer);
    }

    /**
     * Sets the OutputStream that data should be written to.
     */
    public void setOutputStream(final OutputStream out)
    {
        // Must be called before writeMessage, which otherwise fails on a null stream.
        this.dataOut = new DataOutputStream(out);
        amfOut.setOutputStream(dataOut);
    }

    /**
     * Writes the ActionMessage to the OutputStream.
     */
    public void writeMessage(final ActionMessage message) throws IOException
    {
        // Layout: version, header count, headers, body count, bodies. Versions and counts are
        // 16-bit shorts, so only the low 16 bits of each count are kept.
        dataOut.writeShort(message.getVersion());

        int headerCount = message.getHeaderCount();
        dataOut.writeShort(headerCount);
        for (int i = 0; i < headerCount; i++)
        {
            MessageHeader header = message.getHeader(i);
            // The trace start and end calls wrap each entry, so the trace matches the order of the
            // bytes written.
            if (isDebug)
                debugBuffer.startHeader(header.getName(), header.getMustUnderstand(), i);
            writeHeader(header);
            if (isDebug)
                debugBuffer.endHeader();
        }

        int bodyCount = message.getBodyCount();
        dataOut.writeShort(bodyCount);
        for (int i = 0; i < bodyCount; i++)
        {
            MessageBody body = message.getBody(i);
            if (isDebug)
                debugBuffer.startMessage(body.getTargetURI(), body.getResponseURI(), i);
            writeBody(body);
            if (isDebug)
                debugBuffer.endMessage();
        }
    }

    private void writeHeader(final MessageHeader header) throws IOException
    {
        // writeUTF fails if the encoded name exceeds 65535 bytes.
        dataOut.writeUTF(header.getName());
        dataOut.writeBoolean(header.getMustUnderstand());
        dataOut.writeInt(UNKNOWN_CONTENT_LENGTH);

        // References are reset per entry, so no AMF value points back into an earlier header or
        // body.
        amfOut.resetReferences();
        amfOut.writeObject(header.getData());
    }

    private void writeBody(final MessageBody body) throws IOException
    {
        // A missing URI is sent as the four-character text "null", not as an empty string.
        if (body.getTargetURI() == null)
            dataOut.writeUTF("null");
        else
            dataOut.writeUTF(body.getTargetURI());

        if (body.getResponseURI() == null)
            dataOut.writeUTF("null");
        else
            dataOut.writeUTF(body.getResponseURI());

        dataOut.writeInt(UNKNOWN_CONTENT_LENGTH);

        amfOut.resetReferences();
        amfOut.writeObject(body.getData());
    }
}
