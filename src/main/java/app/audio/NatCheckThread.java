/*
 * Runs one NAT probe on its own thread. It binds a UDP socket on an even local port and, if UPnP
 * is on, waits briefly for the Mediaench helper. It then sends a short probe to one or two servers
 * and parses replies that report the external address each server saw. Accepted answers fill
 * shared AppContext fields such as stunIp, stunPort, publicIp, publicPort, natMatch and
 * natLocalPort. Answers from successive rounds are compared to judge whether the mapping holds
 * across servers. terminate() may run on another thread: it sets the volatile stopped flag and
 * closes the socket, which ends a blocking receive.
 */
package app.audio;

import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.Mediaench;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance serves one check; run() clears core.natCheckThread when the check ends.
 */
public final class NatCheckThread extends Thread {

	
	/**
	 * Shared context that detectNat reads its settings from and writes its results into.
	 */
	public AppContext core=null;
	/**
	 * Volatile so that a write from terminate() on another thread is seen by the loops in
	 * detectNat.
	 */
	public volatile boolean stopped=false;
	   
	public NatCheckThread(AppContext core)
	{
		this.setName("Natcheck");
		this.core=core;
	}
	
	/**
	 * Public so that terminate() can close it while detectNat is blocked in send or receive.
	 */
	public DatagramSocket socket=null;
	
	
	
