/*
 * Splits H.264 data into NAL units and rewrites it as length-prefixed units. nals accepts either
 * 4-byte length-prefixed input or Annex B start codes. avcc uses it to output everything except
 * parameter sets and delimiters, and keyFrame scans that output for an IDR slice.
 */
package de.fenlenor.sender;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class H264
{
    static List<byte[]> nals(byte[] annexB)
    {
        List<byte[]> result = new ArrayList<>();
        ByteBuffer avcc = ByteBuffer.wrap(annexB);
        while (avcc.remaining() >= 4)
        {
            int length = avcc.getInt();
            // A length that is zero or runs past the end means the data is not length-prefixed, so
            // the partial result is discarded.
            if (length < 1 || length > avcc.remaining()) { result.clear(); break; }
            byte[] candidate = new byte[length];
            avcc.get(candidate);
            int candidateType = candidate[0] & 0x1f;
            // Each unit header must have the forbidden bit clear and a type from 1 to 23;
            // otherwise parsing falls back to start codes. For Annex B input starting 00 00 00 01,
            // the first length reads as 1, so acceptance then depends on the bytes that follow.
            if ((candidate[0] & 0x80) != 0 || candidateType == 0 || candidateType > 23) { result.clear(); break; }
            result.add(candidate);
        }
        // The length-prefixed reading is kept only if it consumed every byte.
        if (!result.isEmpty() && !avcc.hasRemaining()) return result;
        result.clear();
        int start = -1;
        for (int index = 0; index + 2 < annexB.length; index++)
        {
            int prefix = 0;
            if (annexB[index] == 0 && annexB[index + 1] == 0 && annexB[index + 2] == 1) prefix = 3;
            else if (index + 3 < annexB.length && annexB[index] == 0 && annexB[index + 1] == 0 && annexB[index + 2] == 0 && annexB[index + 3] == 1) prefix = 4;
            if (prefix == 0) continue;
            if (start >= 0 && index > start) result.add(Arrays.copyOfRange(annexB, start, index));
            start = index + prefix;
            // Jumps past the start code so its bytes are not rescanned; the 4-byte code is tried
            // only when the 3-byte test fails.
            index += prefix - 1;
        }
        if (start >= 0 && start < annexB.length) result.add(Arrays.copyOfRange(annexB, start, annexB.length));
        // Input with no start code at all is taken as one bare unit if its first byte is a
        // plausible header.
        if (start < 0 && annexB.length > 0 && (annexB[0] & 0x80) == 0 && (annexB[0] & 0x1f) > 0 && (annexB[0] & 0x1f) <= 23) result.add(annexB);
        return result;
    }

    static byte[] avcc(byte[] frame) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        List<byte[]> units = nals(frame);
        if (units.isEmpty()) throw new IOException("H.264-Frame hat keine gültigen NAL-Einheiten");
        for (byte[] unit : units)
        {
            int type = unit[0] & 0x1f;
            // Types 7, 8 and 9 (sequence parameter sets, picture parameter sets and access unit
            // delimiters) are left out.
            if (type == 7 || type == 8 || type == 9) continue;
            output.writeInt(unit.length);
            output.write(unit);
        }
        return bytes.toByteArray();
    }

    static boolean keyFrame(byte[] avcc)
    {
        ByteBuffer buffer = ByteBuffer.wrap(avcc);
        while (buffer.remaining() >= 4)
        {
            int length = buffer.getInt();
            if (length < 1 || length > buffer.remaining()) return false;
            // Type 5 marks an IDR slice; a bad length ends the scan with false.
            if ((buffer.get(buffer.position()) & 0x1f) == 5) return true;
            ((Buffer) buffer).position(buffer.position() + length);
        }
        return false;
    }
}
