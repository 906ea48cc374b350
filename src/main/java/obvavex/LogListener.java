package obvavex;

/**
   An interface of the methods needed to listen to log messages. In the OBVAVEX system
   the listeners implementing this interface are the main Manager class and 
   the upper part of ImporterGUI (which sends log messages to the main
   Manager class).
   
*/

public interface LogListener {
    /**
       Post a message to be logged.
       
       @param msg message to log
     */
    public void logMessage(String msg);
}
