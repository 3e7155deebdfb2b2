package com.Quasalix.Indooroopilly;

// utilities for byte conversion
public final class ByteUtils
{
   // read unsigned short from byte array
   public static int readUnsignedShort(byte[] data, int offset)
   {
      int result = 0;

      // Big-endian: bytes 0x01, 0x02 give 258. The result is 0..65535, and offset + 1 must lie
      // inside data.
      result = ((result | (data[offset]  & 0xFF)) << 8) | 
                      (data[offset + 1] & 0xFF);
      
      return result;
   }
}
