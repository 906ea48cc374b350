package obvavex.browsing.fileexport;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import obvavex.resource.Resource;
import obvavex.resource.ResourceRelation;

/**
This class implements FileFormat to export Resources and resources relations as networks
in the Pajek format.

The resources are written as vertices, numbered in the order they are given,
and the relations between them as arcs. When a relation has a role other than
"BIBREF" or "NONE" which is itself a resource, the arc passes through the role's vertex.

However the main problem with this format is the inability to represent 
metadata from Resources (besides ID's).
*/

public class PajekFormat implements FileFormat {


	private Resource[] resources;
    private ResourceRelation[] relations;

    /**
       Whether the output is appended to the end of an existing file.
       Set to false, so existing files are overwritten.
     */ 
    private boolean append;


    /**
       Default constructor: set some flags to sane values.

     */ 
    public PajekFormat() {
        this.append=false;
    }
  public void setResources(Resource[] resources){
  	this.resources=resources;
  }

  public void setRelations(ResourceRelation[] relations){
  	this.relations=relations;
  }
    
  public boolean writeFile(String fileName) {
  	// Resources are required; without them no file is created.
  	if (this.resources==null) return false;
   	BufferedWriter out=null;
   	String id;
      
   	String sub, obj, rol;
   	//resources integers so that they can be registered and relations be written with ids.
   	int numResource = 0;	
   	String subjectId, objectId, roleId;
   	HashMap ids = new HashMap(this.resources.length);

   	try{
   		// append is false, so an existing file is overwritten.
   		out= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, append), "UTF-8"));

   		out.write("*Vertices "+this.resources.length+"\r\n");

		//writes the resources as vertices
		for(int i=0;i<this.resources.length;i++){

	   		id=resources[i].getID();
	   		// Null ids and the markers "BIBREF" and "NONE" are labelled "". They all share the map
	   		// key "", so the last such vertex wins.
	   		if ((id==null)||(id.equals("BIBREF"))||(id.equals("NONE"))) { id ="";}

	   		// Pajek vertex numbers start at 1, in the order the resources are given.
	   		numResource++;
	   		// If an id appears twice, the later vertex number replaces the earlier one for arcs.
	   		ids.put(id,numResource+"");
	   		out.write(numResource+" \"" +id+"\""+"\r\n");   		
		}//for
      
		// The vertices have already been written, so the file exists even though false is
		// returned.
		if (this.relations == null){
			out.close();
			return false;
		}
		//Pajek Arcs
		out.write("*Arcs"+"\r\n");
		for(int i=0;i<this.relations.length;i++){
	   		sub=relations[i].getSubject();
	   		rol=relations[i].getRole();
	   		obj=relations[i].getObject();

	   		// A relation is only written when both its ends are exported vertices.
	   		subjectId = (String)ids.get(sub);
	   		objectId= (String)ids.get(obj);

	   		//only if resources are found a relation is written 
	   		// otherwise relations doesn't make sense
	   		if(subjectId!=null && objectId!=null){		

			   	/* No property is used as role:
				  direct arc from subject to object*/
				if ((rol==null)||rol.equals("BIBREF")||(rol.equals("NONE"))) { 
					out.write(subjectId+" "+objectId+"\r\n");	
				}
				/* If property is used as role:
				arcs from subject to role and from role to object*/
				else{

					// A role that is not itself a vertex drops the whole relation, not just the
					// detour through the role.
					roleId = (String)ids.get(rol);

   		   			if(roleId!=null){
						out.write(subjectId+" "+roleId+"\r\n");	
						out.write(roleId+" "+objectId+"\r\n");	

						}//if
		     		}//else
			}//if
		}//for

      
   		out.close(); 	
   	}//try block
	catch(Exception e){
   		System.out.println(e);
   		try { if(out!=null) out.close(); } catch (Exception ignore) {}
   		return false;
	}
 
   	return true;

  }//writeFile


}//class
