/*
 * Classifies 16-bit PCM audio as talk or silence frame by frame and adapts its threshold as it
 * runs. processBuffer cuts buffers into 160-byte frames for processFrame. processFrame computes a
 * level, adds it to the session and port statistics, may apply automatic gain in place, and then
 * applies hysteresis between talking and silent. The threshold starts from the first usable level
 * and is then pulled toward the observed talk and silence levels, in steps that shrink as time,
 * transitions and adjustments build up. getStatus and isTalking report the last result, but fall
 * back to silence once no buffer has come for over a second.
 */
package app.audio;

import android.os.SystemClock;
import app.sip.BuilderConcat;
import app.sip.IntBuilderAppend;

public final class VoiceActivityDetector {

	public boolean outgoing;
	public String name;
	public int mode = 0;
	public int unusableCount = 0;
    public AppContext session = null;
    
	/**
	 * Starts at -2 so that the first processFrame call sees a byte length other than 160 and sets
	 * the frame constants.
	 */
	public int frameLength = -2;
	public long lastLevelCheck = AppContext.now();
	public long lastModeChange = AppContext.now();
	public int modeChangeCount = 0;
	public int transitionCount = 0;
	public long startTime = 0 ;
	public int adjustmentCount = 0;
    
	// the time we must hear sound to trigger talking
	public int silenceToTalkFrames = 0;
	// the time we must hear silence to stop talking, in frames
	public int talkToSilenceFrames = 0;
	
	public int thresholdStep = 0;
	public boolean talking = false;
	
	/**
	 * Status codes: -2 silence, -1 probably silence, 1 probably talk, 2 talk; the ±1 values mean
	 * the level is within 5 of the threshold or a transition is still pending.
	 */
	public int status = 0;
	public int lastStatus = 0;
    public int pendingFrames = 0;
    public int threshold = 0;
    public int minTalkLevel = Integer.MAX_VALUE;
    public int maxSilenceLevel = 0;

    public int talkCount = 0;
    public int silenceCount = 0;
    
    public float gain = (float) 1.0;
    public long gainInterval = 1000 * 3;
    public long lastGainTime = AppContext.now();
    public long sampleCount = 0; //All the samples recorded for average
    public long levelSum = 0;
    /**
     * -1000 marks that no gain measurement has been taken yet; the gain code tests for it with <
     * -999.
     */
    public float averageLevel = -1000;
    
    public ChannelHolder channel = null;
    
    public long lastPacketTime = 0;
    /**
     * -1 until the first packet timeout check runs; 0 after a gap of more than a second; 1 once
     * packets come again. It only controls when the gap and recovery messages are logged.
     */
    public int packetState = -1;
    public ChangeRateLimiter processTimer = null;

    public ChangeRateLimiter invalidLengthTimer = null;
    public ChangeRateLimiter unusableTimer = null;
    public int currentLevel = 0;
    
	public VoiceActivityDetector(boolean outgoing,AppContext session,int mode,String name)
	{
		this.outgoing = outgoing;
		this.session = session;
		this.name = name;
		this.mode = mode;
	}
	
	/**
	 * Returns 3 early in a session, 2 in the middle stage and 1 later, so threshold nudges shrink
	 * over time. For example, 1 transition, 50 adjustments and 5 s since start gives 3; more than
	 * 12 transitions gives 1 at once.
	 */
	public int getStepMultiplier()
	{
		int step = 1;
		if(transitionCount > 12 || adjustmentCount > 4000) step = 1;
		else if(SystemClock.elapsedRealtime() - startTime > 2 * 60 * 1000) step = 1;
		else if(transitionCount < 2 && adjustmentCount < 200 && SystemClock.elapsedRealtime() - startTime < 10 * 1000) step = 3;
		else if(transitionCount < 6 && adjustmentCount < 1000 && SystemClock.elapsedRealtime() - startTime < 40 * 1000) step = 2;
		return step;
	}
	
