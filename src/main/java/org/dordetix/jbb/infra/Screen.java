/*
 * Writes console output to standard output and ends each println with an elapsed-seconds prefix,
 * timed from class initialization, that heads the next line.
 */
package org.dordetix.jbb.infra;

import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.dordetix.jbb.core.time.StopWatch;
import org.dordetix.jbb.core.time.TimeFactory;

public class Screen {

    public static final PrintWriter pw = new PrintWriter(System.out, true);
    
    public static final StopWatch clock = TimeFactory.getStopwatch();
    
    static {
        clock.start();
    }
        
    public static void println (String msg){
        pw.println (msg);
        // The prefix has no newline, so later output follows it; e.g. 75 elapsed seconds prints "
        // 75s: ".
        pw.printf(String.format ("%6ds: ", TimeUnit.NANOSECONDS.toSeconds (clock.getElapsedNsecs())));
    }
    
    public static void println (){
        Screen.println ("");
    }
    
    public static void print (String s){
        pw.print (s);        
        // print does not trigger autoflush, so the flush makes partial lines appear at once.
        pw.flush();
    }
}
