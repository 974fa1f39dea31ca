/*
 * Runs one background job per thread on behalf of a shared AppContext owner, with the job chosen
 * by an integer task type. A constructor stores the job's inputs in public fields (line,
 * mediaType, s1, s2, obj, buffer) and starts the thread. run then dispatches on taskType, writes
 * its outputs into result and answer or straight into owner fields, and ends with terminate. Video
 * jobs chain by creating further DelayedTask instances: a start spawns stdout and stderr readers,
 * a reader that sees its process end spawns a stop, and a stop spawns a delayed second stop plus
 * tasks that close readers. waitFor and waitOnLock give pauses that end early once stopped is set,
 * the owner is exiting or the thread has ended.
 */
package app.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import app.sip.BuilderFactory;
import app.sip.IntFormat;
import app.sip.SipStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * A thread can be started only once, so a new instance is created for each job, including the
 * follow-up jobs that tasks start for themselves.
 */
public final class DelayedTask extends Thread
{
    /**
     * Shared by all instances. It stays -1 until a ringtone task runs. A ringtone task sets it to
     * 0 when playback is not requested or the ringer is muted, and to 1 when playback is
     * requested. It then returns to -1 when a SIP engine exists and playback was requested.
     */
    public static int ringState=-1;

    /**
     * Static, so every task on any thread serializes its read-modify-write of owner.pendingDns on
     * one monitor. Without it, two lookups finishing together could drop each other's token edits.
     */
    private static final Object pendingDnsLock=new Object();
    /**
     * Same role as pendingDnsLock, for owner.pendingFiles, which the text and binary file writes
     * both edit.
     */
    private static final Object pendingFilesLock=new Object();

    /**
     * Set by init or initAndStart before the thread starts. The stop and exit task types set it to
     * null after their work, so the closing log in run is skipped for them.
     */
    public AppContext owner=null;
    /**
     * Volatile because terminate and requestStop set it from other threads while this thread polls
     * it in waitFor, waitOnLock and the reader loops. Nothing in this class sets it back to false.
     */
    public volatile boolean stopped=false;
    /**
     * Defaults to MATASK_NONE, which has no case in run's switch, so an unset task only logs and
     * terminates.
     */
    public int taskType=1;
    /**
     * Output value. STARTMEDIA stores the endpoint's startMedia return. DELAYEDSTARTUPTASKS stores
     * 1 after its wait completes, or 2 if it deleted a stale log. GETAUDIOCFG stores a fixed
     * value. The closing log prints it.
     */
    public int result=0;
    /**
     * Text output of the HTTP, API, local address and DNS tasks. API answers are cut to 100
     * characters here, and empty DNS and address answers become "-".
     */
    public String answer="";
    /**
     * Boolean input. For PLAYRINGTONE it requests playback; WRITETEXTFILE passes it to
     * writeTextFile.
     */
    public boolean playbackFlag=false;
    /**
     * Integer input, called pi or pi1 in the constructors. Video tasks use it as a call line and
     * COMMONINIT2 as a delay in milliseconds. ASKFORWHITELIST and the ffmpeg binary checks use it
     * as a selector. DNS lookups and writeBinaryFile receive it as an argument.
     */
    public int line=0;
    /**
     * Selects the ffplay slot a play task uses: 5 is the local preview, 6 the preview stream, any
     * other value the remote player. START_FFPLAY and STOP_FFPLAY rewrite those other values to 2.
     */
    public int mediaType=0;
    /**
     * String input. DNS tasks use it as the host name, HTTP and API tasks as the request,
     * PROCESSDESTROY2 as a process name to kill, and the file tasks as a writer argument. The
     * empty default keeps length calls from meeting null unless a constructor passes null.
     */
    public String s1="";
    /**
     * Second string input. The SRV and A lookups compare it with "forced", the general lookup
     * parses it into a lookup mode, and the text file task uses it as the pendingFiles key.
     */
    public String s2="";
    /**
     * Object input whose type depends on the task: SipStack, AudioPlayer, AudioRecorder, Endpoint,
     * Socket, BufferedReader or Process. Tasks that consume it set it to null so this task stops
     * holding the reference.
     */
    public Object obj=null;
    /**
     * Monitor that waitOnLock waits on and terminate notifies. waitOnLock creates it on first use,
     * and init resets it to null.
     */
    public Object objWaitForNotify=null;
    /**
     * Bytes for WRITEBINARYFILE, passed together with line and s1 to writeBinaryFile.
     */
    public byte[] buffer=null;

    /**
     * Task codes dispatched in run. The numbering has a gap at 47 and 48, which taskName reports
     * as unknown codes.
     */
    public final static int MATASK_NONE=1;
    public final static int MATASK_CHECKLICENSE=2;
    public final static int MATASK_CHECKGEO=3;
    public final static int MATASK_HTTPREQ=4;
    public final static int MATASK_APIREQ=5;
    public final static int MATASK_USERLICENSEKEYINPUT=6;
    public final static int MATASK_DNSLOOKUP_SRV=7;
    public final static int MATASK_DNSLOOKUP_A=8;
    public final static int MATASK_COMMONINIT2=9;
    public final static int MATASK_API_Stop=10;
    public final static int MATASK_API_FullStop=11;
    public final static int MATASK_API_Exit=12;
    public final static int MATASK_API_ExitEx=13;
    public final static int MATASK_LOCALIPFROMGOO=14;
    public final static int MATASK_AUDICLOSE_PLAYER=15;
    public final static int MATASK_AUDICLOSE_RECORDER=16;
    public final static int MATASK_STARTMEDIA=17;
    public final static int MATASK_PLAYRINGTONE=18;
    public final static int MATASK_GETAUDIOCFG=19;
    public final static int MATASK_REFRESHMIXERS=20;
    public final static int MATASK_LCCERRDSPLAY=21;
    public final static int MATASK_WPAPI_TCPSERVER=22;
    public final static int MATASK_WPAPI_TLSSERVER=23;
    public final static int MATASK_WPAPI_TCPCLIENT=24;
    public final static int MATASK_WPAPI_TCPUDP=25;
    public final static int MATASK_WPAPI_SRVTCPCLIENT=26;
    public final static int MATASK_TLSCERTDOWNLOAD=27;
    public final static int MATASK_ASKFORWHITELIST=28;
    public final static int MATASK_WRITETEXTFILE=29;
    public final static int MATASK_WRITEBINARYFILE=30;
    public final static int MATASK_START_FFMPEG=31;
    public final static int MATASK_START_FFPLAY=32;
    public final static int MATASK_STOP_FFMPEG=33;
    public final static int MATASK_STOP_FFMPEG2=34;
    public final static int MATASK_STOP_FFPLAY=35;
    public final static int MATASK_STOP_FFPLAY2=36;
    public final static int MATASK_FFMPEG_STDOUT=37;
    public final static int MATASK_FFMPEG_STDERR=38;
    public final static int MATASK_FFPLAY_STDOUT=39;
    public final static int MATASK_FFPLAY_STDERR=40;
    public final static int MATASK_GETVIDEODEVICES=41;
    public final static int MATASK_CHCECKFFMPEGBIN=42;
    public final static int MATASK_TEST=43;
    public final static int MATASK_MAINLOGICPREINIT=44;
    public final static int MATASK_DNSLOOKUP_G=45;
    public final static int MATASK_DELAYEDSTARTUPTASKS=46;
    public final static int MATASK_GETMIXERINFO=49;
    public final static int MATASK_STOPBUFFEREDREADER=50;
    public final static int MATASK_PROCESSDESTROY=51;
    public final static int MATASK_PROCESSDESTROY2=52;
    public final static int MATASK_CHCECKFFMPEGBINX=53;
    public final static int MATASK_STOPAUDIOCLIP=54;

    /**
     * Maps a task code to its constant's name for logs and thread registration. A negative
     * argument means this task's own taskType. Codes without a case become MATASK_UNKNOWN_
     * followed by the decimal code, so 47 gives MATASK_UNKNOWN_47.
     */
    public final String taskName(int tt)
    {
        if (tt<0) tt=taskType;
        switch (tt)
        {
            case MATASK_NONE:                   return("MATASK_NONE");
            case MATASK_CHECKLICENSE:           return("MATASK_CHECKLICENSE");
            case MATASK_CHECKGEO:               return("MATASK_CHECKGEO");
            case MATASK_HTTPREQ:                return("MATASK_HTTPREQ");
            case MATASK_APIREQ:                 return("MATASK_APIREQ");
            case MATASK_USERLICENSEKEYINPUT:    return("MATASK_USERLICENSEKEYINPUT");
            case MATASK_DNSLOOKUP_SRV:          return("MATASK_DNSLOOKUP_SRV");
            case MATASK_DNSLOOKUP_A:            return("MATASK_DNSLOOKUP_A");
            case MATASK_COMMONINIT2:            return("MATASK_COMMONINIT2");
            case MATASK_API_Stop:               return("MATASK_API_Stop");
            case MATASK_API_FullStop:           return("MATASK_API_FullStop");
            case MATASK_API_Exit:               return("MATASK_API_Exit");
            case MATASK_API_ExitEx:             return("MATASK_API_ExitEx");
            case MATASK_LOCALIPFROMGOO:         return("MATASK_LOCALIPFROMGOO");
            case MATASK_AUDICLOSE_PLAYER:       return("MATASK_AUDICLOSE_PLAYER");
            case MATASK_AUDICLOSE_RECORDER:     return("MATASK_AUDICLOSE_RECORDER");
            case MATASK_STARTMEDIA:             return("MATASK_STARTMEDIA");
            case MATASK_PLAYRINGTONE:           return("MATASK_PLAYRINGTONE");
            case MATASK_GETAUDIOCFG:            return("MATASK_GETAUDIOCFG");
            case MATASK_REFRESHMIXERS:          return("MATASK_REFRESHMIXERS");
            case MATASK_LCCERRDSPLAY:           return("MATASK_LCCERRDSPLAY");
            case MATASK_WPAPI_TCPSERVER:        return("MATASK_WPAPI_TCPSERVER");
            case MATASK_WPAPI_TLSSERVER:        return("MATASK_WPAPI_TLSSERVER");
            case MATASK_WPAPI_TCPCLIENT:        return("MATASK_WPAPI_TCPCLIENT");
            case MATASK_WPAPI_TCPUDP:           return("MATASK_WPAPI_TCPUDP");
            case MATASK_WPAPI_SRVTCPCLIENT:     return("MATASK_WPAPI_SRVTCPCLIENT");
            case MATASK_TLSCERTDOWNLOAD:        return("MATASK_TLSCERTDOWNLOAD");
            case MATASK_ASKFORWHITELIST:        return("MATASK_ASKFORWHITELIST");
            case MATASK_WRITETEXTFILE:          return("MATASK_WRITETEXTFILE");
            case MATASK_WRITEBINARYFILE:        return("MATASK_WRITEBINARYFILE");
            case MATASK_START_FFMPEG:           return("MATASK_START_FFMPEG");
            case MATASK_START_FFPLAY:           return("MATASK_START_FFPLAY");
            case MATASK_STOP_FFMPEG:            return("MATASK_STOP_FFMPEG");
            case MATASK_STOP_FFMPEG2:           return("MATASK_STOP_FFMPEG2");
            case MATASK_STOP_FFPLAY:            return("MATASK_STOP_FFPLAY");
            case MATASK_STOP_FFPLAY2:           return("MATASK_STOP_FFPLAY2");
            case MATASK_FFMPEG_STDOUT:          return("MATASK_FFMPEG_STDOUT");
            case MATASK_FFMPEG_STDERR:          return("MATASK_FFMPEG_STDERR");
            case MATASK_FFPLAY_STDOUT:          return("MATASK_FFPLAY_STDOUT");
            case MATASK_FFPLAY_STDERR:          return("MATASK_FFPLAY_STDERR");
            case MATASK_GETVIDEODEVICES:        return("MATASK_GETVIDEODEVICES");
            case MATASK_CHCECKFFMPEGBIN:        return("MATASK_CHCECKFFMPEGBIN");
            case MATASK_TEST:                   return("MATASK_TEST");
            case MATASK_MAINLOGICPREINIT:       return("MATASK_MAINLOGICPREINIT");
            case MATASK_DNSLOOKUP_G:            return("MATASK_DNSLOOKUP_G");
            case MATASK_DELAYEDSTARTUPTASKS:    return("MATASK_DELAYEDSTARTUPTASKS");
            case MATASK_GETMIXERINFO:           return("MATASK_GETMIXERINFO");
            case MATASK_STOPBUFFEREDREADER:     return("MATASK_STOPBUFFEREDREADER");
            case MATASK_PROCESSDESTROY:         return("MATASK_PROCESSDESTROY");
            case MATASK_PROCESSDESTROY2:        return("MATASK_PROCESSDESTROY2");
            case MATASK_CHCECKFFMPEGBINX:       return("MATASK_CHCECKFFMPEGBINX");
            case MATASK_STOPAUDIOCLIP:          return("MATASK_STOPAUDIOCLIP");
            default:
            {
                StringBuilder builder=BuilderFactory.create("MATASK_UNKNOWN_");
                return(IntFormat.append(tt,builder));
            }
        }
    }

    /**
     * Takes the SipStack passed in obj and clears obj before use, so the task no longer references
     * it. prepareStop runs before engine.exit. The handler is dropped only when an engine existed
     * and exit returned. There is no try block here, so an exception reaches run's outer catch,
     * which logs it at level 2 and still terminates the task.
     */
    public final void apiExit()
    {
        SipStack stack=(SipStack)obj;
        obj=null;
        if (stack==null) return;
        stack.prepareStop();
        SipEngine engine=stack.engine;
        if (engine==null) return;
        engine.exit();
        stack.handler=null;
    }

    /**
     * Prepares a task without starting it; only the one-argument constructor uses this. The caller
     * must then set the inputs and taskType and call start itself. Clearing objWaitForNotify makes
     * the next waitOnLock allocate a fresh monitor.
     */
    public final void init(AppContext act)
    {
        this.setName("MAsyncTask");
        owner=act;
        objWaitForNotify=null;
    }

