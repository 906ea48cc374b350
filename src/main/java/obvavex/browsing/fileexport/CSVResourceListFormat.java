package obvavex.browsing.fileexport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Properties;

import obvavex.resource.Resource;
import obvavex.resource.ResourceRelation;
import obvavex.util.Tools;

/**
This class implements FileFormat to export Resources and 
their ResourceRelations to CSV files. CSV files are readable by programs such as Excel.
<p>
 The fields to export are configured in the 
 configuration file config/csvlistexport.properties. The user can
 customize the content to be included by editing this file.
 <p>
 When instantiated it loads properties from this file; they are applied
 to the corresponding private members when writing.
 <p>
 When both resources and relations are set, two files are written, one for
 each of them.
 @see FileFormat
 @see FileExporterImpl
 */


public class CSVResourceListFormat implements FileFormat {
    
    /**
        These flags determine whether the id, keywords and external ids of
        the resources are included in the report.
     */ 
    private boolean includeID=false, includeKeyWords=false, includeExtIDs=false;

    
    /**
       Array holding the simple type fields included to export (customizable through
       configuration file).
     */

    private String[] singleFields = new String[0];
     
    /**
        Path where is located the configuration file
     */
    private final String EXPORTFIELDCONFIG_PATH = "config" 
    +File.separator+"csvlistexport.properties";
    
    /**
       Variable used to read the values from the configuration file
     */ 
    private Properties exportFieldMap ;
    
    /**
     *  resources to export.
     */ 
    private Resource[] resources=null;
    /**
     * ResourceRelations to export.
     */ 
    private ResourceRelation[] relations=null;
    
    /**
     * Whether the output is appended to the end of an existing file.
     * Set to false, so existing files are overwritten.
     */ 
    private boolean append=false;
    
    /**
       Default constructor: tries to load the configuration file.
       If the file cannot be loaded, writeFile will return false.
     */
  public CSVResourceListFormat() {
      // If this is null, every writeFile call returns false.
      exportFieldMap = Tools.loadProperties(EXPORTFIELDCONFIG_PATH);
      if (exportFieldMap==null) 
          System.out.println("ERROR: Could not load csvlistexport.properties");
  }

  /**
     
     Set the array of resources to export. 
     <p>
     This method must be called before calling method writeFile.
     
     @param resources the array of Resources to export
     
     @see #writeFile(String)
     @see #setRelations(ResourceRelation[])
   */

  public void setResources(Resource[] resources){
      this.resources = resources;
  }

  /**
     Set the array of ResourceRelations to export. Duplicate entries are not removed.
      <p>
      This method should be called before calling method writeFile.

     
     @see #writeFile(String)
     @see #setResources(Resource[])
    */

  public void setRelations(ResourceRelation[] relations){
      this.relations = relations;
  }
    
  /**
     Write the Resources previously specified through setResources, in the fields
     specified by the configuration file, and the relations specified through setRelations.
     <p>
     If both are set, the names of the two files are derived from fileName by
     adding "-resources" and "-relations" before the extension.
     <p>
         
     @param fileName the name of the file to save the information to.
     @return whether the file was successfully saved.
     @see #setResources(Resource[] resources)
     @see #setRelations(ResourceRelation[] Relations)
     */
  
