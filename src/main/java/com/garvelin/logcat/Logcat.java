/*
 * Streams the device log to the app by running logcat as a child process and reading its output
 * line by line. start must run first to create the process and reader, fetch then polls them
 * without blocking, and stop closes the reader and kills the process.
 */
package com.garvelin.logcat;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Logcat {
   private static final String TAG = "garvelin";

   private Process m_process = null;
   private BufferedReader m_reader = null;

   Logcat() {
      Log.i(TAG,"[GarveLin] create Logcat");
   }

   public void start(int pid) { 
      try {
         // The --pid filter is used only from API 24 on; older systems get lines from every
         // process.
         if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Merging stderr lets logcat's own error messages come back through fetch.
            m_process = new ProcessBuilder("logcat", "-b", "all", "-v", "time", "--pid="+pid).redirectErrorStream(true).start();
         } else {
            m_process = new ProcessBuilder("logcat", "-b", "all", "-v", "time").redirectErrorStream(true).start();
         }
         m_reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()), 8192);
      } catch (SecurityException e) {
         Log.e(TAG,"[GarveLin] SecurityException in createLogcatProcess: "+e);
      } catch (IOException e) {
         Log.e(TAG,"[GarveLin] IOException in createLogcatProcess: "+e);
      } catch (NullPointerException e) {
         Log.e(TAG,"[GarveLin] NullPointerException in createLogcatProcess: "+e);
      } catch (IllegalArgumentException e) {
         Log.e(TAG,"[GarveLin] IllegalArgumentException in createLogcatProcess: "+e);
      }
   }

   public void stop() {
      try {
         if (m_reader != null)  m_reader.close();

         if (m_process != null) m_process.destroy();
      } catch (IOException e) {
      }
   }

   /**
    * Returns at most one line with a trailing newline, or an empty string when no line is ready or
    * start never set up a reader.
    */
   public String fetch()
   {
      String log = "";

      try {
         if (m_reader.ready()) {
            log = m_reader.readLine()+"\n";
         }
      } catch (IOException e) {
         Log.e(TAG,"[GarveLin] IOException in fetch: "+e);
      } catch (NullPointerException e) {
         Log.e(TAG,"[GarveLin] NullPointerException in fetch: "+e);
      }

      return log; 
   }
};
