/*
 * Appends a text message to a log file in a fixed directory, named after GalveNix.QUEUE_NAME plus
 * ".log", creating the file when it is missing.
 */
package galvenix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppendToFile {
     public void WritetoFile(String msg) throws Exception{
          try{
      DateFormat df = new SimpleDateFormat("ddMMyyyy");
      Date dateobj = new Date();
      String FileName = df.format(dateobj); 
            File file=new File("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/",GalveNix.QUEUE_NAME+".log");
            if(!file.exists()){
              file.createNewFile();
            }
            // The true flag opens the file in append mode, so each call adds to the end instead of
            // overwriting earlier entries.
            FileWriter fileWritter = new FileWriter(file,true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            try {
            bufferWritter.write(msg);
            } finally {
            bufferWritter.close();
            }

            System.out.println("MSGWRITEDone");

            }catch (IOException e) {
            // I/O failures are printed and swallowed, so the caller carries on; MSGWRITEDone
            // appears only when the write succeeded.
            e.printStackTrace();
        }
      
     
        
    }
}