  public boolean writeFile(String fileName) {
      String resourceFileName=null;
      String relationFileName=null;

      if(this.exportFieldMap==null)
          return false;
      //loads the options for the fields to include
      if (exportFieldMap.getProperty("includeID", "0").trim().equals("1"))
    	  this.includeID=true;
      
      if (exportFieldMap.getProperty("includeKeyWords", "0").trim().equals("1"))
    	  this.includeKeyWords=true;
      
      if (exportFieldMap.getProperty("includeExtIDs", "0").trim().equals("1"))
    	  this.includeExtIDs=true;
      
      //defines the single fields attribute and its array of strings.
      String singleFieldsProp = exportFieldMap.getProperty("singleFields");
      if (singleFieldsProp != null) {
    	  // The list is split on commas and trimmed. For example, "title, author" gives {"title",
    	  // "author"}. If the property is missing, the previous array is kept.
    	  this.singleFields=singleFieldsProp.split(",");
    	  //removes the empty spaces of every single field name.
    	  for (int i=0; i< this.singleFields.length; i++) 
    		  singleFields[i] = singleFields[i].trim();  	  
      }
            
      //when both resources and relations are set, two file names are derived
      if(this.resources!=null && this.relations!=null){ 
   	   resourceFileName=fileName+"-resources";
   	   relationFileName=fileName+"-relations";
   	   // The extension is only split off when the last dot comes after the last separator. For
   	   // example, "out/list.csv" gives "out/list-resources.csv" and "out/list-relations.csv". For
   	   // "out.d/list" the dot is in the directory name, so the result is "out.d/list-resources".
   	   int idx = fileName.lastIndexOf(".");
   	   if(idx!=-1 && idx>fileName.lastIndexOf(File.separator)){
   	       resourceFileName = fileName.substring(0,idx)+"-resources."
   	       +fileName.substring(idx+1,fileName.length());
   	       relationFileName = fileName.substring(0,idx)+"-relations."
   	       +fileName.substring(idx+1,fileName.length());
   	   }
      }//if
      //when only resources set up
      else if(this.resources!=null){
     	  resourceFileName=fileName;
      }
      //when only relations set up
      else if(this.relations!=null){
   	   relationFileName=fileName;
      }
      //nothing to write
      else
   	   return false;
      // Resources are written first. If that fails, the relations file is never attempted.
      if(resourceFileName!=null){
   	   if(saveResources(resourceFileName)==false )
   	       return false;
      }
      if(relationFileName!=null){
   	   if(saveRelations(relationFileName)==false )
   	       return false;
      }
      
      //everything went fine
      return true;
  }//writeFile
    