	public void log(int level,String msg)
	{
		// Messages at level 0 or 1 always pass while a session exists; higher levels pass only up
		// to session.logLevel.
		if(session == null || (level > 1 && level > session.logLevel)) return;
		LogHelper.appendAndLog(minTalkLevel,
				IntBuilderAppend.append(maxSilenceLevel,
				IntBuilderAppend.append(threshold,
				IntBuilderAppend.append(currentLevel,
				BuilderConcat.newBuilderWith(msg, " [vad ").append(name).
				append(" is in ").append(talking ? "TALKING" : "SILENT" ).append(" (").
				append(status == -2 ? "Silence" : (status == -1 ? "Unknown, probably silence" : (status == 1 ? "Unknown, probably talk" : (status == 2 ? "Talk" : "Unknown")))).
				append(") current level: "),
				", treshold: "), " minmax: "), "-"),
				"]", session, level, false);
	}
	
	/**
	 * Reads one 160-byte frame starting at start_offset, so the buffer must hold at least
	 * start_offset+160 bytes. Returns whether the detector now counts as talking.
	 */
	public boolean processFrame(byte[] buffer, int start_offset)
	{
		if(processTimer == null) processTimer = new ChangeRateLimiter(session,130,"VADprocess");
		
		// While the rate limiter is blocked, the frame is not measured and the detector reports
		// probable talk.
		if(processTimer.isUnblocked() == false)
		{
			status = 1;
			talking = true;
		}
		else
		{
			int offset = start_offset;
			int difference = 0;
		
			int l = 160; //frame length in bytes
			int frameSize = 2;
			int bytesPerFrame = frameSize * frameLength; //length of shorts, PCM 16 length
			// On the first call frameLength is -2, so bytesPerFrame is -4. This sets 80 samples
			// per frame, a 1-frame rise, a 60-frame fall and an 80-frame threshold step. After
			// that 2*80 equals 160 and the block no longer runs.
			if(bytesPerFrame != 160)
			{
				frameLength = 80;
				silenceToTalkFrames = 1;
				talkToSilenceFrames = 60;
				thresholdStep = 80;
			}
			   
			currentLevel = 0;
		
	        int level = 0;
	        int linear = 0;
	        double rms = 0.0d;
	        for (int i = offset; i < offset + l;i+=2) 
	        {
	        	// Rebuilds a signed little-endian 16-bit sample from two bytes; the cast to short
	        	// restores the sign.
	        	linear = (short) ((buffer[i] &  0xFF) | (buffer[i+1] << 8));
	        	
	        	if(linear > 932735 || linear < -932735 ) //too much
	        	{
	        		if(session.logLevel > 5) log(6,"WARNING, invalid frame value: " + Integer.toString(linear));
	        	}
	        	
	            if (linear < 0) linear *= -1; //negative
	            currentLevel += linear;
	            // currentLevel only grows here, so level ends equal to the full sum of absolute
	            // samples.
	            if(currentLevel > level) level = currentLevel;
	        }
	        currentLevel = currentLevel / 80;
	        // Outgoing detectors add to the session's rx statistics and incoming ones to its tx
	        // statistics, plus the channel port's statistics while a call is active.
	        if(outgoing)
	        {
	        	session.rxVadSum += currentLevel;
		        session.rxVadCount++;
		        if(currentLevel > session.rxVadMax) session.rxVadMax = currentLevel;
		        session.rxVadActive = true;
	        }
	        else
	        {
	        	session.txVadSum += currentLevel;
		        session.txVadCount++;
		        if(currentLevel > session.txVadMax) session.txVadMax = currentLevel;
		        session.txVadActive = true;
		        
		        if(session.activeCalls > 0 && channel != null && channel.port != null)
		        {
		        	channel.port.sumLevel += currentLevel;
		        	channel.port.sampleCount++;
		        	if(currentLevel > channel.port.maxLevel) channel.port.maxLevel = currentLevel;
		        	channel.port.active = true;
		        }
	        }

	        for (int i = offset; i < offset + l;i+=2) 
	        {
	        	linear = (short) ((buffer[i] &  0xFF) | (buffer[i+1] << 8));
	        	rms += Math.pow(linear-currentLevel,2);
	        }
	        
	        // Root mean square deviation of the signed samples from the mean absolute level, over
	        // the 80 samples.
	        rms = Math.sqrt(rms / (l / 2));
	        
	        // Combines the sum-derived level, the mean and the RMS, then scales down by 25.
	        // Example: samples alternating +1000 and -1000 give a mean of 1000 and an RMS of about
	        // 1414, so (1000+1000+1414)/25 = 136.
	        currentLevel = (level / (l / 2) + currentLevel + (int) rms) / (25);

	        if(currentLevel < 0)
	        {
	        	if(session.logLevel > 5) log(6,"WARNING,invalid level value: " + Integer.toString(currentLevel));
	        	unusableCount++;
	        }
	        else if(currentLevel > 932635 )
	        {
	        	unusableCount++;
	        	if(unusableCount == 1 && session.logLevel > 5) log(5,"WARNING,signal is unusable " + Integer.toString(currentLevel));
	        }
	        // Each usable frame lowers unusableCount by up to 2, so a run of bad frames clears in
	        // about half as many good ones. Until it reaches zero, the frame returns early and
	        // reports talk once the limiter allows it.
	        if(unusableCount > 0)
	        {
	        	if(currentLevel < 927000 && currentLevel >= 0)
		        {
		        	unusableCount--;
		        	if(unusableCount > 0) unusableCount--;
		        	
		        	if(unusableCount <= 0 && session.logLevel > 5) log(5,"EVENT,signal return to usable " + Integer.toString(currentLevel));
		        }
	        	
	        	if(unusableCount > 0)
	        	{
	        		if(unusableTimer == null) unusableTimer = new ChangeRateLimiter(session,10,"VADunusable");
	        		
	        		if(talking || unusableTimer.isUnblocked())
	        		{
	        			if(talking == false) unusableTimer.countChange();
	        			status = 1;
	        			talking = true;
	        		}
	        	
		        	return talking;
	        	}
	        }
	        // Modes 3 and 5 apply automatic gain only while the session is active or has pending
	        // calls. Mode 3 then returns true without running detection.
	        if((mode == 3 || mode == 5) && (session.isActive() || session.pendingCalls > 0))
	        {
	        	// Caps how many frames go into one measurement at 10000.
	        	if(sampleCount < 10000)
	        	{
	        		levelSum += currentLevel;
	        		sampleCount ++;
	        	}
	        	
	        	if(SystemClock.elapsedRealtime() - lastGainTime > gainInterval && sampleCount > 0)
	        	{
    				lastGainTime = SystemClock.elapsedRealtime();
	        		// This local shadows the field and holds the measured level: levelSum divided
	        		// by gainInterval.
	        		int currentLevel = (int)(levelSum / gainInterval);

	        		levelSum = 0;
	        		sampleCount = 0;

	        		// The first measurement only records the reference level. Later ones compare
	        		// the ratio of reference to current against gain.
	        		if(averageLevel < -999) averageLevel = currentLevel;
	            	else
	            	{
	            		float diff = (averageLevel / currentLevel) - gain;
	            		
	            		// A ratio more than 0.2 away from gain moves gain by 20% toward it,
	            		// clamped to 0.25..4, and re-checks after 8 s. Otherwise checks slow to 30
	            		// s, then 60 s.
	            		if(diff > 0.2 || diff < -0.2)
						{
							if(averageLevel / currentLevel > gain) gain *= 1.2;
							else if(averageLevel / currentLevel < gain) gain *= 0.8;
							
							gainInterval = 1000 * 8; //8 seconds for fast change
							
							if(gain > 4.0) gain = (float) 4.0;
							else if(gain < 0.25) gain = (float) 0.25;
							
							if(session.logLevel >= 5) log(5,"EVENT,average signal level is "+currentLevel +". auto gain set to: " + Float.toString(gain));
						}
		            	else
		            	{
		            		if(gainInterval < 1000 * 30) gainInterval = 1000 * 30; //30 seconds
		            		else gainInterval = 1000 * 60; //1 minute for later stage updates
		            	}
	            	}
	        	}

	        	if(gain != 1.0)
	        	{
	        		for ( int i = offset; i < offset + l; i+=frameSize)
	        	    {
	        			// Scales each sample by gain and writes it back, so callers get the
	        			// adjusted buffer.
	        			int sample = Math.round(gain * ByteUtil.readShort(buffer, i));
	        			// clamp to the 16 bit sample range
	        			ByteUtil.writeShort(sample <= -32768 ? -32767 : (sample >= 32767 ? 32766 : sample), buffer, i);
	        	    }
	        	}
	        	
	        	if(mode == 3) return true;
	        }
		
	        if(startTime == 0)
	    	{
	    		startTime = SystemClock.elapsedRealtime();
	    	}
	        
	        boolean aboveThreshold = currentLevel > threshold;
	        
	        // Hysteresis: pendingFrames counts consecutive frames that disagree with the current
	        // state. With silenceToTalkFrames 1, one loud frame switches to talk; with
	        // talkToSilenceFrames 60, it takes 60 quiet frames in a row to switch to silent.
	        if(talking != aboveThreshold)
	        {
	        	pendingFrames++;
	        	
	        	if(pendingFrames < (talking ? talkToSilenceFrames : silenceToTalkFrames))
	        	{
	        		// While waiting to fall silent, status drops to probable talk only after more
	        		// than 5 quiet frames.
	        		if(talking && pendingFrames > 5) status = 1;
	        		else if(talking == false) status = -1;
	        	}
	        	else
	        	{
	        		talking = !talking;
	        		
	        		processTimer.countChange();
	        		
	        		if(talking) status = 2;
	        		else status = -2;
	        		difference = threshold - currentLevel;
	        		if(difference > -5 && difference < 5)
	        		{
	        			if(talking) status = 1;
	        			else status = -1;
	        		}
	        		
	        		if(session.logLevel >= 4 && session.isActive() || session.logLevel > 6) log(4,"EVENT,Silence detection transition to " + (talking ? "Talk" : "Silent"));
	        		
	        		// Each transition restarts the level tracking, so talk and silence extremes
	        		// are only gathered within one state.
	        		minTalkLevel = Integer.MAX_VALUE;
	        		maxSilenceLevel = 0;
	        		talkCount = 0;
	        		silenceCount = 0;
	        		lastLevelCheck = SystemClock.elapsedRealtime();
	        		transitionCount++;
	        		
	        		// count the mode changes within a 30 seconds window
	        		if(SystemClock.elapsedRealtime() - lastModeChange > 30000)
	        		{
	        			modeChangeCount = 0;
	        			lastModeChange = SystemClock.elapsedRealtime();
	        		}
	        		modeChangeCount++;
	        		if(modeChangeCount > 53 || modeChangeCount > 34)
	        		{
	        			adjustmentCount++;
	        			threshold -= getStepMultiplier();
	        			if(session.logLevel > 4) log(5,"EVENT,Too much mode change. decreasing treshold to " + Integer.toString(threshold));
	        		}
	        	}
	        }
	        else 
	        {
	        	if(talking) status = 2;
	        	else status = -2;
	        	difference = threshold - currentLevel;
	        	if(difference > -5 && difference < 5) //Lacking 5 for determine talk
	        	{
	        		if(talking) status = 1;
	        		else status = -1;
	        	}
	        	
	        	// Any frame that agrees with the state cancels a pending transition.
	        	pendingFrames = 0;
	        	
	        	if(SystemClock.elapsedRealtime() - lastLevelCheck > 25000 || SystemClock.elapsedRealtime() - lastLevelCheck > 13000)
	        	{ //Periodically re-check the threshold
	        		lastLevelCheck = SystemClock.elapsedRealtime();
	        		
	        		// Periodic nudge: a level above the threshold raises it by the step
	        		// multiplier, capped below 40000. Otherwise it lowers it by 1 while it is
	        		// above 10, and adjustmentCount grows by the multiplier instead.
	        		if(currentLevel > threshold) //Too much noise
	        		{
	        			if(threshold < 40000)
	        			{
	        				adjustmentCount++;
	        				threshold += getStepMultiplier();
	        				if(session.logLevel > 5) log(6,"EVENT,Too much talk. increasing treshold to " + Integer.toString(threshold));
	        			}
	        		}
	        		else
	        		{
	        			if(threshold > 10)
	        			{
	        				adjustmentCount += getStepMultiplier();
	        				threshold--; //Need to be fast on silence
	        				if(session.logLevel > 5) log(6,"EVENT,Too much silence. decreasing treshold to " + Integer.toString(threshold));
	        			}
	        		}
	        	}
	        }
	        
	        // A zero threshold means no usable level has been seen yet. The first level above 1
	        // sets the threshold to two thirds of it; for example 90 gives 60. Until then the
	        // frame returns with a tentative status.
	        if(threshold == 0 )
	        {
        		if(currentLevel > 1) //first usable level initialises the threshold
        		{
        			threshold = currentLevel * 2 / 3;
        			
        			if(session.logLevel > 4) log(5,"EVENT,Silence detection threshold initialised to threshold " + Integer.toString(threshold));
        		}
        		if(talking) status = 1;
        		else status = -1;
        		return talking;
	        }
	        	
			//track the talk levels to adjust the threshold to ideal value.
	        if(aboveThreshold)
	        {
	        	if(currentLevel < minTalkLevel) minTalkLevel = currentLevel;
	        	talkCount++;
	        }
	        else
	        {
	        	if(currentLevel > maxSilenceLevel) maxSilenceLevel = currentLevel;
	        	silenceCount++;
	        }
						
			// Frames to collect before re-learning the threshold. With thresholdStep 80 this is 26
			// in the first 5 s, 40 up to 10 s, 80 up to 35 s, then 160, and 240 once past 100 s or
			// after many transitions or adjustments.
			int historyLength = 0;
			
			if(transitionCount > 12 || adjustmentCount > 1500) historyLength = thresholdStep * 3;
			else if(SystemClock.elapsedRealtime() - startTime > 100 * 1000) historyLength = thresholdStep * 3;
			else if(transitionCount < 1 && adjustmentCount < 20 && SystemClock.elapsedRealtime() - startTime < 5 * 1000) historyLength = thresholdStep / 3; //Fast start
			else if(transitionCount < 2 && adjustmentCount < 40 && SystemClock.elapsedRealtime() - startTime < 10 * 1000) historyLength = thresholdStep / 2;
			else if(transitionCount < 6 && adjustmentCount < 500 && SystemClock.elapsedRealtime() - startTime < 35 * 1000) historyLength = thresholdStep;
			else historyLength = thresholdStep * 2;
			
			if(talkCount + silenceCount > historyLength)
			{
				// Talk over the whole window moves the threshold toward the quietest talk level by
				// a shrinking fraction. Example: minTalkLevel 120, threshold 60, fast start: delta
				// 60/2 = 30, new threshold 90.
				if(talkCount >= historyLength)
				{
					int delta = minTalkLevel - threshold;
					
					if(adjustmentCount > 4000 || SystemClock.elapsedRealtime() - startTime > 120 * 1000) 
					{
						delta /= 6;
					}
					else if(transitionCount < 2 && adjustmentCount < 200 && SystemClock.elapsedRealtime() - startTime < 10 * 1000) delta /= 2; //Fast start fast learn
					else if(transitionCount < 4 && adjustmentCount < 500 && SystemClock.elapsedRealtime() - startTime < 20 * 1000) delta /= 3;
					else if(transitionCount < 8 && adjustmentCount < 1000 && SystemClock.elapsedRealtime() - startTime < 40 * 1000) delta /= 4;
					else if(transitionCount >= 18 || adjustmentCount >= 2000 || SystemClock.elapsedRealtime() - startTime >= 60 * 1000) delta /= 6;
					else delta /= 5;
					
		        	if(delta != 0)
		        	{
		        		adjustmentCount ++;
		        		threshold += delta;
		        		if(session.logLevel > 6) log(6,"EVENT,Silence detection threshold increased to " + Integer.toString(threshold) + " (min: " + Integer.toString(minTalkLevel) + ", delta: " +Integer.toString(delta) + ", changes: " + Integer.toString(transitionCount) + ")");
		        	}
				}
				else if(silenceCount >= 1 * thresholdStep)
				{
					// Midpoint of the loudest silence and the current threshold, plus 1. Example:
					// maxSilenceLevel 40 and threshold 60 give 51.
					int newThreshold = (maxSilenceLevel + threshold) / 2 + 1; //will cause the larger last value to be taken
					
					if(threshold != newThreshold)
					{
						adjustmentCount += 1;
						if(session.logLevel > 6)
						{
							log(6,"EVENT,Silence detection threshold decreased to " + Integer.toString(newThreshold) + " from " + Integer.toString(threshold) + " with sm " + Integer.toString(maxSilenceLevel));
						}
						
						threshold = newThreshold;	
					}
					
				}
				else if(talkCount > silenceCount)
				{
					adjustmentCount += 1;
					threshold += getStepMultiplier();
					
					if(session.logLevel > 5) log(6,"EVENT,Silence detection threshold incremented to " + Integer.toString(threshold) + " with " + Integer.toString(getStepMultiplier()) + " signal= " + talkCount + " " + maxSilenceLevel + " silence= "+ silenceCount + " " +Integer.toString(minTalkLevel));
				}
			
				//clear the buffer
				talkCount = 0;
				minTalkLevel = Integer.MAX_VALUE;
				maxSilenceLevel = 0;
				silenceCount = 0;
			}
		
			// lastStatus only exists so that a status change is logged once.
			if(status != lastStatus)
			{
				lastStatus = status;
				
				if(session.logLevel > 5) log(6,"EVENT,vad status " + Integer.toString(status));
			}
		}
		
		return talking;
	}
	