	/**
	 * Binds a socket, optionally waits on UPnP, then runs up to five probe rounds. Progress is
	 * shown through natCheckState: 1 while running, 2 when the rounds end, 3 when no port could be
	 * bound. Errors are logged with the current step value.
	 */
	public final void detectNat()
    {
		// when false, the bind port marker is cleared on exit
		boolean reset=true;
		// Records which rule chose the port, from 1 to 10; it appears only in log text.
		int byf=0;
		// progress marker reported in the error log
		int step=1;
		
		try
		{
			socket=null;

			try
			{
				core.natCheckState=1;

				// pick the local port: configured ones first, else a random one
				int cport=0;
				// Rules are tried in order and the first match wins. Port 16100 is never taken
				// from localPort. Example: useRandomPort false, localPort 16100,
				// secondaryLocalPort 0, lastBoundPort 5060 gives cport 5060 with byf 4.
				if (core.useRandomPort) { cport=core.randomInRange(10000, 20000); byf=1; }
				else if (core.localPort > 70 && core.localPort!=16100) { cport=core.localPort; byf=2; }
				else if (core.secondaryLocalPort > 70) { cport=core.secondaryLocalPort; byf=3; }
				else if (core.lastBoundPort > 1024) { cport=core.lastBoundPort; byf=4; }
				else if (core.localPort > 0 && core.localPort != 16100) { cport=core.localPort; byf=5; }
				else if (core.secondaryLocalPort > 0) { cport=core.secondaryLocalPort; byf=6; }
				else if (core.stunLocalPort > 0) { cport=core.stunLocalPort; byf=7; }
				else if (core.publicPort > 0) { cport=core.publicPort; byf=8; }
				else
				{
					// Reached only when no port is configured or remembered; the wide flag picks
					// 10000–63000 instead of 10000–20000.
					if (core.wideRandomPort || AppContext.wideRandomPortDefault)
					{
						cport=core.randomInRange(10000, 63000);
						byf=9;
					}
					else
					{
						cport=core.randomInRange(10000, 20000);
						byf=10;
					}
				}

				step=2;
				// Rounds an odd port up, e.g. 12345 becomes 12346, so every candidate below stays
				// even.
				if ((cport % 2) != 0) cport++;

				
				// -12 is the "no port being bound" marker that other code sees in natBindPort.
				core.natBindPort=-12;
				
				boolean bound=false;
				boolean retried=false;
	    		
	    		// Tries at most 15 even ports. Example: cport 12346 tries 12346, 12348 … 12374,
	    		// and stops early if terminate() was called.
	    		for (int port=cport; port < cport+30; port+=2)
				{
					try
					{
						// Published before the bind attempt so the port currently being tried is
						// visible in the shared context.
						core.natBindPort = port;					
						
						socket=new DatagramSocket(port);
						
						
						if (port==cport) socket.setReuseAddress(true);   
						
						if (core.logLevel>=3) log(3,"EVENT,udp nat bind to port "+AppContext.intToString(port)+" (byf: "+AppContext.intToString(byf)+")");
						
						bound=true;
						// From here on cport is the port actually bound, which later comparisons
						// and logs rely on.
						cport=port;
						
						break;
					}
					catch (Throwable e)
					{
						if (core.logLevel>=3) core.logException(3, "udp nat bind ("+AppContext.intToString(port)+"/"+AppContext.intToString(byf)+")", e);
						retried=true;
						if (stopped) break;
					}
				}
	    		
				
    			if (bound)
    			{
        			if (retried && core.logLevel>=3) log(3,"EVENT,udp nat bind succ to port "+AppContext.intToString(cport)+" (byf: "+AppContext.intToString(byf)+")");
    			}
    			else
    			{
    				// With no socket there is nothing to probe, so the method returns with state 3
    				// and the marker reset.
    				socket=null;
					core.natBindPort=-12;
					core.natCheckState=3;
    				return;
    			}

				if (cport > 0)
				{
			    	core.natLocalPort=cport;
			    	// Remembered so the next check can reuse this port through rule 4 when it is
			    	// above 1024.
			    	core.lastBoundPort=cport;
				}

				step=4;
			
				try
				{
					// Any failure in this UPnP block is logged and swallowed, so the probe below
					// still runs.
					if (AppContext.upnpMode>0 && core.isUpnpEnabled())
					{
						step=5;
						long tulp=AppContext.now();
						
						if (core.mediaench == null)
						{
							core.mediaench=new Mediaench(core,0,true);
						}
						
						// The failure count is kept in a persistent parameter. At 17 or more the
						// wait timeout is forced to 0. Waiting happens only with a positive
						// timeout and fewer than 4 failures.
						int mefail=core.getIntParam("stat_mediaenchfailcount", 0);
						
						if (mefail >= 17) core.mediaenchTimeout=0;
						
						int to=core.mediaenchTimeout;
						
						if (to > 0 && mefail < 4)
						{
							step=6;
							// Converts the millisecond timeout into 100 ms polls, e.g. 3000 gives
							// 30. The loop also ends once the elapsed time passes the timeout, the
							// helper state reaches 2, or sleep returns false.
							to/=100;
							boolean ok=true;
							for (int i = 0; i < to; i++)
							{
								if ((AppContext.now()-tulp) > core.mediaenchTimeout || core.mediaench.state >= 2)
								{
									break;
								}
								if (ok)
								{
									if (core.logLevel>=4) log(4,"EVENT,waiting for mediaench to load and init");
									ok=false;
								}
								if (!AppContext.sleep(100)) break;
							}
						}
						
						step=7;
						// A state of 5 or more counts as success and clears the counter. Otherwise
						// the counter is raised only while below 7, so this path never lifts it
						// past 7.
						if (core.mediaench.state>=5)
						{
							if (core.logLevel>=4) log(4,"EVENT,mediaench upnp ok "+AppContext.intToString(core.mediaench.state)+" "+AppContext.intToString(-1));
							if (mefail>0) core.setIntParam("stat_mediaenchfailcount", 0);
						}
						else
						{
							if (core.logLevel>=4) log(4,"EVENT,mediaench upnp fail "+AppContext.intToString(core.mediaench.state)+" "+AppContext.intToString(-1));
							if (mefail<7) core.setIntParam("stat_mediaenchfailcount", mefail+1);
						}
					}
				}
				catch (Throwable e)
				{
					core.logException(2, "upnp nat inin ("+AppContext.intToString(step)+")", e);
				}

				
				step=8;
				byte bytes[]=AppContext.toBytes("GG2");
				
				byte[] rc_data=new byte[1600];
				DatagramPacket packet=null;
				long tulp=AppContext.now();
				
				// Bounds each round's wait for a reply to 1200 ms.
				socket.setSoTimeout(1200);
				
				// From here, natBindPort is cleared at the end unless a non-empty reply sets reset
				// back to true.
				reset=false;
				
				if (core.defaultStunServer.length() < 1)
				{
					// Resolved once; a result that is not an IP literal is replaced by a fixed
					// address.
					core.defaultStunServer=core.resolveAddress("mnt."+core.serverDomain);
					if (!core.isIpAddress(core.defaultStunServer)) core.defaultStunServer="203.0.113.180";
				}
				
				// oldserver and oldexternn hold the server that answered last round and the
				// external pair it reported. A later match from a different server confirms the
				// mapping. stunAddrs holds every address probed.
				String oldserver="";
				String oldexternn="";
				Set<InetAddress> stunAddrs=new HashSet<InetAddress>();
				
				// At most five rounds, each sending probes and taking one reply. The loop also
				// ends on stop, app termination, or 10 s total.
				for (int i=0; i<5; i++)
				{
					step=10;
					if (stopped) break;
					
					
					
					if (AppContext.stunServer1.length() > 1)
					{
						step=11;
						// A host:port value is split once and written back to the static fields,
						// so later rounds skip the split.
						if (core.hasPort(AppContext.stunServer1))
						{
							AppContext.stunServerPort1=core.extractPort(AppContext.stunServer1 , AppContext.stunServerPort1);
							AppContext.stunServer1 = core.removePort(AppContext.stunServer1);
						}
						InetAddress saddr=InetAddress.getByName(AppContext.stunServer1);
						DatagramPacket datagram=new DatagramPacket(bytes, bytes.length, saddr, AppContext.stunServerPort1);
						socket.send(datagram);
						stunAddrs.add(saddr);
						step=12;
						if (AppContext.stunServer2.length() > 1)
						{
							if (core.hasPort(AppContext.stunServer2))
							{
								AppContext.stunServerPort2=core.extractPort(AppContext.stunServer2 , AppContext.stunServerPort2);
								AppContext.stunServer2 = core.removePort(AppContext.stunServer2);
							}
							saddr=InetAddress.getByName(AppContext.stunServer2);
							datagram=new DatagramPacket(bytes, bytes.length, saddr, AppContext.stunServerPort2);
							socket.send(datagram);
							stunAddrs.add(saddr);
							step=13;
						}
					}
					else
					{
						// Default path. The first server is skipped when oldserver equals the
						// default server string. The second goes to the fixed host unless that
						// address answered last round; then, from the third round on, server2 is
						// probed on port 2 instead.
						step=14;
						String server2=core.resolveAddress(core.defaultStunServer);
						if (stopped) break;
						step=1401;
						if (!core.isIpAddress(server2)) server2="203.0.113.180";
						
						boolean sendok=false;
						step=1402;
						if (!oldserver.equals(core.defaultStunServer))
						{
							step=1408;
							InetAddress addr=InetAddress.getByName(server2);
							step=(addr==null?1423:1409);
							DatagramPacket datagram=new DatagramPacket(bytes, bytes.length, addr, AppContext.stunServerPort1);
							socket.send(datagram);
							stunAddrs.add(addr);
							sendok=true;
						}
						
						step=1403;
						String server3=core.resolveAddress("nat-server.example");
						if (stopped) break;
						step=1404;
						if (!core.isIpAddress(server3)) server3="203.0.113.179";
						
						if (!oldserver.equals("203.0.113.179"))
						{
							step=1406;
							InetAddress addr=InetAddress.getByName(server3);
							step=(addr==null?1421:1410);
							DatagramPacket datagram=new DatagramPacket(bytes, bytes.length, addr, AppContext.stunServerPort2);
							socket.send(datagram);
							stunAddrs.add(addr);
							sendok=true;
						}
						else if (i>1 && !oldserver.equals("203.0.113.180"))
						{
							step=1407;
							InetAddress addr=InetAddress.getByName(server2);
							step=(addr==null?1422:1411);
							DatagramPacket datagram=new DatagramPacket(bytes, bytes.length, addr, AppContext.stunServerPort2);
							socket.send(datagram);
							stunAddrs.add(addr);
							sendok=true;
						}
						
						// Nothing was sent this round, so no reply can be expected and the rounds
						// end.
						if (sendok==false)
						{
							step=15;
							break;
						}
						step=15;
					}
	 
					if (stopped) break;
					
					try
					{
						// With no reply, receive times out after 1200 ms and packet is dropped,
						// so the tests below skip it.
						packet=new DatagramPacket(rc_data, 1600);
						
						socket.receive(packet);
					}
					catch (Throwable e)
					{
						packet=null;
					}
					
					
					if (stopped || core.terminating) break;
					long ms=AppContext.now()-tulp;
					if (ms > 10000) break;
					
					step=16;
					if (packet != null)
					{
						step=17;
						// Any non-empty datagram counts as traffic for the shared packet-timeout
						// tracking.
						if (packet.getLength() > 0) 
						{
							core.lastPacketTime=AppContext.now();
							core.packetTimeoutCount=0;
						}
						// Oversized replies are ignored but still use up a round.
						if (packet.getLength() > 1550) continue;
						// An empty datagram ends the rounds after 5 s; otherwise the next round
						// starts at once.
						if (packet.getLength() < 1)
						{
							ms=AppContext.now()-tulp;
							if (ms > 5000) break;
							AppContext.sleep(1);
							continue;
						}
						step=18;
						// Once a real reply arrives, the final clearing of natBindPort is skipped
						// even if an exception follows.
						reset=true;
						String answser=core.addressToString(packet.getAddress());
						int port=packet.getPort();
						
						String s=AppContext.bytesToString(packet.getData(),0,packet.getLength());
						
						step=19;
						
						String ext_ip="";
						int ext_port=0;
						// Expects replies shaped like "... is <ip>:<port>;...". A reply without
						// ':' followed by ';' after " is " is skipped.
						int l=s.indexOf(" is ");
						if (l>0)
						{
							step=20;
							s=s.substring(l+4);
							// Uses up the round without touching any result.
							if (s.indexOf(':')<0 || s.indexOf(';')<=s.indexOf(':')) continue;
							ext_ip=s.substring(0, s.indexOf(':'));
							// Example: " is a.b.c.d:40001;..." gives ext_ip "a.b.c.d" and ext_port
							// 40001. A bad number parses to 0 and is rejected below.
							ext_port=AppContext.parseInt(s.substring(s.indexOf(':')+1, s.indexOf(';')), 0);
							step=21;
							
							l=s.indexOf(";k1= ");
							// The key field is read only from an address this method probed. Its
							// decoded text is split at '-'. Values are stored only when the first
							// part is 2021–2069 and the second 0–13. Any parse error, such as a
							// missing '-' or ';k2=', is swallowed.
							if (l>0 && packet.getAddress()!=null && stunAddrs.contains(packet.getAddress()))
							{
								try
								{
									String kd1=s.substring(l+5, s.indexOf(";k2="));
									kd1=core.decodeKey(kd1);
									int lic=AppContext.parseInt(kd1.substring(0,kd1.indexOf('-')),0);
									int exp=AppContext.parseInt(kd1.substring(kd1.indexOf('-')+1),99);
									if (lic > 2020 && lic < 2070 && exp >=0 && exp<14)
									{
										core.keyYear=lic;
										core.keyMonth=exp;
										core.keyCheckTime=AppContext.now()+core.randomBetween(5, 186)*1000;
									}
								}
								catch(Throwable tt){}
							}
							
							step=22;
							ext_ip=core.trimAddress(ext_ip,10);
							
							step=23;
							// Only a public IP literal with a positive port is accepted; local and
							// private addresses are skipped.
							if (ext_port > 0 && ext_ip.length() > 3 && core.isIpAddress(ext_ip) && !core.isLocalAddress(ext_ip) && !core.isPrivateAddress(ext_ip))
							{
								step=24;
								core.stunIp=ext_ip;
								core.stunPort=ext_port;
								core.addOwnAddress(ext_ip);
								
								if (core.logLevel>=6) log(6,"EVENT,stun answer received for local: "+core.formatAddress(core.getLocalIp() , cport)+" as extern: "+core.formatAddress(core.stunIp, core.stunPort)+" from server: "+core.formatAddress(answser, port));
								else if (core.logLevel>=5) log(5,"EVENT,stun answer received for local: "+core.formatAddress(core.getLocalIp() , cport)+" as extern: "+core.formatAddress(core.stunIp, core.stunPort)+" from server port: "+AppContext.intToString(port));
								
								step=25;
								
								// Level 0 or below stops after the first accepted answer. Levels 1
								// and 3 stop as soon as the external port differs from the bound
								// port, set natMatch to 0 and turn natTraversal 1 into 0. The
								// "skip" log is reached only at level 0 or below with an unchanged
								// port.
								if (AppContext.natDetectLevel <= 0 || (AppContext.natDetectLevel != 2 && AppContext.natDetectLevel < 4 && ext_port != cport))
								{
									if (ext_port == cport)
									{
										if (core.logLevel>=3) log(3,"EVENT,udp nat skip stun detect");
									}
									else
									{
										if (core.logLevel>=3) log(3,"EVENT,udp nat not simmetric. local: "+core.formatAddress(core.getLocalIp() , cport)+" public: "+core.formatAddress(core.stunIp, core.stunPort)+" oldchanged: "+core.formatAddress(core.publicIp, core.publicPort));
										
										core.natMatch=0;
										
										if (AppContext.natTraversal==1) AppContext.natTraversal=0;
										
									}
									reset=true;
									break;
								}

								step=26;
								// The reported pair already equals the known public pair. natMatch
								// becomes 2 when a different server confirmed the same pair, or at
								// level 3 with an unchanged port. Otherwise it becomes 1 at level
								// 4 or above. The rounds continue.
								if (ext_port == core.publicPort && ext_ip.equalsIgnoreCase(core.publicIp))
								{
									if (((ext_port == cport) && oldserver.length() > 0 && !oldserver.equals(answser) && oldexternn.equals(core.formatAddress(core.stunIp, core.stunPort))) || (AppContext.natDetectLevel == 2 && oldserver.length() > 0 && !oldserver.equals(answser) && oldexternn.equals(core.formatAddress(core.stunIp, core.stunPort))) || (AppContext.natDetectLevel == 3 && ext_port == cport)) core.natMatch=2;
									else if (AppContext.natDetectLevel >= 4) core.natMatch=1;
									if (core.logLevel>=3) log(3,"EVENT,stun addr is same as already changed addr: "+core.formatAddress(core.publicIp, core.publicPort)+" match: "+AppContext.intToString(core.natMatch));
								}
								else
								{
									// Accepted when the level is 3 or more, or when a second
									// server reported the same pair. Empty public fields are
									// filled, the match is graded, and the rounds end.
									if (AppContext.natDetectLevel >= 3 || (oldserver.length() > 0 && !oldserver.equals(answser) && oldexternn.equals(core.formatAddress(core.stunIp, core.stunPort))))
									{
										step=27;
										if (core.publicIp.length() < 3)
										{
											core.changedPublicIp=ext_ip;
											core.publicIp=ext_ip;
										}
										// The public port is filled only at level 2, at 4 or
										// above, or when the bound port is the configured
										// localPort.
										if (core.publicPort < 3 && (AppContext.natDetectLevel == 2 || AppContext.natDetectLevel >= 4 || cport == core.localPort))
										{
											core.changedPublicPort=ext_port;
											core.publicPort=ext_port;
										}
										if (ext_ip.equalsIgnoreCase(core.publicIp))
										{
											core.natMatch=1;

											if ((ext_port == cport || core.publicPort==ext_port) && oldserver.length() > 0 && !oldserver.equals(answser) && oldexternn.equals(core.formatAddress(core.stunIp, core.stunPort))) core.natMatch=2;
										}
										
										if (!core.useRandomPort) core.stunLocalPort=cport;
										
										step=28;
										core.addOwnAddress(ext_ip);
										core.addOwnAddress(core.formatAddress(ext_ip, ext_port));

										if (core.logLevel>=3) log(3,"EVENT,udp nat detected public: "+core.formatAddress(ext_ip, ext_port)+" match: "+AppContext.intToString(core.natMatch)+" private: "+core.formatAddress(core.getLocalIp() , cport)+" public: "+core.formatAddress(core.publicIp, core.publicPort));

										reset=true;
										break;
									}

									if (AppContext.natDetectLevel >= 4)
									{
										step=29;
										if (core.publicIp.length() < 4)
										{
											core.changedPublicIp=ext_ip;
											core.publicIp=ext_ip;
											core.addOwnAddress(ext_ip);
										}

										if (AppContext.natDetectLevel >= 5 && core.publicPort < 4)
										{
											core.changedPublicPort=ext_port;
											core.publicPort=ext_port;
										}

										if (ext_ip.equalsIgnoreCase(core.publicIp)) core.natMatch=1;

									}
									else if (oldexternn.length() > 0 && !oldexternn.equals(core.formatAddress(ext_ip, ext_port)))
									{
										// Two rounds reported different external pairs, so the
										// mapping is treated as unstable and natMatch becomes 0.
										step=30;
										if (core.logLevel>=3) log(3,"EVENT,udp nat not stable. local: "+core.formatAddress(core.getLocalIp() , cport)+" public: "+core.formatAddress(ext_ip, ext_port)+" oldchanged: "+core.formatAddress(core.publicIp, core.publicPort));

										core.natMatch=0;

										if (AppContext.natTraversal==1) AppContext.natTraversal=0;

										reset=true;
										break;
									}
								}

								step=31;
								// Saved for the next round's second-server comparison.
								oldexternn=core.formatAddress(ext_ip,ext_port);
								
								if (core.logLevel>=3) log(3,"EVENT,udp nat from first server "+oldexternn);

								reset=true;
								oldserver = answser;
								
							}
						}
					}

				}
				
				
				
				// Reached whether or not any answer was accepted; results show only in the fields
				// set above.
				core.natCheckState=2;
				core.natBindPort=-12;
			}
			catch (Throwable ex)
			{
				if (core!=null) core.logException(2, "udp nat in ("+AppContext.intToString(step)+") ", ex);
				
				if (!stopped && core!=null)
				{
					// An error whose message contains that text marks the context as access
					// denied, unless the check was being stopped.
					if (ex.getMessage()!=null && ex.getMessage().indexOf("cess deni")>0) core.accessDenied=true;
				}
			}

			// Closes the socket on both the normal and error paths of the inner block.
			if (socket != null)
			{
				socket.close();
				socket=null;
			}
		}
		catch (Throwable ex)
		{
			if (core!=null) core.logException(2, "udp nat ex ",ex);
		}

		if (!reset)
		{
			if (core!=null) try{ core.natBindPort=-12;}catch (Throwable ex){}
		}
    }
	
	
	