    /**
     * The inputs must already be in the fields when this runs, because start() hands the object to
     * a new thread whose run reads taskType, line, s1 and obj. Every constructor except the
     * one-argument form ends with this call.
     */
    public final void initAndStart(AppContext act, int tt)
    {
        this.setName("MAsyncTask");
        owner=act;
        taskType=tt;
        objWaitForNotify=null;
        start();
    }

    /**
     * Splits the owner's comma-separated contactList and sorts each name into
     * owner.existingContacts or owner.missingContacts, depending on whether the server answer
     * lists it. It then may raise event 27 on mainLogic. Each half has its own catch, so a parsing
     * failure does not stop the event.
     */
    public final void handleContactlistAnswer(String answerList)
    {
        try
        {
            // Both strings are wrapped in commas so a name is matched as a whole token. The answer
            // is probed for ",name:", so its entries have the form name followed by a colon. For
            // example, answer "a:1" with contact list "a,b" puts a into existingContacts and b
            // into missingContacts.
            String existing=","+answerList+",";
            String list=","+owner.contactList+",";
            // The bound of 5000 caps the loop even if token removal stops shrinking the list; the
            // normal exit is the length check at the bottom.
            for (int n=0;n<5000;n++)
            {
                String name=owner.firstToken(list,",",false,-1);
                list=owner.removeFirstToken(list,",",false,-1);
                // Empty tokens, such as the one before the leading comma, are skipped.
                if (name.length()>0)
                {
                    if (existing.contains(","+name+":"))
                    {
                        // A name is appended only if absent. The set string is seeded with a
                        // single comma when empty, so it keeps the form ",x,y," and the contains
                        // test matches whole names. A duplicate name in contactList is therefore
                        // recorded once.
                        if (!owner.existingContacts.contains(","+name+","))
                        {
                            if (owner.existingContacts.length()<1) owner.existingContacts=",";
                            owner.existingContacts=owner.existingContacts+name+",";
                        }
                    }
                    else
                    if (!owner.missingContacts.contains(","+name+","))
                    {
                        if (owner.missingContacts.length()<1) owner.missingContacts=",";
                        owner.missingContacts=owner.missingContacts+name+",";
                    }
                }
                // Stops once at most one character, such as a lone separator, is left of the list.
                if (list.length()<2) break;
            }
        }
        catch (Throwable e)
        {
            owner.logError(3, "HandleContactlistExistAnswera",e);
        }
        try
        {
            // Event 27 is sent only when contact checking is on, the check list holds more than
            // one character and mainLogic exists.
            if (owner.contactCheckEnabled && owner.contactCheckList.length()>1 && owner.mainLogic!=null)
                owner.mainLogic.sendEvent(27,null,-1,"","");
        }
        catch (Throwable e)
        {
            owner.logError(3, "HandleContactlistExistAnswerb",e);
        }
    }

    /**
     * Sleeps up to mstowait milliseconds. It returns true only if, at the end, the task is not
     * stopped, the owner is not exiting and this thread is alive. Below 100 ms it sleeps once and
     * rechecks. Longer waits run in 100 ms slices and check the stop conditions before each slice.
     * Any exception, including an interrupt, returns false after logging.
     */
    public final boolean waitFor(long mstowait)
    {
        try
        {
            if (mstowait<100)
            {
                if (!stopped && !owner.exiting && isAlive())
                {
                    Thread.sleep(mstowait);
                    if (!stopped && !owner.exiting && isAlive()) return(true);
                }
                return(false);
            }
            // The cast applies to mstowait before the division, and a remainder below 100 ms is
            // dropped. So 2500 gives 25 slices, and 250 waits only about 200 ms.
            int dn=(int)mstowait / 100;
            long st=SystemClock.elapsedRealtime();
            for (long n=0;n<dn;n++)
            {
                if (stopped || owner.exiting || !isAlive()) return(false);
                // Ends early with true when elapsedRealtime shows the requested time already
                // passed. This clock keeps counting through device sleep, so slices that overran
                // are not added on top.
                if (SystemClock.elapsedRealtime()-st>mstowait) return(true);
                Thread.sleep(100);
            }
            // Reached after all slices; reports whether the task is still running.
            return(!stopped && !owner.exiting && isAlive());
        }
        catch(Throwable e)
        {
            if (owner!=null) owner.logError(3, "MAsyncTask Wait",e);
            return(false);
        }
    }

    /**
     * Same sequence as apiExit, but it calls the engine's exitEx. Exceptions here also go to run's
     * outer catch.
     */
    public final void apiExitEx()
    {
        SipStack stack=(SipStack)obj;
        obj=null;
        if (stack==null) return;
        stack.prepareStop();
        SipEngine engine=stack.engine;
        if (engine==null) return;
        engine.exitEx();
        stack.handler=null;
    }

    /**
     * Waits up to mstowait milliseconds on objWaitForNotify in 100 ms wait slices, so terminate's
     * notifyAll can end the wait early. It returns true once at least one slice was entered. It
     * returns false if the task was already stopped or the setup step threw. A timeout is only
     * logged, never reported through the return value.
     */
    public final boolean waitOnLock(long mstowait)
    {
        boolean waited=false;
        int dn;
        long st;
        try
        {
            if (stopped || owner.exiting || !isAlive()) return(false);
            dn=(int)mstowait / 100;
            st=SystemClock.elapsedRealtime();
            if (objWaitForNotify==null) objWaitForNotify=new Object();
        }
        catch(Throwable e)
        {
            if (owner!=null) owner.logError(3, BuilderFactory.create("MAsyncTask abrupt termination ").append(taskName(taskType)).toString(),e);
            return(waited);
        }
        try
        {
            long n=0;
            while (n<dn)
            {
                // Stop, exit or a dead thread returns at once, without the timeout log.
                if (stopped || owner.exiting || !isAlive()) return(waited);
                if (SystemClock.elapsedRealtime()-st>mstowait) break;
                // The field is read into a local and the block synchronizes on it, because wait
                // must be called while holding that object's monitor. A null field ends the loop.
                Object lock=objWaitForNotify;
                if (lock==null) break;
                synchronized (lock)
                {
                    waited=true;
                    // wait(100) releases the monitor and returns after a notify or after 100 ms. n
                    // therefore counts slices rather than time, and the elapsed-time check above
                    // catches slices that ran long.
                    objWaitForNotify.wait(100);
                    n++;
                }
            }
            // The warning is logged only at log level 3 or above, and only when the slices or the
            // time ran out while the task was still running. A wait ended by terminate therefore
            // stays silent.
            if (owner!=null && owner.logLevel>=3 && (n>=dn || SystemClock.elapsedRealtime()-st>mstowait) && !stopped && !owner.exiting && isAlive())
               owner.logFlagged(3,"EVENT,(warn) thread wait timeout "+Long.toString(mstowait)+" "+Long.toString(dn)+" for task: "+taskName(taskType), false);
            return(waited);
        }
        catch(Throwable e)
        {
            if (owner!=null) owner.logError(3, BuilderFactory.create("MAsyncTask abrupt termination ").append(taskName(taskType)).toString(),e);
            return(waited);
        }
    }

    /**
     * Sets the shared fullStopRequested flag first, even when obj holds no stack. It then prepares
     * the stack, resets its status to 0 with empty texts, and stops the engine with the shared
     * stopMode. Unlike the exit variants, it logs exceptions at level 2 itself.
     */
    public final void apiFullStop()
    {
        try
        {
            AppContext.fullStopRequested=true;
            SipStack stack=(SipStack)obj;
            obj=null;
            if (stack==null) return;
            stack.prepareStop();
            stack.setStatus(0,"","","");
            SipEngine engine=stack.engine;
            if (engine==null) return;
            engine.stop(AppContext.stopMode);
        }
        catch (Throwable e)
        {
            owner.logException(2, "SIPStack FullStop",e);
        }
    }

    /**
     * Prepares the stack in obj and stops its engine with AppContext.stopMode, without the status
     * reset done by apiFullStop. obj is cleared before any call, so the reference is dropped even
     * if stopping throws.
     */
    public final void apiStop()
    {
        try
        {
            SipStack stack=(SipStack)obj;
            obj=null;
            if (stack==null) return;
            stack.prepareStop();
            SipEngine engine=stack.engine;
            if (engine==null) return;
            engine.stop(AppContext.stopMode);
        }
        catch (Throwable e)
        {
            owner.logException(2, "SIPStack Stop",e);
        }
    }

    /**
     * Marks the task stopped and wakes any thread parked in waitOnLock. run calls it as its last
     * step, including the early exit when stop was requested before the job began. Other threads
     * can call it to cut waits and reader loops short. All exceptions are swallowed.
     */
    public final void terminate()
    {
        try
        {
            // wasstopped records whether an earlier call had already stopped the task; the
            // checkpoint below depends on this being the first stop.
            boolean wasstopped=stopped;
            stopped=true;
            // Copied to a local so notifyAll runs on the same object whose monitor was taken, even
            // if the field is replaced meanwhile.
            Object lock=objWaitForNotify;
            if (lock!=null)
               synchronized (lock) {
                   lock.notifyAll();
               }

            // A thread checkpoint under the task's name is recorded only when a wait monitor
            // exists, this is the first stop, the owner is not exiting and the thread is alive.
            if (objWaitForNotify!=null && !wasstopped && !owner.exiting && this.isAlive())  {
                owner.threadCheckpoint("MAsyncTask_"+taskName(taskType));
                this.waitFor(5000);
            }
        } catch (Throwable e)  { }
    }

    /**
     * True when the task is stopped, the owner is exiting or the thread has ended. An exception,
     * for example from a null owner after a stop or exit task, also counts as finished.
     */
    public final boolean isFinished()
    {
        boolean finished=true;
        try {
            if (!stopped && !owner.exiting && this.isAlive()) finished=false;
        }
        catch(Throwable e) {  }
        return(finished);
    }

    /**
     * Sets the flag without notifying, unlike terminate. A task parked in waitOnLock notices it
     * within one 100 ms slice, and waitFor after its current sleep.
     */
    public final void requestStop()
    {
        try {
            stopped=true;
        } catch (Throwable e)  { }
    }

