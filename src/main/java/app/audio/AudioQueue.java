/*
 * A worker thread that buffers audio packets in a synchronized linked list and passes them, oldest
 * first, to one stage of a playback or recording pipeline chosen by typeid. Producers call
 * addData, which keeps a running packet size, trims the list when it passes fractions of
 * core.maxQueueSize, then appends and notifies. The run loop takes packets through pollData, which
 * waits on the list's monitor, and hands each to processData. That method calls decode or play on
 * the ChannelHolder, or encode, preprocess or send on the LocalSink. The constructor sets only one
 * of pipe and output. clearAll and dropNow only raise flags, which the run loop acts on during a
 * later pass, and shutdown sets stopped so that the loop ends.
 */
package app.audio;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final public class AudioQueue extends Thread {

	public AppContext	core		= null;
	public ChannelHolder pipe	= null;
	public LocalSink output = null;
	public int			ident	= 0;
	
	/**
	 * Shared between producer threads and the run thread. Multi-step work on it is done while
	 * holding its own monitor, which is also what pollData waits on and addData notifies.
	 */
	public List<AudioPacketInfo>	store	= null;
	
	/**
	 * One of the five type constants below; reportstats also uses it as an index into
	 * core.useketchup, which has five slots.
	 */
	public int			typeid	= 0;
	static public final int type_play_decode = 0;
	static public final int type_play_io = 1;
	static public final int type_rec_preprocess = 2;
	static public final int type_rec_encode = 3;
	static public final int type_rec_send = 4;
	
	/**
	 * Volatile because it is written by whoever calls shutdown and polled by the run thread
	 * between waits.
	 */
	public volatile boolean		stopped	= false;
	
	/**
	 * Makes each diagnostic dump happen at most once per queue. addData raises it to 3 and the run
	 * loop raises it to 4, so once the run loop has dumped, addData no longer dumps.
	 */
	public int			dumpid		= 0;
	
	static public int		instances = 0;
	
	public boolean clearall = false;
	public boolean dropone	= false;
	public long		lastactivity = 0;
	public long		processstart= 0;
	
	public long		stat_allpackets = 0;
	public long		stat_alllength	= 0;
	public long		stat_alltime		= 0;
	
	public long		lastprocesstime = 0;
	public int			lastprocessstate = 0;
	
	public int			packetsize	= 64;
	public boolean packetsize_set = false;
	
	/**
	 * Time of the latest wait in pollData on an empty list; 0 means the queue has never run dry.
	 * addData uses it to tell whether a backlog is recent or long-lived.
	 */
	public long		waitstart	= 0;
	
	/**
	 * overflow counts hard trims. overflowsubs is a pressure score: each add while the list is
	 * over a third of maxQueueSize raises it, and drops happen when it passes 200.
	 */
	public int overflow	= 0;
	public int	overflowsubs	= 0;
	
	public boolean firstrun = true;
 	
	public AudioQueue (ChannelHolder pipe, LocalSink output, int type) {			
		try {
			typeid = type;
			if (pipe != null) {
				this.pipe = pipe;
				this.core = pipe.core;
			} else {
				if (output == null)
					throw new NullPointerException();
				this.output = output;
				this.core = this.output.core;
			}

			store = Collections.synchronizedList(new LinkedList<AudioPacketInfo>());
			
			instances++;
			ident = instances;
			if (core.debug_level >= 5)
				log(5,"EVENT, create new audio queue " + AppContext.formatNumber(ident));
		} catch (Throwable tr) {
			AppContext.logFatal("FATALCATCH: gh45ftttwff");
		}
	}
	
	static public String typeid_string(int remoteid) {
		switch (remoteid) {
			case type_play_decode:
				return "PlayDecode";
			case type_play_io:
				return "PlayIO";
			case type_rec_encode:
				return "RecEncode";
			case type_rec_preprocess:
				return "RecPreprocess";
			case type_rec_send:
				return "RecSend";
		}
		return "Unknown";
	}
	
	public final void log(int level, String message) { 
		if (core == null)
			return;
		// Levels below 2 always pass; other levels pass only up to core.debug_level. For example,
		// level 0 with debug_level 3 goes to core.writeLog with no suffix added.
		if (level >= 2 && level <= core.debug_level || level < 2) {
			if (level >= 2 || core.debug_level > 5) {
				if (core.debug_level >= 5) {
					if (pipe != null) {
						pipe.log(level, message + " [audioqueue " + typeid_string(typeid) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " +  Integer.toString(getPacketSize()) + "]");
						return;
					} else  if (output != null) {
						output.log(level, message + " [audioqueue " + typeid_string(typeid) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " +  Integer.toString(getPacketSize()) + "]");
						return;
					}
				}
				message = message + " [audioqueue " + typeid_string(typeid) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " +  Integer.toString(getPacketSize()) + "]";
			}
			core.writeLog(level, message, false);
		}
	}
	
	public final void reportstats() {
		try {
			if (core!= null && core.debug_level >= 5 && stat_allpackets > 0) {
				// Five slots, one per queue type, each starting at -1 until that type reports.
				if (core.useketchup == null) {
					core.useketchup = new int[5];
					for (int i = 0; i < 5; i++)
						core.useketchup[i] = -1; 
				}
				// Average processing time per packet, e.g. stat_alltime 300 over 100 packets
				// stores 3. The counters are then reset, so each report covers only the packets
				// since the previous one.
				core.useketchup[typeid] = (int)( stat_alltime / stat_allpackets);
				if (core.debug_level >= 5 ) 
					log(5, "EVENT, audio queue stats avglength: " + Long.toString(stat_alllength/stat_allpackets)
							+ " avgtime: " + Long.toString(stat_alltime/stat_allpackets)
							+ " allpackets: " + Long.toString(stat_allpackets));
				stat_allpackets = 0;
				stat_alllength = 0;
				stat_alltime = 0;
			}
		} catch (Throwable tr) {};
	}
	
	public final void clearAll(int position) {
		try {
			if (core.debug_level >= 9)
				log(9, "EVENT, audio queue clear all a from: " + Integer.toString(position));
			clearall = true;
			lastactivity = SystemClock.elapsedRealtime();
			// Wakes a wait in pollData. The flag itself is handled by the run loop, either at the
			// top of a pass or right after the next packet is polled.
			synchronized(store) {
				store.notifyAll();
			}
		} catch (Throwable tr) {};
	}
	
	@Override
	public final void run() {
		try {		
			try {
				core.registerThread("AudioQueue_" + typeid_string(typeid));			
				if (core.debug_level >= 5)
					log(5, "EVENT, start audio queue");		
				dumpid = 0;
			} catch (Throwable tr2) {
				AppContext.logFatal("FATALCATCH: gh45fff");
				return;
			}
			
			while (true) {
				if (stopped == true) {
					if (core.almostgone == false && core.debug_level >= 5)
						log(5, "EVENT, stop audio queue " + Integer.toString(ident));					
					shutdown();
					break;
				}
				
				// Records the step reached so that the exception log below shows where a pass
				// failed.
				int place = 17;
				
				try {
					if (clearall == true) {
						clearall = false;
						if (core.debug_level >= 9)
							log(9, "EVENT, audio queue clear all b");		
						// clear the queue; if it is already empty, drop the next packet instead
						place = 101;
						if (store.isEmpty() == false) {
							place = 102;
							synchronized(store) {
								store.clear();
							}
						} else 
							dropone = true;
						lastactivity = SystemClock.elapsedRealtime();
						if (stopped == true)
							continue;
					}
					AudioPacketInfo packet = pollData();
					place = 18;
					
					// clearall is checked again because clearAll may have been called while
					// pollData was waiting.
					if (dropone == true || clearall == true) {
						int logcase = 1;
						lastactivity = SystemClock.elapsedRealtime();
						if (store.isEmpty() == false) {
							place = 102;
							synchronized(store) {
								if (store.size() > 0) {
									logcase = 2;
									store.remove(0);
									if (store.size() > 3) {
										logcase = 3;
										// Along with the polled packet and the head, one packet
										// from the middle goes too, when more than three remain.
										store.remove(store.size() / 2);
									}
								}
							}
						}
						dropone = false;
						lastactivity = SystemClock.elapsedRealtime();
						if (core.debug_level >= 9)
							log(9, "EVENT, audio queue dropp b " + Integer.toString(logcase));		
						// the packet just taken from the queue is discarded as well
						packet = null;
					}
					
					if (packet != null) {
						if (stopped == true)
							continue;
						if (dumpid < 4) {
							if (pipe != null && pipe.call != null && pipe.call.state >= 11 && pipe.call.state < 15) {
								dumpid = 4;
								place = 104;
								if (core != null)
									core.dump("audioqueue2 " + typeid_string(typeid));	
							} else if (output != null && output.call != null && output.call.state >= 11 && output.call.state < 15) {
								dumpid = 4;
								place = 104;
								if (core != null)
									core.dump("audioqueue3 " + typeid_string(typeid));	
							}
						}
						
						place = 19;
						processData(packet);									
					}
				} catch (Throwable tr) {
					if (core != null) {
						core.logException(3, "AudioQueuethread " + Integer.toString(place), tr);
					}
					if (stopped == false) {
						// A failed pass is logged and the loop carries on after a short pause, so
						// the thread survives an exception from a single packet.
						AppContext.sleep(20);
					}
				}
			}
		} catch (Throwable tr) {
			AppContext.logFatal("FATALCATCH: gh45fff");
		}
	}
	
	public final boolean addData(AudioPacketInfo packet) {
		boolean b1 = false;
		try {
			if (store != null) {
				if (core.debug_level >= 5 && (firstrun == true || core.debug_level >= 11))
					log(5, "EVENT, AudioQueue add " + packet.describe());
				firstrun = false;
				
				if (packet.length > 0) {
					if (packetsize_set == false) {
						packetsize = packet.length;
						packetsize_set = true;
					} else {
						// Exponential average weighting the old value 4:1, e.g. old 160 and new
						// 320 give (640+320)/5 = 192.
						packetsize = (packetsize * 4 + packet.length) / 5;
					}
				}
				synchronized(store) {
					int s1 = store.size();
					// Pressure grows by 1 above a third of maxQueueSize and by 3 above half. A
					// hard trim happens only above the full size, and none of this applies once
					// stopping.
					if ((s1 * 3 > core.maxQueueSize) && stopped == false && core.almostgone == false) {
						overflowsubs++;
						if (s1 * 2 > core.maxQueueSize) {
							overflowsubs = overflowsubs + 2;
							if (s1 > core.maxQueueSize)
								try {
									int sh = s1 / 3;
										// Lowers the trim count according to how long ago the list
										// was last empty. Under 10 s it resets to 0, under 30 s it
										// is capped at 3 and decremented, and under 60 s it is
										// just decremented; the increment below then follows.
										if (overflow > 0 && waitstart != 0) {
											if (SystemClock.elapsedRealtime() - waitstart < 10000) {
												overflow = 0;
											} else if (SystemClock.elapsedRealtime() - waitstart < 30000) {
												if (overflow > 3)
													overflow = 3;
												overflow = overflow - 1;
											} else if (SystemClock.elapsedRealtime() - waitstart < 60000) {
												overflow = overflow - 1;
											} 
										} 
									
									overflow++;									
									
									overflowsubs = 150;
									
									// The default drops a third. A call in a state below 12, or a
									// recording stage in direct mode, keeps only the newest 4.
									// Repeated trims with no empty wait for over 40 s or over 20 s
									// drop two thirds or a half. For example, maxQueueSize 30 and
									// s1 31 drop 10 by default, or 27 when the call state is below
									// 12.
									if (output != null && output.call != null && output.call.state < 12)
										sh = s1 - 4;
									else if (pipe != null && pipe.call != null && pipe.call.state < 12)
										sh = s1 - 4;
									else if ((typeid == type_rec_preprocess || typeid == type_rec_encode || typeid == type_rec_send) && output != null && output.call != null && output.call.channel != null && output.call.channel.directMode)
										sh = s1 - 4;
									else if (overflow > 2 && (waitstart == 0 || SystemClock.elapsedRealtime() - waitstart > 40000))
										sh = (2 * s1) / 3;
									else if (overflow > 1 && (waitstart == 0 || SystemClock.elapsedRealtime() - waitstart > 20000))
										sh = s1 / 2;


									if (core.debug_level >= 3)
										log(3, "WARNING," + typeid_string(typeid) + " queue size overflow " + Integer.toString(store.size()) + " (" + Integer.toString(getPacketSize()) + "). dropp " + Integer.toString(sh) + " packets");
									int l = store.size() - sh;
									for (int i = 0; i < sh; i++)
										store.remove(0);
									// The list is cleared outright if the loop removed fewer
									// packets than expected.
									if (store.size() > l) {	
										if (core.debug_level >= 3)
											log(3, "WARNING," + typeid_string(typeid) + " queue remove failed (" +  Integer.toString(store.size()) + "/" +  Integer.toString(l) + ")");
										store.clear();
									}
								} catch (Throwable tr2) {
									core.logException(3, "AudioQueueAddDataOverflow", tr2);
									try {
										store.clear();
									} catch (Throwable tr) {};
								}			
						}
						// After a hard trim resets the score to 150, 17 adds while the list is
						// over half full bring it to 201. This drops the oldest packet, unless the
						// list has been empty within the last 20 s.
						if (overflowsubs > 200 && (waitstart == 0 || SystemClock.elapsedRealtime() - waitstart > 20000)) {
							if (core.debug_level >= 5)
								log(5, "EVENT," + typeid_string(typeid) + " queue size is " + Integer.toString(store.size()) + " (" +  Integer.toString(getPacketSize()) + "). dropp one packet on subshigh " + Integer.toString(overflowsubs));
							overflowsubs = 150;
							try {
								store.remove(0);
							} catch (Throwable tr) {};									
						}

					} else if (overflowsubs > 0) {
						// Below a third of capacity, pressure decays. An empty list resets it,
						// under 4 packets halves it with a cap of 100, and under a fifth of
						// capacity decrements it with a cap of 160.
						if (s1 < 1)
							overflowsubs = 0;
						else if (s1 < 4) {
							if (overflowsubs > 100)
								overflowsubs = 100;
							overflowsubs = overflowsubs / 2;
						} else if (s1 < core.maxQueueSize / 5) {
							if (overflowsubs > 160)
								overflowsubs = 160;
							overflowsubs = overflowsubs - 1;
						}
						
					}
					store.add(packet);
					try {
						store.notifyAll();
					} catch (Throwable tr) {};
					b1 = true;
				}
			} else
				return false;
		} catch (Throwable tr) {
			if (core != null) {
				core.logException(3, "AudioQueueAddData", tr);
			}
			return b1;
		}
		
		try {
			// Dumps this thread once, the first time an add finds the owning call in a state from
			// 11 to 14.
			if (dumpid < 3 && stopped == false && !core.almostgone) {
				if (pipe != null && pipe.call != null && pipe.call.state >= 11 && pipe.call.state < 15) {
					dumpid = 3;
					if (core != null)
						core.dumpThread(this, "audioqueue02 " + typeid_string(typeid));	
				} else if (output != null && output.call != null && output.call.state >= 11 && output.call.state < 15) {
					dumpid = 3;
					if (core != null)
						core.dumpThread(this, "audioqueue03 " + typeid_string(typeid));	
				}
			}
		} catch (Throwable tr2) {
			if (core != null) {
				core.logException(3, "AudioQueueAddData", tr2);
			}
			
		}
		
		return b1;
	}
	
	public final int getPacketCount() {
		int count;
		try {
			if (clearall == true)
				return 0;
			count = store.size();
		} catch (Throwable tr) {
			return 1;
		}
		// Matches what the run loop will discard for a pending dropone: the polled packet, the
		// head, and a middle packet if more than three remain. For example, 6 becomes 5, then 4,
		// then 3.
		if (dropone && count > 0) {
			count--;
			if (count > 0)
				count--;
			if (count > 3)
				count--;
		}
		return count;
	}
	
	public final int getPacketSize() {
		try {
			int bpp = 0;
			if (stat_allpackets > 0)
				 bpp = (int)(stat_alllength/ stat_allpackets + packetsize) / 2;
			if (bpp < 1) {
				bpp = packetsize;
				if (bpp < 1)
					bpp = 64;
			}
			return bpp;
		} catch (Throwable tr) {
			return packetsize;
		}
	}
	
	public final int getBufferedBytes() {
		int elements = getPacketCount();
		int ave = getPacketSize();
		return ave * elements;
	}
	
	public final void dropNow(int position) {
		if (core.debug_level >= 9)
			log(9, "EVENT, audio queue dropp a from: " + Integer.toString(position));
		dropone = true;
		lastactivity = SystemClock.elapsedRealtime();
	}
	
	public final boolean processData(AudioPacketInfo packet) {
		try {
			
			if (stopped == true) {
				return false;
			}
			
			processstart = SystemClock.elapsedRealtime();
			boolean result = true;
			if (core.debug_level >= 5 && (lastprocessstate < 1 || (core.debug_level >= 11)))
				log(5, "EVENT, AudioQueue process " + packet.describe());
			if (lastprocessstate < 1)
				lastprocessstate = 1;
			
			// Only the decode stage returns a result from its stage method. The other stages
			// report true whenever their owner is set.
			switch (typeid) {
				case type_play_decode: {
					if (pipe == null)
						return false;
					result = pipe.decode(packet.payload, packet.length, packet.zero, packet.mute, packet.buffer, packet.index, packet.length2);
				} break;
				case type_play_io: {
					if (pipe == null)
						return false;
					pipe.play(packet.payload, packet.length, packet.index);
				} break;
				case type_rec_encode: {
					if (output == null)
						return false;
					output.encode(packet.payload, packet.length);					

				} break;
				case type_rec_preprocess: {
					if (output == null)
						return false;
					output.preprocess(packet.payload, packet.length);
				} break;
				case type_rec_send: {
					if (output == null)
						return false;
					output.send(packet.payload, packet.length);					
				} break;
				default:
					log(3, "WARNING, invalid audioqueue type " + Integer.toString(typeid));
			}
			
			// Timing and the stat counters are collected only at debug level 5 or above, and
			// packets shorter than 10 are left out of the averages.
			if (core.debug_level >= 5) {
				lastprocesstime = SystemClock.elapsedRealtime() - processstart;
				if (core.debug_level >= 3 && lastprocesstime > 800)
					log(3, "WARNING, AudioQueue process took " + Long.toString(lastprocesstime) + " msec for " + packet.describe());
				else if ((core.debug_level >= 5) && (lastprocessstate < 2 || (lastprocesstime > 10 && core.debug_level >= 11)))
					log(3, "EVENT, AudioQueue process took " + Long.toString(lastprocesstime) + " msec for " + packet.describe());		
				// lastprocessstate moves from 0 to 1 to 2, so the per-packet logs above fire only
				// for the first packet unless debug_level is 11 or more.
				if (lastprocessstate < 2)
					lastprocessstate  = 2;
				
				if (packet.length >= 10) {
					stat_alllength += packet.length;
					stat_allpackets++;
					stat_alltime += lastprocesstime;
				}
			}	
			
			return result;
			
		} catch (Throwable tr) {
			core.logException(3, "AudioQueueProcess", tr);
		}
		
		return false;
	}
	
	public final AudioPacketInfo pollData() {
		try {
			if (store != null) {				
				synchronized(store) {			
					// Waits in short slices, so stopped is checked again even without a notify.
					// Each empty wait also records waitstart and clears the overflow score, which
					// tells addData that the backlog has drained.
					while (store != null && store.isEmpty() == true && stopped == false) {
						waitstart = SystemClock.elapsedRealtime();
						overflowsubs = 0;
						if (core.almostgone)
							store.wait(10);
						else
							store.wait(100);
					}
					if (store == null || store.isEmpty() == true) {
						return null;
					}
					AudioPacketInfo packet = store.remove(0);
					// marker packet queued by shutdown()
					if (packet != null && packet.index == 98222 && packet.payload == null)
						return null;
					
					return packet;
				}
			}
		} catch (Throwable tr) {
			if (core != null && core.almostgone == false) {
				core.logException(3, "AudioQueueGetData", tr);
			}
		}
		return null;
	}
	
	/**
	 * Keeps only the newest count packets, e.g. size 10 with count 3 removes the 7 oldest. If
	 * count is at least the size, nothing is removed.
	 */
	public final void dropKeep(int count) {
		try {
			if (core.debug_level >= 9)
				log(9, "EVENT, audio queue dropp keep: " + Integer.toString(count));
			lastactivity = SystemClock.elapsedRealtime();
			synchronized(store) {
				if (store != null) {
					int current = store.size() - count;
					if (current < 1)
						return;
					for (int i = 0; i < current; i++) {
						store.remove(0);
					}
				}
			}
			lastactivity = SystemClock.elapsedRealtime();
		} catch (Throwable tr) {};
	}

	/**
	 * True only within 100 ms after a clear or drop touched lastactivity; a negative difference
	 * counts as inactive.
	 */
	public final boolean isActive() {
		if (lastactivity == 0)
			return false;
		if (SystemClock.elapsedRealtime() - lastactivity < 100 &&  SystemClock.elapsedRealtime() - lastactivity >= 0) {
			return true;
		}
		return false;
	}
	
	public final void shutdown() {
		try {
			// The run loop also calls this when it sees stopped, so this check keeps the stats
			// from being reported twice.
			if (stopped == false) {
				reportstats();
			}
			stopped = true;
			try {
				List<AudioPacketInfo> list = store;
				if (list != null) {
					list.notifyAll();
				}
			} catch (Throwable tr) {
				// fake packet to release notifyall
				AudioPacketInfo p = new AudioPacketInfo();
				// addData appends this marker and notifies while holding the lock; pollData then
				// returns null for it.
				p.index = 98222;
				addData(p);
			};
		} catch (Throwable tr2) {}
	}

}
