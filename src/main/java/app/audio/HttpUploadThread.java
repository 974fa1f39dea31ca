/*
 * Uploads one local recording to an HTTP or HTTPS server on a background thread as a
 * multipart/form-data request, then keeps or deletes the local file. A constructor fills the
 * public fields and may add a "shortName,fileName," entry to the service's pendingUploads list.
 * run builds the target url by expanding placeholders in the template or service url, and expands
 * the same placeholders in the upload file name. It opens the connection with up to five attempts,
 * switching the TLS version or simplifying the url between them, then streams the file and reads
 * the response code. State shared between uploads is the static TLS version fields, the upload
 * counter and pendingUploads, which is always changed under a lock on the service object.
 */
package app.audio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final  class HttpUploadThread extends Thread{
	public AppContext  service=null;
	public String fileName="";
	public String shortName="";
	/**
	 * Only the value 2 lets run delete the local file and its siblings with other audio extensions
	 * after the upload.
	 */
	public int keepMode=3;
	/**
	 * Set by the constructors that take a keepMode. When it is false, run takes its url only from
	 * template, so template must be filled before start().
	 */
	public boolean localFile=false; 
	/**
	 * Marks an upload that already sits in the pending list. Such an upload is never added to it
	 * again by the constructor or by run.
	 */
	public boolean queued=false;
	/**
	 * Target url with optional placeholders; when it is empty, run falls back to
	 * service.httpUploadUrl and then httpUploadUrlOld, but only for local files.
	 */
	public String template="";  
	public String callId="";
	public String user="";
	public String caller="";
	public String called="";
	public static String defaultTlsVersion=""; // TLS version of the last successful upload
	public static String tlsVersion="";  // TLS version in use
	/**
	 * The body runs in four phases: choosing the TLS version, expanding the url and file name, the
	 * retried connect, and the upload with its response check. A fifth phase decides the fate of
	 * the local file. Errors in the first four are logged and posted as status, then the fifth
	 * phase still runs with httpCode 0.
	 */
	@Override
	 public final void run() {
			 PrintWriter writer=null;
		     BufferedInputStream inputFile=null;
		      OutputStream outputstream=null;		 
		      int dbg=3;
		      int httpCode=0;
		      String urlStr="";
		      // Captured before shortName is rewritten below, because the constructor put the
		      // unexpanded short name into pendingUploads and that entry must still be found on
		      // success.
		      String queuedShortName=shortName;
		     
		     try
		     {
		    	service.registerThread("HTTPFileUpload");
		 		// An empty file name is filled from the short name. If both are empty, run returns
		 		// before any other step, so the local-file handling at the end is skipped too.
		 		if(fileName.length()<1) fileName=shortName;
		 		if(fileName.length()<1) {
		 			return;
		 		}
		 		
		 		service.checkpoint("http9");
		 		
		 		// The choice is made in this order: the version of the last successful upload,
		 		// then the service setting, then the value left in the static field, and finally
		 		// TLSv1.2.
		 		if(HttpUploadThread.defaultTlsVersion.length()>0)  {
		 			tlsVersion=HttpUploadThread.defaultTlsVersion;
		 		}
		 		else if(service.tlsForMusicContentUpload.length()>0) {
		    		tlsVersion=service.tlsForMusicContentUpload;
		    	}else		 		
		 		if(tlsVersion.length()<1) tlsVersion="TLSv1.2";
		 		AppContext.setSystemProperty("https.protocols", tlsVersion);
		 		
		 		// The multipart boundary is the current time in milliseconds as hex; 1000 ms would
		 		// give "3e8".
		 		String boundary = Long.toHexString(System.currentTimeMillis());
		 		
		 		try
		 		{
		 		urlStr=template;  
		 		if(urlStr.length()<1 && localFile==true) {
		 			urlStr=service.httpUploadUrl;
		 		}
		 		if(urlStr.length()<1 ) {
		 			if(localFile==true)  urlStr=service.httpUploadUrlOld;
		 		}
		 		// The short name is reduced to its plain file name, and fallbackFileName is used
		 		// when nothing is left.
		 		if(shortName.length()<1) shortName=this.service.extractFileName(fileName);
		 		else shortName=this.service.extractFileName(shortName);
		 		if(shortName.length()<1) shortName=this.service.fallbackFileName(fileName);
			    
		 		// put the file name into the target url
		 		dbg=4;
		 		int filePos=urlStr.indexOf("FILENAME");
		 		if(filePos<0) filePos=urlStr.indexOf("THEFILE");
		 		// The token length is 8 for FILENAME and 7 for THEFILE. With "up/FILENAME" and
		 		// short name "a.wav", filePos is 3 and the result is "up/a.wav".
		 		if(filePos>=0){
		 			dbg=5;
		 			// The placeholder found at the token position is replaced by the short name.
		 			urlStr=urlStr.substring(0,filePos)+shortName+urlStr.substring(filePos+(urlStr.startsWith("FILENAME",filePos)?8:7));
		 		}
					
					// DATETIME and DATE_TIME are replaced before DATE and TIME. Otherwise the
					// shorter tokens would match inside them and leave "TIME" or "_TIME" behind.
					int pos=urlStr.indexOf("DATETIME");
					if(pos>=0) {
						urlStr=this.service.replaceToken(urlStr, "DATETIME", AppContext.dateTimeString());
					}
					pos=urlStr.indexOf("DATE_TIME");
			    	if(pos>=0) {
			    		urlStr=this.service.replaceToken(urlStr, "DATE_TIME", AppContext.dateTimeString());
		        	}
					pos=urlStr.indexOf("DATE");
					if(pos>=0){
						urlStr= this.service.replaceToken(urlStr, "DATE", AppContext.dateString());
					}
					pos=urlStr.indexOf("TIME");
					if(pos>=0) {
						urlStr= this.service.replaceToken(urlStr, "TIME", AppContext.timeString());

					}
					pos=urlStr.indexOf("SERVER");
					if(pos>=0){ 		
					
						urlStr= this.service.replaceToken(urlStr, "SERVER", service.decodeString(service.lookupString(5343)));
					}
			    	// Any DATE still present at this point, for example one brought in by the
			    	// SERVER value, gets the full date-time string.
			    	pos=urlStr.indexOf("DATE");
					if(pos>=0) {
						urlStr=this.service.replaceToken(urlStr, "DATE", AppContext.dateTimeString());
					}
					
					// Each call field is inserted only when it is non-empty; an empty one leaves
					// its token in the url unchanged.
					if(this.callId.length()>0 && urlStr.indexOf("CALLID")>=0) urlStr=this.service.replaceToken(urlStr, "CALLID", this.callId );
		    		if(this.user.length()>0 && urlStr.indexOf("USER")>=0) urlStr=this.service.replaceToken(urlStr, "USER", this.user);
		    			if(this.caller.length()>0 && urlStr.indexOf("CALLER")>=0) urlStr=this.service.replaceToken(urlStr, "CALLER", this.caller);
		    			if(this.called.length()>0 && urlStr.indexOf("CALLED")>=0) urlStr=this.service.replaceToken(urlStr, "CALLED", this.called);
		    		
		    		// the same placeholders in the uploaded file name
		    		String uploadNo;
		    		// The lock on the class makes concurrent uploads each take a distinct counter
		    		// value.
		    		synchronized(HttpUploadThread.class) {
		    			AppContext.uploadCounter++;
		    			uploadNo=AppContext.intToString(AppContext.uploadCounter);
		    		}
		    		// The same token order as for the url is kept here, with COUNTER in addition.
		    		// This means a name such as "rec_COUNTER_DATETIME.wav" gets both the number
		    		// and the timestamp.
		    		int fileNamePos=shortName.indexOf("COUNTER");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "COUNTER", uploadNo);
		    			
		    		fileNamePos=shortName.indexOf("DATETIME");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "DATETIME", AppContext.dateTimeString());
		    		
		    		fileNamePos=shortName.indexOf("DATE_TIME");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "DATE_TIME", AppContext.dateTimeString());
		    		
		    		fileNamePos=shortName.indexOf("DATE");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "DATE", AppContext.dateString());
		    		
		    		fileNamePos=shortName.indexOf("TIME");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "TIME", AppContext.timeString());
		    		
		    		fileNamePos=shortName.indexOf("SERVER");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "SERVER", service.decodeString(service.lookupString(5343)));
		    		
		    				
		    		fileNamePos=shortName.indexOf("DATE");
		    		if(fileNamePos>=0) shortName=this.service.replaceToken(shortName, "DATE", AppContext.dateTimeString());
			    		
		    		if(this.callId.length()>0 && shortName.indexOf("CALLID")>=0) shortName=this.service.replaceToken(shortName, "CALLID", this.callId );
			    	if(this.user.length()>0 && shortName.indexOf("USER")>=0) shortName=this.service.replaceToken(shortName, "USER", this.user);
			    		if(this.caller.length()>0 && shortName.indexOf("CALLER")>=0) shortName=this.service.replaceToken(shortName, "CALLER", this.caller);
			    		if(this.called.length()>0 && shortName.indexOf("CALLED")>=0) shortName=this.service.replaceToken(shortName, "CALLED", this.called);
					
					// Backslashes become slashes and quotes become underscores, so a Windows-style
					// path in the template still gives a usable url.
					if(urlStr.contains("\\")) urlStr=this.service.replaceToken(urlStr, "\\", "/");
					if(urlStr.contains("'")) urlStr=this.service.replaceToken(urlStr, "'", "_");
					if(urlStr.contains("\"")) urlStr=this.service.replaceToken(urlStr, "\"", "_");
					      
					service.log(service.logLevel, "EVENT, http upload to: " + urlStr + " from file: " + fileName + " (" + shortName + ")");
					dbg=6;
					// The check is case-sensitive on the prefix, so only "https" or "HTTPS" at
					// position 0 triggers prepareHttps.
					if(urlStr.indexOf("https")==0 || urlStr.indexOf("HTTPS")==0) service.prepareHttps();
				
					URLConnection connectionHT = null; 
					int triesCount=0;
					int sslRetryCount=0;
					int sslRetriedHttp=0;
					int TLSVersionChanged=0;
					
					// triesCount runs from 0 to 4, so there are at most five connect attempts.
					// Only a failure to open the connection or to get its output stream leads to a
					// retry.
					while(triesCount<=4) {
						if(connectionHT!=null) connectionHT=null;
						
						try
					      {
						// retry steps: 0 switches the TLS version, 3 simplifies the url
						if(triesCount>0){
							// At retry step 0 the TLS version is switched, but only while no
							// upload has yet succeeded with a known version.
							if(sslRetryCount==0) {
								dbg=64000;
								boolean tlsRetried=false;
								if(HttpUploadThread.defaultTlsVersion.length()<1 )
								{
									try {
										String oldTlsVersion=tlsVersion;
										// An empty version, "TLS", TLSv1.1 and TLSv1.0 all go to
										// TLSv1.2. Any other version, such as TLSv1.2 or TLSv1.3,
										// goes to the generic "TLS".
										if((tlsVersion.length()<1||
											tlsVersion.equalsIgnoreCase("TLS")
											||tlsVersion.equalsIgnoreCase("TLSv1.1")
											||tlsVersion.equalsIgnoreCase("TLSv1.0") 
											) ) 
										{
											tlsVersion="TLSv1.2";
										}else tlsVersion="TLS";
										// A switch counts only when setSystemProperty reports
										// true. Otherwise sslRetryCount moves on at once, and this
										// same retry goes on to the url step.
										if(AppContext.setSystemProperty("https.protocols", tlsVersion)) {
											this.service.log(5, "EVENT, retry with TLS version: " + tlsVersion + " (old was: " +  oldTlsVersion + ")");
											TLSVersionChanged=1;
											tlsRetried=true;
										}
									}catch(Throwable er5) {
										dbg=64001;
										throw er5;
									}
								}
								// without a TLS switch go on with the next step
								if(!tlsRetried) sslRetryCount++;
							}
							
							// Steps 1 and 2 only advance the counter, so one retry can run through
							// to step 3. For example, after a TLS switch on the first retry the
							// count is 1, and on the second retry it goes to 2, then 3, and the
							// url is simplified. Without a switch, the first retry already reaches
							// step 3.
							if(sslRetryCount==1) sslRetryCount++;
							
							
							if(sslRetryCount==2) {
								dbg=64002;
								sslRetryCount++; 
							}
							if(sslRetryCount==3) {
								dbg=64004;
									// The url is simplified only when it has a query, a character
									// that is unsafe in a url, or a trailing audio file name.
									if(urlStr.contains("?") || urlStr.contains("|")
										|| urlStr.contains("{")	|| urlStr.contains("}")
										|| urlStr.contains("<")	|| urlStr.contains(">")
										|| urlStr.contains("^")	|| urlStr.contains("'")
										|| urlStr.contains("\"") || urlStr.contains("\\")
										|| urlStr.contains("[")	|| urlStr.contains("]")
										||  urlStr.endsWith(".wav")||  urlStr.endsWith(".mp3")||  urlStr.endsWith(".gsm")
										|| urlStr.endsWith(".ogg"))
									{
										dbg=64005;
										if(sslRetriedHttp!=0) urlStr="https"+urlStr.substring(4);
										// If an earlier retry switched the TLS version, the same
										// toggle is applied again here.
										if(TLSVersionChanged!=0) {
												if((tlsVersion.length()<1||
													tlsVersion.equalsIgnoreCase("TLS")
													||tlsVersion.equalsIgnoreCase("TLSv1.1")
													||tlsVersion.equalsIgnoreCase("TLSv1.0") 
													) ) 
												{
													tlsVersion="TLSv1.2";
												}else tlsVersion="TLS";
												
												AppContext.setSystemProperty("https.protocols", tlsVersion);
										}
											// The query is cut off first, and then every remaining
											// unsafe character is replaced with an underscore or a
											// slash.
											if(urlStr.contains("?")) {
												urlStr=this.service.cutAt(urlStr,"?",true);
											}
											if(urlStr.contains("\\")) {
												urlStr=this.service.replaceChars(urlStr,"\\","/",true);
											}
											if(urlStr.contains("[")	) {
												urlStr=this.service.replaceChars(urlStr,"[","_",true);
											}
											if(urlStr.contains("]")	) {
												urlStr=this.service.replaceChars(urlStr,"]","_",true);
											}
											
											if(urlStr.contains("|")) {
												urlStr=this.service.replaceChars(urlStr,"|","_",true);
											}
											if(urlStr.contains("{")	) {
												urlStr=this.service.replaceChars(urlStr,"{","_",true);
											}
											if(urlStr.contains("}")	) {
												urlStr=this.service.replaceChars(urlStr,"}","_",true);
											}
											if(urlStr.contains("<")	) {
												urlStr=this.service.replaceChars(urlStr,"<","_",true);
											}
											if(urlStr.contains(">")	) {
												urlStr=this.service.replaceChars(urlStr,">","_",true);
											}
											if(urlStr.contains("'")	) {
												urlStr=this.service.replaceChars(urlStr,"'","_",true);
											}
											if(urlStr.contains("\"") ) {
												urlStr=this.service.replaceChars(urlStr,"\"","_",true);
											}
											if(urlStr.contains("^")	) {
												urlStr=this.service.replaceChars(urlStr,"^","_",true);
											}
										
											// drop a trailing audio file name from the path
											if(urlStr.endsWith(".wav") ||  urlStr.endsWith(".mp3")||  urlStr.endsWith(".gsm") ||  urlStr.endsWith(".ogg")) {
												int pos23=urlStr.lastIndexOf("/");
												// The cut is made only when the last slash is beyond
												// index 9. This keeps the scheme and host part of a
												// short url, such as one whose only path slash
												// follows the host, from being cut.
												if(pos23>9) urlStr=urlStr.substring(0,pos23);
											}
										this.service.log(5, "EVENT, retry with changed http path: " + urlStr);   
									}
							}
							// After the url step the count reaches 4, which makes the condition in
							// the catch below fail. A failure after that point is therefore thrown
							// instead of being retried.
							sslRetryCount++;
						}
						
							dbg=65000;
			    			URL url = new URL(urlStr);
			    			
							   connectionHT= url.openConnection();
							   dbg=65001;	
							   connectionHT.setDoOutput(true);
							   dbg=65002;

							   // The connect timeout is 10 s and the read timeout 20 s, so a dead
							   // server costs at most about that per attempt.
							   connectionHT.setConnectTimeout(10000);
							   connectionHT.setAllowUserInteraction(false);
							   connectionHT.setReadTimeout(20000);
								   // The X- headers repeat the call fields and the expanded short
								   // name, so a server can file the upload without parsing the
								   // body.
								   connectionHT.setRequestProperty("X-type", "fileupload");
								   connectionHT.setRequestProperty("X-filename", this.shortName);
								   connectionHT.setRequestProperty("X-user", this.user);
								   connectionHT.setRequestProperty("X-caller", this.caller);
								   connectionHT.setRequestProperty("X-called", this.called);
								   connectionHT.setRequestProperty("X-callid", this.callId);
								   connectionHT.setRequestProperty("X-server", this.service.decodeString(this.service.lookupString(5343)));
								   
								   connectionHT.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
							   
								   dbg=65003;
							   
								   // Getting the output stream is the step that actually connects.
								   // A failure here, or in anything above, falls into the retry
								   // catch.
								   outputstream = connectionHT.getOutputStream();
						   }catch(Throwable er4){
								 writer=null;
								 inputFile=null;
								 httpCode=0;
								 this.service.logException(5, "upload error cannot open url oop: " + AppContext.intToString(dbg) + " at trycount: " + AppContext.intToString(triesCount) + " url: " + urlStr + " short: " + shortName  , er4);
								 // Retries stop early when the application or service is stopping.
								 // In that case the error is rethrown to the outer handler.
								 if(triesCount<4 && sslRetryCount<4 && !AppContext.stopping  && service.stopRequested==false) {
									 triesCount++;
								
									 continue;
									 
								 }									
								throw er4;
						    } 
						// The loop is left only by this break after a successful open, or by the
						// throw above.
						break;
					}
						   
							  dbg=6003;  
						      // The writer autoflushes on println only. The explicit flush calls
						      // below push the multipart headers out before the raw bytes are
						      // written to the same stream.
						      writer = new PrintWriter(new OutputStreamWriter(outputstream, "UTF-8"), true);
						      dbg=6004;
						      
						      //send binary file
							     writer.append("--" + boundary).append("\r\n");
							     // The first part is a plain text field named "param" with the
							     // literal value "filename".
							     writer.append("Content-Disposition: form-data; name=\"param\"").append("\r\n");
							     writer.append("Content-Type: text/plain; charset=" + "UTF-8").append("\r\n");
							     writer.append("\r\n").append("filename").append("\r\n");
							     writer.flush();
							     dbg=6005;
							     File uploadFile1 = new File(fileName);
								dbg=6006;
							      writer.append("--" + boundary).append("\r\n");
							      writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + shortName + "\"").append("\r\n");
							      String guessedType="";
							       // The type is taken from the extension found in the short name.
							       // Because the test is ">0", a name that starts with the
							       // extension does not match and falls back to
							       // guessContentTypeFromName.
							       if(shortName.indexOf(".wav")>0) guessedType="audio/x-wav"; else if(shortName.indexOf(".mp3")>0) guessedType="audio/mpeg"; else if(shortName.indexOf(".gsm")>0) guessedType="audio/x-gsm";  else if(shortName.indexOf(".ogg")>0) guessedType="audio/ogg";
							       if(guessedType.length()<1) {
							    	   try{
							    	   guessedType=URLConnection.guessContentTypeFromName(uploadFile1.getName());  
							    	   }catch(Throwable e3) {
							    		   
							    	   }
							       }
							      // guessContentTypeFromName can return null for an unknown
							      // extension, so the header is then written with an empty type.
							      if(guessedType==null) guessedType="";
							      writer.append("Content-Type: " + guessedType).append("\r\n");
							      writer.append("Content-Transfer-Encoding: binary").append("\r\n");
							      writer.append("\r\n").flush();
							      dbg=6007;
							      int i=0;
							      int counter=0;
							      long plainDataLen=0;
									
				      					try {
				      						// Modes 1 and 2 use a fixed content length equal to
				      						// the file size, and only for sizes between 1 and just
				      						// under 2 GiB. Mode 2 sets it always, while mode 1
				      						// sets it only above 5 MiB (5242880 bytes).
				      						if(service.httpChunkedModeSizeOnOutputstream0 !=0 && service.httpChunkedModeSizeOnOutputstream0 <3) {
				      							plainDataLen=this.service.fileSize(fileName);
				      							if(plainDataLen>0 && plainDataLen<2147483646L) {
				      								if(service.httpChunkedModeSizeOnOutputstream0 ==2 || plainDataLen>5242880L) {
				      									this.service.log(5, "EVENT, http set precalculated content length " + AppContext.longToString(plainDataLen));
				      									((HttpURLConnection) connectionHT).setFixedLengthStreamingMode((int)plainDataLen);
				      								}
				      							}else
				      							this.service.log(5, "EVENT, http (warn) content length was not preset " + AppContext.longToString(plainDataLen));
				      							
				      						}
				      							else
				      							if(service.httpChunkedModeSizeOnOutputstream0 ==3 || service.httpChunkedModeSizeOnOutputstream0 ==4) {
				      								// Mode 3 streams in 1 MiB chunks only for files of
				      								// at least 5 MiB. Mode 4 always does, with
				      								// plainDataLen set to -2 just for the log.
				      								int setChunked=1;
				      								if(service.httpChunkedModeSizeOnOutputstream0 ==3) {
				      									plainDataLen=this.service.fileSize(fileName);
						      							if(plainDataLen<5242880L) setChunked=0;
				      								}else plainDataLen=-2;
				      								if(setChunked!=0) {
					      								this.service.log(5, "EVENT, http set chuned streaming " + AppContext.longToString(plainDataLen));
					      								((HttpURLConnection) connectionHT).setChunkedStreamingMode(1048576);
						      							}
					      								else this.service.log(5, "EVENT, http (warn) not set chuned streaming " + AppContext.longToString(plainDataLen));
				      								
				      							}
				      					}catch(Throwable er8) {
				      						// A failure to set the streaming mode is only logged,
				      						// and the upload goes on in the connection's default
				      						// mode.
				      						this.service.logException(5, "http apply httpuploadmode"  , er8);
				      						
				      					}
										this.service.waitForFile(fileName, 40000L);
										// The file is read through a 2048-byte buffer, and counter
										// adds up the bytes sent. It is the figure reported in the
										// status and used to tell an empty upload from a real one.
										inputFile = new BufferedInputStream(new FileInputStream(fileName));
										dbg=11;
										byte[] buffer = new byte[2048];
										
										counter=0;
										
										while ((i = inputFile.read(buffer)) != -1) {
											outputstream.write(buffer, 0, i);
											counter+=i;
										}
										
										dbg=6009;
										try {
											outputstream.flush();
										}catch(Throwable er8) {
											this.service.logException(5, "http upload flush a"  , er8);
										}
										
										// The CRLF ends the file part, and the boundary followed
										// by "--" closes the multipart body.
										writer.append("\r\n").flush();
										writer.append("--" + boundary + "--").append("\r\n").flush();
										
										dbg=6010;
										try {
											writer.flush();
										}catch(Throwable er8) {
											this.service.logException(5, "http upload flush b"  , er8);
										}
										
										try {
											outputstream.flush();
										}catch(Throwable er8) {
											this.service.logException(5, "http upload flush c"  , er8);
										}
										
										// Defaults to 200. If the response code cannot be read,
										// the upload counts as failed.
										int responseCode=200;
										try {
											responseCode=((HttpURLConnection) connectionHT).getResponseCode();
											this.service.log(5, "EVENT, http response: " + AppContext.intToString(responseCode));
										}catch(Throwable er8) {
											this.service.logException(4, "http upload cannot obtain response code", er8);
											throw er8;
										}
										
										dbg=6011;
										String message;
										// Codes from 400 to 699 mark a failed upload whatever the
										// byte count. Any other code counts as success only when
										// at least one byte was sent.
										if(responseCode>=400 && responseCode<700) {
											this.service.postStatus("VREC,-1,4,3," + urlStr + ",server response code " + AppContext.intToString(responseCode) + ",AUTO");
											message="WARNING, http upload server response code is " + AppContext.intToString(responseCode) + " with data uploaded " + AppContext.intToString(counter) + " bytes for http upload to: " + urlStr + " from file: " + fileName + " (" + shortName + ")";
											httpCode=0;
										}
										else if(counter>0) {
											httpCode=1;
											// remember the TLS version that worked
											if(tlsVersion.length()>0) HttpUploadThread.defaultTlsVersion=tlsVersion;
											// Every form under which this upload may have been
											// listed is removed: the full path, the expanded short
											// name and the original short name. The replacements
											// run under the service lock, like all other changes
											// to the list.
											if(this.service.uploadRetryMode>0 && this.service.pendingUploads.length()>0) {
												synchronized(this.service) {
												this.service.pendingUploads=this.service.pendingUploads.replace(fileName + ",", "");
												this.service.pendingUploads=this.service.pendingUploads.replace(shortName + ",", "");
												if(queuedShortName.length()>0) this.service.pendingUploads=this.service.pendingUploads.replace(queuedShortName + ",", "");
												this.service.pendingUploads=this.service.pendingUploads.replace(fileName + ",", "");
												this.service.pendingUploads=this.service.pendingUploads.replace(shortName + ",", "");
												}
												this.service.state.modifiedAt=AppContext.now();
											}
											// The status line carries the final url and byte
											// count; a failure uses the same format with a
											// different code field and a reason.
											this.service.postStatus("VREC,-1,3,3," + urlStr + ",uploaded " + AppContext.intToString(counter) + " bytes,AUTO");
											message="EVENT, http upload finished successfully " + AppContext.intToString(counter) + " bytes for http upload to: " + urlStr + " from file: " + fileName + " (" + shortName + ")";
										}
										else {
											this.service.postStatus("VREC,-1,4,3," + urlStr + ",no upload data,AUTO");
											message="WARNING, http no data uploaded " + AppContext.intToString(counter) + " bytes for http upload to: " + urlStr + " from file: " + fileName + " (" + shortName + ") to " + urlStr;
											httpCode=0;
										}
										this.service.log(this.service.logLevel, message);
					      
					      }catch(Throwable err)
					      {
					    	  // Errors from the upload phase are reported with the raw template,
					    	  // escaped, rather than the expanded url. The streams are then closed
					    	  // below.
					    	  this.service.postStatus("VREC,-1,4,3," + this.service.escape(template) + "," + this.service.escape("upload error7 " + err.getMessage()) + ",AUTO");
					    	  this.service.logError(2, "http upload error1 to " + urlStr + " (" + shortName + " " + AppContext.intToString(dbg) + ")", err);
					      }
					    	  
		    				  try {
		    					  // Each close has its own catch, so a failure on one stream still
		    					  // lets the others be closed.
		    					  if(inputFile!=null) inputFile.close();
		    				  }catch(Throwable er1){
		    					  
		    				  }
							  try {
								  if(outputstream!=null) outputstream.close();
							  }catch(Throwable er1){}
							  try {
		    					  if(writer!=null) writer.close();
		    				  }catch(Throwable er2){
		    				}

		     }catch(Throwable err)
		     {
		    	 try {
		    		 // If reporting the error fails as well, run logs a fatal marker and returns
		    		 // without touching the local file.
		    		 this.service.postStatus("VREC,-1,4,3," + this.service.escape(template) + "," + this.service.escape("upload error x " + err.getMessage()) + ",AUTO");
		    		 this.service.logError(2, "http upload error4 " + shortName, err);
		    	 }catch(Throwable err1) {
		    		 AppContext.logFatal("FATALCATCH: hv564ddsdhhh");
		    		 return;
		    	 }
		     }
		     
		     try {
					// The local file is deleted when keepMode is 2 and one of three holds: the
					// upload succeeded, retries are off, or a queued upload runs with retry mode
					// below 2.
					if(this.localFile==true && this.keepMode==2 && (httpCode!=0 || this.service.uploadRetryMode<1 || (this.queued==true && this.service.uploadRetryMode<2))){
							 this.service.log(5, "EVENT, removing local file " + fileName);
							 this.service.deleteFile(fileName);
								// Copies of the recording under the wav, mp3, ogg and gsm
								// extensions are deleted as well.
								this.service.deleteFile(this.service.replaceExtension(fileName, "wav"));
									this.service.deleteFile(this.service.replaceExtension(fileName, "mp3"));
										this.service.deleteFile(this.service.replaceExtension(fileName, "ogg"));
											this.service.deleteFile(this.service.replaceExtension(fileName, "gsm"));
							
							 this.service.currentFile="";
							 return;
					}
						// A failed upload that is not queued, with retries on, keeps its file and
						// makes sure it is in the pending list.
						if(httpCode==0 && this.service.uploadRetryMode>0 && this.queued==false)
						{
									this.service.log(5, "EVENT, not removing local file h on fail and later retry: " + fileName);
			    					String addentry=shortName+","+fileName+","; 
									synchronized(this.service) {
									// The constructor normally added the same entry already; the
									// contains check stops it from being listed twice.
									if(this.service.pendingUploads.contains(addentry)==false) {
										this.service.pendingUploads=this.service.pendingUploads+addentry; 
										this.service.state.modifiedAt=AppContext.now();					
									}
									}
							return;
						}
						// This is reached when the file is kept because of keepMode, or when a
						// queued upload failed with retry mode 2 or more.
						this.service.log(5, "EVENT, not removing local file i on cfg keep (" + AppContext.intToString(this.keepMode) + " / " + AppContext.intToString(this.service.keepModeSetting) + ") " + fileName);
						return;
		     }catch(Throwable err)
		     {
		    	 try {
		    		 this.service.logError(2, "http upload error5 " + shortName, err);
		    		 return;
		    	 }catch(Throwable err1) {
		    	 }
		     }
		     // Reached only when logging an error from the file-handling phase itself throws.
		     AppContext.logFatal("FATALCATCH: hv564ddsdhhh");
	 } 
	 
	/**
	 * Used for a new recording with call details. Since queued stays false, the upload is put in
	 * pendingUploads at once when retries are on, before run starts.
	 */
	public HttpUploadThread(String fileName, String shortName, AppContext service, int keepMode,String callId1,String user1,String caller1,String called1){
		try{ 
			this.service=service;
			this.setName("HTTPU4p");
			this.localFile=true;
			this.fileName=fileName;
			this.shortName=shortName;
			this.keepMode=keepMode; 
			this.callId=callId1;
			this.user=user1;
			this.caller=caller1;
			this.called=called1;
			
			service.lastUploadStart=AppContext.now();
			if(this.service.uploadRetryMode>0 && this.queued==false) {
				synchronized(this.service) { this.service.pendingUploads=this.service.pendingUploads+shortName+","+fileName+","; }
				this.service.state.modifiedAt=AppContext.now();
			}
		}catch(Throwable er){
			this.service.logError(2, "HTTPFileUpload ctor", er);
		}
		
	}
	/**
	 * Used to run an upload again from the pending list without call details.
	 */
	public HttpUploadThread(String fileName, String shortName, AppContext service, int keepMode){
		try{ 
			this.service=service;
			this.setName("HTTPUp");
			this.localFile=true;
			// queued is set before the check below, so this constructor never adds to
			// pendingUploads. run also never appends it on failure.
			this.queued=true;
			this.fileName=fileName;
			this.shortName=shortName;
			this.keepMode=keepMode;
			service.lastUploadStart=AppContext.now();
			if(this.service.uploadRetryMode>0 && this.queued==false) {
				synchronized(this.service) { this.service.pendingUploads=this.service.pendingUploads+shortName+","+fileName+","; }
				this.service.state.modifiedAt=AppContext.now();
			}
		}catch(Throwable er){
			this.service.logError(2, "HTTPFileUpload ctor", er);
		}
	}
	/**
	 * Used for a non-local upload. run builds its url only from the template field, which is empty
	 * here until a caller sets it.
	 */
	public HttpUploadThread(String fileName, String shortName, AppContext service){
		try{ 
			this.service=service;
			this.setName("HTTPUp2");
			// With localFile false, the deletion step in run never removes the file, whatever
			// keepMode holds.
			this.localFile=false;
			this.template="";
			this.fileName=fileName;
			this.shortName=shortName;
			service.lastUploadStart=AppContext.now();
			if(this.service.uploadRetryMode>0 && this.queued==false) {
				synchronized(this.service) { this.service.pendingUploads=this.service.pendingUploads+shortName+","+fileName+","; }
				this.service.state.modifiedAt=AppContext.now();
			}
		}catch(Throwable er){
			this.service.logError(2, "HTTPUpload ctor2", er);
		}
	}
		
	 
	
}
