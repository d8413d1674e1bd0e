/*
 * Samples the microphone on a worker thread and turns each buffer's mean power into a decibel
 * figure. That figure is shown as a stepped secondary progress on a SeekBar and is also passed to
 * a callback. getNoiseLevel first calls findAudioRecord to build a recorder, then starts the
 * thread; stopRecord clears the volatile run flag that the thread checks on every pass. The
 * recorder field is shared by both threads, and the worker releases and nulls it when its loop
 * ends. setCallbackVolume must be called before getNoiseLevel, since the loop calls the callback
 * without a null check.
 */
package zesty.pinout.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.SeekBar;

public class AudioRecordManager{
	/**
	 * Static, so every instance shares it. It holds the minimum buffer size from the last rate
	 * findAudioRecord tried and is reused as the read buffer length.
	 */
	static int bufferSize;
	static final private String TAG = "AudioRecord";
	private AudioRecord mAudioRecord;
	private Thread mRecordThread;
	/**
	 * Written by the caller's thread and read by the worker on each pass, hence volatile.
	 */
	private volatile boolean isGetVoiceRun;
    private SeekBar mProgressBar;
    private CallbackVolume mCallbackVolume;
    
    /**
     * Receives the raw decibel value once per pass, on the recording thread rather than the
     * caller's thread.
     */
    public interface CallbackVolume
    {
    	void setVolume(double vol);
    }
    
    public void setCallbackVolume(CallbackVolume callbackVolume)
    {
    	mCallbackVolume = callbackVolume;
    }
    
    /**
     * Used only for the timed wait between reads.
     */
    private Object mLock = new Object();
    public AudioRecordManager(SeekBar pg) 
    {
		super();
		mProgressBar = pg;
	}
    
