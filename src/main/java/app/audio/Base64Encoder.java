/*
 * Converts between bytes and standard Base64 text using the 64-symbol alphabet built in the static
 * block and its 128-entry reverse table. Encoding goes through encodeBase64, which encodes the
 * first len bytes of an array into a String, or through encodeBase64Chars, which returns padded
 * chars; encode and encodeBase64Default first turn a string into bytes. Decoding drops padding and
 * turns each 4-char group into up to 3 bytes through decodeTable, and decode turns those bytes
 * back into a String.
 */
package app.audio;

public abstract class Base64Encoder 
{
	/* The base64 alphabet */
	public static char[] alphabet = new char[64];

        /**
         * Reverse of alphabet for 7-bit chars: it holds each symbol's 6-bit value and -1 for every
         * other char.
         */
        public static byte[] decodeTable;

	static 
	{
                int i;
		for(i = 'A'; i <= 'Z'; ++i)
			alphabet[i - 'A'] = (char)i;
		for(i = 'a'; i <= 'z'; ++i)
			alphabet[26 + i - 'a'] = (char)i;
		for(i = '0'; i <= '9'; ++i)
			alphabet[52 + i - '0'] = (char)i;
		alphabet[62] = '+';
		alphabet[63] = '/';
                
                decodeTable = new byte[128];
                for(i = 0; i < decodeTable.length; ++i)
                        decodeTable[i] = -1;

                for(i = 0; i < 64; ++i)
                        decodeTable[alphabet[i]] = (byte)i;

	}

        public static 
        String encodeBase64(byte [] string, int len)
        {
            try
            {

                // Example: len 1 gives 2, len 2 gives 3 and len 3 gives 4; output positions at or
                // past olen get the padding byte.
                int olen = (len*4 + 2) / 3;      // output length without padding

                byte[] out = new byte[4 * ((len+2)/3)];
                int ipos = 0;
                int opos = 0;
                int a1;
                int a2;
                int a3;
                int b1;
                int b2;
                int b3;
                int b4;
                int c1;

                while(ipos < len) 
                {
                    a1 = string[ipos++] & 0xff;       // get next byte

                    // encode 3 bytes at a time
                    b1 = a1 >>> 2;       // use upper six bits of a1

                    if(ipos < len) 
                    {
                        a2 = string[ipos++] & 0xff;   // get next byte

                        c1 = ((a1 & 3) << 4) | (a2 >>> 4);  // lower two bits of a1, upper four bits of a2

                        b2 = c1;

                        b3 = (a2 & 0xf) << 2;         // lower 4 bits of a2

                        if(ipos < len) 
                        {      // if a3 exists, pad with two bits, otherwise pad with two zero bits (b3 == 0)
                            a3 = string[ipos++] & 0xff; // get next byte
                            b3 |= (a3 >>> 6);                    // upper 2 bits of a3

                            b4 = a3 & 0x3f;
                        } 
                        else 
                        {
                            // 64 is never used as an index: at this slot opos is already at olen,
                            // so the padding byte is written instead.
                            b4 = 64;
                        }

                    } 
                    else 
                    {

                        a2 = 0;             // missing values (a2 and a3) must be zero for subsequent calculations
                        a3 = 0;

                        c1 = ((a1 & 3) << 4); // lower two bits of a1, padded with zero bits

                        b2 = c1;
                        b3 = 64;
                        b4 = 64;
                    }

                    out[opos++] = (byte) alphabet[b1];
                    out[opos++] = (byte) alphabet[b2];
                    out[opos] = opos < olen ? (byte) alphabet[b3] : 0x3d; opos++;
                    out[opos] = opos < olen ? (byte) alphabet[b4] : 0x3d; opos++;
                }

                // Every emitted byte is an ASCII symbol or padding, so the UTF-8 conversion gives
                // one char per byte; any exception, such as len larger than the array, yields an
                // empty string.
                return new String(out, 0, opos, "UTF-8");
            }
            catch(Throwable ex)
            {
                return "";
            }
        }
        
