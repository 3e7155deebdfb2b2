package com.Quasalix.Indooroopilly;

import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

// Replays a session, passing the measurement packets to onPacket()
public final class FileReplayer extends ReplayerBase
{
   // replay timer
   private Timer timer;
   /**
    * Runs on the Timer's background thread once per tick. Each tick reads one sample, and the
    * replay stops when the reader returns no more samples.
    */
   public final class ReplayTask extends TimerTask
   {
      private FileReplayer owner = FileReplayer.this;
      
      @Override
      public final void run()
      {
         LocationReply summary; 
         
         synchronized (owner)
         {
            // stopReplay sets reader to null, so a tick that fires after a stop does nothing.
            if (owner.reader != null)
            {
               summary = owner.reader.readLocation();
            
               if (summary != null)
               {
                  // write measurements to the sink
                  if (owner.sink != null)
                  {
                     // Satellite info always goes to the sink before the Wi-Fi scan for the same sample.
                     owner.sink.onPacket(summary.getSatelliteInfo());
                     owner.sink.onPacket(summary.getWifiScan());
                  }
               
                  // store packet reception state
                  owner.samplesReceived = (summary.getSatelliteInfo().getCount() > 0);
               }
               // stop measurements
               else
               {
                  // End of file: the native bridge handler is notified first, then the timer is
                  // cancelled and the reader is closed.
                  NaoNativeBridge.handler.sendMessage(Message.obtain(NaoNativeBridge.handler, 
                  6, 0, 0));
                  owner.stopReplay();
               }
            }
         }
      }
   }

   // location service
   private NaoLocationService locationService = null;

   // state flags
   private boolean running = false;
   private boolean samplesReceived = false;
   
   // output sink
   private StatusListener sink;
   
   // name of file to be replayed
   private String fileName;
   
   // reader 
   private IntReader reader;
   
   // constructor
   public FileReplayer(NaoLocationService locationService)
   {
      this.locationService = locationService;
   }

   // start timer of measurement collection
   private boolean startTimer()
   {
      boolean result = true;
      
      this.timer = new Timer();
      try
      {
         // The first tick comes after 500 ms, then one every 1000 ms. At a fixed rate, late ticks
         // run back to back to catch up.
         this.timer.scheduleAtFixedRate(new ReplayTask(), 500, 1000);
      }
      catch(Exception ex)
      {
         // reset timer and issue log
         timer = null;
         // Returns false when scheduling throws, and the timer field is cleared.
         result = false;
         Log.e(getClass().getName(), "ERROR : cannot launch timer (" + ex.toString() + ")");
      }
      
      return result;
   }
   
   // stop timer
   private void stopTimer()
   {
      // stop existing timer
      if (this.timer != null)
      {
         // A cancelled Timer cannot be scheduled again, so startTimer always builds a new one.
         this.timer.cancel();
      }
   }
   
   // suspend timer
   public final void pauseTimer()
   {
      // Only acts while running. running stays true, so isReplaying still reports an active replay
      // while paused.
      if (running)
      {
         stopTimer();
      }
   }
   
   // register interface for output measurements
   @Override
   public final void setSink(StatusListener sink)
   {
      this.sink = sink;
      // debug message is built but not emitted
      // sink must not be null, because toString is called on it.
      String message = "Output measurement interface registered to " 
         + sink.toString();
      LogFile.getInstance().getClass();
   }

   
   // set filename source
   public final void setFileName(String aFileName)
   {
      this.fileName = aFileName;
   }
   
   // start timer
   public final void resumeTimer()
   {
      if (running)
      {
         startTimer();
      }
   }

   // start replay
   @Override
   public final boolean startReplay()
   {
      boolean status = false;
      
      // check for filename
      if (fileName == null)
      {
         Log.e(getClass().getName(), "ERROR : cannot start replay (file name null)");
      }
      // we are already in use
      else if (running)
      {
         Log.e(getClass().getName(), "ERROR : cannot start replay (object already in use)");
      }
      // open file and start timer
      else
      {
         // Reset so hasSamples reflects only this replay.
         samplesReceived = false;
         
         // open file (1 means success)
         reader = new IntReader(fileName);
         // open() reports success as 1. Any other value leaves running false and returns false.
         if (reader.open() != 1)
         {
            Log.e(getClass().getName(), 
               "ERROR : cannot start replay (cannot open file " + fileName + ")");
            reader.close();
            reader = null;
         }
         // try to launch timer
         else if (!startTimer())
         {
            // The file is closed when the timer cannot start, so a later startReplay can reopen
            // it.
            reader.close();
            reader = null;
         }
         else
         {
            running = true;
            LogFile.getInstance().getClass();
            status = true;
         }
      }
      
      return status;
   }
   
   // stop replay
   @Override
   public final synchronized void stopReplay()
   {
      // stop timer
      stopTimer();
      
      // clear flags
      running = false;
      // hasSamples returns false after a stop.
      samplesReceived = false;
      
      // close reader
      if (reader != null)
      {
         reader.close();
         reader = null;
      }
   }
   
   // query if replay has started
   @Override
   public final boolean isReplaying()
   {
      return running;
   }
   
   // query if session has packets
   @Override
   public final boolean hasSamples()
   {
      return samplesReceived;
   }
   
   // called when session ends
   @Override
   public final void onEnd()
   {
      // nothing
   }

   // query if session can replay
   @Override
   public final boolean canReplay()
   {
      // Always true for file replay.
      return true;
   }
}