    /**
     * Tries 8000, 11025, 22050 and 44100 Hz in that order with 16-bit samples and keeps the first
     * recorder that reaches STATE_INITIALIZED. A recorder that fails is released before the next
     * rate is tried. Returns false when no rate works or every attempt throws.
     */
    public boolean findAudioRecord() 
	{
	    int samplingRates[] = new int[]{8000, 11025, 22050, 44100};
	    for (int rate : samplingRates) 
	    {
	    	try
	    	{
		    	Log.d("AudioRecordManager", "Attempting rate " + rate);
		      	bufferSize = AudioRecord.getMinBufferSize(rate,  
		      			AudioFormat.CHANNEL_IN_DEFAULT,
		      			AudioFormat.ENCODING_PCM_16BIT);
		      	if (bufferSize != AudioRecord.ERROR_BAD_VALUE
		      			&& bufferSize != AudioRecord.ERROR) 
		      	{
		      		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
		      				rate, AudioFormat.CHANNEL_IN_DEFAULT,
		      				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		      		if (null != mAudioRecord && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
		      		{
		      			return true;
		      		}
		      		mAudioRecord.release();
			    }
	    	}
	    	catch (Exception e)
	    	{
	    		Log.e("AudioRecordManager", rate + "Exception, keep trying.", e);
	    	}
	    }
	    
	    return false;
	 }
    
    public boolean getNoiseLevel() 
    {
    	// When already running, no second thread starts and true is returned.
    	if (!isGetVoiceRun) 
    	{
    		if (!findAudioRecord())
    		{
    			return false;
    		}
    		
    		isGetVoiceRun = true;
    		mRecordThread = new Thread(new Runnable()
    		{
			    @Override
			    public void run() 
			    {
			    	byte[] buffer_byte = null;
			    	short[] buffer_short = null;
					mAudioRecord.startRecording();
					
				    // findAudioRecord only builds 16-bit recorders, so the short buffer is the one
				    // chosen in practice.
				    if (mAudioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT)
				    {
				    	buffer_byte = new byte[bufferSize];
				    }
				    else if (mAudioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT)
				    {
				    	buffer_short = new short[bufferSize];
				    }
				    else
				    {
				    	Log.e("AudioRecordManager", "Unknown format");
				    	return;
				    }
				    
				    while (isGetVoiceRun) 
				    {
				    	// Reading and reporting happen only when a SeekBar was given.
				    	if(mProgressBar!=null) {
				    		long v = 0;
				    		int r = 0;
					    	if(buffer_byte != null)
				    		{ 
				    			r = mAudioRecord.read(buffer_byte, 0, bufferSize );
				    			for(int i = 0; i < buffer_byte.length; i++) 
				    			{
				    				v += buffer_byte[i]*buffer_byte[i];
				    			}
				    		}
				    		else if (buffer_short != null)
				    		{
				    			r = mAudioRecord.read(buffer_short, 0, bufferSize);
				    			for (int i = 0; i < buffer_short.length; i++)
				    			{
				    				v += buffer_short[i]*buffer_short[i];
				    			}
			    			} 
				    		else 
				    		{
			    				break;
			    			}
				    		
				    		// Mean square of the samples in dB: if every 16-bit sample were 100, v
				    		// / r is 10000 and db is 40.
				    		double db = 10 * Math.log10(v / (double)r);
	    				    // Each 10 dB band from 0 to 99 sets its lower bound, so 47.3 gives 40;
	    				    // 100 and above sets 100.
	    				    if (0 <= (int)(db) && (db < 10)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(0);
	    				    } 
	    				    else if (10 <= (int)(db) && (db < 20)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(10);
	    				    } 
	    				    else if (20 <= (int)(db) && (db < 30)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(20);
	    				    } 
	    				    else if (30 <= (int)(db) && (db < 40)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(30);
	    				    } 
	    				    else if (40 <= (int)(db) && (db < 50)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(40);
	    				    } 
	    				    else if (50 <= (int)(db) && (db < 60)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(50);
	    				    }
	    				    else if (60 <= (int)(db) && (db < 70)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(60);
	    				    } 
	    				    else if (70 <= (int)(db) && (db < 80)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(70);
	    				    } 
	    				    else if (80 <= (int)(db) && (db < 90)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(80);
	    				    } 
	    				    else if (90 <= (int)(db) && (db < 100)) 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(90);
	    				    } 
	    				    else 
	    				    {
	    				    	mProgressBar.setSecondaryProgress(100);
	    				    }
	    				    
	    				    mCallbackVolume.setVolume(db);
	    				    
				    		// Pauses about 100 ms between reads. An interrupt from stopRecord ends
				    		// the wait early, and the loop then re-checks the run flag.
				    		synchronized(mLock)
				    		{
				    			try 
				    			{
				    				mLock.wait(100);
				    		     } 
				    			catch (InterruptedException e) 
				    			{
				    				e.printStackTrace();
				    		    }
				    		}
				    	}
				    }
				 
				    // Release happens here once the loop exits, and the field is nulled so
				    // stopRecord later finds no recorder to release.
				    try
				    {
					    if (mAudioRecord != null) 
					    {
					    	mAudioRecord.release();
					    	mAudioRecord = null;
					    }
				    }
				    catch (IllegalStateException  e)
				    {
				    	e.printStackTrace();
				    }
				}
			});
    		
    		mRecordThread.start();
		 }
    	return true;
    }
	
	/**
	 * Clears the run flag so the loop exits after its current pass and interrupts the thread to cut
	 * its wait short. The thread releases its recorder once the loop ends; a recorder that no
	 * thread reads is released here.
	 */
	public void stopRecord()
	{
		isGetVoiceRun = false;
		try
	   	{
	   		if(mAudioRecord != null && mRecordThread == null)
	   		{
	   			mAudioRecord.release();
	   			mAudioRecord = null;
	   		}
	   	}
		catch (IllegalStateException  e)
	   	{
	   		e.printStackTrace();
	   	}
		
		if (mRecordThread != null)
		{
			mRecordThread.interrupt();
			mRecordThread = null;
		}
	}
}