	public int getStatus()
	{
		// A gap of more than 1000 ms since the last buffer makes the report silence, whatever the
		// last frame said; it recovers with the next buffer.
		if(lastPacketTime != 0  && SystemClock.elapsedRealtime() - lastPacketTime > 1000)
		{
			if(packetState != 0 && session.logLevel > 5) log(6,"EVENT,vad status changed to silence because no packets received");
			
			packetState = 0;
			
			return -2;
		}
		
		if(packetState == 0 && lastPacketTime != 0)
		{
			if(session.logLevel > 5) log(6,"EVENT,vad status restored because packets receive");
			packetState = 1;
		}
		
		return status;
	}
	
	/**
	 * Same packet-timeout rule as getStatus, but returns a boolean.
	 */
	public boolean isTalking()
	{
		if(lastPacketTime != 0  && SystemClock.elapsedRealtime() - lastPacketTime > 1000)
		{
			if(packetState != 0 && session.logLevel > 5) log(6,"EVENT,vad status changed to silence because no packets received");
			
			packetState = 0;
			
			return false;
		}
		
		if(packetState == 0 && lastPacketTime != 0)
		{
			if(session.logLevel > 5) log(6,"EVENT,vad status restored because packets receive");
			packetState = 1;
		}
		
		return talking;
	}
	
