package obvavex.resource;

/**
 * One row of the ResourceRelation table: the subject resource is related
 * to the object resource through a role (the id of a Role resource, or
 * "BIBREF" / "NONE" for a relation without a Role resource).
 */
public class ResourceRelation {

	private String subject;
	private String object;
	private String role;

	public String getSubject() {
		return subject;
	}

	public void setSubject( String subject ) {
		this.subject = subject;
	}

	public String getObject() {
		return object;
	}

	public void setObject( String object ) {
		this.object = object;
	}

	public String getRole() {
		return role;
	}

	public void setRole( String role ) {
		this.role = role;
	}
}