	public final void log(int level,String msg)
	{
		// Levels 1 and below always pass; higher levels must not exceed displayLogLevel.
		if (core!=null && (level <= 1 || (level <= core.displayLogLevel)))
		{
			msg+=" [stun natcheck]";
			core.putLog(level,msg,false);
		}
	}
	   
	
	
	/**
	 * Setting stopped first lets the loops exit. Closing the socket makes a blocked receive throw,
	 * which is caught there and followed by the stopped check. Errors are ignored.
	 */
	public final void terminate()
	{
		try
		{
			stopped=true;

			if (socket != null)
			{
				log(5,"EVENT,udp nat terminated");
				try
				{
					socket.close();
				}
				catch (Throwable e){}
			
				socket=null;
			}
		}
		catch (Throwable ex){}
	}
	
	   
	/**
	 * natCheckTime holds the start time while the check runs and 1 afterwards. The context's
	 * thread slot is cleared so it stops pointing at this finished thread. Any exception is
	 * swallowed.
	 */
	@Override
	public final void run()
	{
		try
		{
			core.registerThread("natcheck");
			
			if (core!=null) core.natCheckTime=SystemClock.elapsedRealtime();
	    	    
			detectNat();
	    	
			
	    	if (core!=null)
	    	{
	    		core.natCheckTime=1;
	    		core.natCheckThread=null;
	    	}
	    	
		}
		catch (Throwable ex){
		}
		
	}
	
	

}