    /**
     * Runs on the task's thread. It registers the task with the owner, logs the inputs, dispatches
     * on taskType, logs the outcome and finishes with terminate. A throwable from any job is
     * logged at level 2 and still followed by terminate. Only if that logging itself throws does
     * run return without terminating.
     */
    @Override
    public final void run()
    {
        try
        {
            if (owner!=null)
            {
                owner.onTaskStart(taskName(taskType));
                // How the task registers depends on its type. STARTMEDIA and CHCECKFFMPEGBINX
                // register as started threads, short network, file and check jobs as checkpoints,
                // and servers, stream readers and stop jobs as long-running. START_FFPLAY counts
                // as long-running only for mediaType 5 and above. All other types only call
                // onTaskStart.
                if (taskType==MATASK_STARTMEDIA || taskType==MATASK_CHCECKFFMPEGBINX)
                    owner.threadStarted("MAsyncTask_"+taskName(taskType));
                else
                if (taskType==MATASK_STOPBUFFEREDREADER || taskType==MATASK_PROCESSDESTROY2 || taskType==MATASK_CHECKLICENSE || taskType==MATASK_CHECKGEO || taskType==MATASK_HTTPREQ || taskType==MATASK_APIREQ || taskType==MATASK_USERLICENSEKEYINPUT || taskType==MATASK_TLSCERTDOWNLOAD || taskType==MATASK_WRITETEXTFILE || taskType==MATASK_CHCECKFFMPEGBIN || taskType==MATASK_DNSLOOKUP_G || taskType==MATASK_DELAYEDSTARTUPTASKS)
                    owner.threadCheckpoint("MAsyncTask_"+taskName(taskType));
                else
                if ((taskType==MATASK_START_FFPLAY && mediaType>=5) || taskType==MATASK_WPAPI_TCPSERVER || taskType==MATASK_STOPAUDIOCLIP || taskType==MATASK_WPAPI_TLSSERVER || taskType==MATASK_WPAPI_TCPCLIENT || taskType==MATASK_WPAPI_TCPUDP || taskType==MATASK_STOP_FFMPEG || taskType==MATASK_STOP_FFMPEG2 || taskType==MATASK_STOP_FFPLAY2 || taskType==MATASK_FFMPEG_STDOUT || taskType==MATASK_FFMPEG_STDERR || taskType==MATASK_FFPLAY_STDOUT || taskType==MATASK_FFPLAY_STDERR)
                    owner.threadLongRunning("MAsyncTask_"+taskName(taskType));

                // Input log at level 5. For WRITETEXTFILE s1 is left out, so that value never
                // appears in this log.
                if (owner.logLevel>=5) owner.log(5, "EVENT,async task start "+taskName(taskType)+" (pb: "+AppContext.boolToStr(playbackFlag)+" pi1: "+AppContext.intToStr(line)+" pi2: "+AppContext.intToStr(mediaType)+ ((taskType==MATASK_WRITETEXTFILE) ? ("") : (" p1: "+s1))+" p2: "+s2+")");
            }

            // Start time for the duration printed by the closing log.
            long startTime=AppContext.now();

            // A stop requested before the thread got here skips the job entirely.
            if (stopped) { terminate(); return; }

            switch (taskType)
            {
                // Plain delegations: s1 goes to checkLicense, and checkGeo runs with false.
                case MATASK_CHECKLICENSE:
                    owner.checkLicense(s1);
                    break;
                case MATASK_CHECKGEO:
                    owner.checkGeo(false);
                    break;
                // Sends s1 and s2 to httpRequest. An empty reply is replaced by an error text
                // before it is stored and sent, so the notification never carries an empty RESULT.
                // The notification frames the reply between ANSWER,RESULT: and EOFANSWER and
                // echoes the request s1.
                case MATASK_HTTPREQ:
                {
                    String uiv=owner.httpRequest(s1,s2);
                    if (uiv.length()<1) uiv="ERROR: no answers";
                    answer=uiv;
                    owner.sendNotification("ANSWER,RESULT:"+uiv+", REQUEST:"+s1+",EOFANSWER");
                    owner.log(5, "EVENT,http async api req answer is "+uiv);
                    break;
                }
                case MATASK_APIREQ:
                {
                    // An empty reply becomes "noneexists". The SERVERCONTACTS notification and the
                    // contact matching then see that text instead of nothing.
                    String uiv=owner.apiRequest(s1);
                    if (uiv.length()<1) uiv="noneexists";
                    owner.sendNotification("SERVERCONTACTS,"+uiv);
                    String fullAnswer=uiv;
                    // Truncation happens after the full answer has been sent out and only shortens
                    // the stored answer and the log; handleContactlistAnswer gets the full answer.
                    if (uiv.length()>100) uiv=uiv.substring(0,100);
                    answer=uiv;
                    owner.log(5, "EVENT,api req answer is "+uiv);
                    handleContactlistAnswer(fullAnswer);
                    break;
                }
                case MATASK_USERLICENSEKEYINPUT:
                    owner.userLicenseKeyInput(s1);
                    break;
                // Runs only with a nonempty host in s1. dnsSrvLookups is raised for the duration
                // of the lookup. A token of the form s+threadId+host; sits in pendingDns while it
                // runs; for thread 42 and host h that is "s+42+h;". s2 equal to "forced" and line
                // are passed on to resolveSrv.
                case MATASK_DNSLOOKUP_SRV:
                {
                    if (s1!=null && s1.length()>=1)
                    {
                        owner.dnsSrvLookups++;
                        boolean forced=(s2.equals("forced"));
                        String doneh="s+"+AppContext.longToStr(Thread.currentThread().getId())+"+"+s1+";";
                        // The test looks for the token after a semicolon, so a token already
                        // present for the same thread and host is not added twice.
                        synchronized (pendingDnsLock) { if (!owner.pendingDns.contains(";"+doneh)) owner.pendingDns=owner.pendingDns+doneh; }

                        String uiv=owner.resolveSrv(s1,forced,line);

                        // Null or empty results are stored as "-", so answer and lastSrvResult
                        // hold a nonempty string after every lookup that ran.
                        if (uiv==null || uiv.length()<1) uiv="-";
                        answer=uiv;
                        // Logs the result at level 5, except for one fixed host name, which is
                        // logged only from level 7.
                        if (owner.logLevel>=5 && (owner.logLevel>=7 || !s1.equalsIgnoreCase("mnt.sipserver.example"))) owner.log(5,"EVENT,async task dns srv finished for "+s1+": "+uiv);

                        // The guard keeps the counter from dropping below zero if something else
                        // already lowered it.
                        if (owner.dnsSrvLookups>0) owner.dnsSrvLookups--;
                        owner.lastSrvHost=s1;
                        owner.lastSrvResult=uiv;

                        // The ready flag is set only after lastSrvHost and lastSrvResult are
                        // filled.
                        owner.dnsSrvReady=1;

                        // Removes this lookup's token under the same lock used to add it.
                        synchronized (pendingDnsLock) { owner.pendingDns=owner.replaceText(owner.pendingDns,doneh,""); }
                    }
                    else owner.log(5,"EVENT,async task no dns lookup parameter a");
                    break;
                }
                // Same flow as the SRV lookup, with an a+ token, its own counter and its own
                // result fields. A nonzero dnsMode selects resolveAAlt instead of resolveA.
                case MATASK_DNSLOOKUP_A:
                {
                    if (s1!=null && s1.length()>=1)
                    {
                        owner.dnsALookups++;
                        boolean forced=(s2.equals("forced"));
                        String doneh="a+"+AppContext.longToStr(Thread.currentThread().getId())+"+"+s1+";";
                        synchronized (pendingDnsLock) { if (!owner.pendingDns.contains(";"+doneh)) owner.pendingDns=owner.pendingDns+doneh; }

                        String uiv;
                        if (owner.dnsMode!=0) uiv=owner.resolveAAlt(s1,forced,line);
                        else uiv=owner.resolveA(s1,forced,line);
                        if (uiv==null || uiv.length()<1) uiv="-";
                        answer=uiv;
                        if (owner.logLevel>=5 && (owner.logLevel>=7 || !s1.equalsIgnoreCase("mnt.sipserver.example"))) owner.log(5,"EVENT,async task dns a finished for "+s1+": "+uiv);

                        if (owner.dnsALookups>0) owner.dnsALookups--;
                        owner.lastAHost=s1;
                        owner.lastAResult=uiv;

                        owner.dnsAReady=1;

                        synchronized (pendingDnsLock) { owner.pendingDns=owner.replaceText(owner.pendingDns,doneh,""); }
                    }
                    else owner.log(5,"EVENT,async task no dns lookup parameter a");
                    break;
                }
                case MATASK_COMMONINIT2:
                {
                    // A positive line delays commonInit2 by that many milliseconds through
                    // waitFor.
                    if (line>0) waitFor(line);
                    if (owner!=null) owner.commonInit2();
                    break;
                }
                // Each stop and exit variant clears owner afterwards. The closing log is then
                // skipped, and the task no longer references the application context.
                case MATASK_API_Stop:
                    apiStop();
                    owner=null;
                    break;
                case MATASK_API_FullStop:
                    apiFullStop();
                    owner=null;
                    break;
                case MATASK_API_Exit:
                    apiExit();
                    owner=null;
                    break;
                case MATASK_API_ExitEx:
                    apiExitEx();
                    owner=null;
                    break;
                case MATASK_LOCALIPFROMGOO:
                {
                    // localIpLookups is raised only while this lookup runs. An empty address is
                    // stored as "-" in both answer and localIpFromGoogle.
                    owner.localIpLookups++;
                    String uiv=owner.getLocalIpFromGoogle();
                    if (uiv.length()<1) uiv="-";
                    answer=uiv;
                    owner.log(6,"EVENT,async task local addr from google: "+uiv);
                    owner.localIpFromGoogle=uiv;
                    owner.localIpLookups--;
                    break;
                }
                case MATASK_AUDICLOSE_PLAYER:
                {
                    // The player or recorder from obj is closed on this task's thread, so the
                    // caller does not wait for close; obj is cleared first.
                    AudioPlayer player=(AudioPlayer)obj;
                    obj=null;
                    if (player!=null) player.close();
                    break;
                }
                case MATASK_AUDICLOSE_RECORDER:
                {
                    AudioRecorder recorder=(AudioRecorder)obj;
                    obj=null;
                    if (recorder!=null) recorder.close();
                    break;
                }
                case MATASK_STARTMEDIA:
                {
                    // obj carries the Endpoint, and a null endpoint ends the job. The value
                    // startMedia returns for line and s1 lands in result.
                    Endpoint ep=(Endpoint) obj;
                    obj=null;
                    if (ep==null) break;
                    owner.threadStarted("startmedia");
                    result=ep.startMedia(line,s1);
                    break;
                }
                case MATASK_PLAYRINGTONE:
                {
                    // A muted ringer cancels the request, which makes ringState 0 below.
                    if (playbackFlag && owner.ringMuted) playbackFlag=false;

                    if (playbackFlag) ringState=1;
                    else ringState=0;

                    // With an engine present and playback requested, ringState is reset to -1. The
                    // log fires only if another task set the shared ringState to 0 between the
                    // assignment above and this check.
                    if (owner.sipEngine!=null && playbackFlag)
                    {
                        if (ringState==0 && owner.logLevel>=5) owner.log(5,"EVENT,ring stopped while start finished. Stopping again");
                        ringState=-1;
                    }
                    break;
                }
                case MATASK_GETAUDIOCFG:
                    // No work beyond storing a fixed result, which the closing log prints.
                    result=999;
                    break;
                case MATASK_LCCERRDSPLAY:
                    owner.showLicenseError();
                    break;
                case MATASK_WPAPI_TCPSERVER:
                    // The API server hangs off owner.sipEngine. The integer passed to startServer
                    // is what differs between the TCP and TLS variants.
                    owner.sipEngine.apiServer.startServer(2);
                    break;
                case MATASK_WPAPI_TLSSERVER:
                    owner.sipEngine.apiServer.startServer(4);
                    break;
                case MATASK_WPAPI_TCPCLIENT:
                    owner.sipEngine.apiServer.startTcpClient();
                    break;
                case MATASK_WPAPI_TCPUDP:
                    owner.sipEngine.apiServer.startTcpUdp();
                    break;
                case MATASK_WPAPI_SRVTCPCLIENT:
                {
                    // Hands this task, the line value and the Socket from obj to serveClient. obj
                    // is cleared only after serveClient returns, so the socket stays referenced
                    // for the whole session.
                    owner.sipEngine.apiServer.serveClient(this,line,(Socket)obj);
                    obj=null;
                    break;
                }
                case MATASK_TLSCERTDOWNLOAD:
                    owner.downloadTlsCert(false);
                    break;
                case MATASK_ASKFORWHITELIST:
                {
                    // Waits 3.3 s before opening a battery optimization screen.
                    waitFor(3300);
                    Intent intent=new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (line==2) intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    else
                    {
                        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:"+owner.getContext().getPackageName()));
                    }
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Context rather than an Activity; adding the flag a second time changes
                    // nothing.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    owner.getContext().startActivity(intent);
                    break;
                }
                case MATASK_WRITETEXTFILE:
                {
                    // fileTask points at this task for the length of the write. The ",s2," entry
                    // is then removed from pendingFiles under a shared lock.
                    owner.fileTask=this;
                    owner.writeTextFile(s1,s2,playbackFlag);
                    synchronized (pendingFilesLock)
                    {
                        // The text write keys pendingFiles by s2, while the binary write below
                        // uses s1. The ",key," entry is removed as a whole, so neighbouring names
                        // keep no separator of their own.
                        owner.pendingFiles=owner.replaceText(owner.pendingFiles,","+s2+",","");
                    }
                    owner.fileTask=null;
                    break;
                }
                case MATASK_WRITEBINARYFILE:
                {
                    owner.fileTask=this;
                    // buffer, line and s1 go to writeBinaryFile. Afterwards ",s1," is removed from
                    // pendingFiles under the shared lock, and fileTask is cleared.
                    owner.writeBinaryFile(buffer,line,s1);
                    synchronized (pendingFilesLock)
                    {
                        owner.pendingFiles=owner.replaceText(owner.pendingFiles,","+s1+",","");
                    }
                    owner.fileTask=null;
                    break;
                }
                case MATASK_START_FFMPEG:
                {
                    // Builds an ffmpeg command from a placeholder template, announces it with a
                    // VIDEO,START notification and, except on platform 3, launches it. recordState
                    // is 3 during setup, 4 once the process is alive and 2 if it failed to start.
                    // STOP_FFMPEG later sets 1 and then 0.
                    if (owner.logLevel>=5) owner.log(5, "EVENT,start ffmpeg on line: "+AppContext.numToStr(line));
                    // Leftover readers and the old process are closed or destroyed first, each in
                    // its own try. This leaves one tracked recording process, and a failure on one
                    // item does not skip the others.
                    if (owner.ffmpegOut!=null)
                    {
                        try  { owner.ffmpegOut.close(); }  catch (Throwable t) {  }
                        owner.ffmpegOut=null;
                    }
                    if (owner.ffmpegErr!=null)
                    {
                        try  { owner.ffmpegErr.close(); }  catch (Throwable t) {  }
                        owner.ffmpegErr=null;
                    }
                    if (owner.ffmpegProcess!=null)
                    {
                        try  { if (owner.isProcessAlive(owner.ffmpegProcess)) owner.destroyProcess(owner.ffmpegProcess,true); }  catch (Throwable t) {  }
                        owner.ffmpegProcess=null;
                    }
                    owner.recordState=3;
                    // Payload type and encoder id both come from the configured recordCodec.
                    int payload=owner.getVideoPayload(owner.recordCodec);
                    int codec=owner.getVideoCodecId(owner.recordCodec);
                    // Port fallback: a recordPort below 6 takes localVideoPort, then videoPort,
                    // and finally a random value from 15020 to 16000 made even. For example, a
                    // draw of 15333 becomes 15334.
                    if (owner.recordPort<6) owner.recordPort=owner.localVideoPort;
                    if (owner.recordPort<6) owner.recordPort=owner.videoPort;
                    if (owner.recordPort<6)
                    {
                        owner.recordPort=owner.randomRange(15020,16000);
                        if (owner.recordPort%2!=0) owner.recordPort=owner.recordPort+1;
                    }
                    // If the video endpoint already binds localVideoPort, that port moves up by
                    // 22, for example from 15000 to 15022.
                    if (owner.videoEndpoint!=null && owner.videoEndpoint.localPort==owner.localVideoPort) owner.localVideoPort=owner.localVideoPort+22;
                    // A last range check redraws the port when it is still below 6 or above 65530;
                    // this redraw is not made even.
                    if (owner.recordPort<6 || owner.recordPort>65530) owner.recordPort=owner.randomRange(15020,16000);
                    if (owner.videoEndpoint==null && owner.logLevel>3) owner.log(3, "WARNING,video ep is null on recording");

                    // Default template, in which each upper-case word is a placeholder filled
                    // below. videoSource 3 or 4 may replace it with a configured template, but
                    // only a nonempty one.
                    String cmd="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
                    if (owner.videoSource==3 && owner.ffmpegCmdWebcam.length()>0) cmd=owner.ffmpegCmdWebcam;
                    else
                    if (owner.videoSource==4 && owner.ffmpegCmdScreen.length()>0) cmd=owner.ffmpegCmdScreen;

                    // Low-latency capture and output flags; -an drops audio, so only video is
                    // sent. The LOGLEVEL placeholder is filled from the app's log level.
                    String general="-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String deviceAll="-f VDEVICETYPE VDEVICEINPUT";
                    // Sends RTP with the negotiated payload type. H.264 with packetization mode 0
                    // later adds -rtpflags h264_mode0 in front of it.
                    String rtp="-payload_type VPAYLOAD rtp://VTARGETIP:VTARGETPORT";
                    String deviceType="dshow";
                    String deviceInput="-i video=\"VDEVICENAME\"";
                    String deviceName=owner.videoDeviceName;
                    String targetIp=owner.videoTargetIp;
                    int targetPort=owner.recordPort;
                    // In ffmpeg's scale filter, -2 derives the height from the width and keeps it
                    // divisible by 2. It is replaced only when recordHeight is set.
                    String heightStr="-2";
                    String vcodec="h264";
                    String codecParams="";
                    String h264Extra="";
                    String profile="high";
                    // On platform 3 with sdpMode 0, address and port come from the endpoint's
                    // remote video SDP instead of videoTargetIp and recordPort. parsePort receives
                    // recordPort as its fallback.
                    if (owner.platform==3 && owner.sdpMode==0 && owner.videoEndpoint!=null)
                    {
                        String sdp=owner.videoEndpoint.getRemoteVideoSdp();
                        targetIp=owner.parseAddress(sdp);
                        targetPort=owner.parsePort(sdp,targetPort);
                    }
                    String codecName=(owner.videoEndpoint!=null) ? owner.videoEndpoint.codecs.getName(payload) : "";
                    // ffmpeg writes the SDP describing its RTP output to video_rec.sdp in workDir.
                    // The preview stream in START_FFPLAY waits for that file and reads it.
                    String sdpOut="-f rtp -sdp_file \""+owner.workDir+owner.pathSeparator+"video_rec.sdp\"";
                    // A nonempty videoInputFile replaces the device part with a file input; the
                    // value "true", in any letter case, selects movie.mkv.
                    if (owner.videoInputFile.length()>0)
                        deviceAll=owner.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i "+owner.videoInputFile;
                    if (owner.videoGop>-1)
                    {
                        // A non-negative videoGop appends -g with that keyframe interval.
                        if (owner.videoGop<0) general=general+" -g 60";
                        else general=general+" -g "+AppContext.numToStr(owner.videoGop);
                    }

                    // Maps the encoder id to an ffmpeg encoder and its parameter placeholders. An
                    // id matching none of these keeps the h264 encoder name with empty codec
                    // parameters.
                    if (codec==-1020)
                    {
                        vcodec="h264";
                        codecParams="-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                        // The packetization mode defaults to 1 when it cannot be parsed, so only
                        // an explicit 0 adds the mode-0 flag.
                        if (AppContext.parseIntDef(owner.getPacketizationMode(owner.videoEndpoint,payload),1)==0) rtp="-rtpflags h264_mode0 "+rtp;
                    }
                    else
                    if (codec==-1029) { vcodec="libx265"; codecParams="-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency"; }
                    else
                    if (codec==-1025) { vcodec="vp8"; codecParams="-crf VCRF -b:v VBANDWIDTHk"; }
                    else
                    if (codec==-1028) { vcodec="vp9"; codecParams="-crf VCRF -b:v VBANDWIDTHk"; }
                    else
                    if (codec==-1022) { vcodec="h263"; codecParams=""; }
                    else
                    if (codec==-1023) { vcodec="h261"; codecParams=""; }
                    else
                    if (codec==-1024) { vcodec="theora"; codecParams=""; }
                    else
                    if (codec==-1021) { vcodec="libxvid"; codecParams="-qscale:v VQSCALE"; }
                    else
                    if (codec==-1027) { vcodec="mpeg2video"; codecParams="-qscale:v VQSCALE"; }

                    // encoder presets by negotiated quality level
                    int quality=owner.getVideoQuality(owner.videoEndpoint);
                    String level;
                    int width, height, crf, qscale, maxBandwidth, fps;
                    // Quality 7, 8, 9 and anything below 1 fall to the 720p preset at the end.
                    // Because 7 and 8 are excluded, the <9 branch serves only 5 and 6 and the <=10
                    // branch only 10. Quality 3 gives 320x240, crf 38, qscale 18, a 192 kbit/s cap
                    // and 10 fps. Quality 11 gives 1920x1080 at 30 fps with a 5000 kbit/s cap.
                    if (quality>=1 && quality!=7 && quality!=8 && quality!=9)
                    {
                        if (quality<=2) { level="1.1"; width=176; height=144; crf=40; qscale=20; profile="baseline"; maxBandwidth=192; fps=5; }
                        else
                        if (quality<=4) { level="1.2"; width=320; height=240; crf=38; qscale=18; profile="baseline"; maxBandwidth=192; fps=10; }
                        else
                        if (quality<9) { level="2.2"; width=640; height=480; crf=35; qscale=16; profile="baseline"; maxBandwidth=800; fps=18; }
                        else
                        if (quality<=10) { level="4.2"; width=1600; height=1200; crf=24; qscale=10; maxBandwidth=3000; fps=25; }
                        else
                        if (quality<=12) { level="4.2"; width=1920; height=1080; crf=22; qscale=8; maxBandwidth=5000; fps=30; }
                        else
                        if (quality<=17) { level="5.1"; width=2560; height=1440; crf=20; qscale=6; profile="high"; maxBandwidth=8000; fps=30; }
                        else { level="6.2"; width=3840; height=2160; crf=18; qscale=4; profile="high"; maxBandwidth=11000; fps=30; }
                    }
                    else { level="4.1"; width=1280; height=720; crf=28; qscale=14; profile="high"; maxBandwidth=2000; fps=24; }

                    String pixFmt;
                    // For H.264, profile, pixel format, level and extra string come from the
                    // endpoint's profile-level-id when parseH264Profile accepts it. Otherwise
                    // yuv420p is used with the preset profile and level. Nonempty override fields
                    // win in both cases.
                    if (codec==-1020)
                    {
                        String profileLevel=owner.getProfileLevelId(owner.videoEndpoint,payload,false);
                        if (owner.parseH264Profile(profileLevel))
                        {
                            profile=owner.h264Profile;
                            pixFmt=owner.h264PixFmt;
                            level=owner.h264Level;
                            h264Extra=owner.h264Extra;
                        }
                        else pixFmt="yuv420p";
                        if (owner.profileOverride.length()>0) profile=owner.profileOverride;
                        if (owner.pixFmtOverride.length()>0) pixFmt=owner.pixFmtOverride;
                        if (owner.levelOverride.length()>0) level=owner.levelOverride;
                    }
                    else
                    {
                        h264Extra="";
                        pixFmt="yuv420p";
                    }

                    // The negotiated bandwidth is used only when it is above 0 and below the
                    // preset cap. With a 192 cap, 500 gives 192 and 128 stays 128; VBUFFSIZE below
                    // is then twice that, 256.
                    int bandwidth=owner.getVideoBandwidth(owner.videoEndpoint,payload);
                    if (bandwidth<=0 || bandwidth>=maxBandwidth) bandwidth=maxBandwidth;
                    // The negotiated frame rate lowers the preset only when it is at least 3. With
                    // a preset of 18, an endpoint value of 15 gives 15, while 2 or 25 keep 18.
                    int epFps=owner.getVideoFps(owner.videoEndpoint,payload);
                    if (epFps>=3 && epFps<fps) fps=epFps;
                    // Configured recordWidth and recordHeight replace the preset size. A set
                    // height also switches the scale expression to min with the input height,
                    // matching the width's min with the input width, so frames are not scaled
                    // above the source.
                    if (owner.recordWidth>0) width=owner.recordWidth;
                    if (owner.recordHeight>0)
                    {
                        heightStr="'min(VHEIGH,ih)'";
                        height=owner.recordHeight;
                    }
                    int ml=owner.logLevel;
                    // Maps the app log level to ffmpeg's level: above 10 debug, 9 to 10 verbose, 6
                    // to 8 info, 4 to 5 warning, 2 to 3 error, otherwise quiet. For example, 6
                    // gives info.
                    String loglevel=ml>10 ? "debug" : ml>8 ? "verbose" : ml>5 ? "info" : ml>3 ? "warning" : ml>1 ? "error" : "quiet";
                    // Screen capture, source 4, switches the device type to x11grab with a fixed
                    // display and offset. Otherwise an empty or "default" device name reads
                    // /dev/video0.
                    if (owner.videoSource==4)
                    {
                        deviceType="x11grab";
                        deviceName=":0.0+100,200";
                    }
                    else
                    if (deviceName.length()<1 || deviceName.equalsIgnoreCase("default")) deviceInput="-i /dev/video0";

                    // Order matters because some placeholders contain or introduce others.
                    // VDEVICEALL, VPROCESSING and VRTP expand before the device, frame rate, size,
                    // target and payload placeholders they contain are filled. VCODECPARAMS must
                    // go before VCODEC, VHEIGHSTR before VHEIGH, and H264_LEVEL before H264_EXTRA,
                    // since the template joins them as H264_LEVELH264_EXTRA. So level 4.1 with an
                    // empty extra yields -level:v 4.1.
                    String fcmd=cmd.replace("FFMPEGPATH",owner.getFfPath(true,false))
                            .replace("VGENERAL",general)
                            .replace("VDEVICEALL",deviceAll)
                            .replace("VCODECPARAMS",codecParams)
                            .replace("VPROCESSING","-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
                            .replace("VSDP",sdpOut).replace("VRTP",rtp)
                            .replace("VDEVICETYPE",deviceType)
                            .replace("VDEVICEINPUT",deviceInput)
                            .replace("VDEVICENAME",deviceName)
                            .replace("VCODECPARAMS",codecParams)
                            .replace("VTARGETIP",targetIp)
                            .replace("VTARGETPORT",AppContext.intToStr(targetPort))
                            .replace("VCODEC",vcodec)
                            .replace("VPAYLOAD",AppContext.intToStr(payload))
                            .replace("H264_PROFILE",profile)
                            .replace("H264_PIXELFORMAT",pixFmt)
                            .replace("H264_LEVEL",level)
                            .replace("H264_EXTRA",h264Extra)
                            .replace("VFPS",AppContext.intToStr(fps))
                            .replace("VCRF",AppContext.intToStr(crf))
                            .replace("VQSCALE",AppContext.intToStr(qscale))
                            .replace("VBANDWIDTH",AppContext.intToStr(bandwidth))
                            .replace("VBUFFSIZE",AppContext.intToStr(bandwidth*2))
                            .replace("VWIDTH",AppContext.intToStr(width))
                            .replace("VHEIGHSTR",heightStr)
                            .replace("VHEIGH",AppContext.intToStr(height))
                            .replace("LOGLEVEL",loglevel);

                    owner.log(5, "EVENT,ffmpeg video cmd: "+fcmd);
                    // When line was not given (below 1), the endpoint's line is reported instead.
                    int epLine=line;
                    String epmsg;
                    if (owner.videoEndpoint!=null)
                    {
                        if (epLine<1) epLine=owner.videoEndpoint.line;
                        epmsg="EVENT,video endpoint is line: "+AppContext.intToStr(epLine)+" call-id: "+owner.videoEndpoint.callId;
                    }
                    else epmsg="EVENT,video endpoint is null";
                    owner.log(5, epmsg);

                    int src=owner.videoSource;
                    // Sources other than 3 and 4 are reported as 3. The fields are joined with
                    // commas in a fixed order: source, line, session id, target address and port,
                    // codec name, payload, quality, used and negotiated bandwidth, used and
                    // negotiated fps, width, height, profile-level-id, profile, pixel format,
                    // level, packetization mode, fmtp, three endpoint info fields, device name and
                    // the endpoint's codec name.
                    String msg="VIDEO,START,"+AppContext.intToStr((src!=3 && src!=4) ? 3 : src)+",";
                    msg=msg+AppContext.intToStr(epLine)+",";
                    msg=msg+owner.videoSessionId+",";
                    msg=msg+targetIp+",";
                    msg=msg+AppContext.intToStr(targetPort)+",";
                    msg=msg+owner.getCodecName(codec)+",";
                    msg=msg+AppContext.intToStr(payload)+",";
                    msg=msg+AppContext.intToStr(quality)+",";
                    msg=msg+AppContext.intToStr(bandwidth)+",";
                    msg=msg+AppContext.intToStr(owner.getVideoBandwidth(owner.videoEndpoint,payload))+",";
                    msg=msg+AppContext.intToStr(fps)+",";
                    msg=msg+AppContext.intToStr(owner.getVideoFps(owner.videoEndpoint,payload))+",";
                    msg=msg+AppContext.intToStr(width)+",";
                    msg=msg+AppContext.intToStr(height)+",";
                    msg=msg+owner.getProfileLevelId(owner.videoEndpoint,payload,false)+",";
                    msg=msg+profile+",";
                    msg=msg+pixFmt+",";
                    msg=msg+level+",";
                    msg=msg+owner.getPacketizationMode(owner.videoEndpoint,payload)+",";
                    String fmtp=owner.getFmtp(owner.videoEndpoint,payload);
                    // An fmtp of exactly in-band-parameter-sets=1 is sent as an empty field.
                    msg=msg+(fmtp.equals("in-band-parameter-sets=1") ? "" : fmtp)+",";
                    // The endpoint info fields are sent only when an endpoint exists and sdpMode
                    // is below 1; otherwise three empty fields keep the later positions in place.
                    if (owner.videoEndpoint!=null && owner.sdpMode<1)
                        msg=msg+owner.videoEndpoint.remoteVideoInfo+","+owner.videoEndpoint.localVideoInfo+","+owner.videoEndpoint.codecs.info+",";
                    else msg=msg+",,,";
                    msg=msg+deviceName+",";
                    msg=msg+codecName;
                    owner.sendNotification(msg);

                    // On platform 3 no process is launched here. The recording is only marked
                    // active, and recordState stays 3.
                    if (owner.platform==3)
                    {
                        owner.recordActive=true;
                        owner.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");
                    }
                    else
                    {
                        // Runtime.exec receives the argument array produced by splitCommand, not a
                        // shell line, so quoting in the template matters only as far as
                        // splitCommand handles it.
                        String[] cmds=owner.splitCommand(fcmd);
                        owner.ffmpegProcess=Runtime.getRuntime().exec(cmds);
                        if (owner.isProcessAlive(owner.ffmpegProcess))
                        {
                            // The preview-stream branch of START_FFPLAY waits for
                            // recordingEndpoint to match the current endpoint, together with the
                            // SDP file.
                            owner.recordingEndpoint=owner.videoEndpoint;
                            owner.recordState=4;
                            owner.recordActive=true;
                            // The stdout and stderr reader tasks are always started so that both
                            // pipes keep being drained.
                            if (owner.logLevel>=5) owner.log(5, "EVENT,ffmpeg video recording started");
                            new DelayedTask(owner,MATASK_FFMPEG_STDOUT,line);
                            new DelayedTask(owner,MATASK_FFMPEG_STDERR,line);
                        }
                        else
                        {
                            // A process that is not alive right after exec is destroyed and
                            // dropped, which leaves recordState at 2.
                            if (owner.ffmpegProcess!=null)
                            {
                                try  { owner.ffmpegProcess.destroy(); }  catch (Throwable t) {  }
                                owner.ffmpegProcess=null;
                            }
                            owner.recordState=2;
                            if (owner.logLevel>=2) owner.log(2, "WARNING,ffmpeg failed to start video record");
                        }
                    }
                    break;
                }
                case MATASK_START_FFPLAY:
                {
                    // Starts one ffplay window for the slot chosen by mediaType. It stops any
                    // previous player in that slot, builds the command, sends a VIDEO,START
                    // notification for the remote player only and, except on platform 3, launches
                    // the process and its readers. The slot state is 1 during setup, 4 once
                    // running and 2 on a failed launch.
                    if (owner.videoEndpoint==null && owner.logLevel>3) owner.log(3, "EVENT,video ep is null on playback");
                    // A line below 1 is taken from the video endpoint.
                    if (line<1 && owner.videoEndpoint!=null) line=owner.videoEndpoint.line;
                    if (owner.logLevel>=5) owner.log(5, "EVENT,start ffplay on line: "+AppContext.numToStr(line)+" type: "+owner.mediaTypeName(mediaType));

                    // mediaType 5: local preview direct, 6: local preview stream, else remote video
                    if (mediaType==5)
                    {
                        // Each slot closes its previous readers, destroys its previous process and
                        // sets its state to 1 before the new command is built.
                        owner.localPlayState=1;
                        if (owner.localPlayOut!=null)
                        {
                            try  { owner.localPlayOut.close(); }  catch (Throwable t) {  }
                            owner.localPlayOut=null;
                        }
                        if (owner.localPlayErr!=null)
                        {
                            try  { owner.localPlayErr.close(); }  catch (Throwable t) {  }
                            owner.localPlayErr=null;
                        }
                        if (owner.localPlayProcess!=null)
                        {
                            try  { if (owner.isProcessAlive(owner.localPlayProcess)) owner.destroyProcess(owner.localPlayProcess,true); }  catch (Throwable t) {  }
                            owner.localPlayProcess=null;
                        }
                    }
                    else
                    if (mediaType==6)
                    {
                        owner.previewPlayState=1;
                        if (owner.previewPlayOut!=null)
                        {
                            try  { owner.previewPlayOut.close(); }  catch (Throwable t) {  }
                            owner.previewPlayOut=null;
                        }
                        if (owner.previewPlayErr!=null)
                        {
                            try  { owner.previewPlayErr.close(); }  catch (Throwable t) {  }
                            owner.previewPlayErr=null;
                        }
                        if (owner.previewPlayProcess!=null)
                        {
                            try  { if (owner.isProcessAlive(owner.previewPlayProcess)) owner.destroyProcess(owner.previewPlayProcess,true); }  catch (Throwable t) {  }
                            owner.previewPlayProcess=null;
                        }
                    }
                    else
                    {
                        owner.remotePlayState=1;
                        if (owner.remotePlayOut!=null)
                        {
                            try  { owner.remotePlayOut.close(); }  catch (Throwable t) {  }
                            owner.remotePlayOut=null;
                        }
                        if (owner.remotePlayErr!=null)
                        {
                            try  { owner.remotePlayErr.close(); }  catch (Throwable t) {  }
                            owner.remotePlayErr=null;
                        }
                        if (owner.remotePlayProcess!=null)
                        {
                            try  { if (owner.isProcessAlive(owner.remotePlayProcess)) owner.destroyProcess(owner.remotePlayProcess,true); }  catch (Throwable t) {  }
                            owner.remotePlayProcess=null;
                        }
                    }

                    String targetIp=owner.videoTargetIp;
                    int port=owner.playPort;
                    // Only the remote player on platform 3 with sdpMode 0 takes address and port
                    // from the endpoint's local video SDP.
                    if (owner.platform==3 && owner.sdpMode==0 && owner.videoEndpoint!=null && mediaType<5)
                    {
                        String sdp=owner.videoEndpoint.getLocalVideoSdp();
                        targetIp=owner.parseAddress(sdp);
                        port=owner.parsePort(sdp,port);
                    }
                    String deviceName=owner.videoDeviceName;
                    int ml=owner.logLevel;
                    String loglevel=ml>10 ? "debug" : ml>8 ? "verbose" : ml>5 ? "info" : ml>3 ? "warning" : ml>1 ? "error" : "quiet";
                    String cmd;
                    if (mediaType==5)
                    {
                        // deviceAll is two placeholders run together; VDEVICETYPE is replaced by
                        // nothing, so only the input part remains. A configured ffplayCmdLocal
                        // replaces the default template but goes through the same replacements.
                        String deviceAll="VDEVICETYPEVDEVICEINPUT";
                        String deviceInput="-i video=\"VDEVICENAME\"";
                        if (deviceName.length()<1 || deviceName.equalsIgnoreCase("default")) deviceInput="-i /dev/video0";
                        String title=owner.getAppName()+" -Local video preview direct";
                        if (owner.localPreviewTitle.length()>0) title=owner.localPreviewTitle;
                        owner.localPlayTitle=title;
                        String defcmd="FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
                                +title+"\" -an -preset ultrafast -tune zerolatency";
                        // The same videoInputFile rule as the recording applies, so a test file
                        // can feed the local preview too.
                        cmd=((owner.ffplayCmdLocal.length()>0) ? owner.ffplayCmdLocal : defcmd)
                                .replace("VDEVICEALL", (owner.videoInputFile.length()>0) ? (owner.videoInputFile.equalsIgnoreCase("true") ? "-i movie.mkv" : "-i "+owner.videoInputFile) : deviceAll)
                                .replace("VDEVICETYPE","")
                                .replace("VDEVICEINPUT",deviceInput)
                                .replace("VDEVICENAME",deviceName);
                    }
                    else
                    {
                        String sdpFile;
                        String defcmd;
                        if (mediaType==6)
                        {
                            String recSdp=owner.workDir+owner.pathSeparator+"video_rec.sdp";
                            // The preview stream plays ffmpeg's own RTP output. It therefore waits
                            // until recordingEndpoint matches the current endpoint and
                            // video_rec.sdp exists: up to 30 slices of 100 ms, then one more
                            // second if the file is still missing.
                            if (owner.recordingEndpoint!=owner.videoEndpoint || !owner.fileExists(recSdp))
                            {
                                if (owner.logLevel>=9)
                                {
                                    if (owner.recordingEndpoint!=owner.videoEndpoint) owner.log(9, "EVENT,wait for ffmpeg process A");
                                    if (!owner.fileExists(recSdp)) owner.log(9, "EVENT,wait for ffmpeg process B");
                                }
                                for (int n=0;n<30;n++)
                                {
                                    waitFor(100);
                                    if (owner.recordingEndpoint==owner.videoEndpoint && owner.fileExists(recSdp)) break;
                                }
                                if (!owner.fileExists(recSdp)) waitFor(1000);
                                if (owner.logLevel>=9) owner.log(9, "EVENT,wait for ffmpeg process finished");
                            }
                            String sdp="";
                            // Falls back to video_rec.sdp by relative name. Content shorter than
                            // 10 characters counts as no SDP and ends the task.
                            if (owner.fileExists(recSdp)) sdp=owner.readFile(recSdp);
                            else
                            if (owner.fileExists("video_rec.sdp")) sdp=owner.readFile("video_rec.sdp");
                            if (sdp.length()<10)
                            {
                                if (owner.logLevel>=5) owner.log(5, "WARNING,ffplay preview stream failed because no sdp found: "+recSdp);
                                break;
                            }
                            // previewPort is derived only when unset. It starts at recordPort
                            // minus 20, or a random value in 13020 to 14020, and is made even. It
                            // then moves down 22 if it collides with mediaPort, localVideoPort or
                            // the endpoint's RTP or RTCP port. For example, recordPort 15334 gives
                            // 15314, or 15292 if that equals mediaPort.
                            if (owner.previewPort<6)
                            {
                                owner.previewPort=owner.recordPort-20;
                                if (owner.previewPort<6) owner.previewPort=owner.randomRange(13020,14020);
                                if (owner.previewPort%2!=0) owner.previewPort=owner.previewPort+1;
                                if (owner.mediaPort==owner.previewPort || owner.localVideoPort==owner.previewPort) owner.previewPort=owner.previewPort-22;
                                if (owner.videoEndpoint!=null && (owner.videoEndpoint.localPort==owner.previewPort || owner.videoEndpoint.rtcpPort==owner.previewPort)) owner.previewPort=owner.previewPort-22;
                                if (owner.previewPort<6 || owner.previewPort>65530) owner.previewPort=owner.randomRange(13020,14020);
                            }
                            // Copies the SDP with the video port and the connection address
                            // rewritten for the preview. The connection address is taken up to a
                            // carriage return.
                            String previewSdp=owner.replaceBetween(sdp,"\nm=video "," RTP",AppContext.numToStr(owner.previewPort));
                            previewSdp=owner.replaceBetween(previewSdp,"\nc=IN IP4 ","\r",owner.videoTargetIp);
                            sdpFile=owner.workDir+owner.pathSeparator+"video_preview.sdp";
                            // The rewritten SDP goes to video_preview.sdp, and the task ends if
                            // that file is not there afterwards.
                            owner.writeFile(previewSdp,sdpFile);
                            if (!owner.fileExists(sdpFile))
                            {
                                owner.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: "+sdpFile);
                                break;
                            }
                            String title=owner.getAppName()+" -Local video preview stream";
                            if (owner.previewStreamTitle.length()>0) title=owner.previewStreamTitle;
                            owner.previewPlayTitle=title;
                            defcmd="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    +title+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (owner.ffplayCmdPreview.length()>0) defcmd=owner.ffplayCmdPreview;
                        }
                        else
                        {
                            // The remote player needs remoteSdpFile in workDir. If it is missing,
                            // prepareSdp is asked once to create it before the task gives up.
                            String sdpPath=owner.workDir+owner.pathSeparator+owner.remoteSdpFile;
                            if (sdpPath.length()<2 || !owner.fileExists(sdpPath))
                            {
                                owner.prepareSdp(null,"play_selfcamera");
                                sdpPath=owner.workDir+owner.pathSeparator+owner.remoteSdpFile;
                                if (sdpPath.length()<2 || !owner.fileExists(sdpPath))
                                {
                                    owner.log(5, "WARNING,ffplay failed because no sdp found");
                                    break;
                                }
                            }
                            sdpFile=sdpPath;
                            String title=owner.getAppName()+" -Remote video";
                            if (owner.peerName.length()>0) title=title+" from: "+owner.peerName;
                            if (owner.remoteVideoTitle.length()>0) title=owner.remoteVideoTitle;
                            owner.remotePlayTitle=title;
                            defcmd="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay 60 -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                                    +title+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size 0 -protocol_whitelist file,rtp,udp -i SDPFILE";
                            if (owner.ffplayCmdRemote.length()>0) defcmd=owner.ffplayCmdRemote;
                        }
                        // deviceName becomes rtp so the notification shows a network source
                        // instead of a capture device.
                        cmd=defcmd.replace("SDPFILE",sdpFile);
                        deviceName="rtp";
                    }

                    // Window geometry. The previews use the preview size, with -1 meaning 480 by
                    // 360, and the preview position. The remote player uses the play size and
                    // position.
                    String extra="";
                    if (owner.videoBorder==0) extra="-noborder ";
                    int w=owner.playWidth;
                    int h=owner.playHeight;
                    int playLeft=owner.playLeft;
                    int playTop=owner.playTop;
                    int left;
                    int top;
                    if (mediaType>=5)
                    {
                        w=owner.previewWidth;
                        h=owner.previewHeight;
                        if (w==-1) w=480;
                        if (h==-1) h=360;
                        left=owner.previewLeft;
                        top=owner.previewTop;
                    }
                    else
                    {
                        left=playLeft;
                        top=playTop;
                    }
                    if (owner.autoPosition!=0)
                    {
                        // With autoPosition on and no left set for either window, the previews go
                        // to left 1 and the remote player to 482. Top becomes 28 only when neither
                        // top nor left is set for either.
                        if (playLeft==-1 && owner.previewLeft==-1) left=(mediaType>=5) ? 1 : 482;
                        if (playTop==-1 && owner.previewTop==-1 && playLeft==-1 && owner.previewLeft==-1) top=28;
                    }
                    // Size and position flags are added only for positive values. Each ends with a
                    // space because EXTRAPARAMS is followed directly by -hide_banner in the
                    // templates. With the border off, 480x360 at left 1 and top 28 gives
                    // "-noborder -x 480 -y 360 -left 1 -top 28 ".
                    if (w>0) extra=extra+"-x "+AppContext.numToStr(w)+" ";
                    if (h>0) extra=extra+"-y "+AppContext.numToStr(h)+" ";
                    if (left>0) extra=extra+"-left "+AppContext.numToStr(left)+" ";
                    String fcmd=cmd.replace("EXTRAPARAMS", (top>0) ? extra+"-top "+AppContext.numToStr(top)+" " : extra)
                            .replace("LOGLEVEL",loglevel)
                            .replace("FFPLAYPATH",owner.getFfPath(false,false));
                    if (owner.logLevel>=5) owner.log(5,"EVENT,ffplay video cmd: "+fcmd);

                    // From here the codec values feed only the notification; the ffplay command is
                    // already complete.
                    int payload=owner.getVideoPayload(owner.playCodec);
                    int codec=owner.getVideoCodecId(owner.playCodec);
                    int quality=owner.getVideoQuality(owner.videoEndpoint);
                    String profile="main";
                    String pixFmt="yuv420p";
                    String level="4.1";
                    if (codec==-1020)
                    {
                        String profileLevel=owner.getProfileLevelId(owner.videoEndpoint,payload,false);
                        if (owner.parseH264Profile(profileLevel))
                        {
                            profile=owner.h264Profile;
                            pixFmt=owner.h264PixFmt;
                            level=owner.h264Level;
                        }
                        else
                        {
                            profile="main";
                            pixFmt="yuv420p";
                        }
                        if (owner.profileOverride.length()>0) profile=owner.profileOverride;
                        if (owner.pixFmtOverride.length()>0) pixFmt=owner.pixFmtOverride;
                        if (owner.levelOverride.length()>0) level=owner.levelOverride;
                    }
                    String codecName=(owner.videoEndpoint!=null) ? owner.videoEndpoint.codecs.getName(payload) : "";
                    int epLine=(owner.videoEndpoint!=null) ? owner.videoEndpoint.line : -1;
                    // Remote play types are normalized to 2 and written back to mediaType, so the
                    // reader and stop tasks started from here use 2. Only the remote player sends
                    // this notification.
                    int playType=mediaType;
                    if (playType<5) playType=2;
                    mediaType=playType;
                    String msg="VIDEO,START,"+AppContext.intToStr(playType)+",";
                    msg=msg+AppContext.intToStr(epLine)+",";
                    msg=msg+owner.videoSessionId+",";
                    msg=msg+targetIp+",";
                    msg=msg+AppContext.intToStr(port)+",";
                    msg=msg+owner.getCodecName(codec)+",";
                    msg=msg+AppContext.intToStr(payload)+",";
                    msg=msg+AppContext.intToStr(quality)+",";
                    msg=msg+AppContext.intToStr(owner.getVideoBandwidth(owner.videoEndpoint,payload))+",";
                    // The used bandwidth and fps fields stay empty for playback, keeping the field
                    // order of the recording message.
                    msg=msg+",";
                    msg=msg+AppContext.intToStr(owner.getVideoFps(owner.videoEndpoint,payload))+",";
                    msg=msg+",";
                    msg=msg+AppContext.intToStr(w)+",";
                    msg=msg+AppContext.intToStr(h)+",";
                    msg=msg+owner.getProfileLevelId(owner.videoEndpoint,payload,false)+",";
                    msg=msg+profile+",";
                    msg=msg+pixFmt+",";
                    msg=msg+level+",";
                    msg=msg+owner.getPacketizationMode(owner.videoEndpoint,payload)+",";
                    String fmtp=owner.getFmtp(owner.videoEndpoint,payload);
                    msg=msg+(fmtp.equals("in-band-parameter-sets=1") ? "" : fmtp)+",";
                    if (owner.videoEndpoint!=null && owner.sdpMode<1)
                        msg=msg+owner.videoEndpoint.remoteVideoInfo+","+owner.videoEndpoint.localVideoInfo+","+owner.videoEndpoint.codecs.info+",";
                    else msg=msg+",,,";
                    msg=msg+deviceName+",";
                    msg=msg+codecName+",";
                    if (mediaType<5) owner.sendNotification(msg);

                    if (owner.platform==3)
                    {
                        // On platform 3 the slot is only marked active, and its state stays 1.
                        if (mediaType==5) owner.localPlayActive=true;
                        else
                        if (mediaType==6) owner.previewPlayActive=true;
                        else owner.remotePlayActive=true;
                        if (owner.logLevel>=5) owner.log(5, "EVENT,suppressing ffplay playback type "+owner.mediaTypeName(mediaType)+". handled from external module");
                        break;
                    }

                    if (owner.logLevel>=7) owner.log(7, "EVENT,ffplay process starting...");
                    String[] cmds=owner.splitCommand(fcmd);
                    Process ffplayprocess=Runtime.getRuntime().exec(cmds);
                    // A process that is not alive right after exec puts the slot into state 2 and
                    // is destroyed; it is never stored in the slot.
                    if (!owner.isProcessAlive(ffplayprocess))
                    {
                        if (owner.logLevel>=2) owner.log(2, "WARNING,ffplay failed to start video play. type: "+owner.mediaTypeName(mediaType));
                        if (mediaType==5) owner.localPlayState=2;
                        else
                        if (mediaType==6) owner.previewPlayState=2;
                        else owner.remotePlayState=2;
                        if (ffplayprocess!=null)
                        {
                            try  { ffplayprocess.destroy(); }  catch (Throwable t) {  }
                        }
                        break;
                    }

                    if (owner.logLevel>=5) owner.log(5, "EVENT,ffplay video playback started. type: "+owner.mediaTypeName(mediaType));
                    if (mediaType==5)
                    {
                        owner.localPlayState=4;
                        owner.localPlayProcess=ffplayprocess;
                        owner.localPlayActive=true;
                    }
                    else
                    if (mediaType==6)
                    {
                        owner.previewPlayState=4;
                        owner.previewPlayProcess=ffplayprocess;
                        owner.previewPlayActive=true;
                    }
                    else
                    {
                        owner.remotePlayState=4;
                        owner.remotePlayProcess=ffplayprocess;
                        owner.remotePlayActive=true;
                    }
                    // Reader tasks are skipped when the app log level is 1 or lower, which always
                    // maps to quiet.
                    if (owner.logLevel<=1 && loglevel.equalsIgnoreCase("quiet")) break;
                    // The readers receive the normalized mediaType, so they watch the same slot as
                    // the stop tasks.
                    new DelayedTask(owner,MATASK_FFPLAY_STDOUT,line,mediaType);
                    new DelayedTask(owner,MATASK_FFPLAY_STDERR,line,mediaType);
                    break;
                }
                case MATASK_STOP_FFMPEG:
                {
                    // Stops the recording in stages. It announces VIDEO,STOP, asks ffmpeg to quit
                    // through its stdin, hands the readers to closing tasks, and falls back to
                    // stopProcess after a grace period. On platform 3 only the state, flags and
                    // notification change.
                    owner.recordState=1;
                    owner.recordQuitSent=false;
                    owner.recordActive=false;
                    int src=owner.videoSource;
                    String msg="VIDEO,STOP,"+AppContext.intToStr((src!=3 && src!=4) ? 3 : src)+",";
                    msg=msg+AppContext.intToStr(line)+",";
                    msg=msg+owner.videoSessionId+",";
                    owner.sendNotification(msg);
                    // The process is captured before the quit clears owner.ffmpegProcess; this
                    // local copy is what the later steps use.
                    Process ffmpegprocess=owner.ffmpegProcess;
                    if (owner.platform==3)
                    {
                        if (owner.logLevel>=5) owner.log(5, "EVENT,video recording stop on line: "+AppContext.numToStr(line));
                        break;
                    }
                    if (owner.logLevel>=5 && ffmpegprocess!=null) owner.log(5, "EVENT,ffmpeg video recording stop on line: "+AppContext.numToStr(line));
                    if (owner.isProcessAlive(owner.ffmpegProcess))
                    {
                        try
                        {
                            // STOP_FFMPEG2 is started before the quit as a watchdog that finishes
                            // the stop if ffmpeg lingers.
                            new DelayedTask(owner,MATASK_STOP_FFMPEG2);
                            BufferedWriter stdin=new BufferedWriter(new OutputStreamWriter(owner.ffmpegProcess.getOutputStream()));
                            // "q" is ffmpeg's interactive quit key; two control characters follow,
                            // each flushed on its own. recordQuitSent tells both stop tasks to
                            // allow extra time for a clean exit.
                            stdin.write("q");
                            owner.recordQuitSent=true;
                            if (owner.logLevel>=9) owner.log(9, "EVENT,video recording quite on line: "+AppContext.numToStr(line)+" type: "+AppContext.numToStr(mediaType));
                            stdin.flush();
                            stdin.write(27);
                            stdin.flush();
                            stdin.write(3);
                            stdin.flush();
                            stdin.close();
                            // The field is cleared once the quit keys went through. The check
                            // further down then skips stopProcess and leaves a lingering process
                            // to the watchdog.
                            owner.ffmpegProcess=null;
                        }
                        catch (Throwable t) {  }
                    }
                    BufferedReader out=owner.ffmpegOut;
                    owner.ffmpegOut=null;
                    // Readers are closed on their own tasks, not on this thread.
                    if (out!=null) new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,out);
                    BufferedReader err=owner.ffmpegErr;
                    owner.ffmpegErr=null;
                    if (err!=null) new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,err);
                    owner.recordState=0;
                    if (ffmpegprocess!=null)
                    {
                        try
                        {
                            // stopProcess runs here only if the quit path did not clear the field,
                            // for example when writing to stdin threw. If the quit flag was set,
                            // it first waits 2 s.
                            if (owner.recordQuitSent) waitFor(2000);
                            if (owner.ffmpegProcess!=null)
                            {
                                owner.stopProcess(ffmpegprocess,owner.ffmpegStopParam);
                                if (owner.logLevel>=9) owner.log(9, "EVENT,ffmpeg video recording stopped");
                            }
                        }
                        catch (Throwable t) {  }
                    }
                    break;
                }
                case MATASK_STOP_FFMPEG2:
                {
                    // Watchdog half of the stop. After 700 ms, plus 1.2 s when a quit was sent, it
                    // takes whatever process and readers are still registered and clears the
                    // fields. It stops the process if still alive, after another 1.2 s when a quit
                    // was sent, and closes the readers on their own tasks.
                    if (owner.logLevel>=5 && owner.ffmpegProcess!=null) owner.log(5, "EVENT,ffmpeg video recording stop2");
                    waitFor(700);
                    if (owner.recordQuitSent) waitFor(1200);

                    BufferedReader out=owner.ffmpegOut;
                    owner.ffmpegOut=null;
                    BufferedReader err=owner.ffmpegErr;
                    owner.ffmpegErr=null;
                    Process ffmpegprocess=owner.ffmpegProcess;
                    owner.ffmpegProcess=null;
                    owner.recordState=0;
                    if (ffmpegprocess!=null && owner.isProcessAlive(ffmpegprocess))
                    {
                        try
                        {
                            if (owner.recordQuitSent) waitFor(1200);
                            owner.stopProcess(ffmpegprocess,owner.ffmpegStopParam);
                            if (owner.logLevel>=9) owner.log(9, "EVENT,ffmpeg video recording stopped2");
                        }
                        catch (Throwable tt)
                        { }
                    }
                    if (out!=null)
                       new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,out);
                    if (err!=null)
                       new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,err);

                    // If still no ffmpeg process is registered one second later, every process
                    // named ffmpeg is killed by name. The recheck avoids doing this right after a
                    // new recording started.
                    if (owner.ffmpegProcess==null)
                    {
                        waitFor(1000);
                        if (owner.ffmpegProcess==null) owner.killProcessByName("ffmpeg");
                    }
                    break;
                }
                case MATASK_STOP_FFPLAY:
                {
                    // Normalizes the slot: below 1 takes defaultPlayType, and anything other than
                    // 2, 5 or 6 becomes 2. So 0 with a default of 7 stops the remote player.
                    if (mediaType<1) mediaType=owner.defaultPlayType;
                    if (mediaType!=2 && mediaType!=5 && mediaType!=6) mediaType=2;
                    Process ffplayprocess;
                    if (mediaType==5)
                    {
                        owner.localPlayState=1;
                        owner.localQuitSent=false;
                        owner.localPlayActive=false;
                        ffplayprocess=owner.localPlayProcess;
                    }
                    else
                    if (mediaType==6)
                    {
                        owner.previewPlayState=1;
                        owner.previewQuitSent=false;
                        owner.previewPlayActive=false;
                        ffplayprocess=owner.previewPlayProcess;
                    }
                    else
                    {
                        owner.remotePlayState=1;
                        owner.remoteQuitSent=false;
                        owner.remotePlayActive=false;
                        ffplayprocess=owner.remotePlayProcess;
                    }
                    // The notification carries the normalized type: 2, 5 or 6.
                    String msg="VIDEO,STOP,"+AppContext.intToStr(mediaType)+",";
                    msg=msg+AppContext.intToStr(line)+",";
                    msg=msg+owner.videoSessionId+",";
                    owner.sendNotification(msg);
                    if (owner.platform==3)
                    {
                        if (owner.logLevel>=5) owner.log(5, "EVENT,video play stop on line: "+AppContext.numToStr(line)+" type: "+AppContext.numToStr(mediaType));
                        break;
                    }
                    if (owner.logLevel>=5 && ffplayprocess!=null) owner.log(5, "EVENT,ffplay video play stop on line: "+AppContext.numToStr(line)+" type: "+AppContext.numToStr(mediaType));
                    if (owner.isProcessAlive(ffplayprocess))
                    {
                        try
                        {
                            // STOP_FFPLAY2 for the same slot is started before the quit keys as a
                            // watchdog. The slot's quit flag tells both tasks to allow extra time.
                            new DelayedTask(owner,MATASK_STOP_FFPLAY2,line,mediaType);
                            BufferedWriter stdin=new BufferedWriter(new OutputStreamWriter(ffplayprocess.getOutputStream()));
                            stdin.write("q");
                            if (mediaType==5)       owner.localQuitSent=true;
                            else if (mediaType==6)  owner.previewQuitSent=true;
                            else                    owner.remoteQuitSent=true;
                            if (owner.logLevel>=9) owner.log(9, "EVENT,video play quite on line: "+AppContext.numToStr(line)+" type: "+AppContext.numToStr(mediaType));
                            stdin.flush();
                            stdin.write(27);
                            stdin.flush();
                            stdin.write(3);
                            stdin.flush();
                            stdin.close();
                            // The slot field is cleared once the quit went through; the local
                            // ffplayprocess keeps the reference for stopProcess below.
                            if (mediaType==5)       owner.localPlayProcess=null;
                            else if (mediaType==6)  owner.previewPlayProcess=null;
                            else                    owner.remotePlayProcess=null;
                        }
                        catch (Throwable t) {  }
                    }
                    else if (owner.logLevel>=9) owner.log(9, "EVENT,video play stop on line: "+AppContext.numToStr(line)+" type: "+AppContext.numToStr(mediaType)+" but process is not alive anymore");

                    BufferedReader out,err;
                    // The slot's readers are taken and their fields cleared before closing, so the
                    // reader loops see null and end.
                    if (mediaType==5)       { out=owner.localPlayOut; owner.localPlayOut=null; err=owner.localPlayErr; owner.localPlayErr=null; }
                    else if (mediaType==6)  { out=owner.previewPlayOut; owner.previewPlayOut=null; err=owner.previewPlayErr; owner.previewPlayErr=null; }
                    else                    { out=owner.remotePlayOut; owner.remotePlayOut=null; err=owner.remotePlayErr; owner.remotePlayErr=null; }

                    if (out!=null) new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,out);
                    if (err!=null) new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,err);

                    if (mediaType==5)       owner.localPlayState=0;
                    else if (mediaType==6)  owner.previewPlayState=0;
                    else                    owner.remotePlayState=0;

                    if (ffplayprocess!=null)
                    {
                        try
                        {
                            // A sent quit first gets 2.5 s, and its flag is cleared so the
                            // watchdog does not wait for it again. After stopProcess, the slot
                            // field is cleared only if it still holds this process, so a player
                            // started meanwhile is kept.
                            if (mediaType==5)       { if (owner.localQuitSent) { owner.localQuitSent=false; waitFor(2500); } }
                            else if (mediaType==6)  { if (owner.previewQuitSent) { owner.previewQuitSent=false; waitFor(2500); } }
                            else                    { if (owner.remoteQuitSent) { owner.remoteQuitSent=false; waitFor(2500); } }
                            owner.stopProcess(ffplayprocess,owner.ffplayStopParam);
                            if (mediaType==5)       { if (owner.localPlayProcess==ffplayprocess) owner.localPlayProcess=null; }
                            else if (mediaType==6)  { if (owner.previewPlayProcess==ffplayprocess) owner.previewPlayProcess=null; }
                            else                    { if (owner.remotePlayProcess==ffplayprocess) owner.remotePlayProcess=null; }
                            if (owner.logLevel>=9) owner.log(9, "EVENT,video play stopped on line: "+AppContext.numToStr(line)+" type: "+AppContext.numToStr(mediaType));
                        }
                        catch (Throwable he) {}
                    }
                    break;
                }
                case MATASK_STOP_FFPLAY2:
                {
                    // Watchdog for one slot. It waits 1 s, plus 3.2 s when that slot's quit was
                    // sent, then takes and clears the slot's process and readers. A process still
                    // alive is stopped, after 2 s more if the flag is still set, and the slot ends
                    // in state 0.
                    waitFor(1000);
                    Process ffplayprocess;
                    BufferedReader out,err;
                    if (mediaType==5)
                    {
                        if (owner.localQuitSent) waitFor(3200);
                        ffplayprocess=owner.localPlayProcess; out=owner.localPlayOut; err=owner.localPlayErr;
                        owner.localPlayProcess=null; owner.localPlayOut=null; owner.localPlayErr=null;
                    }
                    else
                    if (mediaType==6)
                    {
                        if (owner.previewQuitSent) waitFor(3200);
                        ffplayprocess=owner.previewPlayProcess; out=owner.previewPlayOut; err=owner.previewPlayErr;
                        owner.previewPlayProcess=null; owner.previewPlayOut=null; owner.previewPlayErr=null;
                    }
                    else
                    {
                        if (owner.remoteQuitSent) waitFor(3200);
                        ffplayprocess=owner.remotePlayProcess; out=owner.remotePlayOut; err=owner.remotePlayErr;
                        owner.remotePlayProcess=null; owner.remotePlayOut=null; owner.remotePlayErr=null;
                    }

                    if (owner.logLevel>=5)
                    {
                        if (ffplayprocess!=null) owner.log(5, "EVENT,ffplay video play stop2 line "+AppContext.numToStr(line)+" type "+owner.mediaTypeName(mediaType));
                        else if (owner.logLevel>=9) owner.log(9, "EVENT,ffplay video play stop2 line "+AppContext.numToStr(line)+" type "+owner.mediaTypeName(mediaType)+" but process does not exists anymore");
                    }

                    if (ffplayprocess!=null)
                    {
                        if (owner.isProcessAlive(ffplayprocess))
                        {
                            try
                            {
                                if (mediaType==5)       { if (owner.localQuitSent) { owner.localQuitSent=false; waitFor(2000); } }
                                else if (mediaType==6)  { if (owner.previewQuitSent) { owner.previewQuitSent=false; waitFor(2000); } }
                                else                    { if (owner.remoteQuitSent) { owner.remoteQuitSent=false; waitFor(2000); } }
                                if (mediaType==5)       owner.localPlayState=0;
                                else if (mediaType==6)  owner.previewPlayState=0;
                                else                    owner.remotePlayState=0;
                                owner.stopProcess(ffplayprocess,owner.ffplayStopParam);
                                if (owner.logLevel>=9) owner.log(9, "EVENT,ffplay video play stopped2 line "+AppContext.numToStr(line)+" type "+owner.mediaTypeName(mediaType));
                            }
                            catch (Throwable tt) {  }
                        }
                        else if (owner.logLevel>=9) owner.log(9, "EVENT,ffplay video play stop2 line "+AppContext.numToStr(line)+" type "+owner.mediaTypeName(mediaType)+" but process is not alive anymore");
                    }

                    if (mediaType==5)       owner.localPlayState=0;
                    else if (mediaType==6)  owner.previewPlayState=0;
                    else                    owner.remotePlayState=0;

                    if (out!=null) new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,out);
                    if (err!=null) new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,err);

                    // Only when all three slots are empty, and still empty a second later, is
                    // every process named ffplay killed by name.
                    if (owner.remotePlayProcess==null && owner.localPlayProcess==null && owner.previewPlayProcess==null)
                    {
                        waitFor(1000);
                        if (owner.remotePlayProcess==null && owner.localPlayProcess==null && owner.previewPlayProcess==null) owner.killProcessByName("ffplay");
                    }
                    if (owner.logLevel>=9) owner.log(9, "EVENT,ffplay video play stop2 done on line "+AppContext.numToStr(line)+" type "+owner.mediaTypeName(mediaType));
                    break;
                }
                case MATASK_FFMPEG_STDOUT:
                {
                    // Reads ffmpeg's stdout and logs each line at level 7. The reader is published
                    // in ffmpegOut, so stop tasks can take and close it. The loop rereads that
                    // field and ends when a stop task cleared it, the process died or the stream
                    // ended.
                    if (owner.isProcessAlive(owner.ffmpegProcess))
                    {
                        if (owner.logLevel>=5) owner.log(5, "EVENT,ffmpeg video start reading stdout on line: "+AppContext.numToStr(line));
                        owner.ffmpegOut=new BufferedReader(new InputStreamReader(owner.ffmpegProcess.getInputStream()));
                        try
                        {
                            while (!stopped && !owner.terminating && isAlive())
                            {
                                if (owner.ffmpegOut!=null && owner.isProcessAlive(owner.ffmpegProcess))
                                {
                                    String s=owner.ffmpegOut.readLine();
                                    // null means the process closed its stdout.
                                    if (s==null) break;
                                    if (owner.logLevel>=7) owner.log(7, "EVENT,ffmpeg: "+s);
                                }
                                else break;
                            }
                        }
                        catch (Throwable e)
                        {
                            if (owner!=null) owner.logError(3, "MAsyncTask ffmpeg stdout",e);
                        }
                        // A reader still registered here is handed to a closing task.
                        if (owner.ffmpegOut!=null)
                        {
                            new DelayedTask(owner,MATASK_STOPBUFFEREDREADER,owner.ffmpegOut);
                            owner.ffmpegOut=null;
                        }
                        // recordState still 4 with a process registered means no stop was
                        // requested, so ffmpeg ended by itself and a stop task cleans up.
                        if (owner.recordState==4 && owner.ffmpegProcess!=null)
                        {
                            if (owner.logLevel>=5) owner.log(5, "EVENT,stop ffmpeg on stdout close "+AppContext.numToStr(owner.recordState));
                            new DelayedTask(owner,MATASK_STOP_FFMPEG,line,mediaType);
                        }
                    }
                    else
                    if (owner.recordState==4 && owner.ffmpegProcess!=null)
                    {
                        // The process was already dead when this reader started; with the
                        // recording still marked as running, a stop task is started at once.
                        if (owner.logLevel>=5) owner.log(5, "EVENT,stop ffmpeg on stdout "+AppContext.numToStr(owner.recordState));
                        new DelayedTask(owner,MATASK_STOP_FFMPEG,line,mediaType);
                    }
                    break;
                }
                case MATASK_FFMPEG_STDERR:
                {
                    // Drains ffmpeg's stderr so the pipe does not fill, logging lines at level 7.
                    // When it ends, the reader is closed here, and unlike the stdout reader it
                    // never starts a stop task.
                    if (owner.isProcessAlive(owner.ffmpegProcess))
                    {
                        if (owner.logLevel>=5) owner.log(5, "EVENT,ffmpeg video start reading stde on line: "+AppContext.numToStr(line));
                        owner.ffmpegErr=new BufferedReader(new InputStreamReader(owner.ffmpegProcess.getErrorStream()));
                        try
                        {
                            while (!stopped && !owner.terminating && isAlive())
                            {
                                if (owner.ffmpegErr!=null && owner.isProcessAlive(owner.ffmpegProcess))
                                {
                                    String s=owner.ffmpegErr.readLine();
                                    if (s==null) break;
                                    if (owner.logLevel>=7) owner.log(7, "EVENT,ffmpege: "+s);
                                }
                                else break;
                            }
                        }
                        catch (Throwable e)
                        {
                            if (owner!=null) owner.logError(3, "MAsyncTask ffmpeg stde",e);
                        }
                        if (owner.ffmpegErr!=null)
                        {
                            try  { owner.ffmpegErr.close();}  catch (Throwable t) {  }
                            owner.ffmpegErr=null;
                        }
                    }
                    break;
                }
                case MATASK_FFPLAY_STDOUT:
                {
                    Process ffplayprocess;
                    // Reads stdout of the ffplay slot chosen by mediaType. It publishes the reader
                    // in that slot's field so stop tasks can take and close it.
                    if (mediaType==5)       ffplayprocess=owner.localPlayProcess;
                    else if (mediaType==6)  ffplayprocess=owner.previewPlayProcess;
                    else                    ffplayprocess=owner.remotePlayProcess;
                    if (owner.isProcessAlive(ffplayprocess))
                    {
                        if (owner.logLevel>=7) owner.log(7, "EVENT,ffplay video start reading stdout on line: "+AppContext.numToStr(line)+" type: "+owner.mediaTypeName(mediaType));
                        BufferedReader out=new BufferedReader(new InputStreamReader(ffplayprocess.getInputStream()));
                        try
                        {
                            if (mediaType==5)       owner.localPlayOut=out;
                            else if (mediaType==6)  owner.previewPlayOut=out;
                            else                    owner.remotePlayOut=out;

                            // The slot's process and reader are reread before every line, so a
                            // stop task that clears either one ends the loop at the next line.
                            while (!stopped && !owner.terminating && isAlive())
                            {
                                Process current;
                                if      (mediaType==5) { current=owner.localPlayProcess; out=owner.localPlayOut; }
                                else if (mediaType==6) { current=owner.previewPlayProcess; out=owner.previewPlayOut; }
                                else                   { current=owner.remotePlayProcess; out=owner.remotePlayOut; }
                                if (out==null || !owner.isProcessAlive(current)) break;
                                String s=out.readLine();
                                if (s==null) break;
                                if (owner.logLevel>=7) owner.log(7, "EVENT,ffplay ("+owner.mediaTypeName(mediaType)+"): "+s);
                            }
                        }
                        catch (Throwable e)
                        {
                            if (owner!=null) owner.logError(3, "MAsyncTask ffplay stdout",e);
                        }
                        if (out!=null) try { out.close();}  catch (Throwable t) {  }
                        int state;
                        Process current;
                        if (mediaType==5)       { owner.localPlayOut=null; state=owner.localPlayState; current=owner.localPlayProcess; }
                        else if (mediaType==6)  { owner.previewPlayOut=null; state=owner.previewPlayState; current=owner.previewPlayProcess; }
                        else                    { owner.remotePlayOut=null; state=owner.remotePlayState; current=owner.remotePlayProcess; }
                        // A slot still in state 4 with a process registered means the player ended
                        // without a stop request, so a STOP_FFPLAY cleans up the slot.
                        if (state==4 && current!=null)
                        {
                            if (owner.logLevel>=5) owner.log(5, "EVENT,stop ffplay on stdout close "+AppContext.numToStr(state));
                            new DelayedTask(owner,MATASK_STOP_FFPLAY,line,mediaType);
                        }
                    }
                    else
                    if (ffplayprocess!=null)
                    {
                        int state;
                        if (mediaType==5)       state=owner.localPlayState;
                        else if (mediaType==6)  state=owner.previewPlayState;
                        else                    state=owner.remotePlayState;
                        // The player was already dead when this reader started; a slot still in
                        // state 4 gets a stop task at once.
                        if (state==4)
                        {
                            if (owner.logLevel>=5) owner.log(5, "EVENT,stop ffplay on stdout "+AppContext.numToStr(state));
                            new DelayedTask(owner,MATASK_STOP_FFPLAY,line,mediaType);
                        }
                    }
                    break;
                }
                case MATASK_FFPLAY_STDERR:
                {
                    Process ffplayprocess;
                    // Drains the slot's ffplay stderr the same way as its stdout. When it ends,
                    // only the reader is closed; no stop task is started.
                    if (mediaType==5)       ffplayprocess=owner.localPlayProcess;
                    else if (mediaType==6)  ffplayprocess=owner.previewPlayProcess;
                    else                    ffplayprocess=owner.remotePlayProcess;
                    if (owner.isProcessAlive(ffplayprocess))
                    {
                        if (owner.logLevel>=5) owner.log(5, "EVENT,ffplay video start reading stde on line: "+AppContext.numToStr(line)+" type: "+owner.mediaTypeName(mediaType));
                        BufferedReader err=new BufferedReader(new InputStreamReader(ffplayprocess.getErrorStream()));
                        try
                        {
                            if (mediaType==5)       owner.localPlayErr=err;
                            else if (mediaType==6)  owner.previewPlayErr=err;
                            else                    owner.remotePlayErr=err;

                            while (!stopped && !owner.terminating && isAlive())
                            {
                                Process current;
                                if      (mediaType==5) { current=owner.localPlayProcess; err=owner.localPlayErr; }
                                else if (mediaType==6) { current=owner.previewPlayProcess; err=owner.previewPlayErr; }
                                else                   { current=owner.remotePlayProcess; err=owner.remotePlayErr; }
                                if (err==null || !owner.isProcessAlive(current)) break;
                                String s=err.readLine();
                                if (s==null) break;
                                if (owner.logLevel>=7) owner.log(7, "EVENT,ffplay ("+owner.mediaTypeName(mediaType)+"_e): "+s);
                            }
                        }
                        catch (Throwable e)
                        {
                            if (owner!=null) owner.logError(3, "MAsyncTask ffplay stde",e);
                        }
                        if (err!=null)
                        {
                            try  { err.close();}  catch (Throwable t) {  }
                            if      (mediaType==5) owner.localPlayErr=null;
                            else if (mediaType==6) owner.previewPlayErr=null;
                            else                   owner.remotePlayErr=null;
                        }
                    }
                    break;
                }
                case MATASK_GETVIDEODEVICES:
                    owner.getVideoDevices();
                    break;
                case MATASK_CHCECKFFMPEGBIN:
                case MATASK_CHCECKFFMPEGBINX:
                {
                    // Both check codes run getFfPath under owner.ffLock when it exists, so
                    // concurrent checks take turns. A positive line checks with first argument
                    // false, the form the ffplay command uses; otherwise true, the form used for
                    // ffmpeg.
                    Object lock=owner.ffLock;
                    if (lock!=null)
                    {
                        synchronized (lock)
                        {
                            if (line>0) owner.getFfPath(false,false);
                            else owner.getFfPath(true,false);
                        }
                    }
                    else
                    {
                        if (line>0) owner.getFfPath(false,false);
                        else owner.getFfPath(true,false);
                    }
                    break;
                }
                case MATASK_TEST:
                {
                    // Load test: ten calls through the SIP engine 300 ms apart, a 12 s pause, then
                    // three hangups 100 ms apart. It uses Thread.sleep rather than waitFor, so a
                    // stop request does not shorten it.
                    for (int n=0;n<10;n++)
                    {
                        owner.log(3,"EVENT, starting call "+AppContext.intToStr(n));
                        owner.sipEngine.call(-1,"testivr3");
                        Thread.sleep(300);
                    }
                    Thread.sleep(12000);
                    for (int n=0;n<3;n++)
                    {
                        owner.sipEngine.hangup(-2);
                        Thread.sleep(100);
                    }
                    break;
                }
                case MATASK_MAINLOGICPREINIT:
                {
                    if (owner.mainLogic!=null) owner.mainLogic.preInit();
                    break;
                }
                case MATASK_DNSLOOKUP_G:
                {
                    // General lookup for host s1. It compares the cached address with a fresh one,
                    // records the host as resolved, and on a changed server address updates the
                    // owner and may restart the SIP stack.
                    if (s1!=null && s1.length()>=1)
                    {
                        // The cached address is read before the fresh lookup so a change can be
                        // detected. parseLookupMode turns s2 into the mode passed along with line.
                        String oldAddress=owner.getCachedAddress(s1,false);
                        String newAddress=owner.resolveAddress(s1,line,owner.parseLookupMode(s2),true);
                        if (newAddress!=null) answer=newAddress;
                        // The host's entry ",h," shrinks to a single comma, keeping the
                        // neighbours' separators, so ",a,h,b," becomes ",a,b,".
                        owner.pendingLookups=owner.replaceText(owner.pendingLookups,","+s1+",",",");
                        if (newAddress!=null && newAddress.length()>1 && owner.isValidAddress(newAddress))
                        {
                            // resolvedLookups gains the host and a comma for each valid answer,
                            // repeats included.
                            owner.resolvedLookups=owner.resolvedLookups+s1+",";
                            // A change is handled only when the address was cached before and
                            // differs, the host is a server host, the app is neither terminating
                            // nor exiting, and mainLogic exists.
                            if (oldAddress!=null && oldAddress.length()>0 && !oldAddress.equals(newAddress) && owner.isServerHost(s1) && !owner.terminating && !owner.exiting && owner.mainLogic!=null)
                            {
                                if (owner.logLevel>=2) owner.log(2,"EVENT,server address changed for "+s1+" from "+oldAddress+" to "+newAddress);
                                owner.updateServerAddress(s1,newAddress,true);
                                // changes and sinceLast are read before the counter and timestamp
                                // are updated. With no earlier change, sinceLast is the large
                                // default, so the first change is never held back.
                                long changes=owner.addressChangeCount;
                                long sinceLast=(owner.lastAddressChange!=0) ? AppContext.now()-owner.lastAddressChange : 9999999L;
                                owner.addressChangeCount++;
                                owner.lastAddressChange=AppContext.now();
                                owner.onServerAddressChanged();
                                AppContext.addressChanged=true;
                                owner.reconnectReason=6;
                                // The restart path requires registerStatus 2 or more, no call in
                                // progress, and at least 4 s since the last call; a negative
                                // difference also passes.
                                if (owner.registerStatus>=2 && !owner.isInCall() && (owner.lastCallTime==0 || AppContext.now()-owner.lastCallTime>=4000 || AppContext.now()-owner.lastCallTime<0))
                                {
                                    // The restart below is reached only while a restart is pending
                                    // or running. A running one is waited out for up to 100 slices
                                    // of 100 ms.
                                    if (owner.restartPending || owner.restartRunning)
                                    {
                                        if (owner.restartRunning)
                                        {
                                            for (int n=0;n<100 && owner.restartRunning && !stopped && !owner.exiting && isAlive();n++) Thread.sleep(100);
                                        }
                                        if ((owner.lastCallTime==0 || AppContext.now()-owner.lastCallTime>=4000 || AppContext.now()-owner.lastCallTime<0) && !stopped && isAlive() && !owner.terminating && !owner.exiting)
                                        {
                                            // back off restarts when the address keeps changing
                                            if (owner.mainLogic!=null && !owner.isInCall() && (changes<1 || sinceLast>60000L*changes*changes*changes))
                                            {
                                                // Restarts when no change was counted before, or
                                                // when more than 60 s times the cube of that count
                                                // has passed since the last change. After 1 change
                                                // that is 60 s, after 2 it is 480 s, after 3 it is
                                                // 1620 s.
                                                if (owner.logLevel>=2) owner.log(2,"EVENT,restart sipstack on server address change");
                                                owner.mainLogic.restartStack(true,1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else owner.log(5,"EVENT,async task no dns lookup parameter g");
                    break;
                }
                case MATASK_DELAYEDSTARTUPTASKS:
                {
                    // Runs only if the 2.5 s wait completes. It sets result to 1 and asks
                    // mainLogic for the whitelist when no call is active. It then deletes any of
                    // six fixed stderr log files found by relative name; result becomes 2 if one
                    // was deleted.
                    if (waitFor(2500))
                    {
                        result=1;
                        if (owner.sipEngine!=null && owner.sipEngine.activeCalls<1 && owner.mainLogic!=null)
                           owner.mainLogic.requestWhitelist();
                        if (owner.fileExists("webphone_ns_lin64.bin.stderr.log"))
                        {
                            owner.deleteFile("webphone_ns_lin64.bin.stderr.log");
                            result=2;
                        }
                        if (owner.fileExists("webphone_lin64.bin.stderr.log"))
                        {
                            owner.deleteFile("webphone_lin64.bin.stderr.log");
                            result=2;
                        }
                        if (owner.fileExists("webphone_ns_lin32.bin.stderr.log"))
                        {
                            owner.deleteFile("webphone_ns_lin32.bin.stderr.log");
                            result=2;
                        }
                        if (owner.fileExists("webphone_lin32.bin.stderr.log"))
                        {
                            owner.deleteFile("webphone_lin32.bin.stderr.log");
                            result=2;
                        }
                        if (owner.fileExists("webphone_ns_lin.bin.stderr.log"))
                        {
                            owner.deleteFile("webphone_ns_lin.bin.stderr.log");
                            result=2;
                        }
                        if (owner.fileExists("webphone_lin.bin.stderr.log"))
                        {
                            owner.deleteFile("webphone_lin.bin.stderr.log");
                            result=2;
                        }
                    }
                    break;
                }
                case MATASK_STOPBUFFEREDREADER:
                {
                    // Closes the reader passed in obj. Stop tasks use this so closing never runs
                    // on the stopping thread. Close errors are ignored.
                    Object reader=obj;
                    if (reader!=null)
                    {
                        try { ((BufferedReader)reader).close(); }  catch (Throwable t) {  }
                        obj=null;
                    }
                    break;
                }
                case MATASK_PROCESSDESTROY:
                {
                    // Destroys the Process in obj through destroyProcess with false. The video
                    // start tasks pass true when they remove an old process.
                    Process pr=(Process)obj;
                    obj=null;
                    if (pr!=null) owner.destroyProcess(pr,false);
                    break;
                }
                case MATASK_PROCESSDESTROY2:
                {
                    // Gives the process in obj 5 s to end by itself. If it is still alive and is
                    // not owner.pendingProcess, processes named s1 are killed when s1 is nonempty,
                    // and the process is destroyed with true. pendingProcess is cleared if it
                    // still points at this process.
                    Process pr=(Process)obj;
                    obj=null;
                    if (pr!=null)
                    {
                        try
                        {
                            if (owner.pendingProcess!=pr && owner.isProcessAlive(pr))
                            {
                                waitFor(5000);
                                if (owner.pendingProcess!=pr && owner.isProcessAlive(pr))
                                {
                                    if (owner.logLevel>=9) owner.log(9,"EVENT,force terminate process "+s1);
                                    if (s1.length()>0) owner.killProcessByName(s1);
                                    owner.destroyProcess(pr,true);
                                }
                            }
                        }
                        catch (Throwable t) {  }
                        if (owner.pendingProcess==pr) owner.pendingProcess=null;
                    }
                    break;
                }
                default:
                    break;
            }

            // Skipped when a stop or exit task cleared owner. For WRITETEXTFILE only s2 is
            // printed, keeping s1 out of the log as the start log does.
            if (owner!=null && owner.logLevel>=5)
            {
                if (taskType==MATASK_WRITETEXTFILE)
                    owner.log(5, "EVENT,async task "+taskName(taskType)+" finished in "+AppContext.longToStr(AppContext.now()-startTime)+" msec with "+AppContext.intToStr(result)+" "+answer+" (pb: "+AppContext.boolToStr(playbackFlag)+" pi2: "+AppContext.intToStr(line)+" pi1: "+AppContext.intToStr(line)+" p1: "+s2+")");
                else
                    owner.log(5, "EVENT,async task "+taskName(taskType)+" finished in "+AppContext.longToStr(AppContext.now()-startTime)+" msec with "+AppContext.intToStr(result)+" "+answer+" (pb: "+AppContext.boolToStr(playbackFlag)+" pi1: "+AppContext.intToStr(line)+" pi2: "+AppContext.intToStr(line)+" p1: "+s1+" p2: "+s2+")");
            }
        }
        catch(Throwable e)
        {
            try
            {
                if (owner!=null) owner.logException(2, "MAsyncTask",e);
            }
            catch (Throwable t)
            {
                return;
            }
        }
        // Reached after normal completion and after a logged exception. It sets stopped, so
        // isFinished reports true, and wakes any waiter.
        terminate();
    }

    /**
     * Creates an unstarted task; see init for what the caller must do before start.
     */
    public DelayedTask(AppContext appctx)
    {
        init(appctx);
    }

    /**
     * Starts at once with only a task type; all inputs keep their defaults.
     */
    public DelayedTask(AppContext appctx, int tt)
    {
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, int tt, int pi)
    {
        // Inputs are assigned before initAndStart, because the thread starts inside that call and
        // reads them.
        line=pi;
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, int tt, int pi, int mediaType)
    {
        // Used for the video start, stop and reader tasks, which need both a line and an ffplay
        // slot.
        line=pi;
        this.mediaType=mediaType;
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, int tt, Object o)
    {
        // Used for tasks whose input is a single object, such as a reader to close or a process to
        // destroy.
        obj=o;
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, int taskType, Object o, String param)
    {
        // s1 arrives with the object; for PROCESSDESTROY2 it is the process name killed when the
        // process lingers.
        s1=param;
        obj=o;
        initAndStart(appctx,taskType);
    }

    public DelayedTask(AppContext appctx, int tt, String pi)
    {
        s1=pi;
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, int tt, String pi,String pi2)
    {
        s1=pi;
        s2=pi2;
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, int tt, String pi,String pi2, int pi3)
    {
        // Adds line to the two strings; the DNS tasks pass it on to their resolvers.
        s1=pi;
        s2=pi2;
        line=pi3;
        initAndStart(appctx,tt);
    }

    public DelayedTask(AppContext appctx, Object pi2, int pi1)
    {
        // Fixed to MATASK_WPAPI_SRVTCPCLIENT: obj carries the accepted Socket and line is handed
        // to serveClient.
        line=pi1;
        obj=pi2;
        initAndStart(appctx,MATASK_WPAPI_SRVTCPCLIENT);
    }
}
