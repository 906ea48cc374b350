package obvavex.browsing.fileexport;

import obvavex.resource.Resource;
import obvavex.resource.ResourceRelation;

/**
To export a set of resources and their relations to a file a file format 
must implement this interface.

Also note that, to fit the FileExporter method, it ensures some methods 
are present (thus helping organization and cohesion).

@see FileExporterImpl

*/
public interface FileFormat {
  /**
     
     Set the array of resources to export. This method is used to set up the 
     information to export. 
     <p>
     This method must be called before calling method writeFile.
     
     @param resources the array of Resources to export
     
     @see #writeFile(String)
     @see #setRelations(ResourceRelation[])
   */
  public void setResources(Resource[] resources);


  /**
     Set the array of relations to export.
     <p>
     This method should be called before calling method writeFile.
     
     @see #writeFile(String )
     @see #setResources(Resource[] resources)

    */

  public void setRelations(ResourceRelation[] relations);
  
  /**
     Save the current array of Resources and relations to a file.  

     <p>
     It must be called after setting the Resources and relations to export.
     
     @see #setResources(Resource[] resources)
     @see #setRelations(ResourceRelation[] relations)
     
     @param fileName the name of the file to save the information to.
     @return whether the file was successfully saved.
     */
  
  public boolean writeFile(String fileName);

}
