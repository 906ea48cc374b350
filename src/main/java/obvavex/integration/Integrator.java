/*
 * Contract for a DataProcessor that keeps named graphs, lists the sources of each graph,
 * integrates an array of DataSourceDescription into a graph and takes a LogListener.
 */
package obvavex.integration;

import java.util.List;

import obvavex.DataProcessor;
import obvavex.LogListener;
import obvavex.datacollecting.DataSourceDescription;

public interface Integrator extends DataProcessor {

    public void addGraph(String graph) 
    throws IllegalArgumentException;
    
    public List getGraphs();
    
    public List getSources(String graph) 
    throws IllegalArgumentException;

    public void integrate(DataSourceDescription[] sources, String graph)
    throws IntegrationException;

    public String setLogListener(String who, LogListener ll);
}