	/**
	 * Returns false for an empty length and true without analysis when mode is 0 or below. Every
	 * call with a positive length records the packet time used by getStatus and isTalking.
	 */
	public boolean processBuffer(byte[] buffer,int length)
	{
		if(length < 1) return false;
		if(mode <= 0) return true;
		
		lastPacketTime = SystemClock.elapsedRealtime();
		
		// A length that is a multiple of 160 is processed frame by frame, and the result of the
		// last frame wins. For example, 480 bytes run three frames at offsets 0, 160 and 320.
		if(length == 160) return processFrame(buffer,0);
		else if(length == 320)
		{
			processFrame(buffer,0);
			return processFrame(buffer,160);
		}
		else if (length % 160 == 0) //multiple of the frame length
		{
			boolean result = false;
			
			for(int i = 0; i < length; i += 160)
			{
				result = processFrame(buffer, i);
			}
			
			return result;
		}
		else
		{
			// Any other length cannot be framed. It counts as unusable and reports talk once the
			// invalid-length limiter allows it. This count is only lowered again by usable frames
			// in processFrame.
			unusableCount++;

			if(unusableCount == 1 && session.logLevel > 5) log(6,"WARNING,buffer length is unusable " + Integer.toString(length));
			
			if(invalidLengthTimer == null) invalidLengthTimer = new ChangeRateLimiter(session,10,"VADinvalidlength");

			if(talking || invalidLengthTimer.isUnblocked())
			{
				if(talking == false) invalidLengthTimer.countChange();
				status = 1;
				talking = true;
			}
			
			return talking;
		}
	}
}
