package com.Quasalix.Indooroopilly;

// replays measurements
public abstract class ReplayerBase extends java.lang.Thread
{
   // current mode
   protected int mode;
   protected boolean active;
   
   // register output sink
   public abstract void setSink(StatusListener sink);
   
   // set active
   public final void setActive(boolean active)
   {
      // Only a change of state acts. Repeated calls with the same value do nothing. active becomes
      // true whatever startReplay returns.
      if (active != this.active)
      {
         if (!this.active)
         {
            this.active = true;
            startReplay();
         }
         else
         {
            this.active = false;
            stopReplay();
         }
      }
   }
   
   // start replay
   public abstract boolean startReplay();
   
   // stop replay
   public abstract void stopReplay();
   
   // query if replay has started
   public abstract boolean isReplaying();
   
   // query if session has packets
   public abstract boolean hasSamples();
   
   // called when session ends
   public abstract void onEnd();
   
   // query if session can replay
   public abstract boolean canReplay();
}
