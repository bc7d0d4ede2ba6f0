package bririria.io;

import bririria.Gateway;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.util.AMFTrace;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AMF0 packet from an InputStream into an ActionMessage.
 */
public class MessageDeserializer
{
    private DataInputStream dataIn;
    private DataInput amfIn;
    private boolean isDebug;
    private AMFTrace debugBuffer;

    public MessageDeserializer(Gateway gateway)
    {
        // One DataInput serves every value, and readValue gives it a new stream each time.
        amfIn = new DataInput(gateway);
    }

    /**
     * Sets a debug buffer for tracing the read AMF data; null turns tracing off.
     */
    public void setDebugBuffer(AMFTrace debugBuffer)
    {
        this.debugBuffer = debugBuffer;
        isDebug = debugBuffer != null;
        // Passed on so the values themselves are traced, not just the headers and bodies around
        // them.
        amfIn.setDebugBuffer(debugBuffer);
    }

    public void setInputStream(InputStream in)
    {
        dataIn = new DataInputStream(in);
    }

    /**
     * Reads version, header count, headers, body count and bodies. An empty stream ends in
     * EOFException.
     */
    public void readMessage(ActionMessage message) throws IOException
    {
        message.setVersion(dataIn.readUnsignedShort());

        // Counts are unsigned 16-bit, 0 to 65535; a count of 0 skips the loop.
        int headerCount = dataIn.readUnsignedShort();
        for (int i = 0; i < headerCount; i++)
        {
            MessageHeader header = new MessageHeader();
            header.setName(dataIn.readUTF());
            header.setMustUnderstand(dataIn.readBoolean());
            if (isDebug)
                debugBuffer.startHeader(header.getName(), header.getMustUnderstand(), i);
            // Each value is preceded by a four-byte length.
            header.setData(readValue(dataIn.readInt()));
            if (isDebug)
                debugBuffer.endHeader();
            message.addHeader(header);
        }

        int bodyCount = dataIn.readUnsignedShort();
        for (int i = 0; i < bodyCount; i++)
        {
            String targetURI = dataIn.readUTF();
            // The target URI comes first, then the response URI.
            String responseURI = dataIn.readUTF();
            if (isDebug)
                debugBuffer.startMessage(targetURI, responseURI, i);
            message.addBody(new MessageBody(targetURI, responseURI, readValue(dataIn.readInt())));
            if (isDebug)
                debugBuffer.endMessage();
        }
    }

    /**
     * Reads one header or body value with fresh references. When its length is known, a value
     * of a type that DataInput refuses is returned as its UnknownTypeException and the stream
     * stays at the next entry; an unknown length (-1) reads the value in place.
     */
    private Object readValue(int length) throws IOException
    {
        if (length < 0)
        {
            // With no length, the value is read straight from the packet stream, and any failure,
            // an UnknownTypeException included, ends the whole read.
            amfIn.setInputStream(dataIn);
            return amfIn.readObject();
        }
        byte[] value = new byte[length];
        // The buffer is allocated at the declared size first. readFully then throws EOFException
        // when fewer bytes remain.
        dataIn.readFully(value);
        // Reading from a copy keeps the value inside its declared bytes, so the packet stream is
        // already at the next entry, whatever the value leaves unread.
        amfIn.setInputStream(new ByteArrayInputStream(value));
        try
        {
            return amfIn.readObject();
        }
        catch (UnknownTypeException e)
        {
            // The exception itself becomes the header data or body value; other IOExceptions still
            // end the read.
            return e;
        }
    }
}
