package obvavex.browsing.fileexport;

import obvavex.resource.Resource;
import obvavex.resource.ResourceRelation;

/**
* FileExporter is the basic interface for exporting query data to external files.
* <p>
* FileExporter is responsible of converting to the specific file formats supported.
* Basically the responsibilities of this layer are:<ul>
* <li> control of filename (valid file name and extension)</li>
* <li> being aware of the possible formats that this module supports and map them to the supporting classes 
* which are going to be used in export operations.</li> </ul>
* <p>
* Each format is identified by a descriptive yet simple name, as returned by the
* getFormats() method.
*
*/
public interface FileExporter {
   
  /**
     
     Method to create a file from a set of Resources and its related ResourceRelations.
     <p>
     FileFormat classes will be responsible of defining what to write.
     <p>
     The client is responsible of controlling that the relations belong to the Resources.

     @param fileName the name and complete path for the file to be created.
     @param fileFormat the format to use when creating the file.
     @param resources the resources to be exported to the file.
     @param relations the resources relations to be exported to the file.
     @return whether the file was successfully saved.
     @see #getFormats()
	
    */

  public boolean writeFile(String fileName,String fileFormat,Resource[] resources, ResourceRelation[] relations);
    
	/**
		Obtain an array with the names of the formats that is possible to export data.
		<p>
		The returned array has as many entries as formats supported
	    @return a String array with exportable formats.

	    @see #writeFile(String fileName,String fileFormat, Resource[] res, ResourceRelation[] rels)
	*/
    public String[] getFormats();

}//FileExporter
