/*
 * Downloads one file over a URL connection (normally FTP) on its own thread, then either saves it
 * to disk or feeds it into the client's checksum. run first fills in any empty file name, target
 * path or source URL, then puts the file name into the URL and requests binary transfer. It then
 * copies the stream in 1 KB chunks and logs the result. The client's checksumMode is shared state:
 * it is read for this download and reset to 0 afterwards. When mode is 1, a successful download is
 * passed to the client's handleDownloadedFile.
 */
package app.audio;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class FtpDownloadThread extends Thread
{
  public FtpDownloadThread(AppContext cli, String str1, String str2, String str3, int paramInt)
  {
    this.client = cli;
    this.sourceUrl = str1;
    this.fileName = str2;
    this.targetPath = str3;
    this.mode = paramInt;
  }
  
  @Override
  public final void run()
  {
    AppContext cli;
    String str;
    int read;
    // step is a progress marker reported in the error logs
    int total=0,step=0;
    BufferedInputStream bis=null;
    FileOutputStream fos=null;
    
    try
    {
      try
      {
        step=1;
        cli=this.client;
        cli.traceThread("FTPDownload");
        this.client.traceStep("ftp8");
        step=2;
        // An empty file name becomes the part of sourceUrl after its last pathSeparator, e.g.
        // "dir/a.wav" with "/" gives "a.wav".
        if (this.fileName.length()<1) { str=this.sourceUrl; if (str.length()>0) { if (str.lastIndexOf(this.client.pathSeparator)>=0) { this.fileName=str.substring(str.lastIndexOf(this.client.pathSeparator)+1); } else { this.fileName=str; } } else { this.fileName=str; } }
        // An empty target path is taken from the file name in the same way, so the file lands in
        // the working directory under that name.
        if (this.targetPath.length()<1) { str=this.fileName; if (str.length()>0) { if (str.lastIndexOf(this.client.pathSeparator)>=0) { this.targetPath=str.substring(str.lastIndexOf(this.client.pathSeparator)+1); } else { this.targetPath=str; } } else { this.targetPath=str; } }
        if (this.sourceUrl.length()<1) { this.sourceUrl=this.client.ftpUrl; }
        // If there is still no URL, one is built only at featureLevel 2 or higher, from two values
        // the client decrypts and the formatted host address, ending in the FILENAME placeholder.
        if (this.sourceUrl.length()<1) { cli=this.client; if (cli.featureLevel>=2) { String login=cli.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA"); String prefix=this.client.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw=="); this.sourceUrl=prefix+login+"@"+this.client.formatHost(this.client.hostAddress, 27)+"/FILENAME"; } }
        int pos=this.sourceUrl.indexOf("FILENAME");
        if (pos>0) { step=5; str=StringConcat.concat(new StringBuilder(),this.sourceUrl.substring(0,pos),this.fileName,this.sourceUrl.substring(pos+8)); } else { String s=this.sourceUrl; if (s.length()>0) { str=StringConcat.concat(new StringBuilder(),s,"/",this.fileName); } else { str=this.fileName; } step=2; } this.sourceUrl=str;
        // ";type=i" is the FTP URL form for binary (image) transfer, added only when no type is
        // given.
        if (this.sourceUrl.indexOf("type=")<1) { this.sourceUrl+=";type=i"; }
        cli=this.client;
        cli.log(cli.logLevel, "EVENT, ftp download from: "+this.sourceUrl+" to file: "+this.targetPath, false);
        try
        {
          step=7;
          URL url=new URL(this.sourceUrl);
          step=8;
          URLConnection conn=url.openConnection();
          step=9;
          // Ten-second connect and read timeouts keep a stalled server from hanging this thread
          // forever.
          conn.setConnectTimeout(10000);
          conn.setReadTimeout(10000);
          conn.setAllowUserInteraction(false);
          step=10;
          bis=new BufferedInputStream(conn.getInputStream());
          step=11;
          // No output file is created in checksum mode, so fos stays null there.
          if (this.client.checksumMode==0L) { fos=new FileOutputStream(this.targetPath); }
          step=12;
          byte[] buff=new byte[1024];
          total=0;
          do
          {
            read=bis.read(buff);
            if (!(read<0)) {
              // in checksum mode the data is only fed to the checksum, not saved
              if (this.client.checksumMode!=0L) { this.client.checksum=this.client.checksum+AppContext.computeChecksum(buff,read); } else { if (fos!=null) { fos.write(buff,0,read); } } total+=read; continue; } break; }
          while (true);
          step=13;
        }
        catch (Throwable e) { this.client.logError(2,"ftp dowload error A ("+Integer.toString(step)+")",e); total=0;
          }
        try
        {
          if (fos!=null) { fos.close(); }
          if (bis!=null) { bis.close(); }
        }
        catch (Throwable e) { }
        cli=this.client;
        // Clearing checksumMode here makes checksum mode apply to a single download only.
        cli.checksumMode=0L;
        if (total> 0) { cli.log(cli.logLevel,"EVENT, ftp download finished successfully "+Integer.toString(total)+" bytes from "+this.sourceUrl+" to file: "+this.targetPath,false); }
        else { cli.log(2,"WARNING, ftp download failed from "+this.sourceUrl+" to file: "+this.targetPath,false); }
        if ( (total>0) && (this.mode==1) ) { this.client.handleDownloadedFile(this.targetPath); }
      }
      catch (Throwable e) { cli=this.client; cli.logError(2,"ftp dowload error B ("+Integer.toString(step)+")",e); }
      try
      {
        // This is repeated outside the inner try so the reset still happens after error B.
        this.client.checksumMode=0L;
        if (total<1) { this.client.showMessage("ERROR: download failed",this.targetPath,false); }
      }
      catch (Throwable e) { cli=this.client; cli.logError(2,"ftp dowload error BB ("+Integer.toString(step)+")",e); }
    }
    catch (Throwable e) { AppContext.logFatal("FATALCATCH: hv99955aadsd"); }
  }
  
  public AppContext client;
  public String sourceUrl;
  public String fileName;
  public String targetPath;
  public int mode;
}
