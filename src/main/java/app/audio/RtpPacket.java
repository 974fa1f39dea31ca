/*
 * Builds an RTP packet header in the first 12 bytes of a caller's buffer: version 2, payload type
 * 15, and a random sequence number, timestamp and SSRC. Fields are written big-endian through
 * writeUnsigned and are skipped when length is under 12.
 */
package app.audio;

public final class RtpPacket
{
  public byte[] data;
  public int length;
  
  public RtpPacket(byte[] buf, int len)
  {
    this.data = buf;
    this.length = len;
    // Length is raised to at least 12, so the buffer must hold a full fixed header.
    if (this.length<12) { this.length = 12; }
    initHeader();
  }
  
  /**
   * Clearing works by setting the bit and then XOR-ing it away, which leaves the other bits
   * unchanged.
   */
  public static byte setBit(boolean flag, byte b, int bitPos) { return (byte)(flag ? ( b | (1<<bitPos) ) : ( ( b | (1<<bitPos) ) ^ (1<<bitPos) )); }
  
  public static int getSequenceNumber(byte[] buf) { return (int)readUnsigned(buf,2,4); }
  
  /**
   * Reads big-endian from begin up to but excluding n; bytes 0x01,0x02 give 258.
   */
  public static long readUnsigned(byte[] buf, int begin, int n)
  {
    long val = 0L;
    for (int i=begin; i<n; i++) { val = ( val<<8 ) + ( buf[i] & 0xFF ); }
    return val;
  }
  
  public static void writeUnsigned(long val, byte[] buf, int begin, int n)
  {
    int i=n;
    while (--i>=begin)
    {
      buf[i]=(byte)(val%256);
      val=val>>8;
    }
  }
  
  public final int getLength() { return this.length; }
  
  /**
   * The header size is 12 plus 4 per CSRC from the low nibble of byte 0, so 0x82 gives 20.
   */
  public final void advance(int n)
  {
    int l=this.length;
    if ( this.length>=12 )
    {
      if ( this.length>=12 )
      {
        l=this.data[0];
        l&=0xF;
      }
      else { l=0; }
      l=12+(l*4);
    }
    this.length=l+n;
  }
  
  public final void setTimestamp(long paramLong) { if (this.length>=12) { writeUnsigned(paramLong, this.data, 8, 12); } }
  
  /**
   * Keeps the marker bit (0x80) and replaces the low seven bits.
   */
  public final void setPayloadType(int type) { if (this.length>=12) { this.data[1]=(byte)(type&0x7F | (this.data[1]&0x80)); } }
  
  public final void setSsrc(long ssrc) { if (this.length>=12) { writeUnsigned(ssrc, this.data, 4, 8); } }
  
  public final byte[] getData() { return this.data; }
  
  public final void initHeader()
  {
    long timestamp=AppContext.sharedRandom.nextInt(99998)+1;
    int sequenceNum=AppContext.sharedRandom.nextInt(2999)+5001;
    AppContext cli=AppContext.getInstance();
    long ssrc=cli.random.nextInt(99998)+1;
    // Sets version bits to 2 and clears padding, keeping extension and CSRC count.
    if ( this.length>=12 ) { this.data[0]=(byte)(this.data[0]&0x3F | 0x80); }
    setPayloadType(15);
    setSequenceNumber(sequenceNum);
    setSsrc(ssrc);
    setTimestamp(timestamp);
  }
  
  public final void setSequenceNumber(int seqNum) { if (this.length>=12) { writeUnsigned(seqNum, this.data, 2, 4); } }
  
  public final void setMarker() { if (this.length>=12) { this.data[1]=setBit(true, this.data[1], 7); } }
}