  /**
   * Auxiliary method to write the resources file.
   * <p>
   * Note: if a header or data value for a field should not be written,
   * its comma should not be written either, otherwise an extra column would be added.
   * The flag 'columnWritten' tells whether something was already written in the current line.
   * <p>
   *  
   * @param fName the filename of the file to write.
   * @return whether it was possible to write the file.
   */
  private boolean saveResources(String fName) {
      Iterator iter;
      BufferedWriter out=null;
      String tmp,val;
      boolean columnWritten=false; //defines whether something was written yet.
      
      try{
   	   // append is false, so an existing file is truncated.
   	   out=new BufferedWriter(new OutputStreamWriter(
   	                   new FileOutputStream(fName,this.append), "UTF-8"));
   	 
   	  //header line
   	   if (includeID){
   		  out.write("\"Resource id\"");
   		  columnWritten = true;
   	   }
   	   if (includeKeyWords){
       	      if(columnWritten){out.write(",");}
       	      out.write("\"KeyWords\"");
       	      columnWritten=true;
   	   }
   	   if (includeExtIDs){
       	      if(columnWritten){out.write(",");}
       	      out.write("\"ExtIDs\"");
       	      columnWritten=true;
   	   }
   	  
   	   // Header names are quoted as configured; inner quotes are not doubled.
   	   for(int j=0;j<singleFields.length;j++){	   
	    	      if(columnWritten){out.write(",");}
	    	      out.write("\""+singleFields[j]+"\"");
	    	      columnWritten=true;
   	   }    	  
   	   // Lines end with "\n" only.
   	   out.write("\n");
   	   columnWritten=false; //refresh to write following lines
   	   //Resources
   	  
   	   
   	   for(int i=0;i<this.resources.length;i++){
   	  
   		  if (includeID){
      		  out.write("\""+this.resources[i].getID()+"\"");
      		  columnWritten = true;
      	   }
       	   if (includeKeyWords){
       	      if(columnWritten){out.write(",");}
       	      //forming the keywords conjoining them separating with comma.
       	      iter =this.resources[i].getKeywords().iterator();
       	      tmp="";
       	      while(iter.hasNext()){
       		  // Inner quotes are doubled so the value stays one CSV cell. For example, the
       		  // keywords a and b"c give "a, b""c".
       		  val=((String)iter.next()).replaceAll("\"","\"\"");
       		  tmp = (tmp.length()>0 ? tmp + ", " : "") + val;
       	      }
	    	      out.write("\""+tmp+"\"");
	    	      columnWritten=true;
       	   }
       	   if (includeExtIDs){
       	      if(columnWritten){out.write(",");}
       	      //forming the external ids conjoining them separating with comma.
       	      iter = this.resources[i].getExtIDs().iterator();
       	      tmp="";
       	      while(iter.hasNext()){
       		  val=((String)iter.next()).replaceAll("\"","\"\"");
       		  tmp = (tmp.length()>0 ? tmp + ", " : "") + val;
       	      }
	    	      out.write("\""+tmp+"\"");
	    	      columnWritten=true;
       	   }
       	  
       	   for(int j=0;j<singleFields.length;j++){
       		  // The comma is written even when the value is null, so the columns stay aligned with
       		  // the header.
       		  if(columnWritten){out.write(",");}
       		  // A field this resource lacks is left as an empty, unquoted cell.
       		  tmp = this.resources[i].getSingleField(singleFields[j]);
       		  // checking if value present for the current field
       		  if (tmp!=null){//then writes it
       		      val=tmp.replaceAll("\"","\"\"");
       		      out.write("\""+val+"\"");
       		  }
       		  columnWritten=true;
       	   }
       	   //new line
       	  out.write("\n");
       	  columnWritten=false;//refresh for next resource        	  
   	   }//for resources
   	   out.close();
      }//try
      catch (Exception e){
   	   System.out.println("ERROR in CSVResourceListFormat.saveResources: "+e);
   	   // The writer is closed on failure as well, so the file handle is released.
   	   try { if(out!=null) out.close(); } catch (Exception ignore) {}
   	   return false;
      }        
      return true;
  }//saveResources
    
  /**
   * Writes the relations to a CSV file named fName, with the
   * columns Subject, Role and Object.
   * <p>
   * 
   *    @param fName the name for the CSV file to write
   * @return whether the file could be saved.
   */
  private boolean saveRelations(String fName){
      BufferedWriter out=null;
      String sub,obj,rol;
      
      try{
   	   out = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(fName, this.append), "UTF-8"));
        	
        	//header, the colums separated by comma
        	out.write("Subject,Role,Object" + "\n");        	
        	
	        // this.relations must be non-null here; writeFile only calls this method when
	        // relations were set.
	        for (int i=0;i<this.relations.length;i++) {
			sub = this.relations[i].getSubject();
			rol = this.relations[i].getRole();
			obj = this.relations[i].getObject();
			// null values are written as empty fields, the rest quoted
			if (sub == null) {
			    sub = "";
			} else {
				// Quotes are doubled and the value is wrapped in quotes. A null value becomes an
				// empty cell, so every row keeps three columns.
				sub = "\""+sub.replaceAll("\"", "\"\"") +"\"";
			}
			if (rol == null) {
			    rol = "";
			} else {
			    rol = "\""+rol.replaceAll("\"", "\"\"") +"\"";
			}
			if (obj == null) {
			    obj = "";
			} else {
			    obj = "\""+obj.replaceAll("\"", "\"\"") +"\"";
			}
			out.write(sub+","+rol+","+obj+"\n");
		}//for
	        
        	out.close();
      }//try
      catch (Exception e) {
   	   System.out.println("ERROR in CSVResourceListFormat.saveRelations: "+e);
   	   try { if(out!=null) out.close(); } catch (Exception ignore) {}
   	   return false;

      }
      return true;
  }//saveRelations
}//class
