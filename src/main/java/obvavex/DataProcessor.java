package obvavex;

/**
 * Basic interface with the methods needed to start and stop a data
 * processor and report on its current status.
 * <p>
 * This is an interface which is implemented by different classes in order
 * to perform specific data-processing tasks. This interface is used 
 * by classes which don't need to know the exact class they are working 
 * with.
 * <p>
 * DataProcessor gives a simple interface, ensuring that some general 
 * methods are available. However, in order to perform more specific
 * tasks, the methods of the actual classes must be used.
 *
 * <p>
 * The main Manager class uses this interface to create different 
 * objects depending on the user request (import, indexing, etc.) 
 * and show status information about this task while it is has not
 * been finished.
 *
 */      
public interface DataProcessor {
    /**
     * Check whether the data processor is working.
     *
     * @return whether the data processor is working.
     */
    public boolean workInProgress();

    /**
     * Get the tasks currently being performed by the data processor.
     *
     * @return an array of Strings containing task descriptions.
     */
    public String[] getCurrentTasks();
    
      /**
       * Get the errors found while executing tasks. This is a String 
       * describing exceptions which are not critical enough for the task 
       * to finish, but important enough for the user to know.
       * <p>
   * Most of the exceptions occurring during the execution are informed by this method. 
   * This behavior was preferred to prompting the exception to the user, as she may 
   * not be familiar 
   * with them and feel confounded.
   *
   * @return an array of strings with information about errors ocurred running a task.
   *        an empty array if no errors have been found.
   * 
       */
    public String[] getErrors();

    /**
     * Sets the class to be used to listen to log messages corresponding to the
     * execution of the current task.
     * 
     * @param listener a class implementing the LogListener interface.
     */
    public void setLogListener(LogListener listener);

}