        public static 
	byte[] decodeBase64ToBytes(String dataBase64) 
	{
		char[] data = dataBase64.toCharArray();
                int len = data.length;
                
                // unpad
                // Hide "=" paddings from decoder
                if((len % 4 == 1)) 
                {
                    int len1 = len-1;
                    if(len1 % 4 != 0) 
                    {
                        len1 = len-2;
                    }
                    if(len1 % 4 != 0) 
                    {
                        len1 = len-3;
                    }
                    if(len1 % 4 != 0) 
                    {
                        len1 = len-4; // bad Base64 input length
                    }   
                    if(len1 < 1)
                        throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
                    len = len1;
                }

                if(len > 0) 
                {
                    while(len > 0 && data[len-1] == '=') 
                    {
                        len--;
                    }
                }
                
                
                // Example: 8 chars give 6 bytes, while "xxx=" stripped to 3 chars gives 2 bytes,
                // and the outlen checks below drop the third byte.
                byte[] out = new byte[len*3/4];
                int outIndex = 0;
                int i = 0;
                char b0;
                char b1;
                char b2;
                char b3;
                
                int inlen = len;
                int outlen = out.length;
                
                while(i < inlen) 
                {
                    b0 = data[i++];
                    b1 = data[i++];
                    // A missing third or fourth char is read as 'A', whose value 0 adds no bits.
                    b2 = i < inlen ? data[i++] : 'A';
                    b3 = i < inlen ? data[i++] : 'A';

                    // Chars above 127 would index past decodeTable; like chars mapping to -1
                    // below, they make the whole group be skipped without advancing outIndex,
                    // leaving zero bytes at the end of out.
                    if(b0 > 127 || b1 > 127 || b2 > 127 || b3 > 127)
                        continue;

                    byte v0 = decodeTable[b0];
                    byte v1 = decodeTable[b1];
                    byte v2 = decodeTable[b2];
                    byte v3 = decodeTable[b3];

                    if(v0 < 0 || v1 < 0 || v2 < 0 || v3 < 0)
                        continue;

                    byte o0 = (byte)((v0 << 2) | (v1 >>> 4));   // 6+2
                    byte o1 = (byte)(((v1 & 0xf) << 4) | (v2 >>> 2));  // 4+4
                    byte o2 = (byte)(((v2 & 3) << 6) | v3);     // 2+6

                    out[outIndex++]=o0;
                    if(outIndex<outlen) out[outIndex++]=o1;
                    if(outIndex<outlen) out[outIndex++]=o2;
                }

                return out;
	}
	
	public static 
	char[] encodeBase64Chars(byte[] data) 
	{
		char[] out = new char[((data.length + 2) / 3) * 4];
		/*
		 * 3 bytes encode to 4 chars. Output is always a multiple of 4
		 * characters.
		 */
		for(int i = 0, index = 0; i < data.length; i += 3, index += 4) 
		{
			boolean quad = false;
			boolean trip = false;
			// Packs up to three bytes big-endian into 24 bits; trip and quad record whether the
			// second and third bytes exist.
			int val = (0xFF & (int)data[i]);
			val <<= 8;
			if((i + 1) < data.length) 
			{
				val |= (0xFF & (int)data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if((i + 2) < data.length) 
			{
				val |= (0xFF & (int)data[i + 2]);
				quad = true;
			}
			// Symbols come from the low 6 bits upward, so the last slot is filled first; a 1-byte
			// tail gives two symbols and two '=', and a 2-byte tail gives one '='.
			out[index + 3] = (quad ? alphabet[val & 0x3F] : '=');
			val >>= 6;
			out[index + 2] = (trip ? alphabet[val & 0x3F] : '=');
			val >>= 6;
			out[index + 1] = alphabet[val & 0x3F];
			val >>= 6;
			out[index] = alphabet[val & 0x3F];
		}
		return out;
	}
	
	public static 
	String decode(String str) 
	{
            try
            {
                // If UTF-8 conversion fails the default charset is tried; an
                // IllegalArgumentException from decodeBase64ToBytes is caught here and raised
                // again by the second call.
                return new String(decodeBase64ToBytes(str), "UTF-8");
            }
            catch(Throwable ex)
            {
                return new String(decodeBase64ToBytes(str));
            }
	}
	
	public static 
	String encodeBase64Default(String str) 
	{
            // Uses the platform default charset, so the output can differ from encode for
            // non-ASCII text.
            return new String(encodeBase64Chars(str.getBytes()));
	}
        
	public static 
	String encode(String str) 
	{
            try
            {
                // UTF-8 bytes come first, with a fallback to the default charset if that throws.
                return new String(encodeBase64Chars(str.getBytes("UTF-8")));
            }
            catch(Throwable ex)
            {
                return new String(encodeBase64Chars(str.getBytes()));
            }
	}
}
