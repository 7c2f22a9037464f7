package com.brivivan.util;

import org.apache.log4j.Logger;

public class CommLog {
   
   private static final Logger log = Logger.getLogger(CommLog.class);
   
   private CommLog() {}

   /**
    * Null messages are dropped without logging anything.
    */
   public static synchronized void writeCommLog(String message) {
      
      if (message != null) {
         // make embedded NUL characters visible in the HTML log
   		message = message.replaceAll("\\x00","<nul>");
         // make embedded STX characters visible in the HTML log
   		message = message.replaceAll("\\x02","<stx>");
         // Trimming runs after the replacements, so leading or trailing NULs survive as "<nul>"
         // instead of being trimmed away.
         log.info(message.trim() + "<br/>\r");
      }
   }

}
